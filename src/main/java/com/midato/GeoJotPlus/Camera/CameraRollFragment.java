/*
 * Shows the photos held in Settings.photoList as a list where each row has a thumbnail, the file
 * name, up to three attribute lines and a cloud-status icon. Tapping a row opens
 * PictureDetailActivity. Bulk and per-photo actions first open localDialogFragment. Pressing OK
 * there sends a local broadcast whose action is the package name plus ".CameraRollFragment." plus
 * the dialog's title string, and the fragment's single receiver passes each action to the matching
 * Utilities call. The same receiver also takes CLOUD_STATUS system broadcasts to update visible
 * rows. The receiver and inflater are created in onCreateView, registered in onResume and
 * unregistered in onPause. The data list is rebuilt by reloadPhotos on each resume and after
 * deletes.
 */
package com.midato.GeoJotPlus.Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Home.BaseListFragment;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.Home.MainActivity;
import com.midato.GeoJotPlus.Home.NavigationDrawerFragment;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Camera Roll View
 */
public class CameraRollFragment extends BaseListFragment {

    /**
     * Log tag used by the error logging in onReceiveBroadcast, reloadPhotos and onResume.
     */
    private static final String TAG = "CameraRollActivity";

    // Receives dialog confirmations and cloud status broadcasts
    private BroadcastReceiver br;

    //GUI variables on android forms
    private TextView listOverlay;
    /**
     * Layout inflater taken from the activity in onCreateView; CustomAdapter.getView uses it to
     * inflate camera_roll_detail rows.
     */
    private LayoutInflater mInflater;


    // Private Context variables
    private Context context;
    /**
     * Host activity captured in onCreateView; it is the context for receivers, adapters, intents
     * and toasts, and the fragment's own context is never used for these.
     */
    private FragmentActivity faActivity;


    /**
     * Rows rebuilt by reloadPhotos in photo-list order; positions in this list are the ids passed
     * to the delete dialog and read back in onReceiveBroadcast and onContextItemSelected.
     */
    private List<RowData> data;
    /**
     * Adapter replaced on every reloadPhotos; the delete branch removes items from it before
     * reloading.
     */
    private CustomAdapter adapter;
    private RowData rd;



    // Saves instance of State
    @Nullable
    private Parcelable mListState = null;

    /**
     * Bundle key under which onSaveInstanceState stores the list view state and
     * onViewStateRestored reads it back.
     */
    private static final String LIST_STATE = "listState";

    // call-back code for the sub-activity we launch
    private static final int PHOTO_DETAIL_ACTIVITY_CAMERA_ROLL = 453;

    // Menu Constants
    private static final int DELETE_ID = Menu.FIRST;
    /**
     * Options-menu ids; their numeric order differs from the display order, which comes from the
     * order argument in onCreateOptionsMenu.
     */
    private static final int UPLOAD_UNSENT_ID = Menu.FIRST + 2;
    private static final int CLOUD_ID = Menu.FIRST + 1;
    private static final int CANCEL_ALL_ID = Menu.FIRST + 3;
    private static final int HELP_ID = Menu.FIRST + 4;


    // Menu Constants
    private static final int MENU_ITEM_DELETE = Menu.FIRST;
    /**
     * Context-menu ids reuse the same numbers as the options ids, which is fine because each menu
     * is dispatched by its own callback.
     */
    private static final int MENU_ITEM_SEND = Menu.FIRST + 1;
    private static final int MENU_ITEM_CLOUD = Menu.FIRST + 2;
    private static final int MENU_ITEM_MAP = Menu.FIRST + 3;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static CameraRollFragment newInstance(int sectionNumber) {
        // The section number is kept in the arguments bundle, so it survives when the framework
        // recreates the fragment.
        CameraRollFragment fragment =
                new CameraRollFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; setup happens
     * in newInstance and the lifecycle callbacks.
     */
    public CameraRollFragment() {
    }








    /**
     * Builds the view from the shared list container layout, hides the parts of it this screen
     * does not use, and creates the receiver and inflater that onResume and getView depend on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        faActivity = getActivity();

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View layout = inflater.inflate(R.layout.list_view_container, container, false);



        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        // Dont set context to this!
        context = faActivity;

        // Clearing the current file means the first reloadPhotos finds no row to select by file,
        // so any selection comes from the saved list state; onListItemClick sets it again later.
        Settings.NewPhotoData.curFile = null;

        //remove title subheader
        RelativeLayout subheaderLayout = (RelativeLayout) layout.findViewById(R.id.subheaderLayout);
        // Hides the subheader, subscreen title and edit field that the shared container layout
        // includes.
        subheaderLayout.setVisibility(View.INVISIBLE);
        TextView subScreenTitle = (TextView) layout.findViewById(R.id.subscreenTitle);
        subScreenTitle.setVisibility(View.GONE);
        RelativeLayout editTextLayout = (RelativeLayout) layout.findViewById(R.id.editTextLayout);
        editTextLayout.setVisibility(View.GONE);

        // Text shown when the list is empty
        listOverlay = (TextView) layout.findViewById(R.id.ListOverlay);
        // Message for an empty list; reloadPhotos shows or hides it according to the photo count.
        listOverlay.setText(R.string.no_photos_roll);


        // A single receiver serves both the system registration and the local registrations made
        // in onResume, and it forwards everything to onReceiveBroadcast.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                onReceiveBroadcast(receiverContext, intent);
            }
        };

        mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return layout;
    }

    /**
     * Compares the action with each expected name, built the same way localDialogFragment builds
     * it: package name + ".CameraRollFragment." + the title string. For example, confirming the
     * deleteAll dialog lands in the delete-all branch. Any exception, such as a missing extra, is
     * caught and logged instead of being rethrown.
     */
    private void onReceiveBroadcast(Context receiverContext, Intent intent) {
        try {
            String action = intent.getAction();

            if (action.equals(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.upload_unsent))) {
                // The result of the unsent upload is not checked, so no toast appears here.
                Utilities.UploadsUnsentFiles();
            } else if (action.equals(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.cloudAll))) {
                // A toast appears only when starting the upload of all files fails.
                if (!Utilities.UploadAllFiles()) {
                    Toast.makeText(faActivity.getApplicationContext(),
                            getString(R.string.error_upload_photos),
                            Toast.LENGTH_LONG).show();
                }
            } else if (action.equals(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.cancelAll))) {
                // Unlike the upload branches, this one shows a toast on success.
                if (Utilities.CancelUploadsAllFiles()) {
                    Toast.makeText(faActivity.getApplicationContext(),
                            getString(R.string.uploads_cancelled),
                            Toast.LENGTH_LONG).show();
                }
            } else if (action.equals(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.deleteAll))) {
                // On success the current photo selection is cleared and a global UPDATE_PHOTO
                // broadcast is sent. The list is reloaded whether or not the delete succeeded, so
                // it shows whatever files remain.
                if (Utilities.DeleteAllFiles()) {
                    Settings.NewPhotoData.curFile = null;
                    Settings.NewPhotoData.photoInfo = null;
                    context.sendBroadcast(new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO"));
                } else {
                    Toast.makeText(faActivity.getApplicationContext(),
                            getString(R.string.error_delete_photos),
                            Toast.LENGTH_LONG).show();
                }
                reloadPhotos();
            } else if (action.equals(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.delete))) {
                // The id extra is the row index that onContextItemSelected passed to the dialog,
                // so it is valid only while data has not been rebuilt since the dialog opened.
                int id = intent.getExtras().getInt("id");
                FileKey fileKey = data.get(id).mFile;
                if (Utilities.DeleteFile(getContext(), fileKey)) {
                    // The item is removed from the current adapter, then reloadPhotos rebuilds
                    // both data and adapter from Settings.photoList.
                    adapter.remove(adapter.getItem(id));
                    reloadPhotos();
                } else {
                    Toast.makeText(faActivity.getApplicationContext(),
                            getString(R.string.error_delete_photo),
                            Toast.LENGTH_LONG).show();
                }

            } else if (action.equals(Settings.context.getPackageName() + ".CLOUD_STATUS")) {
                ProgressBar cloudProgress;
                TextView title;
                ListView listview;
                int listItemCount;
                ImageView cloudStatusImageView;

                // Extras from the status broadcast: upload percent, the file name it concerns and
                // the status enum.
                int percent = intent.getExtras().getInt("percent");
                String curFile = intent.getExtras().getString("curFile");
                PhotoInfo.CloudStatus cloudStatus = (PhotoInfo.CloudStatus) intent.getExtras().get("cloudStatus");

                // Retrieve the current view and tag graphic image view
                listview = getListView();
                // Only the rows currently on screen are child views, so only those are scanned;
                // rows scrolled in later get their icon from getView reading Settings.photoList.
                listItemCount = listview.getChildCount();
                for (int listItem = 0; listItem < listItemCount; listItem++) {
                    // Retrieve the current view
                    View v = listview.getChildAt(listItem);
                    // Get the title from the current view
                    title = (TextView) v.findViewById(R.id.title);
                    // Cloud status
                    cloudStatusImageView = (ImageView) v.findViewById(R.id.cloudStatus);
                    // Progress bar
                    cloudProgress = (ProgressBar) v.findViewById(R.id.cloudProgress);

                    // Every scanned row, including rows that do not match, gets this percent and
                    // has its progress bar hidden; only a matching UPLOADING row shows it again.
                    cloudProgress.setProgress(percent);
                    cloudProgress.setVisibility(View.INVISIBLE);

                    // if not null and if text of title matches fileName choosen
                    if (cloudStatus != null && title != null && title.getText().equals(curFile)) {
                        cloudStatusImageView.setVisibility(View.VISIBLE);

                        switch (cloudStatus) {
                            case UPLOADING:
                                cloudProgress.setVisibility(View.VISIBLE);
                                cloudStatusImageView.setImageResource(R.drawable.ic_cloud_upload_grey600_24dp);
                                cloudProgress.setVisibility(View.VISIBLE);
                                break;
                            case UPLOADED:
                                cloudStatusImageView.setImageResource(R.drawable.ic_cloud_done_grey600_24dp);
                                break;
                            case QUEUED:
                                cloudStatusImageView.setImageResource(R.drawable.ic_cloud_queue_grey600_24dp);
                                break;
                            case ERROR:
                                cloudStatusImageView.setImageResource(R.drawable.ic_cloud_off_grey600_24dp);
                                break;
                            default:
                                // Any other status clears the icon image but leaves the icon view
                                // visible.
                                cloudStatusImageView.setImageDrawable(null);
                                break;
                        }
                        // Stops at the first matching row, so rows after it keep the progress
                        // value set above but are not otherwise updated.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in onReceive" + ex.getMessage());
        }
    }

    private void reloadPhotos() {
        // row numbers each RowData from 0 in iterator order; selectedRow records where the current
        // file falls. For example, with three photos and curFile equal to the second, selectedRow
        // ends as 1; with no match it stays -1.
        int row = 0;
        int selectedRow = -1;
        Iterator<FileKey> photoFileList = Settings.photoList.getIterator();

        // The photo count is only a capacity hint; the loop adds one entry per iterator element.
        data = new ArrayList<RowData>(Settings.photoList.getPhotoCount());

        // update menu and main display text
        if (Settings.photoList.getPhotoCount() > 0) {
            listOverlay.setVisibility(View.GONE);
        } else {
            listOverlay.setVisibility(View.VISIBLE);
        }
        ((MainActivity) getActivity()).updateTitle(MainActivity.CAMERA_ROLL_FRAGMENT);

        while (photoFileList.hasNext()) {
            FileKey fileKey = photoFileList.next();
            try {
                if (Settings.NewPhotoData.curFile != null) {
                    if (fileKey.equals(Settings.NewPhotoData.curFile)) {
                        selectedRow = row;
                    }
                }
                // The post-increment keeps each RowData's mId equal to its index in data.
                rd = new RowData(row++, fileKey);
            } catch (ParseException e) {
                Log.e(TAG, "reloadPhotos ParseException = " + e);
            }
            data.add(rd);
        }

        if (adapter != null) {
            // The old adapter is invalidated before a new one replaces it in setListAdapter.
            adapter.notifyDataSetInvalidated();
        }

        // R.id.title is the text view id passed to ArrayAdapter, but getView fills every field
        // itself.
        adapter = new CustomAdapter(faActivity, R.id.title, data);
        setListAdapter(adapter);

        // If we got one or more photos, we need to determine if we should select one
        // by default or restore previous list position and selection
        getListView().setSelection(selectedRow);
        // A matched current file takes priority: the list selects it and any saved list state is
        // discarded; otherwise the saved state, if any, is restored.
        if (selectedRow >= 0) {
            getListView().setSelection(selectedRow);
            mListState = null;
        }

        // Only update selection if no current selection exists
        if (mListState != null) {
            getListView().onRestoreInstanceState(mListState);
        }
        // The saved state is cleared so it is applied only on the first reload after a restore.
        mListState = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes both the system and the local registration made in onResume, so each resume
        // registers afresh without leaving duplicate receivers behind.
        faActivity.unregisterReceiver(br);
        LocalBroadcastManager.getInstance(faActivity).unregisterReceiver(br);
    }


    @Override
    public void onResume() {
        // If the fragment is not attached, registration and reload are skipped, but super.onResume
        // is still called.
        if (!isAdded()) {
            Log.e(TAG, "onResume - Fragment not added");
        } else {
            // Ensure Settings are in memory
            if (!Settings.settingsLoaded) {
                // Settings are loaded first because Settings.context is needed below to build
                // every action name.
                Settings.context = faActivity.getApplicationContext();
                Settings.LoadSettings();
            }
            // Register for cloud status and dialog confirmation broadcasts
            faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".CLOUD_STATUS"));
            // CLOUD_STATUS is a system broadcast registered on the activity, while the five
            // confirmation actions go through LocalBroadcastManager, which matches how
            // localDialogFragment sends them.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(faActivity);
            localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.upload_unsent)));
            localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.cloudAll)));
            localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.cancelAll)));
            localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.deleteAll)));
            localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".CameraRollFragment." + getString(R.string.delete)));
            // Reloads on every resume, so returning from the detail screen or from another section
            // shows the current photo list.
            reloadPhotos();
        }
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the list so a long-press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The list state is kept in the field as well as in the bundle.
        mListState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, mListState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The restored state is held in mListState for reloadPhotos; onViewStateRestored runs
        // before onResume, so the reload there can apply it.
        if (savedInstanceState != null) {
            // restore last state for checked position.
            mListState = savedInstanceState.getParcelable(LIST_STATE);
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Bulk items are hidden when there are no photos, and the cloud items also need a cloud
        // connection; Help stays visible.
        menu.findItem(DELETE_ID).setVisible(Settings.photoList.getPhotoCount() > 0);
        menu.findItem(CLOUD_ID).setVisible(Settings.photoList.getPhotoCount() > 0 && Settings.isCloudConnected());
        menu.findItem(UPLOAD_UNSENT_ID).setVisible(Settings.photoList.getPhotoCount() > 0 && Settings.isCloudConnected());
        menu.findItem(CANCEL_ALL_ID).setVisible(Settings.photoList.getPhotoCount() > 0 && Settings.isCloudConnected());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The order arguments 1 to 5 set the display order: delete all, upload all, upload unsent,
        // cancel all, help.
        menu.add(0, DELETE_ID, 1, R.string.deleteAll).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, CLOUD_ID, 2, R.string.cloudAll).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, UPLOAD_UNSENT_ID, 3, R.string.upload_unsent).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, CANCEL_ALL_ID, 4, R.string.cancelAll).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, HELP_ID, 5, R.string.help);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_ID:
                // The confirmation message is formatted with the total photo count; id -1 marks a
                // bulk action with no single row.
                showLocalDialog(R.string.deleteAll, String.format(Locale.getDefault(),
                        getString(R.string.delete_photos),
                        Settings.photoList.getPhotoCount()),-1);
                return true;
            case CLOUD_ID:
                showLocalDialog(R.string.cloudAll, String.format(Locale.getDefault(),
                        getString(R.string.upload_photos),
                        Settings.photoList.getPhotoCount()),-1);
                return true;
            case UPLOAD_UNSENT_ID:
                // This message uses the unsent count instead of the total count used by the
                // upload-all item.
                showLocalDialog(R.string.upload_unsent, String.format(Locale.getDefault(),
                        getString(R.string.upload_photos),
                        Settings.photoList.getUnsentPhotoCount()),-1);
                return true;
            case CANCEL_ALL_ID:
                showLocalDialog(R.string.cancelAll, getString(R.string.cancel_uploads),-1);
                return true;
            case HELP_ID:
                // Opens the help screen at the camera roll page, named in the helpPage extra.
                Intent i = new Intent(faActivity, HelpActivity.class);
                i.putExtra("helpPage", "Android-HelpCameraRoll.html");
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(R.string.photo_actions);
        // Delete and send always appear; cloud upload needs a connection, and map needs both the
        // MAP_PHOTO license feature and Play services. Both of those use order 2.
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.delete);
        menu.add(0, MENU_ITEM_SEND, 1, R.string.send);
        if (Settings.isCloudConnected()) {
            menu.add(0, MENU_ITEM_CLOUD, 2, R.string.cloudUpload);
        }
        if (Settings.LicenseHasFeature(Settings.LicenseFeatures.MAP_PHOTO) && Settings.hasGooglePlayServices) {
            menu.add(0, MENU_ITEM_MAP, 2, R.string.nav);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // For an ArrayAdapter, getItemId returns the position, so info.id is the row index into
        // data.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileKey fileKey = data.get((int) info.id).mFile;
        PhotoInfo photoInfo;

        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:

                // Deletion waits for confirmation; the row index travels through the dialog and
                // back in the broadcast's id extra.
                if (fileKey != null && fileKey.getFileName() != null) {

                    // Displays a confirmation dialog to delete photo
                    showLocalDialog(R.string.delete, String.format(Locale.getDefault(),
                            getString(R.string.DeleteQuestion),
                            fileKey.getFileName()), (int) info.id);

                }
                break;
            case MENU_ITEM_SEND:

                if (fileKey != null && fileKey.getFileName() != null) {

                    Utilities.SendFile(faActivity, fileKey.getFileName());
                }

                break;
            case MENU_ITEM_CLOUD:
                if (fileKey != null && fileKey.getFileName() != null) {
                    // The photo is marked QUEUED in the shared list, and the long-pressed row's
                    // icon is updated at once without a reload.
                    Settings.photoList.setCloudStatus(fileKey.getFileName(), PhotoInfo.CloudStatus.QUEUED);

                    ImageView cloudStatusImageView = (ImageView) info.targetView.findViewById(R.id.cloudStatus);

                    cloudStatusImageView.setImageResource(R.drawable.ic_cloud_queue_grey600_24dp);
                    cloudStatusImageView.setVisibility(View.VISIBLE);

                }
                break;
            case MENU_ITEM_MAP:
                if (fileKey != null && fileKey.getFileName() != null) {

                    //go to google maps to display marker
                    photoInfo = Settings.photoList.getPhotoInfo(data.get((int) info.id).mFile);
                    // No map is opened when the photo has no stored info.
                    if (photoInfo != null) {

                        Settings.launchExternalMap(fileKey, photoInfo, faActivity);
                    }

                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Items handled here return true; unknown ids fall through to the superclass in the
        // default case.
        return true;
    }

    /**
     * The title resource is used three ways: as the dialog title, through getString as the
     * fragment tag, and as the suffix of the broadcast action the dialog sends.
     */
    private void showLocalDialog(int title, String message, int id) {
        localDialogFragment dialogFragment = localDialogFragment.newInstance(title, message, id);
        dialogFragment.show(getFragmentManager(), getString(title));
    }





    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the detail activity returns anything other than cancelled, the result code becomes
        // Settings.photoType, the photo marker is cleared and the drawer switches to the camera
        // section.
        if (requestCode == PHOTO_DETAIL_ACTIVITY_CAMERA_ROLL && resultCode != Activity.RESULT_CANCELED) {
            Settings.photoMarker = null;
            Settings.photoType = resultCode;
            NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                    faActivity.getSupportFragmentManager()
                            .findFragmentById(R.id.navigation_drawer);
            mNavigationDrawerFragment.selectItem(MainActivity.CAMERA_FRAGMENT, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }













    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Recording the tapped file means the reloadPhotos run on return selects this same row.
        Settings.NewPhotoData.curFile = data.get(position).mFile;
        Settings.NewPhotoData.photoInfo = Settings.photoList.getPhotoInfo(Settings.NewPhotoData.curFile);

        // The detail screen opens only when the photo has stored info; otherwise the tap only
        // changes the current file.
        if (Settings.NewPhotoData.photoInfo != null) {
            Intent intent = new Intent(faActivity, PictureDetailActivity.class);
            startActivityForResult(intent, PHOTO_DETAIL_ACTIVITY_CAMERA_ROLL,
                    ActivityOptionsCompat.makeCustomAnimation(faActivity, R.anim.slide_in_right,
                            R.anim.slide_out_left).toBundle());
        }
    }



    /**
     * One list entry: its index in data and the key of the photo file it shows.
     */
    private static final class RowData {
        final int mId;
        final FileKey mFile;

        private RowData(int position, FileKey file) {
            mId = position;
            mFile = file;
        }
    }

    /**
     * Builds each camera roll row from Settings.photoList, reusing recycled row views through
     * ViewHolder.
     */
    private final class CustomAdapter extends ArrayAdapter<RowData> {

        private CustomAdapter(Context context, int textViewResourceId, List<RowData> list) {
            // Every row uses camera_roll_detail, whatever layout a caller might expect.
            super(context, R.layout.camera_roll_detail, textViewResourceId, list);
        }

        /**
         * Fills a row with title, cloud icon, up to three attribute lines and a thumbnail scaled
         * to the image view's size and rotated by the photo's EXIF orientation.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            RowData rowData = getItem(position);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            ViewHolder holder;


            // A new row is inflated only when there is no recycled view; its holder is stored as
            // the tag so later reuse skips the lookups.
            if (row == null) {
                row = mInflater.inflate(R.layout.camera_roll_detail, parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            TextView title = holder.gettitle();
            title.setText(rowData.mFile.getFileName());

            TextView detail1 = holder.getdetail1();
            TextView detail2 = holder.getdetail2();
            TextView detail3 = holder.getdetail3();
            ImageView cloudStatus = holder.getcloudStatus();
            ProgressBar cloudProgress = holder.getcloudProgress();

            // A recycled row may still hold the previous photo's values, so progress and detail
            // text are reset before filling.
            cloudProgress.setVisibility(View.INVISIBLE);
            cloudProgress.setProgress(0);
            detail1.setText(R.string.blank);
            detail2.setText(R.string.blank);
            detail3.setText(R.string.blank);

            //have to access photo info to obtain orientation
            PhotoInfo mPhotoInfo = Settings.photoList.getPhotoInfo(rowData.mFile);
            // With no photo info, the orientation stays ORIENTATION_NORMAL and the detail lines
            // stay blank.
            if (mPhotoInfo != null) {
                orientation = mPhotoInfo.getOrientation();
                switch (mPhotoInfo.getCloudStatus()) {
                    case UPLOADING:
                        cloudStatus.setVisibility(View.VISIBLE);
                        cloudStatus.setImageResource(R.drawable.ic_cloud_upload_grey600_24dp);
                        // Uploading shows the icon but keeps the progress bar hidden; only the
                        // CLOUD_STATUS handler shows progress.
                        cloudProgress.setVisibility(View.INVISIBLE);
                        break;
                    case UPLOADED:
                        cloudStatus.setVisibility(View.VISIBLE);
                        cloudStatus.setImageResource(R.drawable.ic_cloud_done_grey600_24dp);
                        break;
                    case ERROR:
                        cloudStatus.setVisibility(View.VISIBLE);
                        cloudStatus.setImageResource(R.drawable.ic_cloud_off_grey600_24dp);
                        break;
                    case QUEUED:
                        cloudStatus.setVisibility(View.VISIBLE);
                        cloudStatus.setImageResource(R.drawable.ic_cloud_queue_grey600_24dp);
                        break;
                    default:
                        cloudStatus.setVisibility(View.INVISIBLE);
                        break;
                }


                // Shows at most the first three attributes as "name : value", and an empty value
                // shows the none string. For example, attributes [Type=Oak, Note=""] give "Type :
                // Oak", then "Note : " followed by the none string, with the third line left
                // blank.
                if (mPhotoInfo.getAttrList() != null) {
                    List<Attribute> attr = mPhotoInfo.getAttrList().getAttributes();
                    if (attr != null) {
                        Attribute att;
                        if (!attr.isEmpty()) {
                            att = attr.get(0);
                            if (att != null) {
                                detail1.setText(String.format("%s : %s", att.getName(), att.getUserValue().isEmpty() ? getString(R.string.none) : att.getUserValue()));
                            }
                        }
                        if (attr.size() > 1) {
                            att = attr.get(1);
                            if (att != null) {
                                detail2.setText(String.format("%s : %s", att.getName(), att.getUserValue().isEmpty() ? getString(R.string.none) : att.getUserValue()));
                            }
                        }
                        if (attr.size() > 2) {
                            att = attr.get(2);
                            if (att != null) {
                                detail3.setText(String.format("%s : %s", att.getName(), att.getUserValue().isEmpty() ? getString(R.string.none) : att.getUserValue()));
                            }
                        }
                    }
                }
            }

            ImageView imageview = holder.getImage();

            int img_width;
            int img_height;

            // Before layout, getWidth and getHeight are 0, so the measured size is used instead; a
            // freshly inflated row can have 0 for both.
            if (imageview.getWidth() == 0) {
                img_width = imageview.getMeasuredWidth();
            } else {
                img_width = imageview.getWidth();
            }
            if (imageview.getHeight() == 0) {
                img_height = imageview.getMeasuredHeight();
            } else {
                img_height = imageview.getHeight();
            }

            // The thumbnail is loaded at the image view's size, and the orientation is then
            // applied by rotateImage before display.
            Bitmap photo = Utilities.getPicture(context, rowData.mFile.getFileName(), true, img_width, img_height, orientation);

            photo = Utilities.rotateImage(orientation, photo);

            imageview.setImageBitmap(photo);

            return row;
        }

        /**
         * Looks up each child view of a row the first time it is requested and caches it, so a
         * reused row skips findViewById.
         */
        private final class ViewHolder {
            private final View mRow;
            private TextView title, detail1, detail2, detail3;
            private ImageView pictureView;
            private ImageView cloudStatus;
            private ProgressBar cloudProgress;

            private ViewHolder(View row) {
                mRow = row;
            }

            public ProgressBar getcloudProgress() {
                if (cloudProgress == null) {
                    cloudProgress = (ProgressBar) mRow.findViewById(R.id.cloudProgress);
                }
                return cloudProgress;
            }

            public ImageView getcloudStatus() {
                if (cloudStatus == null) {
                    cloudStatus = (ImageView) mRow.findViewById(R.id.cloudStatus);
                }
                return cloudStatus;
            }

            public TextView gettitle() {
                if (title == null) {
                    title = (TextView) mRow.findViewById(R.id.title);
                }
                return title;
            }

            public TextView getdetail1() {
                if (detail1 == null) {
                    detail1 = (TextView) mRow.findViewById(R.id.detail1);
                }
                return detail1;
            }

            public TextView getdetail2() {
                if (detail2 == null) {
                    detail2 = (TextView) mRow.findViewById(R.id.detail2);
                }
                return detail2;
            }

            public TextView getdetail3() {
                if (detail3 == null) {
                    detail3 = (TextView) mRow.findViewById(R.id.detail3);
                }
                return detail3;
            }

            public ImageView getImage() {
                if (pictureView == null) {
                    pictureView = (ImageView) mRow.findViewById(R.id.img);
                }
                return pictureView;
            }
        }
    }

    /**
     * Creates an alert for confirming a photo action; on OK the action is broadcast
     */

    public static class localDialogFragment extends DialogFragment {

        /**
         * The arguments go into a bundle, so a dialog recreated by the framework still has its
         * title, message and row id.
         */
        public static localDialogFragment newInstance(int title, String message, int id) {
            localDialogFragment frag = new localDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("id", id);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int title = getArguments().getInt("title");
            final int id = getArguments().getInt("id");
            String message = getArguments().getString("message");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle(title)
                    .setMessage(message);

            // Only the five action titles get OK and Cancel buttons; any other title produces a
            // dialog that shows only the message.
            switch (title) {
                case R.string.cancelAll:
                case R.string.cloudAll:
                case R.string.deleteAll:
                case R.string.upload_unsent:
                case R.string.delete:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Builds the same action name that onResume registers for this title.
                            // The id is -1 for bulk actions and the row index for a single delete,
                            // and it is sent through LocalBroadcastManager on Settings.context.
                            Intent intent = new Intent(Settings.context.getPackageName() + ".CameraRollFragment." + getString(title));
                            intent.putExtra("id", id);
                            LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                        }
                    });
                    // Cancel does nothing beyond the dismissal the dialog performs itself, so no
                    // broadcast is sent.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    break;
                default:
                    break;
            }
            return builder.create();
        }
    }
}
