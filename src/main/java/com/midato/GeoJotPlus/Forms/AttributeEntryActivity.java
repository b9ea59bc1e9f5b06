/*
 * Shows the fields of the current attribute list (Settings.curAttrList) for a photo, or a group of
 * photos, that has just been taken, and lets the user edit each value, reset all values to
 * defaults, switch to another list, or save. The activity hosts one ListFragment in
 * android.R.id.content and forwards back, up, menu and activity results to it. Saving runs on a
 * background thread. That thread writes one photo's data, or copies the list onto each photo in
 * Settings.groupByPhotosList, and reports progress through a Handler that holds the fragment
 * weakly. When the save succeeds the thread finishes the activity. State is shared through static
 * Settings fields, and the UPDATE_ADAPTER and UPDATE_FORM broadcasts refresh the list only while
 * the fragment is resumed.
 */
package com.midato.GeoJotPlus.Forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midato.GeoJotPlus.Cloud.CloudUploadService;
import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Thin host activity: it holds no form state of its own and only routes events to the fragment, so
 * every handler relies on the fragment field having been set in onCreate.
 */
@SuppressWarnings("WeakerAccess")
public class AttributeEntryActivity extends ActionBarActivity {
    /**
     * Set in onCreate, either as a new instance or as the one the fragment manager restored, and
     * used by every forwarding method below.
     */
    private AttributeEntryFragment fragment;
    public AttributeEntryActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow this enables arrives in onOptionsItemSelected as android.R.id.home, where
        // it opens the discard prompt instead of navigating.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (null == savedInstanceState) {
            fragment = new AttributeEntryFragment();
            // The field is assigned before the transaction runs, so later forwards reach the same
            // instance that ends up displayed.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            //Recreating from a prior state, so reuse the fragment that is already there.
            fragment = (AttributeEntryFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * Instead of simply finishing on back, ask the user whether to discard the photo(s).
     */
    @Override
    public void onBackPressed() {  //Also works for hardware button
        // The message depends on group mode; answering Yes finishes the activity without writing
        // any attribute data.
        fragment.showDialog(Settings.groupPhotos ? R.string.DiscardGroupPhotos : R.string.DiscardPhoto);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Pass on the activity result to the fragment for handling
        fragment.onActivityResult(requestCode, resultCode, data);
        // The fragment handles the result first, then the base class runs its default dispatch.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Catch the actionbar back key, we don't want people saving photos here!
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled: home opens the discard prompt, and any other item
        // goes to the fragment regardless of what the fragment returns.
        boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                fragment.showDialog(Settings.groupPhotos ? R.string.DiscardGroupPhotos : R.string.DiscardPhoto);
                retVal = true;
                break;
            default:
                fragment.onOptionsItemSelected(item);
                retVal = true;
        }
        return retVal;
    }

    /**
     * Holds the list UI, the save logic and the dialogs; the enclosing activity calls into it for
     * back, up, menu and result events.
     */
    public static class AttributeEntryFragment extends ListFragment {
        private static final String TAG = "AttributeEntryActivity";
        /**
         * Menu ids are offsets from Menu.FIRST; onOptionsItemSelected below matches on them.
         */
        private static final int CHANGE_LIST_ID = Menu.FIRST + 3;
        private static final int CLEAR_ID = Menu.FIRST + 2;
        private static final int DONE_ID = Menu.FIRST;
        private static final int HELP_ID = Menu.FIRST + 4;
        /**
         * Request code for ValuesEnterActivity, checked in onActivityResult before a value is
         * written back.
         */
        public static final int EDIT_VALUE = 1002;

        private FragmentActivity faActivity;
        private LayoutInflater mInflater;
        private AlertDialog ad;
        private CustomAdapter adapter;
        private BroadcastReceiver br;
        private TextView subheaderTitle;
        private Context context;
        /**
         * Non-null once a save has started, which makes savePhoto ignore later Done taps; onPause
         * dismisses it but never sets it back to null.
         */
        private ProgressDialog mDialog;
        /**
         * Set just before the single-photo save starts, so the thread can hold the progress dialog
         * on screen for a minimum time.
         */
        private Date startTime;


        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            faActivity = getActivity();
            View v = inflater.inflate(R.layout.list_view_container, container, false);

            context = faActivity;
            setHasOptionsMenu(true);

            // This is the result code the caller receives when the activity finishes by any path;
            // nothing in this file changes it.
            faActivity.setResult(101);

            context = faActivity;
            subheaderTitle = (TextView) v.findViewById(R.id.subscreenTitle);
            RelativeLayout editTextLayout = (RelativeLayout) v.findViewById(R.id.editTextLayout);
            // The shared container layout has a text entry row that this screen does not use.
            editTextLayout.setVisibility(View.GONE);

            // UPDATE_ADAPTER only redraws rows from the existing data (it is sent after a reset),
            // while UPDATE_FORM rebuilds the adapter after the list is switched. The receiver is
            // registered in onResume and unregistered in onPause, so broadcasts sent while paused
            // are missed.
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The action strings are built from the package name exactly as in the filters
                    // registered in onResume, so the comparison matches them.
                    if (action.equals(Settings.context.getPackageName() + ".UPDATE_ADAPTER")) {
                        adapter.notifyDataSetChanged();
                    } else if (action.equals(Settings.context.getPackageName() + ".UPDATE_FORM")) {
                        updateList();
                    }
                }
            };

            // Used by CustomAdapter.getView to inflate new rows.
            mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            updateList();
            return v;
        }

        /**
         * Rebuilds the header and adapter from Settings.curAttrList; if the list or its attributes
         * are null, the old header and adapter stay as they are.
         */
        private void updateList() {
            if (Settings.curAttrList != null) {
                if (Settings.curAttrList.getAttributes() != null) {
                    // An empty file name shows the listNone text instead of a quoted title.
                    if (Settings.curAttrList.getFileName().isEmpty()) {
                        subheaderTitle.setText(R.string.listNone);
                    } else {
                        subheaderTitle.setText(getString(R.string.list_title) + " '" + Settings.curAttrList.getFileName() + "'");
                    }
                    // Sorts the shared list in place, so row positions, launchValues and
                    // onActivityResult all use this sorted order.
                    Collections.sort(Settings.curAttrList.getAttributes());
                    adapter = new CustomAdapter(faActivity, R.id.title, Settings.curAttrList.getAttributes());
                    setListAdapter(adapter);
                }
            }
        }

        private void savePhoto() {
            // Automated tests bypass the required-field check; everyone else is stopped here until
            // each required attribute has a value.
            if ((!Settings.curAttrList.allRequiredEntered()) && !Settings.isAutoTest()) {
                ad = new AlertDialog.Builder(faActivity).create();
                ad.setMessage(getString(R.string.NotAllRequiredEntered));
                ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // OK only closes the alert, and the user stays on the form to fill the
                            // missing fields.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
                ad.show();
            } else {
                // The null check makes the save start at most once per fragment, even if Done is
                // tapped again or onResume calls this again.
                if (mDialog == null) {
                    mDialog = new ProgressDialog(faActivity);
                    // In group mode the bar has one step per photo. For 3 photos it starts at "0
                    // of 3", and handler messages then move it to 1, 2 and 3.
                    if (Settings.groupPhotos) {
                        mDialog.setMessage(String.format("Saving Group Photos : %d of %d", 0, Settings.groupByPhotosList.size()));
                        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mDialog.setMax(Settings.groupByPhotosList.size());
                        mDialog.setProgress(0);
                    } else {
                        mDialog.setMessage(getString(R.string.SavingPhoto));
                    }
                    mDialog.setCancelable(false);
                    mDialog.show();
                    // The minimum display time below is counted from here, when the save starts.
                    startTime = new Date();
                    // Created on the UI thread, so messages posted from the save thread are
                    // handled on the UI thread where the dialog can be changed.
                    final Handler handler = new MyInnerHandler(this);
                    Thread savePhotoThread = new Thread(new Runnable() {
                        // Per-save working values kept on the runnable and overwritten for each
                        // group photo.
                        FileKey curPhoto;
                        String newFileName;

                        public void run() {
                            try {
                                if (!Settings.groupPhotos) {
                                    // Single-photo path; no progress messages are sent, so the
                                    // dialog keeps its plain message.
                                    PhotoInfo.savePhotoData(faActivity);
                                    //If we were able to save the photo when we captured it, then we'll get here very fast
                                    //But we want our "Saving Photo..." message to appear for at least a second, so we'll sleep for
                                    //about .9 seconds.
                                    while (new Date().getTime() - startTime.getTime() < 950) {
                                        Thread.sleep(50);
                                    }
                                } else {
                                    // Called once before the group loop, not once for each photo.
                                    CloudUploadService.resetLastSavePhotoData();
                                    int groupPhotoCount = 0;
                                    for (String newGroupPhotoName : Settings.groupByPhotosList) {
                                        curPhoto = new FileKey(newGroupPhotoName);

                                        // The message's what field is the 1-based photo number,
                                        // which the handler uses as the progress value. For the
                                        // second of 3 photos it carries 2 and "Saving Group Photos
                                        // : 2 of 3".
                                        Message msg = Message.obtain(handler, groupPhotoCount + 1, String.format("Saving Group Photos : %d of %d", groupPhotoCount + 1, Settings.groupByPhotosList.size()));
                                        if (msg != null) {
                                            msg.sendToTarget();
                                        }

                                        // A photo without a PhotoInfo entry is skipped, but the
                                        // counter still advances, so the progress still reaches
                                        // the list size.
                                        PhotoInfo info = Settings.photoList.getPhotoInfoDontAdd(curPhoto);
                                        if (info != null) {
                                            //Save the current user-selected values to the currently selected photo.
                                            info.setAttrList(new AttributeList(Settings.curAttrList, false));
                                            info.getAttrList().setListName(Settings.curAttrList.getFileName());

                                            //Pick the value used to build the new file name, based on Settings.FilenameAttribute.
                                            //Pass a blank string if Settings.FilenameAttribute is empty.
                                            newFileName = curPhoto.getFileName();
                                            // The chosen attribute's value, together with the
                                            // photo's date, feeds Utilities.getOutputMediaFile; if
                                            // that returns null, the photo keeps its current file
                                            // name.
                                            String UserName = PhotoInfo.getNamingValue(Settings.FilenameAttribute, info.getAttrList());
                                            File dst = Utilities.getOutputMediaFile(UserName, curPhoto.getDate());
                                            if (dst != null)
                                                newFileName = dst.getName();

                                            // Receives the original key and the new name; the new
                                            // name is what the cloud queue below refers to.
                                            info.addDataToPhoto(context, curPhoto, newFileName);

                                            //If connected to the cloud with auto send on, queue this file for upload.
                                            if (Settings.isCloudConnected() && Settings.CloudAutoSend) {
                                                // Queued under the new file name, since that is the
                                                // name the photo has after addDataToPhoto.
                                                Settings.photoList.setCloudStatus(newFileName, PhotoInfo.CloudStatus.QUEUED);
                                            }
                                        }
                                        groupPhotoCount++;
                                    }
                                    // Runs only after every photo in the group has been handled,
                                    // which empties the group and saves the settings.
                                    Settings.clearGroupBy();
                                    Settings.SaveSettings();
                                }
                            } catch (Exception e) {
                                // An exception skips the remaining photos in the group, and
                                // clearGroupBy and SaveSettings do not run for that save. The
                                // user is told, and the activity finishes once that is confirmed.
                                Log.e(TAG, "savePhoto error 102a " + e);
                                // Dialogs must be built on the UI thread, so the alert is posted
                                // there from the save thread.
                                faActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ad = new AlertDialog.Builder(faActivity).create();
                                        ad.setMessage(getString(Settings.groupPhotos ? R.string.error_save_photos : R.string.error_save_photo));
                                        ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        faActivity.finish();
                                                    }
                                                }
                                        );
                                        ad.setCancelable(false);
                                        ad.show();
                                    }
                                });
                                // Returning skips the finish() below; on failure the activity ends
                                // only when the user taps OK.
                                return;
                            } finally {
                                // Runs on both success and failure, so the progress dialog never
                                // stays up after the thread ends.
                                mDialog.cancel();
                            }
                            faActivity.finish();
                        }
                    }, "savePhotoThread");
                    // Replaces the name given in the Thread constructor.
                    savePhotoThread.setName("AttributeEntryActivity savePhotoThread");
                    savePhotoThread.start();
                    try {
                        // Runs on the UI thread right after the save thread starts, so it runs
                        // alongside the save. It records the current values as the last list for
                        // this file name, and a CloneNotSupportedException is only logged and does
                        // not stop the save.
                        Settings.addLastList(Settings.curAttrList.getFileName(), new AttributeList(Settings.curAttrList, false));
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                        Log.e(TAG, "savePhotoThread, Error, could not set lastList");
                    }
                }
            }
        }

        /**
         * Static with a weak reference so pending messages do not keep the fragment alive; if the
         * fragment has been collected, the progress updates are dropped.
         */
        private static class MyInnerHandler extends Handler {
            WeakReference<AttributeEntryFragment> mFragment;

            MyInnerHandler(AttributeEntryFragment fragment) {
                mFragment = new WeakReference<AttributeEntryFragment>(fragment);
            }

            @Override
            public void handleMessage(Message msg) {
                AttributeEntryFragment theFragment = mFragment.get();
                if (theFragment != null) {
                    // Only the group path sends messages, and by then mDialog has been set in
                    // savePhoto.
                    theFragment.mDialog.setMessage((String) msg.obj);
                    theFragment.mDialog.setProgress(msg.what);
                }
            }
        }

        @Override
        public void onDestroy() {
            // Dismisses any dialogs still showing so their windows do not outlive the fragment.
            if ((ad != null) && ad.isShowing()) {
                ad.dismiss();
            }
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            super.onDestroy();
        }

        @Override
        public void onResume() {
            // Both filters point at the same receiver object, so the single unregisterReceiver
            // call in onPause removes both.
            faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_ADAPTER"));
            faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_FORM"));
            super.onResume();

            //For automated testing, save right away without requiring all
            //the attributes to be entered.
            if (Settings.isAutoTest()) {
                // Because mDialog stays non-null after the first save starts, later resumes reach
                // savePhoto but do not start a second save.
                savePhoto();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Only hides the dialog; a save thread already running keeps going and still cancels
            // the dialog and finishes the activity.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            faActivity.unregisterReceiver(br);
        }


        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Done is always shown in the action bar; reset, change list and help follow it in the
            // overflow with order values 3 to 5.
            menu.add(0, DONE_ID, 1, R.string.done)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0, CLEAR_ID, 3, R.string.reset);
            menu.add(0, CHANGE_LIST_ID, 4, R.string.change_attributelist);
            menu.add(0, HELP_ID, 5, R.string.help);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Only ids not listed below are passed to the base class, and its answer is returned.
            boolean handled = true;
            switch (item.getItemId()) {
                case HELP_ID:
                    Intent i = new Intent(faActivity, HelpActivity.class);
                    i.putExtra("helpPage", "Android-HelpCameraAttributes.html");
                    startActivity(i);
                    break;
                case DONE_ID:
                    savePhoto();
                    break;
                case CLEAR_ID:
                    // Reset and change list both ask for confirmation through showDialog, which
                    // uses the string id as the dialog kind.
                    showDialog(R.string.ClearAllAttributes);
                    break;
                case CHANGE_LIST_ID:
                    showDialog(R.string.change_attributelist);
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
            }
            return handled;
        }

        /**
         * The string resource id is both the dialog kind and its title, and the resolved string is
         * used as the fragment tag.
         */
        private void showDialog(int iDialogID) {
            DialogFragment dialogFragment = localDialogFragment.newInstance(iDialogID);
            dialogFragment.show(getFragmentManager(), getString(iDialogID));
        }

        /**
         * Static nested class, so the system can recreate it from its arguments alone; the title
         * id in the arguments decides which dialog it builds.
         */
        public static class localDialogFragment extends DialogFragment {

            public static localDialogFragment newInstance(int iDialogID) {
                localDialogFragment frag = new localDialogFragment();
                Bundle args = new Bundle();

                args.putInt("title", iDialogID);

                frag.setArguments(args);
                return frag;
            }

            @NonNull
            @SuppressWarnings("rawtypes")
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // create some final objects (so we can refer to them from the inner class below)
                final List lists2;
                AlertDialog alertDialog;

                // Selects the dialog case; the same id is also set as the dialog title.
                final int title = getArguments().getInt("title");
                switch (title) {
                    // Yes finishes the activity without saving, so the captured attribute values
                    // are not written.
                    case R.string.DiscardPhoto:
                        AlertDialog.Builder discardDialog;
                        discardDialog = new AlertDialog.Builder(getActivity());

                        discardDialog.setTitle(title);
                        discardDialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unused")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().finish();
                            }
                        });
                        discardDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unused")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog = discardDialog.create();
                        break;

                    // Same as the single discard prompt; it differs only in the title shown when
                    // group mode is on.
                    case R.string.DiscardGroupPhotos:
                        AlertDialog.Builder discardGroupDialog;
                        discardGroupDialog = new AlertDialog.Builder(getActivity());

                        discardGroupDialog.setTitle(title);
                        discardGroupDialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unused")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().finish();
                            }
                        });
                        discardGroupDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unused")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog = discardGroupDialog.create();
                        break;

                    case R.string.ClearAllAttributes:
                        AlertDialog.Builder resetDialog = new AlertDialog.Builder(getActivity());
                        resetDialog.setTitle(title);
                        resetDialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unused")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Every attribute gets its default value back, then UPDATE_ADAPTER
                                // redraws the rows; that broadcast reaches the list only while the
                                // fragment is resumed.
                                for (Attribute Attr : Settings.curAttrList.getAttributes())
                                    Attr.setUserValue(Attr.getDefaultValue());

                                getActivity().sendBroadcast(new Intent(Settings.context.getPackageName() + ".UPDATE_ADAPTER"));
                            }
                        });
                        resetDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unused")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog = resetDialog.create();
                        break;

                    case R.string.change_attributelist:
                        // A raw List whose elements are used both as CharSequence labels and as
                        // String names below.
                        lists2 = AttributeList.getAllLists(getActivity());

                        Collections.sort(lists2);							// sort
                        CharSequence[] validTypes = new CharSequence[lists2.size()];
                        // Stays -1, so no item is checked, when the current file name matches none
                        // of the lists.
                        int sel = -1;
                        for (int i = 0; i < lists2.size(); i++) {
                            validTypes[i] = (CharSequence) lists2.get(i);
                            if (Settings.curAttrList.getFileName().equals(lists2.get(i)))
                                sel = i;
                        }
                        AlertDialog.Builder changeListDialog;
                        changeListDialog = new AlertDialog.Builder(getActivity());
                        changeListDialog.setTitle(title);
                        changeListDialog.setSingleChoiceItems(validTypes, sel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Because validTypes was filled from the sorted lists2 in the same
                                // order, the tapped index picks the list name shown at that row.
                                final String newList = (String) lists2.get(which);

                                // Tapping the list already in use only closes the chooser.
                                if (!newList.equals(Settings.curAttrList.getFileName())) {
                                    AlertDialog adChangeForm = new AlertDialog.Builder(getActivity()).create();
                                    adChangeForm.setMessage(String.format(Locale.getDefault(), getString(R.string.ChangeAttributeList), newList));
                                    adChangeForm.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Yes saves the new default, calls setPhotoList, and
                                                    // sends UPDATE_FORM, which makes the fragment run
                                                    // updateList and read Settings.curAttrList again.
                                                    Settings.DefaultList = newList;
                                                    Settings.SaveSettings();
                                                    Settings.setPhotoList(Settings.context, newList, false);
                                                    Settings.context.sendBroadcast(new Intent(Settings.context.getPackageName() + ".UPDATE_FORM"));
                                                }
                                            });
                                    adChangeForm.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //Don't do anything.
                                                }
                                            });
                                    adChangeForm.show();
                                }
                                // The chooser closes on any tap; the confirmation, if shown, is a
                                // separate dialog.
                                dialog.dismiss();
                            }
                        });

                        changeListDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unused")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog = changeListDialog.create();
                        break;

                    // An unknown id produces an empty dialog rather than null, since this method
                    // is marked NonNull.
                    default:
                        alertDialog = new AlertDialog.Builder(getActivity()).create();
                }
                return alertDialog;
            }
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode,
                                     final Intent data) {

            // attrPosition is the index sent by launchValues, in the sorted order set by
            // updateList. The adapter is refreshed even when the edit was cancelled.
            if ((requestCode == EDIT_VALUE) && (resultCode == Activity.RESULT_OK)) {
                int attrPosition = data.getExtras().getInt("attrPosition");
                String userValue = data.getExtras().getString("userValue");
                Settings.curAttrList.getAttributes().get(attrPosition).setUserValue(userValue);
            }
            adapter.notifyDataSetChanged();
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Draws one row per attribute; a required attribute with an empty value gets the
         * list_required icon.
         */
        private final class CustomAdapter extends ArrayAdapter<Attribute> {

            private CustomAdapter(Context context, int textViewResourceId, List<Attribute> objects) {
                super(context, R.layout.list_view_detail, textViewResourceId, objects);
            }

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                Attribute attr;
                // Rows are inflated and given a ViewHolder only when the list has none to reuse; a
                // reused row already carries its holder.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_view_detail, parent, false);
                    ViewHolder viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }
                attr = getItem(position);
                ViewHolder holder = (ViewHolder) convertView.getTag();
                TextView title = holder.gettitle();
                title.setText(attr.getName());
                TextView detail = holder.getdetail();

                // An empty value shows the none string instead of a blank line.
                if (attr.getUserValue().isEmpty()) {
                    detail.setText(R.string.none);
                } else {
                    detail.setText(attr.getUserValue());
                }

                ImageView pictureView = holder.getImage();
                if (attr.getRequired() && attr.getUserValue().isEmpty()) {
                    pictureView.setImageResource(R.drawable.list_required);
                } else {
                    pictureView.setImageResource(R.drawable.list);
                }
                return convertView;
            }

            /**
             * Looks up each child view on first use and caches it, so a reused row does not search
             * its view tree again.
             */
            private final class ViewHolder {
                private final View mRow;
                private TextView title = null;
                private TextView detail = null;
                private ImageView pictureView = null;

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
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            launchValues(position);
        }

        /**
         * Packs the tapped attribute's fields into a bundle for ValuesEnterActivity; the position
         * comes back in the result so onActivityResult can find the same attribute.
         */
        public void launchValues(int position) {
            Bundle b = new Bundle();
            b.putInt("attrPosition", position);
            b.putString("attrName", Settings.curAttrList.getAttributes().get(position).getName());
            b.putString("userValue", Settings.curAttrList.getAttributes().get(position).getUserValue());
            b.putString("description", Settings.curAttrList.getAttributes().get(position).getDescription());
            b.putParcelableArrayList("valueList", Settings.curAttrList.getAttributes().get(position).getValues());
            b.putString("listName", Settings.curAttrList.getFileName());
            b.putBoolean("userInput", Settings.curAttrList.getAttributes().get(position).getUserInput());
            b.putBoolean("required", Settings.curAttrList.getAttributes().get(position).getRequired());
            b.putBoolean("retainValue", Settings.curAttrList.getAttributes().get(position).getRetainValue());
            b.putBoolean("autoIncrement", Settings.curAttrList.getAttributes().get(position).getAutoIncrement());

            Intent launchValuesActivity = new Intent(faActivity, ValuesEnterActivity.class);
            launchValuesActivity.putExtra("valuesBundle", b);

            // Started through the activity, so the result reaches
            // AttributeEntryActivity.onActivityResult with EDIT_VALUE unchanged and is then
            // forwarded to this fragment.
            ActivityCompat.startActivityForResult(faActivity, launchValuesActivity, EDIT_VALUE,
                    ActivityOptionsCompat.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
        }
    }
}
