/*
 * Shows the saved forms (attribute lists) in a sorted ListView and lets the user create, rename,
 * copy, delete, send, import, export, sync and mark a default form. Menu and row actions open
 * localDialogFragment, which checks input against its own copy of the names and then sends a local
 * broadcast. The fragment's receiver is registered only between onResume and onPause; it performs
 * the AttributeList operation and calls reScanForLists to reload the names, adapter, title and
 * scroll position. mListSelected and mListState carry the row to scroll to across these steps.
 * When Settings.cloudSyncFormsEnabled() is true, most editing actions show a locked-forms notice
 * instead.
 */
package com.midato.GeoJotPlus.Forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Home.BaseListFragment;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.FileBrowserActivity;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/*
 * Title: FormsFragment
 * Description: Fragment to handle form (list) management.
 */

public class FormsFragment extends BaseListFragment {

    /**
     * Context-menu ids run from Menu.FIRST to Menu.FIRST+3 and options-menu ids start at
     * Menu.FIRST+10, so the two switch statements below never share an id.
     */
    private static final int MENU_ITEM_EDIT = Menu.FIRST;
    private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;
    private static final int MENU_ITEM_SEND = Menu.FIRST + 2;
    private static final int MENU_ITEM_COPY = Menu.FIRST + 3;
    private static final int ADD_ID = Menu.FIRST + 10;
    private static final int IMPORT_ID = Menu.FIRST + 11;
    private static final int EXPORT_ID = Menu.FIRST + 12;
    private static final int SYNC_ID = Menu.FIRST + 13;
    private static final int CLEAR_ID = Menu.FIRST + 15;
    private static final int HELP_ID = Menu.FIRST + 16;
    /**
     * Bundle key under which the ListView scroll state is saved and read back.
     */
    private static final String LIST_STATE = "listState";
    private static final String TAG = "FormsFragment";

    /**
     * Request codes for startActivityForResult. GEOJOT_FILE returns a path chosen in the file
     * browser, and GEOJOT_FILE_IMPORT is used when that path is passed on to
     * FileAssociationActivity.
     */
    private static final int GEOJOT_FILE = 1001;
    private static final int GEOJOT_FILE_IMPORT = 1002;

    private FragmentActivity faActivity;
    /**
     * Sorted form names from the last reScanForLists. Row positions, context-menu ids and
     * broadcast ids all index into it, and each rescan replaces the whole list.
     */
    private ArrayList<String> lists;
    private CustomAdapter adapter;
    private LayoutInflater mInflater;
    private TextView listOverlay;
    private BroadcastReceiver br;
    /**
     * Row to scroll to on the next reScanForLists, or -1 for none. That rescan uses the value and
     * resets it to -1.
     */
    private int mListSelected = -1;
    /**
     * Saved ListView scroll state. reScanForLists applies it once and then clears it, unless a
     * pending mListSelected takes precedence.
     */
    @Nullable private Parcelable mListState;

    // Fragment Factory Pattern Method
    public static FormsFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        FormsFragment fragment = new FormsFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container, savedInstanceState);

        // The activity is cached because the receiver, the rescans and the menu handlers all use
        // it as a Context.
        faActivity = this.getActivity();

        // We inflate the layout file and do some minor modifications to the defaults
        View layout = inflater.inflate(R.layout.list_view_container, container, false);
        // Without this call the framework does not invoke onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        // The shared layout's subheader is made INVISIBLE, so it still takes up its space, while
        // the title and the edit box are GONE and take up none.
        RelativeLayout subheaderLayout = layout.findViewById(R.id.subheaderLayout);
        subheaderLayout.setVisibility(View.INVISIBLE);
        TextView subscreenTitle = layout.findViewById(R.id.subscreenTitle);
        subscreenTitle.setVisibility(View.GONE);

        RelativeLayout editTextLayout = layout.findViewById(R.id.editTextLayout);
        editTextLayout.setVisibility(View.GONE);

        // reScanForLists shows this overlay only when no lists were found.
        listOverlay = layout.findViewById(R.id.ListOverlay);
        listOverlay.setText(R.string.no_lists);

        // Create our broadcast receiver
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // One receiver handles three actions, each prefixed with the package name. The
                // refresh action comes through the system-wide registration, while edit and delete
                // come through LocalBroadcastManager from localDialogFragment.
                if (action.equals(Settings.context.getPackageName() + faActivity.getString(R.string.msg_forms_refresh))) {
                    // Someone updated the lists, refresh
                    reScanForLists();
                } else if (action.equals(Settings.context.getPackageName() + ".FormsFragment.DELETE_LIST")) {
                    // Someone pressed OK on the Delete prompt of the Forms class
                    mListSelected = intent.getExtras().getInt("id", -1);
                    // deleteForm may move mListSelected back one row before it rescans.
                    deleteForm(mListSelected);
                } else if (action.equals(Settings.context.getPackageName() + ".FormsFragment.EDIT_LIST")) {
                    // Someone pressed OK on the Edit prompt of the Forms class (rename, copy or create)
                    mListSelected = intent.getExtras().getInt("id", -1);
                    boolean isCopy = intent.getExtras().getBoolean("isCopy", false);
                    String mListName = intent.getExtras().getString("name", "");

                    // An id equal to lists.size() is the marker checkEdits sends for a new form,
                    // one past the last valid index. With three forms, id 3 creates a form, and
                    // ids 0 to 2 copy or rename the form at that row.
                    if (mListSelected == lists.size()) {
                        // User is adding a new list, so create a blank AttributeList and save it
                        AttributeList al = new AttributeList(mListName);
                        ArrayList<Attribute> attrList = new ArrayList<>(0);
                        al.setAttributes(attrList);
                        // Saving an AttributeList with an empty attribute list is what creates the
                        // new form in storage.
                        al.saveList(context);

                    } else {
                        // User is renaming or copying a list
                        if (isCopy) {
                            AttributeList.copyList(context, lists.get(mListSelected), mListName);
                        } else {
                            AttributeList.renameList(context, lists.get(mListSelected), mListName);
                        }
                    }

                    // After update, scan for the new, then set the selected list to whatever we just added
                    reScanForLists();
                    // The first rescan reloads the sorted names so that indexOf can find the new
                    // one, and it also uses up the old mListSelected. The second rescan scrolls to
                    // the found row. For example, adding "Bee" to ["A","B","C"] gives
                    // ["A","B","Bee","C"], indexOf returns 2, and row 2 is selected. If the name
                    // is not found, indexOf gives -1 and no repositioning happens.
                    mListSelected = lists.indexOf(mListName);
                    reScanForLists();
                }

            }
        };

        // CustomAdapter.getView uses this inflater for rows that are not recycled.
        mInflater = (LayoutInflater) faActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return layout;
    }

    @Override
    public void onResume() {
        // Returns early when the fragment is not attached, because everything below needs
        // faActivity and its resources.
        if (!isAdded()) {
            Log.e(TAG, "onResume - Fragment not added");
            return;
        }

        // Get the settings if not already loaded (occurs if user clicks on lists directly from app startup)
        if (!Settings.settingsLoaded) {
            // Settings.context must be set here because the code below uses it for the
            // package-name prefix and for LocalBroadcastManager.
            Settings.context = faActivity.getApplicationContext();
            Settings.LoadSettings();
        }

        // Register for broadcasts
        faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + faActivity.getString(R.string.msg_forms_refresh)));
        // Each action is registered the same way it is sent: refresh system-wide, and edit and
        // delete through LocalBroadcastManager. onPause removes both registrations.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(Settings.context);
        localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".FormsFragment.EDIT_LIST"));
        localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".FormsFragment.DELETE_LIST"));
        // Rescanning on every resume picks up forms that were added, imported or removed while
        // this screen was paused.
        reScanForLists();

        super.onResume();
    }

    // Called when our activity is about to be "destroyed", but we want to save our display state
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The scroll position is captured here, and onViewStateRestored later hands it back to
        // reScanForLists.
        mListState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, mListState);
        super.onSaveInstanceState(outState);
    }

    // Called once the activity component of a fragment's view has been created
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView is only available once the view exists. After this call, a long-click on a
        // row triggers onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    // Called during return to the class when the activity has restored all fragment state.
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The state is only stored here. reScanForLists applies it after it has installed the
            // new adapter, because restoring it before then would have no rows to position.
            mListState = savedInstanceState.getParcelable(LIST_STATE);
        }
    }

    // Refresh the ListView on this screen. If mListSelected is set, command will reposition to this list
    // once the ListView is updated.
    private void reScanForLists() {
        // The names are read again from storage each time, so this method also serves as the
        // refresh after any add, copy, rename or delete.
        lists = AttributeList.getAllLists(faActivity);
        if (lists != null && !lists.isEmpty()) {
            listOverlay.setVisibility(View.GONE);
        } else {
            listOverlay.setVisibility(View.VISIBLE);
        }

        // Sorting fixes the order that every position and id in this class refers to.
        Collections.sort(lists);

        // Lists could have been deleted since last run, so clear DefaultList if it doesn't exist.
        if (!lists.contains(Settings.DefaultList)) {
            // An empty string means no default form, which is also what onPrepareOptionsMenu
            // checks to hide the clear item.
            Settings.DefaultList = "";
        }

        // The activity title shows the form count through the list_header format string.
        faActivity.setTitle(String.format(Locale.getDefault(), getString(R.string.list_header), lists.size()));

        // Update the adapter with what we found
        if (adapter != null) {
            // The previous adapter is invalidated before it is replaced by one bound to the new
            // list.
            adapter.notifyDataSetInvalidated();
        }
        adapter = new CustomAdapter(faActivity, R.id.title, lists);
        setListAdapter(adapter);

        // Reset the selected list after an update
        if (mListSelected >= 0) {
            // An explicit selection takes precedence: mListState is dropped so that the saved
            // scroll position cannot override it.
            getListView().setSelection(mListSelected);
            mListState = null;
            mListSelected = -1;
        }

        if (mListState != null) {
            // The saved state is applied only once, and then cleared so that later rescans do not
            // jump back to it.
            getListView().onRestoreInstanceState(mListState);
            mListState = null;
        }
    }

    // Called when a ContextMenu is about to be shown after a longclick.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The order values 1 to 4 fix the order of the items within the menu.
        menu.setHeaderTitle(R.string.list_actions);
        menu.add(0, MENU_ITEM_EDIT, 1, R.string.edit);
        menu.add(0, MENU_ITEM_DELETE, 2, R.string.delete);
        menu.add(0, MENU_ITEM_SEND, 3, R.string.send);
        menu.add(0, MENU_ITEM_COPY, 4, R.string.copy);
    }

    private void deleteForm(int deleteId) {
        // Set index to previous location during a delete, so ListView does not report an error
        if (deleteId > 0) {
            // Moves the selection to the row above the deleted one. Deleting index 2 of
            // ["A","B","C"] selects row 1, "B". For index 0, mListSelected keeps whatever value it
            // has, which is 0 when called from the receiver, so the top row is selected.
            mListSelected = deleteId - 1;
        }
        // The name is looked up before the rescan, because the rescan replaces lists.
        AttributeList.deleteList(getContext(), lists.get(deleteId));
        reScanForLists();
    }

    // Called when app spends more time in background
    @Override
    public void onPause() {
        super.onPause();

        // Unregister for broadcasts
        faActivity.unregisterReceiver(br);
        // Both registrations made in onResume are removed, so each resume and pause pair stays
        // balanced.
        LocalBroadcastManager.getInstance(Settings.context).unregisterReceiver(br);
    }

    // Show dialog that is local to this Fragment
    public void showLocalDialog(int dialogTitle, int id) {

        // The dialog gets its own copy of the current names, and the title string is used as the
        // fragment tag.
        DialogFragment newFragment = localDialogFragment.newInstance(dialogTitle, id, lists);
        newFragment.show(getFragmentManager(), getString(dialogTitle));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // ArrayAdapter returns the position as the item id, so info.id indexes lists directly.
        String listName = lists.get((int)info.id);

        switch (item.getItemId()) {
            case MENU_ITEM_EDIT:
                // When forms cloud sync is on, edit, copy and delete all show the locked notice
                // with id -1 instead of the real action dialog.
                if (Settings.cloudSyncFormsEnabled()) {
                    showLocalDialog(R.string.LockedForms, -1);
                } else {
                    showLocalDialog(R.string.EditList, (int) info.id);
                }
                break;

            case MENU_ITEM_COPY:
                if (Settings.cloudSyncFormsEnabled()) {
                    showLocalDialog(R.string.LockedForms, -1);
                } else {
                    showLocalDialog(R.string.CopyList, (int) info.id);
                }
                break;

            case MENU_ITEM_DELETE:
                if (Settings.cloudSyncFormsEnabled()) {
                    showLocalDialog(R.string.LockedForms, -1);
                } else {
                    showLocalDialog(R.string.DeleteForm, (int) info.id);
                }
                break;

            case MENU_ITEM_SEND:
                // Cloud Sync Enabled doesn't apply here. User wants to send a list to someone else.
                AttributeList.sendList(faActivity, listName);
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Update state of action bar items.
        menu.findItem(CLEAR_ID).setVisible(!Settings.DefaultList.isEmpty());
        menu.findItem(EXPORT_ID).setVisible(lists != null && !lists.isEmpty());
        menu.findItem(SYNC_ID).setVisible(Settings.isDeviceOnline() && Settings.isCloudConnected()
                && Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC)
                && Settings.FormsSyncPath != null && !Settings.FormsSyncPath.isEmpty());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Here we play with some settings for each MenuItem. NEW is an actionbar item and is always visible.
        menu.add(Menu.NONE, ADD_ID, Menu.NONE, R.string.add).setIcon(R.drawable.ic_add_box_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, IMPORT_ID, Menu.FIRST, R.string.import_list);
        menu.add(Menu.NONE, EXPORT_ID, Menu.FIRST + 1, R.string.export_list);
        menu.add(Menu.NONE, SYNC_ID, Menu.FIRST + 3, R.string.forms_sync);
        menu.add(Menu.NONE, CLEAR_ID, Menu.FIRST + 4, R.string.clear_selected);
        menu.add(Menu.NONE, HELP_ID, Menu.FIRST + 5, R.string.help);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean result = true;

        switch (item.getItemId()) {
            case ADD_ID:
                if (Settings.cloudSyncFormsEnabled()) {
                    showLocalDialog(R.string.LockedForms, -1);
                } else {
                    showLocalDialog(R.string.CreateNewList, -1);
                }
                break;

            case IMPORT_ID:
                if (Settings.cloudSyncFormsEnabled()) {
                    showLocalDialog(R.string.LockedForms, -1);
                } else {
                    // Opens the file browser at the public Downloads folder, with files selectable
                    // (dirOnly false) and filtered to the .gseal extension. The chosen path comes
                    // back to onActivityResult with GEOJOT_FILE.
                    Intent lFileManagerIntent = new Intent(faActivity, FileBrowserActivity.class);
                    lFileManagerIntent.putExtra("dirOnly", false);
                    lFileManagerIntent.putExtra("title", getString(R.string.import_list_title));
                    lFileManagerIntent.putExtra("ext", ".gseal"); //sets the select file extension
                    lFileManagerIntent.putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                    startActivityForResult(lFileManagerIntent, GEOJOT_FILE);
                }
                break;

            case EXPORT_ID:
                // Cloud Sync Enabled doesn't apply here. User wants to transport a list somewhere else,
                // outside the cloud sync process.
                showLocalDialog(R.string.export_list_title, -1);
                break;

            case SYNC_ID:
                // Sync is not gated by cloudSyncFormsEnabled. The menu item is only visible when
                // onPrepareOptionsMenu's conditions hold.
                showLocalDialog(R.string.forms_sync_title, -1);
                break;

            case CLEAR_ID:
                // User clicked on the clear item in the menu
                Settings.DefaultList = "";
                Settings.SaveSettings();
                // The scroll position is saved before the rescan, so clearing the default redraws
                // the rows without a checkmark and keeps the user's place in the list.
                mListState = getListView().onSaveInstanceState();
                reScanForLists();
                break;

            case HELP_ID:
                Intent helpIntent = new Intent(faActivity, HelpActivity.class);
                // Tells HelpActivity which page to open.
                helpIntent.putExtra("helpPage", "Android-HelpLists.html");
                startActivity(helpIntent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Is this a file based open?
        if (requestCode == GEOJOT_FILE && resultCode == Activity.RESULT_OK) {
            // The file browser returns the selected path in the "geojotFile" extra. A missing
            // extra is logged and the import is abandoned.
            String geojotFile = data.getExtras().getString("geojotFile");

            if (geojotFile == null) {
                Log.e(TAG, "Error, geojotFile is null");
                return;
            }

            // The path is passed to FileAssociationActivity as an ACTION_VIEW intent with a file
            // Uri. Only super sees its result, and onResume rescans the lists when this screen
            // returns.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(geojotFile)), faActivity, FileAssociationActivity.class);
            startActivityForResult(intent, GEOJOT_FILE_IMPORT);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Here is where we deal with the user selecting the list.

        // Forms are locked by cloud sync, tell them.
        if (Settings.cloudSyncFormsEnabled()) {
            showLocalDialog(R.string.LockedForms, -1);
        } else {
            // User clicked on a list, so launch Attributes Activity (even if lists are empty)
            Intent activity = new Intent(faActivity, AttributesActivity.class);
            // position indexes the sorted lists, and AttributesActivity receives the form's name.
            activity.putExtra("listName", lists.get(position));
            startActivity(activity);
        }
    }

    // Get views once and save for later (for performance)
    private final class CustomAdapter extends ArrayAdapter<String> {

        private CustomAdapter(Context context, int resource, List<String> listName) {
            // Each row uses the list_view_detail layout. resource is the id of the TextView that
            // ArrayAdapter fills by default.
            super(context, R.layout.list_view_detail, resource, listName);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View convertViewNew = convertView;
            String aListName = getItem(position);

            ViewHolder holder;
            if (convertViewNew == null) {
                // A new row is inflated only when there is no recycled view, and its holder is
                // kept in the tag so that recycled rows reuse the cached child views.
                convertViewNew = mInflater.inflate(R.layout.list_view_detail, parent, false);
                holder = new ViewHolder(convertViewNew);
                convertViewNew.setTag(holder);
            } else {
                holder = (ViewHolder) convertViewNew.getTag();
            }

            // Populate the view with data
            TextView title = holder.gettitle();
            title.setText(aListName);
            TextView detail = holder.getdetail();
            // The detail line is always hidden for forms, so only the name shows.
            detail.setVisibility(View.GONE);
            ImageView pictureView = holder.getImage();
            // A new listener is attached on every bind, because a recycled row can show a
            // different position than it did before.
            pictureView.setOnClickListener(new OnImageClickListener(position));

            // Set the user selected default list on this screen
            if (aListName.equals(Settings.DefaultList)) {
                pictureView.setImageResource(R.drawable.checked);
            } else {
                pictureView.setImageResource(R.drawable.unchecked);
            }

            return convertViewNew;
        }

        /**
         * Looks up each child view at most once per row, on first use, and then returns the cached
         * reference.
         */
        private final class ViewHolder {
            private final View mRow;
            private TextView detail;
            private ImageView pictureView;
            private TextView title;

            private ViewHolder(View row) {
                mRow = row;
            }

            public TextView gettitle() {
                if (title == null) {
                    title = mRow.findViewById(R.id.title);
                }
                return title;
            }

            public TextView getdetail() {
                if (detail == null) {
                    detail = mRow.findViewById(R.id.detail);
                }
                return detail;
            }

            public ImageView getImage() {
                if (pictureView == null) {
                    pictureView = mRow.findViewById(R.id.img);
                }
                return pictureView;
            }

        }

        // Listener that responds to a click on a Default checkbox
        private class OnImageClickListener implements View.OnClickListener {

            /**
             * The position is captured when the row is bound, and onClick uses it to read the name
             * from lists.
             */
            private final int mPosition;

            OnImageClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View v) {

                // Making this form the default, redrawing all rows to move the checkmark, and
                // saving the settings happen together, so the choice is persisted at once.
                Settings.DefaultList = lists.get(mPosition);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                Settings.SaveSettings();
            }
        }
    }

    // Dialog displayed when trying to create, copy, delete or edit a list
    public static class localDialogFragment extends DialogFragment {

        /**
         * dialogTitle is both the title resource and the selector for the kind of dialog in
         * onCreateDialog and onStart. dialogId is the row index, or -1 for no row.
         */
        private int dialogTitle;
        private int dialogId;
        /**
         * This copy is taken when the dialog opens and is saved in instance state, so validation
         * and the initial text use the names as they were at that moment.
         */
        private ArrayList<String> dialogLists;
        EditText input;

        /**
         * These fields are set directly, so onSaveInstanceState and onCreateDialog carry them
         * through recreation.
         */
        public static localDialogFragment newInstance(int title, int id, ArrayList<String> lists) {
            localDialogFragment frag = new localDialogFragment();
            frag.dialogLists = new ArrayList<>(lists);
            frag.dialogTitle = title;
            frag.dialogId = id;
            return frag;
        }

        // Called when we get a click on the positive button (OK) within an Edit dialog prompt.
        private boolean checkEdits(String text, int position, boolean isCopy, Context context) {

            // The name is trimmed and cleaned before any check. An empty result shows a toast and
            // returns false, which keeps the dialog open.
            String newList = Utilities.cleanFileName(text.trim());

            if (newList.isEmpty()) {
                Toast toast = Toast.makeText(context, getString(R.string.NameCannotBeBlank), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }

            // Test if edits are valid and if so, notify the fragment
            String origList = "";
            // A position of -1 means a new form, so origList stays empty.
            if (position >= 0) {
                origList = dialogLists.get(position);
            }

            // The duplicate scan is skipped for a rename that keeps the same name. For example,
            // renaming "A" to " A " trims to "A" and passes. Copies are always scanned, so copying
            // "A" as "A" is rejected.
            if (!newList.equals(origList) || isCopy) {
                for (String templist : dialogLists) {
                    if (templist.equals(newList)) {

                        Toast toast = Toast.makeText(context, getString(R.string.NameAlreadyInUse), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return false;
                    }
                }
            }

            int mListPos = position;
            // A new form is sent with id equal to the number of names, which is the marker the
            // fragment's receiver tests against lists.size().
            if (position < 0 ) {
                mListPos = dialogLists.size();
            }

            // At this point, user must have clicked rename, copy or new, so send intent if text is valid
            Intent intent = new Intent(Settings.context.getPackageName() + ".FormsFragment.EDIT_LIST");
            intent.putExtra("id", mListPos);
            intent.putExtra("name", newList);
            intent.putExtra("isCopy", isCopy);
            // The fragment receives this broadcast only while its receiver is registered, that is,
            // between onResume and onPause.
            LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);

            return true;
        }

        @Override
        public void onStart()
        {
            super.onStart();

            // Override some functionality from the AlertDialog defaults so we can control the flow
            // based on user inputs.
            final AlertDialog d = (AlertDialog) getDialog();
            // An AlertDialog's buttons exist only after it is shown, so the positive listener is
            // replaced here. That bypasses the automatic dismiss, and each case below dismisses
            // only when its action goes ahead.
            final Button positive;
            if (d != null)
            {
                positive = d.getButton(Dialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {

                        switch (dialogTitle) {
                            case R.string.EditList:
                            case R.string.CreateNewList:
                            case R.string.CopyList:
                                // On a rejected name, checkEdits has already shown a toast, and
                                // the dialog stays open for correction.
                                if (checkEdits(input.getText().toString(), dialogId,
                                        dialogTitle == R.string.CopyList, getContext())) {
                                    d.dismiss();
                                }
                                break;
                            case R.string.DeleteForm:
                                // The receiver turns this into deleteForm on the given row.
                                Intent intent = new Intent(Settings.context.getPackageName() + ".FormsFragment.DELETE_LIST");
                                intent.putExtra("id", dialogId);
                                LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                                d.dismiss();
                                break;
                            case R.string.LockedForms:
                                d.dismiss();
                                break;
                            case R.string.export_list_title:
                                // Exporting runs directly from the dialog, with no broadcast to
                                // the fragment.
                                AttributeList.exportAllLists(getActivity());
                                d.dismiss();
                                break;
                            case R.string.forms_sync_title:
                                // Starts the forms cloud sync, then closes the dialog.
                                Settings.CloudSyncForms();
                                d.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // These values are saved so that onCreateDialog can rebuild the same dialog after
            // recreation.
            outState.putInt("title", dialogTitle);
            outState.putInt("id", dialogId);
            outState.putSerializable("lists", dialogLists);
            if (input != null) {
                // Keeps the text the user has typed so far, which is restored into the EditText
                // after recreation.
                outState.putString("curList", input.getText().toString());
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String curList = null;


            // Values from a saved state override the fields, because a recreated fragment does not
            // go through newInstance.
            if (savedInstanceState != null) {
                dialogTitle = savedInstanceState.getInt("title");
                dialogId = savedInstanceState.getInt("id");
                dialogLists = (ArrayList<String>) savedInstanceState.getSerializable("lists");
                curList = savedInstanceState.getString("curList");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Set the Dialog title
            builder.setTitle(dialogTitle);

            // The locked notice has only a positive button, and the other dialogs also get a
            // cancel button.
            if (dialogTitle != R.string.LockedForms) {
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }

            // Positive button behaviour is set in onStart
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Create the Dialog needed
            AlertDialog mDialog;
            switch (dialogTitle) {
                case R.string.EditList:
                case R.string.CreateNewList:
                case R.string.CopyList:
                    // Set an EditText view to get user input
                    input = new EditText(getActivity());
                    mDialog = builder.create();

                    input.setHint(R.string.FormName);
                    if (curList == null) {
                        // With dialogId -1 the field starts empty. A copy starts with the current
                        // name, a space and the copy string appended, and a rename starts with the
                        // current name.
                        String currentName = dialogId < 0 ? null : dialogLists.get(dialogId);
                        String initialText = currentName;

                        if (currentName != null && dialogTitle == R.string.CopyList) {
                            initialText = currentName + " " + getString(R.string.copy);
                        }
                        input.setText(initialText);
                    } else {
                        // After recreation, the saved text replaces the computed initial text.
                        input.setText(curList);
                    }
                    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
                    input.setSingleLine(true);

                    // Set the text box size so we can actually see what we typed
                    input.setMinimumWidth((int) input.getPaint().measureText(getString(R.string.editTextLength)));

                    final AlertDialog createdDialog = mDialog;

                    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The Enter key (IME_NULL) or the Done action runs the same validation
                            // as the OK button. Returning false leaves the default key handling in
                            // place.
                            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                                if (checkEdits(input.getText().toString(), dialogId,
                                        dialogTitle == R.string.CopyList, getContext())) {
                                    createdDialog.dismiss();
                                }
                            }
                            return false;
                        }
                    });

                    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        // Called when the user clicks on the text box.
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                // When the field gains focus, the soft keyboard is forced visible
                                // for this dialog's window.
                                createdDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });

                    mDialog.setView(input);
                    break;
                case R.string.LockedForms:
                    builder.setMessage(R.string.LockedFormsMsg);
                    mDialog = builder.create();
                    break;
                case R.string.DeleteForm:
                    // The delete prompt fills the DeleteQuestion format with the name at dialogId.
                    builder.setMessage(String.format(Locale.getDefault(), getString(R.string.DeleteQuestion), dialogLists.get(dialogId)));
                    mDialog = builder.create();
                    break;
                case R.string.export_list_title:
                    builder.setMessage(getString(R.string.export_list_msg));
                    mDialog = builder.create();
                    break;
                case R.string.forms_sync_title:
                    builder.setMessage(getString(R.string.forms_sync_msg));
                    mDialog = builder.create();
                    break;
                default:
                    // A title not listed above produces an empty dialog with no buttons or
                    // message.
                    mDialog = new AlertDialog.Builder(getActivity()).create();
                    break;
            }

            return mDialog;

        }
    }

}
