/*
 * Shows one stored photo with three switchable panes (a map, a table of position attributes and
 * the full-size image), plus a thumbnail, previous/next buttons and a cloud-upload indicator. The
 * photo on screen is whatever Settings.NewPhotoData holds in curFile and photoInfo. Buttons, menu
 * items and background saves change that pair and then send an UPDATE_PHOTO broadcast, and the
 * receiver turns it into changePhoto, which refills the table and starts GetPictureTask loads. The
 * receiver is registered in onResume and removed in onPause, so events are handled only between
 * those calls. Dialogs in localDialogFragment report a user's choice back through local broadcasts
 * rather than by calling the activity directly.
 */
package com.midato.GeoJotPlus.Camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Data.PhotoList;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.text.DateFormat;
import java.util.AbstractList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The result starts as RESULT_CANCELED and is replaced only when a take-photo submenu item is
 * picked, which finishes the activity with that item's id as the result code.
 */
public class PictureDetailActivity extends ActionBarActivity {


    private static final String TAG = "PictureDetailActivity";
    // Constants for menu items, sub-menu items and ForResult Returns
    private static final int MAP_ID = 7;
    /**
     * These ids are used both when items are added in onCreateOptionsMenu and as case labels in
     * onOptionsItemSelected, so they must stay distinct from each other and from the R.id values
     * handled in the same switch.
     */
    private static final int SHARE_ID = 1;
    private static final int DELETE_ID = 2;
    private static final int CLOUD_ID = 4;
    private static final int MAP_TYPE_ID = 3;
    private static final int CHANGE_LIST_ID = 5;
    private static final int HELP_ID = 8;
    private static final int TAKE_PHOTO_ID = 6;
    // Constants for subscreens
    private static final int TAB_MAP = 0;
    /**
     * Tab numbers are stored in Settings.curDetailTab and passed to changeTab's switch; a value
     * other than 0, 1 or 2 matches no case and leaves every pane as it was.
     */
    private static final int TAB_ATTRIBUTES = 1;
    private static final int TAB_PHOTO = 2;
    // used to check if same photo as previous photo in Resume
    @Nullable
    private FileKey curPhoto;
    // Thumbview is embedded view shown along with Map / Attributes
    private int thumbViewWidth;
    /**
     * Measured in onResume and read on the background thread by GetPictureTask as the target size
     * for the thumbnail decode.
     */
    private int thumbViewHeight;
    /**
     * Cleared by changePhoto and filled by the thumbnail GetPictureTask; tapping it switches to
     * the photo tab.
     */
    private ImageView thumbView;
    // Used in determining size for large photo view
    private int imageViewWidth;
    /**
     * Target size for the full-size decode, taken in onResume the same way as the thumbnail size.
     */
    private int imageViewHeight;
    /**
     * An empty drawable here is how changeTab knows the full-size image still has to be loaded.
     */
    private ImageView imageView;
    // Navigation buttons and cloud status views
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ProgressBar cloudProgress;
    private ImageView cloudStatusImage;
    /**
     * Shows the current file name, set by changePhoto.
     */
    private TextView subscreenTitle;
    // Tabs buttons
    private Button mapButton;
    private Button attributesButton;
    private Button photoButton;
    // Frames for map / attributes
    private FrameLayout mapFrame;
    /**
     * Only one of these two frames is made visible by the map and attributes tabs; the photo tab
     * leaves both as they were.
     */
    private FrameLayout attributesFrame;
    // holder for small photo view
    private RelativeLayout pictureThumbLayout;
    // Position info on Attribute tab
    private TextView providerText;
    /**
     * Each value view below is found by its row and column in the attributes table in onCreate,
     * not by id.
     */
    private TextView accuracyText;
    private TextView lockText;
    private TextView latText;
    private TextView latTitle;
    private TextView lonText;
    private TextView lonTitle;
    private TextView mgrsText;
    private TableRow mgrsRow;
    private TextView altText;
    private TextView dirText;
    private TextView dateText;
    private TextView pitchRollText;
    private TableRow laserRow;
    private TextView laserDistText;
    private TableRow addressRow;
    private TextView addressText;

    // Asyncs to load photos
    private GetPictureTask thumbPhoto;
    /**
     * Both tasks are kept so killPhotoLoading can cancel a load that would otherwise deliver a
     * bitmap for a photo no longer shown.
     */
    private GetPictureTask bigPhoto;

    /**
     * Holds this activity for use inside the anonymous listeners and the save thread, where this
     * would mean the inner object.
     */
    private Context context;
    /**
     * A single receiver serves both the global broadcasts and the LocalBroadcastManager ones, and
     * every intent goes to onBroadcastReceive.
     */
    private BroadcastReceiver br;

    // keep track of activity results

    public static final int TAKE_PHOTO_FROM_DATA = 453;

    //region Activity Overrides
    /*===============================================================================================
     * Standard Android Events
     *=============================================================================================*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default result first, so leaving through back or up reports a cancel to the
        // caller.
        setResult(RESULT_CANCELED);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Must be set before any listener below can run, since they use it to send broadcasts.
        context = this;
        setContentView(R.layout.picture_detail);

        // used to catch changes to photos/GPS/etc
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    // Global and local intents take the same path here, and the action string
                    // alone decides what happens.
                    onBroadcastReceive(intent);
            }
        };

        // store views for later reference
        pictureThumbLayout = (RelativeLayout) findViewById(R.id.PictureThumbLayout);
        mapFrame = (FrameLayout) findViewById(R.id.pictureMapFrame);
        attributesFrame = (FrameLayout) findViewById(R.id.pictureAttributesFrame);
        subscreenTitle = (TextView) findViewById(R.id.subscreenTitle);
        cloudStatusImage = (ImageView) findViewById(R.id.cloudStatus);
        cloudProgress = (ProgressBar) findViewById(R.id.cloudProgress);
        thumbView = (ImageView) findViewById(R.id.thumbView);
        thumbView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeTab(TAB_PHOTO);
            }
        });
        imageView = (ImageView) findViewById(R.id.imageView);
        // Stays hidden until changeTab(TAB_PHOTO) shows it, which the changeTab call at the end of
        // onCreate may do right away.
        imageView.setVisibility(View.INVISIBLE);
        // The table rows are fixed by position: 0 latitude, 1 longitude, 2 MGRS, 3 altitude, 4
        // direction, 5 date, 6 accuracy, 7 provider, 8 lock, 9 pitch/roll, 10 laser, 11 address.
        // In each row, child 0 is the title and child 2 the value, so reordering the layout breaks
        // these casts.
        TableLayout attributesTable = (TableLayout) findViewById(R.id.positionTable);
        latTitle = (TextView) ((TableRow) attributesTable.getChildAt(0)).getVirtualChildAt(0);
        latText = (TextView) ((TableRow) attributesTable.getChildAt(0)).getVirtualChildAt(2);
        lonTitle = (TextView) ((TableRow) attributesTable.getChildAt(1)).getVirtualChildAt(0);
        lonText = (TextView) ((TableRow) attributesTable.getChildAt(1)).getVirtualChildAt(2);
        mgrsText = (TextView) ((TableRow) attributesTable.getChildAt(2)).getVirtualChildAt(2);
        mgrsRow = (TableRow) attributesTable.getChildAt(2);
        altText = (TextView) ((TableRow) attributesTable.getChildAt(3)).getVirtualChildAt(2);
        dirText = (TextView) ((TableRow) attributesTable.getChildAt(4)).getVirtualChildAt(2);
        dateText = (TextView) ((TableRow) attributesTable.getChildAt(5)).getVirtualChildAt(2);
        accuracyText = (TextView) ((TableRow) attributesTable.getChildAt(6)).getVirtualChildAt(2);
        providerText = (TextView) ((TableRow) attributesTable.getChildAt(7)).getVirtualChildAt(2);
        lockText = (TextView) ((TableRow) attributesTable.getChildAt(8)).getVirtualChildAt(2);
        pitchRollText = (TextView) ((TableRow) attributesTable.getChildAt(9)).getVirtualChildAt(2);
        laserRow = (TableRow) attributesTable.getChildAt(10);
        laserDistText = (TextView) ((TableRow) attributesTable.getChildAt(10)).getVirtualChildAt(2);
        addressRow = (TableRow) attributesTable.getChildAt(11);
        addressText = (TextView) ((TableRow) attributesTable.getChildAt(11)).getVirtualChildAt(2);

        prevButton = (ImageButton) findViewById(R.id.prev_button);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot run before the change lands. changePhoto
                // enables it again only when the new photo number is above 1. If getPrevPhoto
                // returns null, nothing is sent and the button stays off until changePhoto next
                // runs.
                prevButton.setEnabled(false); // will re-enable once change completes
                FileKey nextFile = Settings.photoList.getPrevPhoto(Settings.NewPhotoData.curFile);
                if (nextFile != null) {
                    Settings.NewPhotoData.curFile = nextFile;
                    // photoInfo is replaced together with curFile, so changePhoto and
                    // GetPictureTask read details that match the key.
                    Settings.NewPhotoData.photoInfo = Settings.photoList.getPhotoInfo(Settings.NewPhotoData.curFile);
                    // The broadcast is global, and this activity's own receiver, registered for
                    // UPDATE_PHOTO in onResume, picks it up and calls changePhoto.
                    Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                    context.sendBroadcast(intentPhoto);
                }
            }
        });

        nextButton = (ImageButton) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the previous button: re-enabled by changePhoto only while the photo
                // number is below the photo count.
                nextButton.setEnabled(false); // will re-enable once change completes
                FileKey nextFile = Settings.photoList.getNextPhoto(Settings.NewPhotoData.curFile);
                if (nextFile != null) {
                    Settings.NewPhotoData.curFile = nextFile;
                    Settings.NewPhotoData.photoInfo = Settings.photoList.getPhotoInfo(Settings.NewPhotoData.curFile);
                    Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                    context.sendBroadcast(intentPhoto);
                }
            }
        });
        mapButton = (Button) findViewById(R.id.map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(TAB_MAP);
            }
        });
        attributesButton = (Button) findViewById(R.id.attributes_button);
        attributesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(TAB_ATTRIBUTES);
            }
        });
        photoButton = (Button) findViewById(R.id.photo_button);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(TAB_PHOTO);
            }
        });
        // Reopens on the tab saved last time, which also starts the full-size load when that tab
        // is the photo tab.
        changeTab(Settings.curDetailTab);
    }

    // Receive intents and adjust screen as necessary
    private void onBroadcastReceive(Intent intent){
        // Any exception in a handler, such as a missing extras bundle, is logged here and that one
        // event is dropped.
        try {
            String action = intent.getAction();
            if (action != null) {
                // Upload progress is sent for any file, so it is applied only when its curFile
                // extra matches the name of the file on screen.
                if (action.equals(Settings.context.getPackageName() + ".CLOUD_STATUS")) {
                    int percent = intent.getExtras().getInt("percent");
                    String curFile = intent.getExtras().getString("curFile");
                    PhotoInfo.CloudStatus cloudStatus = (PhotoInfo.CloudStatus) intent.getExtras().get("cloudStatus");
                    // ignore any cloud messages that aren't important
                    FileKey shownFile = Settings.NewPhotoData.curFile;
                    if (shownFile != null && shownFile.getFileName() != null && shownFile.getFileName().equals(curFile)) {
                        // The bar is updated first, but updateCloudStatus then hides it unless the
                        // new status is UPLOADING.
                        cloudProgress.setProgress(percent);
                        PhotoInfo photo = Settings.NewPhotoData.photoInfo;
                        if (photo != null) {
                            photo.setCloudStatus(cloudStatus);
                        }
                        updateCloudStatus();
                    }
                } else if (action.equals(Settings.context.getPackageName() + ".MAP_CHANGE")) {
                    // user switched maps, need to restart activity for new map type
                    Intent intentNew = new Intent(this, PictureDetailActivity.class);
                    // The activity is started again and this one finished, because the map pane is
                    // only built when the activity is created.
                    startActivity(intentNew);
                    finish();
                } else if (action.equals(Settings.context.getPackageName() + ".UPDATE_PHOTO")) {
                    // if we get an event that photo has changed, force to null, so change will occur
                    curPhoto = null;
                    // Clearing curPhoto makes changePhoto reload even when the key still equals
                    // the last one shown, as after an attribute list change that keeps the same
                    // file.
                    changePhoto();
                } else if (action.equals(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(R.string.change_attributelist))) {
                    // The confirmation is asked only when the chosen list differs from the photo's
                    // current list, or the photo has none; picking the list already in use does
                    // nothing.
                    final String list = intent.getExtras().getString("list");
                    PhotoInfo photo = Settings.NewPhotoData.photoInfo;
                    if (photo == null || photo.getAttrList() == null || photo.getAttrList().getListName() == null || !list.equals(photo.getAttrList().getListName())) {
                        showLocalDialog(R.string.ConfirmChangeForm, list);
                    }
                } else if (action.equals(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(R.string.ConfirmChangeForm))) {
                    // Confirmed change of attribute list: a non-cancelable progress dialog blocks
                    // the screen while a separate thread rewrites the photo.
                    final String list = intent.getExtras().getString("list");
                    final ProgressDialog mDialog = new ProgressDialog(context);
                    mDialog.setMessage(getString(R.string.SavingPhoto));
                    mDialog.setCancelable(false);
                    mDialog.show();
                    // Change phototype in background thread
                    Thread saveThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The new list is read from its stored file, and its attributes
                                // are copied into a fresh AttributeList on the photo, with file
                                // name and list name set to the chosen list.
                                AttributeList attrList_new = new AttributeList(list);
                                attrList_new.readFromFile(context, list);
                                PhotoInfo temp_photo = Settings.NewPhotoData.photoInfo;
                                if (temp_photo == null)
                                    temp_photo = new PhotoInfo();
                                temp_photo.setAttrList(new AttributeList(attrList_new.getFileName()));
                                temp_photo.getAttrList().setAttributes(attrList_new.getAttributes());
                                temp_photo.getAttrList().setFileName(list);
                                temp_photo.getAttrList().setListName(list);
                                // Passes the updated info and the current key to addDataToPhoto,
                                // with an empty string as the last argument.
                                temp_photo.addDataToPhoto(context, Settings.NewPhotoData.curFile, "");
                                FileKey curFile = Settings.NewPhotoData.curFile;
                                // curFile is replaced by a new FileKey built from the file name
                                // alone, and photoInfo by the edited object, before the update is
                                // broadcast.
                                Settings.NewPhotoData.curFile = new FileKey(curFile != null ? curFile.getFileName() : null);
                                Settings.NewPhotoData.photoInfo = temp_photo;
                                Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                                // Sent from the save thread, while the receiver that handles it
                                // runs on the main thread.
                                context.sendBroadcast(intentPhoto);
                            } catch (Exception e) {
                                // Any failure is reported through showSaveError, which posts its
                                // toast to the main thread.
                                showSaveError(context);
                            }
                            finally {
                                // The progress dialog is closed in finally, so it goes away
                                // whether the save worked or failed.
                                mDialog.cancel();
                            }
                        }
                    }, "verifyThread"); //start thread
                    // This name replaces the "verifyThread" name passed to the constructor just
                    // above.
                    saveThread.setName("PictureDetailActivity SaveThread");
                    saveThread.start();
                } else if (action.equals(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(R.string.delete))) {
                    // The photo to show next is looked up before the file is deleted, while
                    // curFile still names it. If it is null, changePhoto sees a null curFile and
                    // finishes the activity.
                    FileKey nextPhoto = PhotoList.getPhotoAfterDeleted(Settings.NewPhotoData.curFile);
                    if (Utilities.DeleteFile(context, Settings.NewPhotoData.curFile)) {
                        Settings.NewPhotoData.curFile = nextPhoto;
                        Settings.NewPhotoData.photoInfo = Settings.photoList.getPhotoInfo(Settings.NewPhotoData.curFile);
                        Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                        context.sendBroadcast(intentPhoto);
                    } else Toast.makeText(getApplicationContext(), getString(R.string.error_delete_photo), Toast.LENGTH_LONG).show();
                } else if (action.equals(Settings.context.getPackageName() + ".UPDATE_OFFSET")) {
                    // An offset update is applied only when all three extras are present;
                    // otherwise it is ignored without error.
                    if (intent.getExtras().containsKey("dist") && intent.getExtras().containsKey("azi") && intent.getExtras().containsKey("isMoving")) {
                        Float dist = intent.getExtras().getFloat("dist");
                        Float azi = intent.getExtras().getFloat("azi");
                        Boolean isMoving = intent.getExtras().getBoolean("isMoving", true);
                        changeOffset(dist, azi, isMoving);
                    }
                } else if (action.equals(Settings.context.getPackageName() + ".UPDATE_LATLON")) {
                    // Same rule as the offset update: lat, lon and isMoving must all be present.
                    if (intent.getExtras().containsKey("lat") && intent.getExtras().containsKey("lon") && intent.getExtras().containsKey("isMoving")) {
                        Double lat = intent.getExtras().getDouble("lat");
                        Double lon = intent.getExtras().getDouble("lon");
                        Boolean isMoving = intent.getExtras().getBoolean("isMoving", true);
                        changeLatLon(lat, lon, isMoving);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in onReceive" + ex.getMessage());
        }
    }
    // Toggle between Map, Attributes and Photo tabs
    private void changeTab(int newTab) {
        // The tab is saved before the switch, so the choice is what onCreate restores next time.
        Settings.curDetailTab = newTab;
        Settings.SaveSettings();
        switch (Settings.curDetailTab) {
            case TAB_MAP:
                // The map and attributes tabs both keep the thumbnail visible and hide the
                // full-size image, differing only in which frame and button are highlighted.
                mapFrame.setVisibility(View.VISIBLE);
                attributesFrame.setVisibility(View.INVISIBLE);
                pictureThumbLayout.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                mapButton.setBackgroundResource(R.drawable.picture_detail_button_selected);
                attributesButton.setBackgroundResource(R.drawable.picture_detail_button_normal);
                photoButton.setBackgroundResource(R.drawable.picture_detail_button_normal);
                break;
            case TAB_ATTRIBUTES:
                mapFrame.setVisibility(View.INVISIBLE);
                attributesFrame.setVisibility(View.VISIBLE);
                pictureThumbLayout.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                mapButton.setBackgroundResource(R.drawable.picture_detail_button_normal);
                attributesButton.setBackgroundResource(R.drawable.picture_detail_button_selected);
                photoButton.setBackgroundResource(R.drawable.picture_detail_button_normal);
                break;
            case TAB_PHOTO:
                // The photo tab hides the thumbnail holder and shows the big image, but leaves the
                // map and attributes frames as they were.
                pictureThumbLayout.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);
                mapButton.setBackgroundResource(R.drawable.picture_detail_button_normal);
                attributesButton.setBackgroundResource(R.drawable.picture_detail_button_normal);
                photoButton.setBackgroundResource(R.drawable.picture_detail_button_selected);
                // The full-size image is decoded only when none is shown yet, which happens on the
                // first visit or after changePhoto has cleared it.
                if (imageView.getDrawable() == null) {
                    // A load still running from an earlier tap is dropped, so it can't show its
                    // photo later.
                    if (bigPhoto != null) bigPhoto.cancel(true);
                    bigPhoto = new GetPictureTask();
                    bigPhoto.execute(false);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending loads are cancelled and both bitmaps are released before the views go away.
        killPhotoLoading();
        thumbView.setImageBitmap(null);
        imageView.setImageBitmap(null);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Loads are cancelled on stop. The drawables stay as they are, and a photo change on
        // return sets off new loads through changePhoto.
        killPhotoLoading();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Sets the animation for leaving, then drops the receiver from both the global and local
        // managers to match the two sets of registrations made in onResume.
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onPause();
        // Removing it here is needed because onResume registers it again each time.
        unregisterReceiver(br);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
    }

    @Override
    protected void onResume() {
        // The MGRS row follows the current setting, which can change while the activity is in the
        // background.
        if (!Settings.showMGRS) mgrsRow.setVisibility(View.GONE);
        else mgrsRow.setVisibility(View.VISIBLE);
        // Global filters for cloud progress, photo changes, live position and offset updates, and
        // map type changes.
        registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".CLOUD_STATUS"));
        registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_PHOTO"));
        registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_LATLON"));
        registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_OFFSET"));
        registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".MAP_CHANGE"));
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Local filters for the three dialog results, whose action names end in the dialog's title
        // string.
        localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(R.string.ConfirmChangeForm)));
        localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(R.string.change_attributelist)));
        localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(R.string.delete)));
        // Before the first layout getWidth is 0, so the measured size is used; both can still be
        // 0, and that is the size GetPictureTask then requests.
        thumbViewWidth = thumbView.getWidth()   == 0 ? thumbView.getMeasuredWidth() : thumbView.getWidth();
        thumbViewHeight = thumbView.getHeight() == 0 ? thumbView.getMeasuredHeight() : thumbView.getHeight();
        imageViewWidth = imageView.getWidth()   == 0 ? imageView.getMeasuredWidth() : imageView.getWidth();
        imageViewHeight = imageView.getHeight() == 0 ? imageView.getMeasuredHeight() : imageView.getHeight();
        // Because curPhoto is kept, resuming on the same photo only resets the text colours and
        // refreshes the cloud icon without reloading images.
        changePhoto();
        super.onResume();
    }
    //endregion

    private void killPhotoLoading() {
        // Only tasks that have not finished are cancelled; a cancelled AsyncTask skips
        // onPostExecute, so its bitmap never reaches a view.
        if (thumbPhoto != null && (thumbPhoto.getStatus() != AsyncTask.Status.FINISHED)) {
            thumbPhoto.cancel(true);
        }
        if (bigPhoto != null && (bigPhoto.getStatus() != AsyncTask.Status.FINISHED)) {
            bigPhoto.cancel(true);
        }
    }

    private void updateCloudStatus(){
        // The progress bar is hidden by default and shown again only for UPLOADING.
        cloudProgress.setVisibility(View.INVISIBLE);
        PhotoInfo photo = Settings.NewPhotoData.photoInfo;
        // With no file or no photo info, the cloud icon is cleared.
        if(Settings.NewPhotoData.curFile == null || photo == null) cloudStatusImage.setImageDrawable(null);
        else {
            switch (photo.getCloudStatus()) {
                case UPLOADING:
                    cloudProgress.setVisibility(View.VISIBLE);
                    cloudStatusImage.setImageResource(R.drawable.ic_cloud_upload_grey600_24dp);
                    break;
                case UPLOADED:
                    cloudStatusImage.setImageResource(R.drawable.ic_cloud_done_grey600_24dp);
                    break;
                case ERROR:
                    cloudStatusImage.setImageResource(R.drawable.ic_cloud_off_grey600_24dp);
                    break;
                case QUEUED:
                    cloudStatusImage.setImageResource(R.drawable.ic_cloud_queue_grey600_24dp);
                    break;
                default:
                    // Any other status shows no icon.
                    cloudStatusImage.setImageDrawable(null);
                    break;
            }
        }
    }
    private void changeLatLon(double lat, double lon, boolean isMoving){
        // Live position updates colour the coordinate rows red while the device is moving and blue
        // once it settles; changePhoto resets them to blue.
        updatePositionText(lat, lon);
        int textColor;
        if(isMoving)textColor = getResources().getColor(R.color.red);
        else textColor = getResources().getColor(R.color.BlueTitle);
        latText.setTextColor(textColor);
        lonText.setTextColor(textColor);
        mgrsText.setTextColor(textColor);
    }
    private void changeOffset(float dist, float azi, boolean isMoving){
        // The same colour rule as changeLatLon, applied to the laser distance and direction rows.
        updateLaserText(dist, azi);
        int textColor;
        if(isMoving)textColor = getResources().getColor(R.color.red);
        else textColor = getResources().getColor(R.color.BlueTitle);
        laserDistText.setTextColor(textColor);
        dirText.setTextColor(textColor);
    }
    // Update display to show new photo when Photo changes.  Only call this method
    // if new photo is picked or photo is deleted
    private void changePhoto(){

        // Colours from any earlier live update are reset, since the values below come from the
        // stored photo.
        latText. setTextColor(getResources().getColor(R.color.BlueTitle));
        lonText. setTextColor(getResources().getColor(R.color.BlueTitle));
        mgrsText.setTextColor(getResources().getColor(R.color.BlueTitle));
        laserDistText.setTextColor(getResources().getColor(R.color.BlueTitle));
        dirText.setTextColor(getResources().getColor(R.color.BlueTitle));

        FileKey curFile = Settings.NewPhotoData.curFile;
        // With no current file there is nothing to show, so loads are cancelled and the activity
        // closes, which is how deleting the last photo ends this screen.
        if (curFile == null) {
            killPhotoLoading();
            finish();
        } else { // file exists
            // Work is done only when the photo differs from the one last shown, or curPhoto was
            // cleared to force a reload.
            if (curPhoto == null || !curFile.equals(curPhoto)) {
                if(curFile.getFileName() == null) curPhoto = null;
                else curPhoto = new FileKey(curFile.getFileName(), curFile.getDate());
                killPhotoLoading();
                // Both views are emptied so the old photo never shows under the new details, and
                // the photo tab sees an empty view and reloads.
                imageView.setImageDrawable(null);
                thumbView.setImageDrawable(null);
                int photoCount = Settings.photoList.getPhotoCount();
                int photoNum = Settings.photoList.getPhotoNum(Settings.NewPhotoData.curFile);
                // photoNum counts from 1. At 1 of 10, prev is off and next on; at 10 of 10, next
                // is off. The title reads, for example, "3 of 10".
                prevButton.setEnabled(photoNum > 1);
                nextButton.setEnabled(photoNum < photoCount);
                setTitle(String.format(Locale.getDefault(), "%d of %d", photoNum, photoCount));
                subscreenTitle.setText(curFile.getFileName());
                // A missing or empty file name drops the photo info and leaves the table as it
                // was.
                if(curFile.getFileName() == null || curFile.getFileName().isEmpty()) Settings.NewPhotoData.photoInfo = null;
                // ensure valid file
                else {
                    PhotoInfo photo = Settings.NewPhotoData.photoInfo;
                    // With no point information, every row gets its blank placeholder and the
                    // laser row is hidden.
                    if (photo == null || photo.getPointInfo() == null) {
                        providerText.setText(R.string.blank);
                        accuracyText.setText("\u00b1 " + Settings.formatDistance(null));
                        lockText.setText(R.string.blank);
                        pitchRollText.setText(R.string.blank);
                        laserRow.setVisibility(View.GONE);
                        laserDistText.setText(R.string.blank);
                        latText.setText(Settings.formatLat(null));
                        lonText.setText(Settings.formatLon(null));
                        mgrsText.setText(R.string.mgrsInvalid);
                        altText.setText(Settings.formatDistance(null));
                        dirText.setText(Settings.formatDirection());
                        dateText.setText(R.string.blank);
                    } else {
                        // Fix value 4 is shown as an averaged position: the provider row shows the
                        // point count through a plural string when the count is above 0, otherwise
                        // the plain average text, and accuracy below uses "<" instead of "±".
                        if (photo.getPointInfo().getFix() != null && photo.getPointInfo().getFix() == 4) {
                            if (photo.getPointInfo().getAveragePoints() != null && photo.getPointInfo().getAveragePoints() > 0) {
                                providerText.setText(String.format(getResources().getQuantityString(R.plurals.average_gps_points, photo.getPointInfo().getAveragePoints()), photo.getPointInfo().getAveragePoints()));
                            } else {
                                providerText.setText(R.string.average_gps);
                            }
                        } else {
                            if (photo.getPointInfo().getProvider() == null) {
                                providerText.setText("");
                            } else {
                                // Any provider other than the GPS one is labelled as cell.
                                providerText.setText(photo.getPointInfo().getProvider().equals(LocationManager.GPS_PROVIDER) ? getString(R.string.gps) : getString(R.string.cell));
                            }
                        }
                        if (photo.getPointInfo().getAccuracy() == null) {
                            accuracyText.setText("\u00b1 " + Settings.formatDistance(null));
                        } else if (photo.getPointInfo().getFix() != null && photo.getPointInfo().getFix() == 4) {
                            accuracyText.setText("< " + Settings.formatDistance((double) photo.getPointInfo().getAccuracy()));
                        } else {
                            accuracyText.setText("\u00b1 " + Settings.formatDistance((double) photo.getPointInfo().getAccuracy()));
                        }
                        if (photo.getPointInfo().getGps_lock() == null) {
                            lockText.setText("");
                        } else {
                            lockText.setText((photo.getPointInfo().getGps_lock() ? getString(R.string.on) : getString(R.string.off)));
                        }
                        if (photo.getPointInfo().getPitch() == null || photo.getPointInfo().getRoll() == null) {
                            pitchRollText.setText("");
                        } else {
                            // Pitch and roll are rounded to whole numbers with "%1.0f" and each
                            // gets the degrees_symbol string; pitch 12.6 and roll -3.2 give 13 and
                            // -3.
                            pitchRollText.setText(String.format(Locale.getDefault(), "%1.0f%s / %1.0f%s", photo.getPointInfo().getPitch(), getString(R.string.degrees_symbol), photo.getPointInfo().getRoll(), getString(R.string.degrees_symbol)));
                        }
                        // The address row is shown only when address text exists, so an empty
                        // string hides it like null does.
                        if(photo.getPointInfo().getAddressLines() == null || photo.getPointInfo().getAddressLines().isEmpty()){
                            addressRow.setVisibility(View.GONE);
                            addressText.setText("");
                        }
                        else {
                            addressRow.setVisibility(View.VISIBLE);
                            addressText.setText(photo.getPointInfo().getAddressLines());
                        }
                        // The laser row is shown when either distance or height is recorded, and
                        // hidden only when both are null.
                        if (photo.getPointInfo().getLaser_dist() == null && photo.getPointInfo().getLaser_height() == null) {
                            laserRow.setVisibility(View.GONE);
                            laserDistText.setText("");
                        } else {
                            laserRow.setVisibility(View.VISIBLE);
                            laserDistText.setText(Settings.formatLaser(photo.getPointInfo().getLaser_dist(), photo.getPointInfo().getLaser_azi(), photo.getPointInfo().getLaser_height(), photo.getPointInfo()));
                        }
                        updatePositionText(photo.getPointInfo().getLat(), photo.getPointInfo().getLon());
                        altText.setText(Settings.formatDistance(photo.getPointInfo().getAlt()));
                        dirText.setText(Settings.formatDirection(photo.getPointInfo()));
                        // The stored date is shown as a short date, then a space and a short time,
                        // both in the device's default time zone.
                        if (photo.getPointInfo() != null && photo.getPointInfo().getDate() != null) {
                            // format and show date / time
                            GregorianCalendar localTime = new GregorianCalendar(TimeZone.getDefault());
                            localTime.setTime(photo.getPointInfo().getDate().getTime());
                            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                            df.setCalendar(photo.getPointInfo().getDate());
                            df.setTimeZone(TimeZone.getDefault());
                            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
                            tf.setCalendar(photo.getPointInfo().getDate());
                            tf.setTimeZone(TimeZone.getDefault());
                            dateText.setText(df.format(localTime.getTime()) + " " + tf.format(localTime.getTime()));
                        } else dateText.setText(R.string.blank);
                    }
                }
                // The thumbnail is always reloaded; the full-size image is loaded now only on the
                // photo tab, and otherwise waits until changeTab finds imageView empty.
                thumbPhoto = new GetPictureTask();
                thumbPhoto.execute(true);
                if (Settings.curDetailTab == TAB_PHOTO) {
                    bigPhoto = new GetPictureTask();
                    bigPhoto.execute(false);
                }
            }
            // Runs even when the photo did not change, so status changes made while paused still
            // show on resume.
            updateCloudStatus();
        }
    }
    private void updatePositionText(Double lat, Double lon){
        // A UTM coordinate is built only when UTM output or the MGRS row needs it.
        if (Settings.showMGRS || Settings.coordinateFormat == Settings.FormatCoordinate.UTM) {
            Utilities.UTMcoord utm = new Utilities.UTMcoord(lat, lon);
            // In UTM mode the two coordinate rows are relabelled: the first shows easting plus the
            // UTM label, the second northing plus the zone.
            if(Settings.coordinateFormat == Settings.FormatCoordinate.UTM){
                latTitle.setText(R.string.easting);
                lonTitle.setText(R.string.northing);
                latText.setText(utm.getStrEasting() + "  " + getString(R.string.UTM));
                lonText.setText(utm.getStrNorthing() + "  " + utm.getStrZone());
            }
            // The MGRS row is filled whenever it is enabled, whatever the main coordinate format
            // is.
            if (Settings.showMGRS) {
                mgrsText.setText(utm.getStrMGRS());
            }
        }
        // Any format other than UTM restores the latitude/longitude titles and values, so
        // switching back from UTM needs no extra reset.
        if (Settings.coordinateFormat != Settings.FormatCoordinate.UTM) {
            latTitle.setText(R.string.latitude);
            lonTitle.setText(R.string.longitude);
            latText.setText(Settings.formatLat(lat));
            lonText.setText(Settings.formatLon(lon));
        }
    }
    private void updateLaserText(Float dist, Float azi){
        // With no photo info the laser distance text stays as it was, but the direction row still
        // shows the new azimuth.
        PhotoInfo photo = Settings.NewPhotoData.photoInfo;
        if (photo != null) {
            laserDistText.setText(Settings.formatLaser(dist, azi, photo.getPointInfo().getLaser_height(), photo.getPointInfo()));
        }
        dirText.setText(Settings.formatDirection(azi));
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        FileKey curFile = Settings.NewPhotoData.curFile;
        // Group FIRST holds the per-photo actions, FIRST + 1 the cloud upload (shown only with a
        // cloud connection), and FIRST + 2 the map type item (shown only on the map tab).
        boolean goodFile = curFile != null && curFile.getFileName() != null;
        menu.setGroupVisible(Menu.FIRST, goodFile);
        menu.setGroupVisible(Menu.FIRST + 1, goodFile && Settings.isCloudConnected());
        menu.setGroupVisible(Menu.FIRST + 2, Settings.curDetailTab == TAB_MAP);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fourth argument sets each item's place in the menu, so the order shown differs from
        // the order of these add calls.
        menu.add(Menu.FIRST, SHARE_ID,  Menu.FIRST  , R.string.send).setIcon(R.drawable.ic_share_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The take-photo submenu and its items are in groups 20 and 21, which onPrepareOptionsMenu
        // never hides.
        SubMenu sub = menu.addSubMenu(20, TAKE_PHOTO_ID, 6, R.string.take_photo);
        sub.add(21, R.id.PhotoValues, Menu.NONE, R.string.take_new_photo_with_values);
        sub.add(21, R.id.PhotoLocation, Menu.NONE + 1, R.string.take_new_photo_at_location);
        sub.add(21, R.id.PhotoLocationValues, Menu.NONE + 2, R.string.take_new_photo_at_locaiton_with_values);
        menu.add(Menu.FIRST, CHANGE_LIST_ID, Menu.FIRST + 4, R.string.change_attributelist);
        menu.add(Menu.FIRST + 2, MAP_TYPE_ID, Menu.FIRST + 2, R.string.maptype);
        menu.add(Menu.FIRST, DELETE_ID, Menu.FIRST + 1, R.string.delete);
        menu.add(Menu.FIRST + 1, CLOUD_ID, Menu.FIRST + 3, R.string.cloudUpload);
        // The navigate item is added only when the license has the map-photo feature and Play
        // services are present, so MAP_ID may never reach onOptionsItemSelected.
        if(Settings.LicenseHasFeature(Settings.LicenseFeatures.MAP_PHOTO) && Settings.hasGooglePlayServices) menu.add(Menu.FIRST, MAP_ID, Menu.FIRST + 6, R.string.nav);
        // Help is in group NONE, so it is visible whatever photo or tab is shown.
        menu.add(Menu.NONE, HELP_ID, Menu.NONE + 8, R.string.help);
        return true;
    }
    //region Menu and Dialogs
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FileKey curFile = Settings.NewPhotoData.curFile;
        boolean result = true;
        switch (item.getItemId()) {
            // Each take-photo choice returns its own menu id as the result code, replacing
            // RESULT_CANCELED, and closes this screen.
            case R.id.PhotoValues:
            case R.id.PhotoLocationValues:
            case R.id.PhotoLocation:
                setResult(item.getItemId());
                finish();
                break;
            case HELP_ID:
                Intent i = new Intent(this, HelpActivity.class);
                i.putExtra("helpPage","Android-HelpPhotoView.html");
                startActivity(i);
                break;
            case CHANGE_LIST_ID:
                // The list argument is empty here; the chosen list comes back later in the
                // broadcast's "list" extra.
                showLocalDialog(R.string.change_attributelist, "");
                break;
            case MAP_TYPE_ID:
                Utilities.changeMapType(this);
                break;
            case SHARE_ID:
                if (curFile != null && curFile.getFileName() != null)
                    Utilities.SendFile(PictureDetailActivity.this, curFile.getFileName());
                break;
            case DELETE_ID:
                // Deleting only asks for confirmation here; the delete itself runs when the
                // dialog's local broadcast reaches onBroadcastReceive.
                if(curFile != null && curFile.getFileName() != null)showLocalDialog(R.string.delete, "");
                break;
            case MAP_ID:
                if(curFile != null && curFile.getFileName() != null) Settings.launchExternalMap(curFile, Settings.NewPhotoData.photoInfo, this);
                break;
            case CLOUD_ID:
                // Upload only marks the photo as QUEUED in the photo list; the icon changes when a
                // CLOUD_STATUS broadcast arrives for this file.
                if (curFile != null && curFile.getFileName() != null) Settings.photoList.setCloudStatus(curFile.getFileName(), PhotoInfo.CloudStatus.QUEUED);
                break;
            case android.R.id.home:
                ActivityCompat.finishAfterTransition(this);
                break;
            default:
                // Unhandled items go to the base class and its return value is passed on.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    private void showLocalDialog(int title, String list) {
        // The fragment is tagged with the title's string, and the same title id later picks the
        // dialog's content.
        DialogFragment dialogFragment = localDialogFragment.newInstance(title, list);
        dialogFragment.show(getSupportFragmentManager(), getString(title));
    }
    /** Tells the user, from any thread, that a change could not be written into the photo. */
    static void showSaveError(final Context context) {
        // Posting to the main looper lets the save thread call this, since a toast must be shown
        // from a thread with a looper; the application context is used for it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context.getApplicationContext(), R.string.error_save_photo, Toast.LENGTH_LONG).show();
            }
        });
    }
    public static class localDialogFragment extends DialogFragment {
        /**
         * Title and list go into the argument bundle so the fragment can be rebuilt by the
         * framework without this factory.
         */
        public static localDialogFragment newInstance(int title, String list) {
            localDialogFragment frag = new localDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putString("list", list);
            frag.setArguments(args);
            return frag;
        }
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title resource id picks one of three layouts below; any other id gives a dialog
            // with only the title and a cancel button.
            final int title = getArguments().getInt("title");
            final String list = getArguments().getString("list");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            switch (title) {
                case R.string.delete:
                    // The delete message is formatted with the current file name and needs a
                    // non-null curFile, which onOptionsItemSelected checks before opening it.
                    builder.setMessage(String.format(Locale.getDefault(), getString(R.string.DeleteQuestion), Settings.NewPhotoData.curFile.getFileName()));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming sends a local broadcast whose action ends in the title
                            // string, matching the delete filter registered in onResume.
                            Intent intent = new Intent(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(title));
                            LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.string.change_attributelist:
                    // Lists are sorted so the choices appear in a stable order, and sel pre-checks
                    // the photo's current list, or none when it stays -1.
                    final AbstractList<String> lists = AttributeList.getAllLists(getActivity());
                    Collections.sort(lists);
                    CharSequence[] validTypes = new CharSequence[lists.size()];
                    int sel = -1;
                    for (int i = 0; i < lists.size(); i++) {
                        validTypes[i] = lists.get(i);
                        if (Settings.NewPhotoData.photoInfo != null && Settings.NewPhotoData.photoInfo.getAttrList() != null && Settings.NewPhotoData.photoInfo.getAttrList().getListName() != null && lists.get(i) != null && Settings.NewPhotoData.photoInfo.getAttrList().getListName().equals(lists.get(i))) {
                            sel = i;
                        }

                    }
                    // A tap sends the choice at once and closes the dialog, without an OK button;
                    // onBroadcastReceive then asks for confirmation if the list differs.
                    builder.setSingleChoiceItems(validTypes, sel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(title));
                            intent.putExtra("list", lists.get(which));
                            LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.string.ConfirmChangeForm:
                    // The message names the chosen list, and OK passes it on in the "list" extra
                    // to start the background save.
                    builder.setMessage(String.format(Locale.getDefault(), getString(R.string.ChangeAttributeList), list));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.context.getPackageName() + ".PictureDetailActivity." + getString(title));
                            intent.putExtra("list", list);
                            LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                            dialog.dismiss();
                        }
                    });
                    break;
            }
            return builder.create();
        }
    }
    //endregion

    private class GetPictureTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Set on the background thread and handed to onPostExecute, then cleared so the task does
         * not keep the bitmap.
         */
        @Nullable
        private Bitmap bm;
        /**
         * Chosen by the execute argument: true loads into the thumbnail, false into the full-size
         * view.
         */
        private boolean isThumb;
        @Override
        protected Boolean doInBackground(Boolean... params) {
            Thread.currentThread().setName("GetPictureTask");
            // A throwable escaping the task is only logged under this activity's tag.
            Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(TAG, "GetPictureTask, doInBackground Error : " + e);
                }
            });
            try {
                FileKey curFile = Settings.NewPhotoData.curFile;
                // With no file to read the task returns false, and onPostExecute leaves the view
                // as it is.
                if (curFile == null || curFile.getFileName() == null) return false;
                String fileName = curFile.getFileName();
                PhotoInfo photo = Settings.NewPhotoData.photoInfo;
                // Without photo info the image is treated as unrotated.
                int orientation = ExifInterface.ORIENTATION_NORMAL; // default
                if (photo != null) orientation = photo.getOrientation();
                // The target size comes from the dimensions measured in onResume, which may be 0
                // before the first layout.
                isThumb = params[0];
                int w;
                int h;
                if (isThumb) {
                    if (thumbView == null) {
                        Log.e(TAG, "GetPictureTask doInBackground thumbView == null");
                        return false;
                    }
                    w = thumbViewWidth;
                    h = thumbViewHeight;
                } else {
                    if (imageView == null) {
                        Log.e(TAG, "GetPictureTask doInBackground imageView == null");
                        return false;
                    }
                    w = imageViewWidth;
                    h = imageViewHeight;
                }
                // The picture is decoded for the target size and orientation, then rotated by the
                // same orientation before it is shown.
                bm = Utilities.rotateImage(orientation, Utilities.getPicture(context, fileName, isThumb, w, h, orientation));
                return true;
            } catch (Exception e) {
                Log.e(TAG, "GetPictureTask doInBackground Error : " + e);
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Only a successful load with a bitmap reaches a view; a cancelled task never gets
                // here, because AsyncTask then skips onPostExecute.
                if (result && bm != null) {
                    if (isThumb) {
                        if (thumbView != null) thumbView.setImageBitmap(bm);
                    } else if (imageView != null) imageView.setImageBitmap(bm);
                    bm = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "GetPictureTask onPostExecute Error : " + e);
            }
        }
    }
}
