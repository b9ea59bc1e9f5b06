/*
 * Lets the user view, add, rename, delete and reorder the values of one attribute in a named
 * attribute list. ValuesActivity only hosts ValuesFragment and passes menu taps to it. The
 * fragment loads the AttributeList from file using the listName and attrPosition intent extras,
 * then edits that attribute's value list. Add and rename go through localDialogFragment, which
 * checks the name against its own copy of the values and sends the result back as a local
 * broadcast; the fragment's receiver applies it, saves and redisplays. Delete and move run
 * straight from the context menu, renumber display indexes, refresh and save; the receiver is
 * registered only between onResume and onPause.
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
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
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

import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.Value;
import com.midato.GeoJotPlus.Home.BaseListFragment;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Hosts a single ValuesFragment as the whole content view and closes itself on back or on the up
 * arrow.
 */
public class ValuesActivity extends ActionBarActivity {

    private ValuesFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only the first creation adds the fragment; after recreation the fragment manager has
        // already restored it, so it is looked up by container id instead of adding a second copy.
        if (savedInstanceState == null) {
            fragment = new ValuesFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else
            fragment = (ValuesFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled: the up arrow closes the screen, and anything else,
        // such as the add and help items, is handed to the fragment explicitly.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                fragment.onOptionsItemSelected(item);
                break;
        }
        return true;
    }

    /**
     * Shows the values of one attribute as a list and keeps them, the list selection and the saved
     * file in step after each edit, delete or move.
     */
    public static class ValuesFragment extends BaseListFragment {
        private static final String TAG = "Valuesragment";
        private static final int MENU_ITEM_EDIT = 1;
        private static final int MENU_ITEM_DELETE = 2;
        private static final int MENU_ITEM_UP = 3;
        private static final int MENU_ITEM_DOWN = 4;
        private static final int ADD_ID = 11;
        private static final int HELP_ID = 12;
        /**
         * Bundle key for the ListView scroll state, saved in onSaveInstanceState and read back in
         * onViewStateRestored.
         */
        private static final String LIST_STATE = "listState";
        private BroadcastReceiver br;
        private CustomAdapter adapter;
        private ArrayList<Value> values = new ArrayList<>(0);
        private String listName;
        private AttributeList attrList;
        private int attrPosition;

        private TextView listOverlay;
        private FragmentActivity faActivity;
        private LayoutInflater mInflater;
        /**
         * Scroll state to reapply once on the next refreshValues; it is dropped when a selection
         * from mValueSelected takes precedence.
         */
        @Nullable
        private Parcelable mListState;
        /**
         * Position to select on the next refreshValues, or -1 for none; set by the receiver,
         * delete and move, then reset to -1 once applied.
         */
        private int mValueSelected = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            faActivity = getActivity();
            View layout = inflater.inflate(R.layout.list_view_container, container, false);

            setHasOptionsMenu(true);

            // Falls back to position 0 when the extra is missing. The position is written back
            // into the intent, and that intent is set as the RESULT_OK result, so the caller gets
            // it back when the screen closes.
            attrPosition = faActivity.getIntent().getIntExtra("attrPosition", 0);
            listName = faActivity.getIntent().getStringExtra("listName");
            attrList = new AttributeList(listName);
            attrList.readFromFile(faActivity, listName);
            // Assumes the loaded list has an attribute at attrPosition; otherwise get throws here.
            String attrName = attrList.getAttributes().get(attrPosition).getName();
            values = attrList.getAttributes().get(attrPosition).getValues();
            faActivity.getIntent().putExtra("attrPosition", attrPosition);
            faActivity.setResult(Activity.RESULT_OK, faActivity.getIntent());

            listOverlay = (TextView) layout.findViewById(R.id.ListOverlay);
            listOverlay.setText(R.string.no_values);

            // The inline edit field of the shared layout is hidden, because values are entered
            // only through the dialog.
            RelativeLayout editField = (RelativeLayout) layout.findViewById(R.id.editTextLayout);
            editField.setVisibility(View.GONE);
            TextView subheaderTitle = (TextView) layout.findViewById(R.id.subscreenTitle);
            subheaderTitle.setText(attrName);

            // This broadcast receiver receives information from dialog for editing Values
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action must match the string built in checkEdits and in the filter
                    // registered in onResume, or edits are silently ignored.
                    String action = intent.getAction();
                    if (action.equals(Settings.context.getPackageName() + ".ValuesFragment.EDIT_VALUES")) {
                        mValueSelected = intent.getExtras().getInt("id", -1);
                        String mValueName = intent.getExtras().getString("name", "");

                        // An id equal to the size means append, because checkEdits sends the size
                        // for a new value; with 3 values, id 3 adds a value with display index 3.
                        // An id in range renames, and any other id only triggers the save and
                        // refresh.
                        if (mValueSelected == values.size()) {
                            Value valueNew = new Value(mValueName, values.size());
                            values.add(valueNew);
                        } else if (mValueSelected >= 0 && mValueSelected < values.size())
                            values.get(mValueSelected).setName(mValueName);

                        saveValues();
                        refreshValues();
                    }
                }
            };

            // Used by CustomAdapter to inflate rows.
            mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return layout;
        }

        @Override
        public void onPause() {
            super.onPause();

            // Paired with the registration in onResume, so no broadcast is handled while the
            // fragment is paused.
            LocalBroadcastManager.getInstance(faActivity).unregisterReceiver(br);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Long-pressing a row opens the edit, delete and move menu built in
            // onCreateContextMenu.
            registerForContextMenu(getListView());
            getListView().setTextFilterEnabled(true);
        }

        @Override
        public void onResume() {
            // Returns before calling super when the fragment is detached, so no refresh or
            // registration happens.
            if (!isAdded()) {
                Log.e(TAG, "onResume - Fragment not added");
                return;
            }
            // Refreshing before registering means the list is already current when the next edit
            // broadcast arrives.
            refreshValues();

            LocalBroadcastManager.getInstance(faActivity).registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".ValuesFragment.EDIT_VALUES"));

            super.onResume();
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            // Stores the scroll position so it survives recreation.
            mListState = getListView().onSaveInstanceState();
            outState.putParcelable(LIST_STATE, mListState);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            if (savedInstanceState != null) {
                // Only stored here; it is applied later, in refreshValues called from onResume,
                // once the adapter exists.
                mListState = savedInstanceState.getParcelable(LIST_STATE);
            }
        }

        private void saveValues() {
            attrList.saveList(faActivity);
        }

        /**
         * Rebuilds the screen from values: title count, empty overlay, a fresh adapter, then
         * either the pending selection or the saved scroll state.
         */
        private void refreshValues() {
            // The header string takes the value count as a format argument.
            faActivity.setTitle(String.format(Locale.getDefault(), getString(R.string.values_header), values.size()));
            if (adapter != null)
                adapter.notifyDataSetInvalidated();
            Collections.sort(values); // Make sure the DisplayIndex value is being sorted
            if (values == null || values.isEmpty())
                listOverlay.setVisibility(View.VISIBLE);
            else
                listOverlay.setVisibility(View.GONE);

            // A new adapter is built on each refresh, so the ListView always shows the list in its
            // newly sorted order.
            adapter = new CustomAdapter(faActivity, R.id.title, values);
            setListAdapter(adapter);

            // A pending selection wins over a restored scroll state; both are cleared so neither
            // is reapplied on a later refresh.
            if (mValueSelected >= 0) {
                getListView().setSelection(mValueSelected);
                mListState = null;
                mValueSelected = -1;
            }

            if (mListState != null) {
                getListView().onRestoreInstanceState(mListState);
                mListState = null;
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // ArrayAdapter reports each item's id as its position, so menuInfo.id and info.id
            // below are indexes into values.
            menu.setHeaderTitle(getString(R.string.value_actions));

            menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit);
            menu.add(0, MENU_ITEM_DELETE, 1, R.string.delete);

            // Move up is offered only when the row is not the first one.
            if (((AdapterView.AdapterContextMenuInfo) menuInfo).id > 0)
                menu.add(0, MENU_ITEM_UP, 2, R.string.moveup);

            // Move down is offered only when the row is not the last one.
            if (((AdapterView.AdapterContextMenuInfo) menuInfo).id < values.size() - 1)
                menu.add(0, MENU_ITEM_DOWN, 3, R.string.movedown);
        }

        /**
         * The title resource also picks the dialog mode. An id of -1 means add; otherwise it is
         * the index of the value to rename. The dialog receives a copy of the current values.
         */
        public void showLocalDialog(int title, int id) {
            DialogFragment dialogFragment = localDialogFragment.newInstance(title, id, values);
            dialogFragment.show(getFragmentManager(), getString(title));
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case MENU_ITEM_EDIT:
                    showLocalDialog(R.string.EditValue, (int) info.id);
                    return true;

                case MENU_ITEM_DELETE:
                    // Removing shifts later items down, so display indexes are renumbered 0..n-1
                    // to match the new positions before the next sort.
                    values.remove((int) info.id);
                    for (int i = 0; i < values.size(); i++)
                        values.get(i).setDisplayIndex(i);

                    // Keeps a nearby row selected. With 3 values, deleting id 2 leaves size 2, and
                    // 2 > 1, so row 1 is selected; deleting id 0 selects the new row 0. Nothing is
                    // selected when the list becomes empty.
                    if (!values.isEmpty())
                        if ((int) info.id > values.size() - 1)
                            mValueSelected = (int) info.id - 1;
                        else
                            mValueSelected = (int) info.id;

                    refreshValues();
                    saveValues();
                    return true;

                case MENU_ITEM_UP:
                    // Swaps display indexes only; the sort in refreshValues does the actual
                    // reorder. With rows 0,1,2, moving row 2 up gives it index 1 and row 1 index
                    // 2, so the two rows trade places.
                    if (info.id > 0) {
                        values.get((int) info.id).setDisplayIndex((int) info.id - 1);
                        values.get((int) info.id - 1).setDisplayIndex((int) info.id);
                    }

                    mValueSelected = (int) info.id;

                    refreshValues();
                    saveValues();
                    return true;

                case MENU_ITEM_DOWN:
                    // Mirror of move up: the row and the one after it swap display indexes, and
                    // the sort in refreshValues reorders them.
                    if (info.id < values.size() - 1) {
                        values.get((int) info.id).setDisplayIndex((int) info.id + 1);
                        values.get((int) info.id + 1).setDisplayIndex((int) info.id);
                    }

                    mValueSelected = (int) info.id;

                    refreshValues();
                    saveValues();
                    return true;
            }
            return super.onContextItemSelected(item);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // The add item always sits in the action bar as an icon, while help goes to the
            // overflow menu.
            menu.add(0, ADD_ID, 0, R.string.add)
                    .setIcon(R.drawable.ic_add_box_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, HELP_ID, 1, R.string.help);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case ADD_ID:
                    // An id of -1 opens the dialog in add mode with an empty field.
                    showLocalDialog(R.string.add_value, -1);

                    return true;
                case HELP_ID:
                    Intent helpIntent = new Intent(faActivity, HelpActivity.class);
                    // HelpActivity is told which page to show through the helpPage extra.
                    helpIntent.putExtra("helpPage", "Android-HelpValues.html");
                    startActivity(helpIntent);
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // A tap on a row opens the rename dialog for that position.
            showLocalDialog(R.string.EditValue, (int) id);
        }

        private final class CustomAdapter extends ArrayAdapter<Value> {

            private CustomAdapter(Context context, int textViewResourceId, List<Value> objects) {
                super(context, R.layout.list_view_detail, textViewResourceId, objects);
            }

            /**
             * Reuses convertView when it is given. A newly inflated row stores a ViewHolder in its
             * tag, so later calls skip inflation. Text is read from the fragment's values field by
             * position.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    row = mInflater.inflate(R.layout.list_view_detail, parent, false);
                    final ViewHolder holder = new ViewHolder(row);
                    row.setTag(holder);
                }

                final ViewHolder holder = (ViewHolder) row.getTag();
                TextView title = holder.gettitle();

                title.setText(values.get(position).getName());

                TextView detail = holder.getdetail();
                // Rows show only an icon and a title; the detail line and arrow are hidden.
                detail.setVisibility(View.GONE);
                holder.getArrow().setVisibility(View.GONE);

                holder.getImage().setImageResource(R.drawable.item_icon);
                return row;
            }

            /**
             * Looks up each child view on its first request and caches it, so each findViewById
             * runs at most once per row.
             */
            private final class ViewHolder {
                private ImageView pictureView;
                private TextView title;
                private TextView detail;
                private ImageView arrow;
                private final View mRow;

                private ViewHolder(View row) {
                    mRow = row;
                }

                public TextView gettitle() {
                    if (title == null) {
                        title = (TextView) mRow.findViewById(R.id.title);
                    }
                    return title;
                }

                public TextView getdetail() {
                    if (detail == null) {
                        detail = (TextView) mRow.findViewById(R.id.detail);
                    }
                    return detail;
                }

                public ImageView getImage() {
                    if (pictureView == null) {
                        pictureView = (ImageView) mRow.findViewById(R.id.img);
                    }
                    return pictureView;
                }

                public ImageView getArrow() {
                    if (arrow == null) {
                        arrow = (ImageView) mRow.findViewById(R.id.arrow_more);
                    }
                    return arrow;
                }
            }
        }

        public static class localDialogFragment extends DialogFragment {
            /**
             * Copy of the values made when the dialog was built. It is used for the prefill and
             * the duplicate check, while changes reach the fragment only through the broadcast.
             */
            private ArrayList<Value> dialogValues;
            private EditText input;

            /**
             * Title resource; it doubles as the mode switch in onCreateDialog and onStart.
             */
            private int dialogTitle;
            /**
             * -1 for a new value, otherwise an index into dialogValues.
             */
            private int dialogId;

            /**
             * Fields are set directly rather than through arguments, so they reach a recreated
             * dialog only through onSaveInstanceState.
             */
            public static localDialogFragment newInstance(int title, int id, ArrayList<Value> values) {
                localDialogFragment frag = new localDialogFragment();
                frag.dialogValues = new ArrayList<>(values);
                frag.dialogTitle = title;
                frag.dialogId = id;
                return frag;
            }

            /**
             * Trims and validates the name and, if it is accepted, broadcasts it to the fragment's
             * receiver. Returns true only when a broadcast was sent, which tells callers to
             * dismiss.
             */
            public boolean checkEdits(String name, int id, Context context) {
                Toast t;
                String newName = name;

                newName = newName.trim(); // get rid of leading and trailing spaces

                if (newName.isEmpty()) {
                    t = Toast.makeText(context, getString(R.string.NameCannotBeBlank), Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    return false;
                }

                Value value = null;
                if (id >= 0)
                    value = dialogValues.get(id);

                String valueName = "";
                if (value != null) {
                    valueName = value.getName();
                }

                // The duplicate check is skipped when the name is unchanged, so saving a value
                // under its own name passes. The comparison is exact and case-sensitive, so "Red"
                // and "red" may both exist.
                if (!newName.equals(valueName)) {
                    for (Value val : dialogValues) {
                        if (val.getName().equals(newName)) {
                            t = Toast.makeText(context, getString(R.string.NameAlreadyInUse), Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                            return false;
                        }
                    }
                }

                // A new value gets the current size as its position; the receiver treats that as
                // an append.
                int mValuePos = id;
                if (id < 0) {
                    mValuePos = dialogValues.size();
                }

                Intent intent = new Intent(Settings.context.getPackageName() + ".ValuesFragment.EDIT_VALUES");
                intent.putExtra("id", mValuePos);
                intent.putExtra("name", newName);
                LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                return true;
            }

            /**
             * A listener set through the builder would close the dialog on any tap. Replacing the
             * positive button's click listener once the dialog is shown keeps it open until
             * checkEdits accepts the input.
             */
            @Override
            public void onStart() {
                super.onStart();
                final AlertDialog d = (AlertDialog)getDialog();
                if(d != null) {
                    Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the add and edit modes validate; for any other title the
                            // positive button does nothing.
                            switch (dialogTitle) {
                                case R.string.add_value:
                                case R.string.EditValue:
                                    if (checkEdits(input.getText().toString(), dialogId, getContext()))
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
                outState.putInt("title", dialogTitle);
                outState.putInt("id", dialogId);
                // Stores the mode, target index, value copy and typed text, because none of them
                // live in fragment arguments.
                outState.putParcelableArrayList("values", dialogValues);
                if (input != null)
                    outState.putString("curValue", input.getText().toString());
            }

            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // On recreation the fields set by newInstance are gone, so they are restored here
                // before the dialog is built.
                String curValue = null;
                if (savedInstanceState != null) {
                    dialogTitle = savedInstanceState.getInt("title");
                    dialogId = savedInstanceState.getInt("id");
                    dialogValues = savedInstanceState.getParcelableArrayList("values");
                    curValue = savedInstanceState.getString("curValue");
                }

                AlertDialog.Builder builder;
                AlertDialog dialog;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(dialogTitle);

                // Empty listener: the negative button only closes the dialog.
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

                // The positive button must be declared here so that it exists; onStart then
                // replaces its click handling.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) { }
                });

                switch (dialogTitle) {
                    case R.string.add_value:
                    case R.string.EditValue:
                        input = new EditText(getActivity());
                        dialog = builder.create();

                        // Restored typed text wins; otherwise a rename starts with the current
                        // name and an add starts empty.
                        if (curValue == null)
                            input.setText(dialogId < 0 ? null : dialogValues.get(dialogId).getName());
                        else
                            input.setText(curValue);
                        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
                        input.setSingleLine(true);
                        // The minimum width is the measured width of a sample string resource, so
                        // the field does not shrink to the text inside it.
                        input.setMinimumWidth((int) input.getPaint().measureText(getString(R.string.editTextLength)));
                        final AlertDialog dialog1 = dialog;

                        input.setOnEditorActionListener(
                                new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId,
                                                                  KeyEvent event) {
                                        // IME_NULL covers the enter key of a hardware keyboard,
                                        // and IME_ACTION_DONE the soft keyboard's done key.
                                        // Returning false lets the default handling continue.
                                        if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                                            if (checkEdits(input.getText().toString(), dialogId, getContext()))
                                                dialog1.dismiss();
                                        }
                                        return false;
                                    }
                                });
                        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Forces the soft keyboard open whenever the field gains focus.
                                if (hasFocus)
                                    dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        });

                        dialog.setView(input);
                        break;
                    default:
                        // Any other title yields a blank dialog.
                        dialog = new AlertDialog.Builder(getActivity()).create();
                }
                return dialog;
            }
        }
    }
}
