/*
 * Shows and edits the camera settings as a list of nine rows, each built from static `Settings`
 * fields by the nested fragment's `readSettings`. Tapping a row opens the activity's managed
 * dialog for capture size (id 0), filename prefix (id 1), filename attribute (id 2) or camera
 * folder (id 7). On older Android versions the folder row instead opens a folder browser, whose
 * result comes back to `onActivityResult` under `PHOTO_DIR`. Toggle rows change their setting from
 * the adapter's check box listener. After any change, `Settings.SaveSettings` is called and
 * `readSettings` rebuilds every row. The activity reaches the fragment through its `fragment`
 * field, so that field must be set in `onCreate` before any dialog or result handler runs.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.FileBrowserActivity;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsCameraActivity extends ActionBarActivity {
    /**
     * Item id for the single options menu entry, the help page.
     */
    private static final int HELP_ID = Menu.FIRST; // options menu item
    /**
     * Request code shared by the fragment's folder-browser launch and the check in
     * `onActivityResult`.
     */
    private static final int PHOTO_DIR = 1002;

    /**
     * The fragment shown in `android.R.id.content`. Dialog listeners and `onActivityResult` call
     * its `readSettings` so the rows show the new values.
     */
    private SettingsCameraFragment fragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On first creation a new fragment is added. After recreation the fragment manager has
        // already restored one, so it is looked up instead. Adding another would put a second
        // instance in the container, and `fragment` could point at one that is not shown.
        if (savedInstanceState == null) {
            fragment = new SettingsCameraFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            fragment = (SettingsCameraFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

    }

    @Override
    public void onPause() {
        // Sets the slide-in-left / slide-out-right transition as this screen pauses, before the
        // superclass call.
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0, item id `HELP_ID`, order 1, with the localized "help" label.
        menu.add(0, HELP_ID, 1, R.string.help);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        // Help opens `HelpActivity` with this screen's page name as the `helpPage` extra. The
        // action bar up arrow finishes the activity. The method returns true for every item,
        // including ids that match neither case.
        switch (item.getItemId()) {
            case HELP_ID:
                i = new Intent(this, HelpActivity.class);
                i.putExtra("helpPage", "Android-HelpSettingsCamera.html");
                startActivity(i);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Receives the folder picked in `FileBrowserActivity`, launched from row 7 on versions before
     * KitKat. The path is stored and saved and the rows are redrawn. Then `RescanPhotoData` is
     * started and `scanGroupBy` runs, so photo data is read for the new folder.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_DIR && resultCode == RESULT_OK) {
            // The chosen path arrives in the `geojotFile` extra. It is only read when the result
            // is `RESULT_OK`.
            Settings.CameraFolder = data.getExtras().getString("geojotFile");
            Settings.SaveSettings();
            fragment.readSettings();
            Settings.RescanPhotoData Rescan = new Settings.RescanPhotoData();
            Rescan.execute();
            Settings.scanGroupBy();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs each time a managed dialog is shown, after `onCreateDialog` built it. Cancel, keyboard
     * and Enter handling are attached to any dialog whose content has these views. Then the per-id
     * setup runs.
     */
    protected void onPrepareDialog(int id, @NonNull final Dialog dialog, Bundle args) {
        final Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        if (buttonCancel != null)
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        final EditText renameText = (EditText) dialog.findViewById(R.id.renameText);
        if (renameText != null) {
            renameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Forces the soft keyboard to stay visible once the name field gains
                        // focus, so the user can type without tapping again.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            renameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // `IME_NULL` covers the Enter key and `IME_ACTION_DONE` the keyboard's Done
                    // action. Either one runs the OK button's listener, so Enter saves just as
                    // tapping OK does.
                    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                        buttonOk.callOnClick();
                        dialog.dismiss();
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        // For id 1 the field is refilled with the current prefix and the OK listener is reattached
        // on every showing. Reopening the dialog therefore starts from the saved value.
        switch (id) {
            case 1:
                if (renameText != null) {
                    renameText.setText(Settings.FilenamePrefix);
                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The typed text is trimmed and passed through
                            // `Utilities.cleanFileName` before saving. For example, "  site A "
                            // becomes "site A" before cleaning. `readSettings` then refreshes row
                            // 1's detail.
                            Settings.FilenamePrefix = Utilities.cleanFileName(renameText.getText().toString().trim());
                            Settings.SaveSettings();
                            fragment.readSettings();
                            dialog.dismiss();
                        }
                    });
                }
                break;
            default:
                super.onPrepareDialog(id, dialog, args);
        }
    }

    @Nullable
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialogResult = null;

        switch (id) {
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.photosize);
                int sel = 0;
                CharSequence[] validTypes;
                // Without a list of supported sizes, the dialog offers a single entry for the
                // current width and height.
                if (Settings.CameraImageSizes == null) {
                    validTypes = new CharSequence[1];
                    // Megapixels to one decimal: pixels / 100000, rounded, then / 10. For example,
                    // 4000 x 3000 = 12,000,000 gives 120, which shows as "12.0 MP - 4000 x 3000".
                    // Likewise 1920 x 1080 = 2,073,600 gives 20.7, rounded to 21, shown as "2.1
                    // MP".
                    Double mp = Math.round((Settings.CameraWidth * Settings.CameraHeight) / 100000.0) / 10.0;
                    validTypes[0] = String.format(Locale.getDefault(), "%.1f MP - %d x %d", mp, Settings.CameraWidth, Settings.CameraHeight);
                } else {
                    validTypes = new CharSequence[Settings.CameraImageSizes.size()];
                    for (int i = 0; i < Settings.CameraImageSizes.size(); i++) {
                        Double mp = Math.round((Settings.CameraImageSizes.get(i).width * Settings.CameraImageSizes.get(i).height) / 100000.0) / 10.0;
                        validTypes[i] = String.format(Locale.getDefault(), "%.1f MP - %d x %d", mp, Settings.CameraImageSizes.get(i).width, Settings.CameraImageSizes.get(i).height);
                        // Preselects the size equal to the current setting. `sel` stays 0 when
                        // none matches.
                        if (Settings.CameraImageSizes.get(i).width == Settings.CameraWidth && Settings.CameraImageSizes.get(i).height == Settings.CameraHeight) {
                            sel = i;
                        }
                    }
                }

                builder.setSingleChoiceItems(validTypes, sel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // When there is no size list, the only entry is the current size, so
                        // picking it just closes the dialog without saving.
                        if (Settings.CameraImageSizes != null) {
                            Settings.CameraWidth = Settings.CameraImageSizes.get(which).width;
                            Settings.CameraHeight = Settings.CameraImageSizes.get(which).height;
                            Settings.SaveSettings();
                            fragment.readSettings();
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                            }
                        });
                dialogResult = builder.create();
                break;
            }
            case 1: {
                dialogResult = new Dialog(this);
                dialogResult.setContentView(R.layout.edit_name);
                dialogResult.setTitle(getString(R.string.filename_prefix));
                break;
            }
            // List layout for n attributes: index 0 is "None", 1..n are attributes, n+1 is "Form
            // Name" and n+2 is "User Name", so the length is n+3. For example, 4 attributes give 7
            // entries, with Form Name at 5 and User Name at 6.
            case 2: {
                final CharSequence[] sequences;
                int sel = 0;
                AlertDialog.Builder attributeBuilder = new AlertDialog.Builder(this);
                attributeBuilder.setTitle(R.string.filename_attribute);
                // With a default form loaded, the attributes of that form are listed. Otherwise
                // the generic attribute types from `Attribute` are listed.
                if (fragment.tempList != null) {
                    sequences = new CharSequence[fragment.tempList.getAttributes().size() + 3];

                    for (int i = 0; i < fragment.tempList.getAttributes().size(); i++) {
                        Attribute attribute = fragment.tempList.getAttributes().get(i);

                        // Each label is the attribute's unique-ID name. A Memo attribute with a
                        // non-empty name shows that name instead.
                        sequences[i + 1] = attribute.getUniqueIdName();
                        if (attribute.getUniqueId().startsWith("Memo")) {
                            String memoName = attribute.getName();
                            if (memoName != null && !memoName.isEmpty()) {
                                sequences[i + 1] = memoName;
                            }
                            // This selection test sits inside the Memo branch, so in this branch
                            // only a Memo attribute's ID can preselect an entry.
                            if (attribute.getUniqueId().equalsIgnoreCase(Settings.FilenameAttribute)) {
                                sel = i + 1;
                            }

                        }
                    }
                } else {
                    sequences = new CharSequence[Attribute.getAttributeTypes().length + 3];

                    for (int i = 0; i < Attribute.getAttributeTypes().length; i++) {
                        sequences[i + 1] = Attribute.getAttributeNames()[i];
                        if (Attribute.getAttributeTypes()[i].equalsIgnoreCase(Settings.FilenameAttribute)) {
                            sel = i + 1;
                        }
                    }
                }
                // Index 0 and the last two slots are filled after the loop, which only wrote slots
                // 1..n.
                sequences[0] = getString(R.string.none);
                sequences[sequences.length - 2] = "Form Name";
                // "Form Name" and "User Name" are stored in `FilenameAttribute` as literal
                // strings. These checks come after the attribute loop, so they override its
                // selection.
                if ("Form Name".equalsIgnoreCase(Settings.FilenameAttribute)) {
                    sel = sequences.length - 2;
                }
                sequences[sequences.length - 1] = "User Name";
                if ("User Name".equalsIgnoreCase(Settings.FilenameAttribute)) {
                    sel = sequences.length - 1;
                }

                attributeBuilder.setSingleChoiceItems(sequences, sel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Maps the tapped index back to a stored value. Index 0 stores an
                                // empty string, the last two store the literals, and any other
                                // index uses `which - 1` into the same source the list was built
                                // from. That source must still be `tempList` or the type table,
                                // matching how the list was built.
                                if (which == 0) {
                                    Settings.FilenameAttribute = "";
                                } else if (which == sequences.length - 2) {
                                    Settings.FilenameAttribute = "Form Name";
                                } else if (which == sequences.length - 1) {
                                    Settings.FilenameAttribute = "User Name";
                                } else if (fragment.tempList == null) {
                                    Settings.FilenameAttribute = Attribute.getAttributeTypes()[which - 1];
                                } else {
                                    Settings.FilenameAttribute = fragment.tempList.getAttributes().get(which - 1).getUniqueId();
                                }
                                Settings.SaveSettings();
                                fragment.readSettings();
                                dialog.dismiss();
                            }
                        });
                attributeBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                            }
                        });
                dialogResult = attributeBuilder.create();
                break;
            }
            // The folder choice, shown only on KitKat and later when external storage is present.
            // Index 0 is Default and index 1 is External. The flag preselects the current one.
            case 7: {
                AlertDialog.Builder dirBuilder = new AlertDialog.Builder(this);
                dirBuilder.setTitle(R.string.camera_folder);
                CharSequence[] dirTypes = {"Default", "External Storage"};
                dirBuilder.setSingleChoiceItems(dirTypes, Settings.UseExternalCameraFolder ? 1 : 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final boolean newSetting = (which == 1);
                                // Picking the option already in use only closes the list. A change
                                // opens a confirmation dialog, and only its Yes button stores the
                                // flag, saves, redraws the rows and rescans the photo data. No
                                // does nothing.
                                if (Settings.UseExternalCameraFolder != newSetting) {
                                    AlertDialog adConfirm = new AlertDialog.Builder(fragment.getContext()).create();
                                    adConfirm.setTitle(R.string.camera_folder);
                                    if (newSetting) {
                                        adConfirm.setMessage("Are you sure you want to use the External folder for photos?\n\nPhotos stored in this folder will be deleted if you delete the app");
                                    } else {
                                        adConfirm.setMessage("Are you sure you want to use the Default folder for photos?");
                                    }
                                    adConfirm.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Settings.UseExternalCameraFolder = newSetting;
                                            Settings.SaveSettings();
                                            fragment.readSettings();
                                            Settings.RescanPhotoData Rescan = new Settings.RescanPhotoData();
                                            Rescan.execute();
                                            Settings.scanGroupBy();
                                        }
                                    });
                                    adConfirm.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    adConfirm.show();
                                }
                                // The list closes straight away in both cases; the confirmation
                                // dialog stays up on its own until answered.
                                dialog.dismiss();
                            }
                        });

                dirBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });
                dialogResult = dirBuilder.create();
                break;
            }
        }
        return dialogResult;
    }

    /**
     * Lists the nine setting rows and sends taps to the hosting activity's dialogs. It is nested,
     * so the activity can call its private `readSettings` and read `tempList`.
     */
    public static class SettingsCameraFragment extends ListFragment {

        private static final String TAG = "SettingsCameraActivity";
        private CustomAdapter adapter;
        /**
         * List scroll state, saved before each rebuild and on pause, and restored at the end of
         * `readSettings`, so rebuilding the adapter does not jump back to the top.
         */
        private Parcelable mListState;
        private LayoutInflater mInflater;
        private FragmentActivity faActivity;
        /**
         * Attribute list of the default form, loaded in `onCreateView`. It is null when no default
         * list is set. It feeds dialog 2's entries and row 2's detail text.
         */
        private AttributeList tempList;
        /**
         * Number of rows. A row's position is also its `RowData` id, its dialog id, and the case
         * value in the click switches.
         */
        private static final int settingsItems = 9;


        /**
         * Loads the default form's attributes and keeps the activity's layout inflater for the
         * adapter. This happens before `onResume` calls `readSettings`, which builds the adapter
         * that uses `mInflater`.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            faActivity = getActivity();
            View layout = inflater.inflate(R.layout.settings_view_container, container, false);

            if (Settings.DefaultList != null && !Settings.DefaultList.isEmpty()) {
                tempList = new AttributeList(Settings.DefaultList);
                tempList.readFromFile(faActivity, Settings.DefaultList);
            }

            mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return layout;
        }

        /**
         * Rebuilds all nine rows from the current `Settings` values and installs a new adapter
         * each time, rather than updating rows in place. A row with `checked == null` is a
         * tap-to-edit row shown with an arrow. A non-null value makes it a check box row.
         */
        private void readSettings() {
            RowData rd = null;
            ArrayList<RowData> data = new ArrayList<>(settingsItems);

            for (int i = 0; i < settingsItems; i++) {
                try {
                    Boolean checked = null;
                    StringBuilder detail = new StringBuilder(0);
                    String title = "";
                    switch (i) {
                        case 0: {
                            title = getString(R.string.photo_capture_size);
                            // When the device camera app is in use, capture size does not apply,
                            // so a note replaces the size text.
                            if (Settings.CameraUseExtApp) {
                                detail.append(getString(R.string.ext_cam_app_set));
                            } else {
                                Double mp = Math.round((Settings.CameraWidth * Settings.CameraHeight) / 100000.0) / 10.0;
                                detail.append(String.format(Locale.getDefault(), "%.1f MP - %d x %d", mp, Settings.CameraWidth, Settings.CameraHeight));
                            }
                            break;
                        }
                        case 1: {
                            title = getString(R.string.filename_prefix);
                            // `FilenamePrefix` must be non-null here, since `isEmpty` is called on
                            // it directly. An empty prefix shows as "none".
                            detail.append(Settings.FilenamePrefix.isEmpty() ? getString(R.string.none) : Settings.FilenamePrefix);
                            break;
                        }
                        case 2: {
                            title = getString(R.string.filename_attribute);
                            // Detail is the attribute title, a space, then the name for the stored
                            // ID. A Memo attribute found in `tempList` adds its name in
                            // parentheses. For "Form Name" or "User Name", the form's file name or
                            // the license name is appended directly after the name returned for
                            // that ID.
                            detail.append(getString(R.string.attribute_title)).append(' ');
                            if (Settings.FilenameAttribute == null || Settings.FilenameAttribute.isEmpty()) {
                                detail.append(getString(R.string.none));
                            } else {
                                detail.append(Attribute.getNameFromUniqueID(Settings.FilenameAttribute));
                                if (tempList != null && Settings.FilenameAttribute.startsWith("Memo")) {
                                    String memoName = tempList.getMemoName(Settings.FilenameAttribute);
                                    if (memoName != null) {
                                        detail.append(" (").append(memoName).append(')');
                                    }
                                }
                                if (Settings.FilenameAttribute.equalsIgnoreCase("Form Name") && (tempList != null)) {
                                    detail.append("Form Name (").append(tempList.getFileName()).append(')');
                                } else if (Settings.FilenameAttribute.equalsIgnoreCase("User Name")) {
                                    detail.append("User Name (").append(Settings.licenseName).append(')');
                                }
                            }
                            break;
                        }
                        case 3: {
                            title = getString(R.string.enable_flash);
                            detail.append(getString(R.string.enable_flash_detail));
                            // The flash flag lives in `cameraDisplayOptions` at the index given by
                            // `FLASH`'s ordinal.
                            checked = Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.FLASH.ordinal());
                            break;
                        }
                        case 4: {
                            title = getString(R.string.photo_preview);
                            detail.append(getString(R.string.photo_preview_detail));
                            checked = Settings.CameraShowPreview;
                            break;
                        }
                        case 5: {
                            title = getString(R.string.shutter_sount);
                            detail.append(getString(R.string.shutter_sound_detail));
                            checked = Settings.CameraShutterSound;
                            break;
                        }
                        case 6: {
                            title = getString(R.string.camera_use_volume);
                            detail.append(getString(R.string.camera_use_volume_detail));
                            checked = Settings.CameraUseVolumeButtons;
                            break;
                        }
                        case 7: {
                            title = getString(R.string.camera_folder);
                            // On KitKat and later the label depends on external storage being
                            // present and the external flag. Earlier versions show the chosen
                            // folder's path, or the default title while `CameraFolder` is null.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                if (Utilities.HasExternalStorage() && Settings.UseExternalCameraFolder) {
                                    detail.append("External Storage (SD Card)");
                                } else {
                                    detail.append(getString(R.string.default_folder_title));
                                }
                            } else {
                                if (Settings.CameraFolder == null) {
                                    detail.append(getString(R.string.default_folder_title));
                                }
                                else {
                                    detail.append(Utilities.GetPhotoDir().getAbsolutePath());
                                }
                            }

                            break;
                        }
                        case 8: {
                            title = getString(R.string.UseDeviceCamera);
                            detail.append(getString(R.string.UseDeviceCameraDetail));
                            checked = Settings.CameraUseExtApp;
                            break;
                        }
                    }

                    // The row id is the loop index, which later tells the adapter which rows to
                    // grey out.
                    rd = new RowData(i, title, detail.toString(), checked);

                } catch (ParseException e) {
                    Log.e(TAG, "readSettings, ParseException" + e);
                }
                data.add(rd);
            }

            // The old adapter's views are invalidated before a fresh adapter built from the new
            // data replaces it.
            if (adapter != null) {
                adapter.notifyDataSetInvalidated();
            }
            adapter = new CustomAdapter(faActivity, R.id.title, data);
            setListAdapter(adapter);

            // Restores the scroll position saved before the rebuild, if one was saved.
            if (mListState != null)
                getListView().onRestoreInstanceState(mListState);

        }

        @Override
        public void onPause() {
            // Saves the scroll position so that the `readSettings` call in `onResume` can put it
            // back.
            mListState = getListView().onSaveInstanceState();

            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onResume() {
            // Rows are rebuilt on every resume, so values changed elsewhere, such as in the help
            // or browser screens, show up when returning.
            readSettings();

            super.onResume();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            mListState = getListView().onSaveInstanceState();
            switch (position) {
                case 0:
                    if (!Settings.CameraUseExtApp)
                        faActivity.showDialog(0);
                    break;
                case 1:
                    faActivity.showDialog(1);
                    break;
                case 2:
                    faActivity.showDialog(2);
                    break;
                case 7: {
                    // KitKat and later use dialog 7, or a toast when there is no external storage.
                    // Earlier versions open the folder browser in directory-only mode at the
                    // current photo folder. It is started from the activity, so the result reaches
                    // the activity's `onActivityResult` with `PHOTO_DIR`.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (Utilities.HasExternalStorage()) {
                            faActivity.showDialog(7);
                        } else {
                            Toast.makeText(faActivity, R.string.cannot_change_folder, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent i = new Intent(faActivity, FileBrowserActivity.class);
                        i.putExtra("dirOnly", true);
                        i.putExtra("title", getString(R.string.camera_folder));
                        i.putExtra("path", Utilities.GetPhotoDir().getAbsolutePath());
                        ActivityCompat.startActivityForResult(faActivity, i, PHOTO_DIR,
                                ActivityOptionsCompat.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
                    }

                    break;
                }
            }
        }

        @SuppressWarnings("ConstantConditions")
        private final class CustomAdapter extends ArrayAdapter<RowData> {

            private CustomAdapter(Context context, int textViewResourceId, List<RowData> objects) {
                super(context, R.layout.settings_view_detail, textViewResourceId, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View converView = convertView;
                ViewHolder holder;
                RowData rowData = getItem(position);
                // A new row and holder are made only when no recycled view is passed in. In both
                // cases the holder is then read from the tag.
                if (null == converView) {
                    converView = mInflater.inflate(R.layout.settings_view_detail, parent, false);
                    holder = new ViewHolder(converView);
                    converView.setTag(holder);
                }
                holder = (ViewHolder) converView.getTag();
                TextView title = holder.gettitle();
                title.setText(rowData.mTitle);
                TextView detail = holder.getdetail();
                detail.setText(rowData.mDetail);
                ImageView arrow = holder.getArrow();
                CheckBox check_box = holder.getCheckBox();
                // A null `mChecked` shows the arrow and hides the check box. Otherwise the box
                // shows the value and gets a new listener bound to this position, so a recycled
                // box acts on the row it now shows.
                if (rowData.mChecked == null) {
                    arrow.setVisibility(View.VISIBLE);
                    check_box.setVisibility(View.GONE);
                } else {
                    arrow.setVisibility(View.GONE);
                    check_box.setVisibility(View.VISIBLE);
                    check_box.setChecked(rowData.mChecked);
                    check_box.setOnClickListener(new OnCheckBoxClickListener(position));
                }
                // With the device camera app selected, capture size, flash, preview, shutter sound
                // and volume-button rows (0, 3, 4, 5, 6) are greyed out. Their values are not used
                // in that mode. Any other row gets the enabled state and the layout's colours back,
                // as a recycled view may come from a greyed row.
                if (Settings.CameraUseExtApp && (rowData.mId == 0 || rowData.mId == 6 || rowData.mId == 5 || rowData.mId == 4 || rowData.mId == 3)) {
                    detail.setEnabled(false);
                    arrow.setEnabled(false);
                    check_box.setEnabled(false);
                    title.setTextColor(getResources().getColor(R.color.Grey));
                    detail.setTextColor(getResources().getColor(R.color.Grey));
                } else {
                    detail.setEnabled(true);
                    arrow.setEnabled(true);
                    check_box.setEnabled(true);
                    title.setTextColor(holder.titleColors);
                    detail.setTextColor(holder.detailColors);
                }

                // The picture view is hidden on every row of this screen.
                holder.getImage().setVisibility(View.GONE);

                return converView;
            }

            /**
             * Caches the row's child views. Each getter calls `findViewById` only on first use and
             * returns the stored view after that.
             */
            private final class ViewHolder {
                private final View mRow;
                private TextView title;
                private TextView detail;
                private ImageView pictureView;
                private ImageView arrow;
                private CheckBox check_box;
                /** The text colours the row was inflated with, before any greying. */
                private final ColorStateList titleColors, detailColors;

                private ViewHolder(View row) {
                    mRow = row;
                    titleColors = gettitle().getTextColors();
                    detailColors = getdetail().getTextColors();
                }

                public TextView gettitle() {
                    if (null == title) {
                        title = (TextView) mRow.findViewById(R.id.title);
                    }
                    return title;
                }

                public TextView getdetail() {
                    if (null == detail) {
                        detail = (TextView) mRow.findViewById(R.id.detail);
                    }
                    return detail;
                }

                public ImageView getImage() {
                    if (null == pictureView) {
                        pictureView = (ImageView) mRow.findViewById(R.id.img);
                    }
                    return pictureView;
                }

                public ImageView getArrow() {
                    if (null == arrow) {
                        arrow = (ImageView) mRow.findViewById(R.id.arrow_more);
                    }
                    return arrow;
                }

                public CheckBox getCheckBox() {
                    if (null == check_box) {
                        check_box = (CheckBox) mRow.findViewById(R.id.check_box);
                    }
                    return check_box;
                }
            }

            /**
             * Toggles the setting for a check box row by position, then saves and rebuilds all
             * rows. For example, with `CameraUseExtApp` false, tapping row 8 sets it true. The
             * rebuild then shows the external-app note in row 0 and greys rows 0 and 3–6.
             */
            private class OnCheckBoxClickListener implements View.OnClickListener {
                private final int mPosition;

                OnCheckBoxClickListener(int position) {
                    mPosition = position;
                }

                public void onClick(View v) {
                    // Saves the scroll position before the rebuild that follows the toggle.
                    mListState = getListView().onSaveInstanceState();

                    switch (mPosition) {
                        case 3:
                            // Flips the flash entry in `cameraDisplayOptions` in place, at the
                            // `FLASH` ordinal.
                            Settings.cameraDisplayOptions.set(Settings.CameraDisplayOptions.FLASH.ordinal(), !Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.FLASH.ordinal()));
                            break;
                        case 4:
                            Settings.CameraShowPreview = !Settings.CameraShowPreview;
                            break;
                        case 5:
                            Settings.CameraShutterSound = !Settings.CameraShutterSound;
                            break;
                        case 6:
                            Settings.CameraUseVolumeButtons = !Settings.CameraUseVolumeButtons;
                            break;
                        case 8:
                            Settings.CameraUseExtApp = !Settings.CameraUseExtApp;
                            break;
                    }
                    Settings.SaveSettings();
                    readSettings();
                }
            }
        }

        /**
         * One list row. `mId` is its position, and a null `mChecked` marks a row without a check
         * box.
         */
        private static class RowData {
            int mId;
            String mTitle;
            String mDetail;
            Boolean mChecked;

            RowData(int id, String title, String detail, Boolean checked) {
                mId = id;
                mTitle = title;
                mDetail = detail;
                mChecked = checked;
            }
        }
    }
}
