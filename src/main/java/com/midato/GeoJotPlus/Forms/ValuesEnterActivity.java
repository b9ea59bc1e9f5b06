/*
 * Hosts a list fragment where the user sets one attribute value by typing it, picking from a
 * filtered list of allowed values, scanning a barcode, or taking a reading that a Bluetooth laser
 * broadcasts. The caller passes a "valuesBundle" extra, which the fragment reads in onCreateView
 * to fill the list and the edit field; it also registers a broadcast receiver there and
 * unregisters it in onDestroy. The result starts as canceled. saveValue writes attrPosition and
 * userValue back into the launching intent and sets RESULT_OK, after which the editor action, list
 * tap or Done item finishes the activity. The activity forwards activity results and non-home menu
 * items to the fragment it holds.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Data.Value;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ValuesEnterActivity extends ActionBarActivity
{
    /**
     * Set in onCreate, either newly created or recovered from the fragment manager;
     * onActivityResult and onOptionsItemSelected forward to it.
     */
    private ValuesEnterFragment fragment;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Slide the screen in from the right on entry; onPause plays the reverse slide when
        // leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On first creation the fragment is added into the content view; after recreation the
        // fragment manager has already restored it, so it is looked up instead of a second one
        // being added.
        if (savedInstanceState == null)
        {
            fragment = new ValuesEnterFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
        else
        {
            fragment = (ValuesEnterFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // The barcode scan is started with the activity, so its result arrives here and is handed
        // to the fragment, which parses it.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause()
    {
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Home finishes the activity and everything else goes to the fragment; returning true in
        // every case marks the item as handled, whatever the fragment returns.
        switch (item.getItemId())
        {
            case android.R.id.home:

                finish();

                break;

            default:

                fragment.onOptionsItemSelected(item);

                break;
        }

        return true;
    }

    public static class ValuesEnterFragment extends ListFragment
    {
        private static final String TAG = "ValuesEnterActivity";

        /**
         * Host activity, captured in onCreateView; its launch intent carries both the input bundle
         * and the returned result.
         */
        private FragmentActivity faActivity;
        private ArrayAdapter<String> adapter;
        /**
         * Backing list for the adapter, filled with the Value names from the bundle; empty when
         * none were passed.
         */
        private final List<String> values = new ArrayList<>(0);
        /**
         * Most recent laser-reading choice dialog; kept so that a newer reading or onDestroy can
         * dismiss it.
         */
        private AlertDialog ad;
        private EditText editText;
        /**
         * Read from the bundle with a default of false; stays null when no bundle was passed,
         * which saveValue treats as not required.
         */
        private Boolean required;
        private BroadcastReceiver br;
        private int attrPosition;
        /**
         * Read from the bundle with a default of true; gates typing, restored text, list
         * filtering, scan and clear buttons, laser input and saving the text on rotation.
         */
        private Boolean userInput;

        /**
         * Id of the Done action item added in onCreateOptionsMenu and matched in
         * onOptionsItemSelected.
         */
        private final static int DONE_ID = Menu.FIRST;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
        {
            super.onCreateView(inflater, container, savedInstanceState);

            String savedValue = null;

            // Text typed before a configuration change, stored by onSaveInstanceState under
            // "curValue".
            if (savedInstanceState != null) savedValue = savedInstanceState.getString("curValue", null);

            faActivity = getActivity();
            final View layout = inflater.inflate(R.layout.list_view_container, container, false);

            // Needed so onCreateOptionsMenu is called and the Done item appears.
            setHasOptionsMenu(true);

            // read the parameters passed by the caller
            final Bundle b = faActivity.getIntent().getBundleExtra("valuesBundle");

            // Defaults used when the caller passed no bundle.
            String attrName = "";
            String userValue  = "";
            String description = "";
            List<Value> valueList = null;

            if (b != null)
            {
                attrPosition = b.getInt("attrPosition", 0);
                attrName = b.getString("attrName");
                userValue = b.getString("userValue");
                description = b.getString("description");
                userInput = b.getBoolean("userInput", true);
                required = b.getBoolean("required", false);
                valueList = b.getParcelableArrayList("valueList");
            }

            if (valueList != null)
            {
                for (Value value : valueList)
                {
                    values.add(value.getName());
                }
            }

            RelativeLayout editTextLayout = (RelativeLayout)layout.findViewById(R.id.editTextLayout);
            // The shared container layout hides the edit area unless it is made visible here.
            editTextLayout.setVisibility(View.VISIBLE);

            // The adapter shows the values list itself, so filtering it narrows the visible rows.
            adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, values);
            setListAdapter(adapter);

            editText = (EditText)layout.findViewById(R.id.editText);

            // Restored text beats the caller's value only when typing is allowed; e.g. with
            // userValue "10" and "12" typed before a rotation, the field shows "12" again.
            editText.setText((userInput && savedValue != null) ? savedValue : userValue);
            editText.setEnabled(userInput);

            editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged (final Editable s)
                {
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
                {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
                {
                    // Each keystroke narrows the list to entries matching the typed text, but only
                    // when there are choices and typing is allowed.
                    if (values != null && !values.isEmpty() && userInput)
                    {
                        adapter.getFilter().filter(s.toString());
                    }
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
                {
                    // IME_NULL covers the hardware Enter key; the activity closes only if
                    // saveValue accepted the text, and returning false lets the default action
                    // handling continue.
                    if ((actionId == EditorInfo.IME_NULL ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) && saveValue())
                    {
                        faActivity.finish();
                    }

                    return false;
                }
            });

            // Choose the hint from whether choices exist and whether typing is allowed; with
            // neither, the pick-only hint is shown, as for a list without typing.
            if (values != null && !values.isEmpty()) {
                if (userInput)
                {
                    editText.setHint(getString(R.string.pick_enter));
                }
                else
                {
                    editText.setHint(getString(R.string.pick_only));
                }
            }
            else {
                if (userInput)
                {
                    editText.setHint(getString(R.string.enter_only));
                } else {
                    editText.setHint(getString(R.string.pick_only));
                }
            }

            final ImageButton buttonScan = (ImageButton)layout.findViewById(R.id.btnScan);

            // Hide the scan button when barcode scanning is off in settings, the license lacks the
            // barcode feature, or typing is not allowed; shrinking its width to 1 keeps the
            // invisible button from taking up room.
            if (!Settings.enableBarcode || !Settings.LicenseHasFeature(Settings.LicenseFeatures.BARCODE) || !userInput) {
                buttonScan.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams params = buttonScan.getLayoutParams();
                if (params != null) {
                    params.width = 1;
                    buttonScan.setLayoutParams(params);
                }
            }

            buttonScan.setEnabled(userInput);

            buttonScan.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // The integrator is built on the host activity, so the result comes back
                    // through the activity's onActivityResult.
                    final IntentIntegrator integrator = new IntentIntegrator(faActivity);
                    integrator.initiateScan();
                }
            });

            final ImageButton buttonClear = (ImageButton)layout.findViewById(R.id.btnClear);

            buttonClear.setEnabled(userInput);

            buttonClear.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    editText.setText("");
                }
            });

            final TextView subheaderTitle = (TextView)layout.findViewById(R.id.subscreenTitle);
            // Subheader reads the attribute title string, a space, then the attribute name.
            subheaderTitle.setText(getString(R.string.attribute_title) + ' ' + attrName);
            
            final TextView descriptionTitle = (TextView)layout.findViewById(R.id.descriptionTitle);
            descriptionTitle.setText(description);
                
            RelativeLayout descriptionLayout = (RelativeLayout)layout.findViewById(R.id.descriptionLayout);
            // The description row is shown only for a non-null, non-empty description.
            descriptionLayout.setVisibility((description != null && !description.isEmpty()) ? View.VISIBLE : View.GONE);

            // Listen for the app-local action made of the package name plus ".BT.MSG_RCVD";
            // onReceive checks the same action again.
            final IntentFilter intentFilter = new IntentFilter(Settings.context.getPackageName() + ".BT.MSG_RCVD");

            br = new BroadcastReceiver()
            {
                public void onReceive(final Context context, final Intent intent)
                {
                    final String action = intent.getAction();

                    // Laser messages are ignored when typing is not allowed.
                    if (userInput && action.equals(Settings.context.getPackageName() + ".BT.MSG_RCVD"))
                    {
                        String laser_msg = null;
                        String msg = null;

                        // Extra keys are string resources, so the broadcaster must use the same
                        // resource texts as keys; each reading stays null when its extra is
                        // missing.
                        if (intent.hasExtra(getString(R.string.LaserMsg)))
                        {
                            laser_msg  = intent.getExtras().getString(getString(R.string.LaserMsg));
                        }

                        Float laser_dist = null;
                        if (intent.hasExtra(getString(R.string.Distance)))
                        {
                            laser_dist = intent.getExtras().getFloat(getString(R.string.Distance));
                        }

                        Float laser_slope = null;
                        if (intent.hasExtra(getString(R.string.Slope)))
                        {
                            laser_slope = intent.getExtras().getFloat(getString(R.string.Slope));
                        }

                        Float laser_vertical = null;
                        if (intent.hasExtra(getString(R.string.Vertical)))
                        {
                            laser_vertical = intent.getExtras().getFloat(getString(R.string.Vertical));
                        }

                        Float laser_azi = null;
                        if (intent.hasExtra(getString(R.string.Azimuth)))
                        {
                            laser_azi = intent.getExtras().getFloat(getString(R.string.Azimuth));
                        }

                        Float laser_inc = null;
                        if (intent.hasExtra(getString(R.string.Incline)))
                        {
                            laser_inc = intent.getExtras().getFloat(getString(R.string.Incline));
                        }

                        Float laser_height = null;
                        if (intent.hasExtra(getString(R.string.Height)))
                        {
                            laser_height = intent.getExtras().getFloat(getString(R.string.Height));
                        }

                        // Readings are formatted with 2 decimals when the connected device name
                        // contains "TP200X", otherwise with 1.
                        final int digits = Settings.BluetoothDeviceName.contains("TP200X")?2:1;

                        // Cases checked in order: a height is written straight into the field; an
                        // "ML" or "HV" message with distance, slope, incline and vertical opens a
                        // choice dialog; an "HV" message with only a distance writes the distance.
                        // Any other message changes nothing.
                        if (laser_height != null)
                        {
                            // Close an open choice dialog so the newer reading replaces it.
                            if (ad != null && ad.isShowing())
                            {
                                ad.dismiss();
                            }

                            editText.setText(Settings.formatDistance(Double.valueOf(laser_height), digits));

                            msg = "Laser : Height = " + editText.getText();
                        }
                        else if (laser_msg != null && (laser_msg.equals("ML") || laser_msg.equals("HV")) && laser_dist != null && laser_slope != null && laser_inc != null && laser_vertical != null)
                        {
                            if (ad != null && ad.isShowing())
                            {
                                ad.dismiss();
                            }

                            final String distStr = Settings.formatDistance(Double.valueOf(laser_dist), digits);
                            final String vertStr = Settings.formatDistance(Double.valueOf(laser_vertical), digits);
                            final String slopeStr = Settings.formatDistance(Double.valueOf(laser_slope), digits);
                            final String aziStr;

                            // Azimuth is formatted against the photo's point when photo data
                            // exists, otherwise against the current location.
                            if (Settings.NewPhotoData.photoInfo != null)
                            {
                                aziStr = Settings.formatDirection(laser_azi, Settings.NewPhotoData.photoInfo.getPointInfo(), digits);
                            }
                            else
                            {
                                aziStr = Settings.formatDirection(laser_azi, Settings.NewPhotoData.curLocation, digits);
                            }

                            // Incline in degrees with the locale's decimal mark; e.g. 12.345 with
                            // 1 digit gives "12.3°".
                            final String incStr = String.format(Locale.getDefault(), (digits == 1) ? "%1.1f\u00B0" : "%1.2f\u00B0", laser_inc);

                            final String gradeStr;
                            // Grade in percent is 100 times the tangent of the incline; e.g. 45°
                            // gives 100.0% and 30° gives 57.7%. Within 0.01° of 90° the tangent
                            // grows without bound, so "-.-%" is shown instead.
                            final double grade = 100 * Math.tan(Math.toRadians(laser_inc));
                            if (Math.abs(laser_inc - 90.f) < 0.01)
                            {
                                gradeStr = "-.-%";
                            }
                            else
                            {
                                gradeStr = String.format(Locale.getDefault(), (digits == 1) ? "%1.1f%%" : "%1.2f%%", grade);
                            }

                            // The order of these six entries matches switch cases 0 to 5 in the
                            // click handler below.
                            final CharSequence[] items = {getString(R.string.Distance)+" : " + distStr, getString(R.string.Slope)+" : " + slopeStr, getString(R.string.Vertical)+" : " + vertStr, getString(R.string.Azimuth)+" : " + aziStr, getString(R.string.Incline)+" : " + incStr, getString(R.string.Grade)+" : " + gradeStr};

                            final AlertDialog.Builder builder = new AlertDialog.Builder(faActivity);

                            if (laser_msg.equals("ML"))
                            {
                                builder.setTitle("Select Missing Line value to use");
                            }
                            else
                            {
                                builder.setTitle("Select Laser value to use");
                            }

                            // -1 preselects nothing; picking an entry copies its text into the
                            // field and closes the dialog but does not save, so the user still
                            // confirms with Enter or Done.
                            builder.setSingleChoiceItems( items,  -1, new DialogInterface.OnClickListener()
                            {
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    switch(which) {
                                        case 0:
                                            editText.setText(distStr);
                                            break;
                                        case 1:
                                            editText.setText(slopeStr);
                                            break;
                                        case 2:
                                            editText.setText(vertStr);
                                            break;
                                        case 3:
                                            editText.setText(aziStr);
                                            break;
                                        case 4:
                                            editText.setText(incStr);
                                            break;
                                        case 5:
                                            editText.setText(gradeStr);
                                            break;
                                    }

                                    dialog.dismiss();
                                }
                            });

                            // Stored in ad so the next reading or onDestroy can dismiss it.
                            ad = builder.create();
                            ad.show();
                        }
                        else if (laser_dist != null && laser_msg != null && laser_msg.equals("HV"))
                        {
                            if (ad != null && ad.isShowing())
                            {
                                ad.dismiss();
                            }

                            editText.setText(Settings.formatDistance(Double.valueOf(laser_dist), digits));

                            msg = "Laser : Distance = " + editText.getText();
                        }

                        // Only the direct writes set msg; the choice dialog case shows no toast.
                        if (msg != null)
                        {
                            final Toast t = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    }
                }
            };

            // Paired with unregisterReceiver in onDestroy; both run once per fragment view
            // lifecycle.
            faActivity.registerReceiver(br, intentFilter);

            // set result to canceled until a value is saved
            faActivity.setResult(Activity.RESULT_CANCELED, faActivity.getIntent());

            return layout;
        }

        @Override
        public void onSaveInstanceState(final Bundle outState)
        {
            // Typed text is saved only when typing is allowed, the same condition under which
            // onCreateView restores it.
            if (userInput)
            {
                outState.putString("curValue", editText.getText().toString());
            }

            super.onSaveInstanceState(outState);
        }

        @Override
        public void onResume()
        {
            super.onResume();
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
        {
            // parseActivityResult returns null for results that are not from a scan, so those are
            // ignored; a scan result without contents, such as a cancelled scan, shows "Scan
            // Failed".
            final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (result != null) {
                final String contents = result.getContents();
                if (contents != null) {
                    editText.setText(contents);
                }
                else
                {
                    Toast.makeText(faActivity, "Scan Failed", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Returns true once the trimmed text is stored as the result; e.g. "  A12 " is returned as
         * "A12". For a required attribute an empty or blank entry shows an error dialog, returns
         * false and leaves the result canceled.
         */
        private boolean saveValue()
        {
            boolean ret = false;

            final String userValueEdit = editText.getText().toString().trim();

            if (required != null && required && userValueEdit.isEmpty())
            {
                showLocalDialog(R.string.license_error, getString(R.string.attribute_required));
            }
            else {
                // Disabling the field stops further edits between saving and the activity closing.
                editText.setEnabled(false);

                // pass back the attribute position and the entered value
                faActivity.getIntent().putExtra("attrPosition", attrPosition);
                faActivity.getIntent().putExtra("userValue", userValueEdit);
                faActivity.setResult(Activity.RESULT_OK, faActivity.getIntent());
                ret = true;
            }

            return ret;
        }

        @Override
        public void onDestroy()
        {
            // Close a still-open choice dialog before the fragment goes away.
            if (ad != null && ad.isShowing())
            {
                ad.dismiss();
            }

            // Pairs with registerReceiver in onCreateView.
            faActivity.unregisterReceiver(br);
            super.onDestroy();
        }

        @Override
        public void onListItemClick(final ListView l, final View v, final int position, final long id)
        {
            // The tapped row's text replaces the field and is then saved at once, so a tap both
            // picks and confirms.
            editText.setText(((TextView)v).getText());

            super.onListItemClick(l, v, position, id);

            if (saveValue())
            {
                faActivity.finish();
            }
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
        {
            // Done sits at order 1 and always shows in the action bar.
            final MenuItem mi = menu.add(Menu.NONE, DONE_ID, 1, R.string.done);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item)
        {
            boolean ret = true;

            switch (item.getItemId())
            {
                // Done follows the same save-then-finish path as the editor action and list tap.
                case DONE_ID:

                    if (saveValue())
                    {
                        faActivity.finish();
                    }

                    break;

                default:

                    // Items other than Done fall through to the default handling and its return
                    // value.
                    ret = super.onOptionsItemSelected(item);

                    break;
            }

            return ret;
        }
        
        public void showLocalDialog(final int title, final String message)
        {
            final DialogFragment dialogFragment = localDialogFragment.newInstance(title, message);
            // The dialog is tagged with the title string's text.
            dialogFragment.show(getFragmentManager(), getString(title));   
        }            

        /**
         * Alert dialog built from a title resource and a message; both are kept in fields and
         * carried across recreation through saved state.
         */
        public static class localDialogFragment extends DialogFragment
        {
            private int dialogTitle;
            private String dialogMessage;

            /**
             * Sets the fields directly rather than through arguments; after recreation
             * onCreateDialog reads them back from saved state.
             */
            public static localDialogFragment newInstance(final int title, final String message)
            {
                final localDialogFragment frag = new localDialogFragment();
                frag.dialogMessage = message;
                frag.dialogTitle = title;
                return frag;
            }

            @Override
            public void onStart()
            {
                super.onStart();
                // By onStart the dialog is shown, so its buttons exist; the positive button's
                // click handler is replaced here, and only a license_error title dismisses the
                // dialog on that click.
                final AlertDialog dialog = (AlertDialog)getDialog();
                if (dialog != null)
                {
                    final Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
                    positive.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            switch(dialogTitle)
                            {
                                case R.string.license_error:

                                    dialog.dismiss();

                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onSaveInstanceState(final Bundle outState)
            {
                super.onSaveInstanceState(outState);
                outState.putInt("title", dialogTitle);
                outState.putString("message", dialogMessage);
            }

            @NonNull
            @Override
            public Dialog onCreateDialog(final Bundle savedInstanceState)
            {
                // Restore title and message that onSaveInstanceState stored, since the fields are
                // not set again after recreation.
                if (savedInstanceState != null)
                {
                    dialogTitle = savedInstanceState.getInt("title");
                    dialogMessage = savedInstanceState.getString("message");
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(dialogTitle);
                builder.setMessage(dialogMessage);

                // Only the LockedForms title adds a No button; its empty listener leaves the
                // default dismissal.
                if (dialogTitle == R.string.LockedForms)
                {
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                        }
                    });
                }

                // This empty listener only creates the button; onStart replaces its click
                // handling.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                    }
                });

                return builder.create();
            }
        }
    }
}
