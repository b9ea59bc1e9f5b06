/*
 * Shows the app's license details: level, expiry, name, email and serial number. From this screen
 * the user can activate, deactivate or refresh the license. updateAuth copies the static Settings
 * values into the form, switches the layout between the licensed and unlicensed states, and shows
 * any pending auth errors. callRegister checks the input, saves it to Settings, then registers or
 * unregisters on a worker thread, and refreshLicense verifies on a worker thread in the same way.
 * Each worker posts a reply through mHandler to the UI thread, which redraws the form, closes the
 * progress dialog and picks a toast by comparing was_licensed with the new state.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SettingsRegisterActivity extends ActionBarActivity {

	/**
	 * Created on the UI thread in onCreate, so runnables posted from the worker threads run on the
	 * main thread, where views may be touched.
	 */
	private Handler mHandler;
	private AlertDialog alertDialog;
    /**
     * Progress dialog for the current background call. It is replaced on each call and dismissed
     * in onPause and onDestroy.
     */
    private ProgressDialog mDialog;
    
	private EditText editName;
	private EditText editEmail;
	private EditText editSerialNumber;
	private Button mRegisterButton;
	private Button signupButton;
	private TextView textExpiration_Date;
	private TextView textIdentifier;
	private TextView textFreeTrial;
	
    /**
     * Licensed state captured just before a background call. The reply compares it with the new
     * state to tell activation, deactivation and no change apart.
     */
    private boolean was_licensed;
    /** Set in onDestroy, so a reply that comes back after the screen was left or rotated touches no view. */
    private boolean destroyed;
    
    private static final String TAG = "SettingsRegisterAct";

    /**
     * Menu.FIRST and Menu.FIRST + 1 give the two items distinct ids for onOptionsItemSelected.
     */
    private static final int REFRESH_ID = Menu.FIRST;
    private static final int HELP_ID = Menu.FIRST + 1;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    setContentView(R.layout.auth_register);
        
		mHandler = new Handler();

		signupButton = (Button) findViewById(R.id.signupButton);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the three listed skin ids add a path segment. For example, "GTS" appends
				// "/gts" to the link, while a null or any other id leaves the URL unchanged.
				String skin = "";
				if ( Settings.skinId != null ) {
					if (Settings.skinId.equals("GTS") || Settings.skinId.equals("SNAPFILE") || Settings.skinId.equals("WTH"))
					{
						skin = "/" + Settings.skinId.toLowerCase(Locale.US);
					}
				}
				// Licensed users are sent to the account page, everyone else to the sign-up page.
				if (Settings.isLicensed())					
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( getString(R.string.license_view_account_link) + skin)));
				else
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( getString(R.string.license_sign_up_link) + skin)));
			}
		});
		
		textIdentifier = (TextView) findViewById(R.id.identifier);
		textExpiration_Date = (TextView) findViewById(R.id.expiration_date);
		textFreeTrial = (TextView) findViewById(R.id.textFreeTrial);
		
		editSerialNumber = (EditText) findViewById(R.id.editSerialText);
		// AllCaps upper-cases letters as they are typed or pasted into the serial field.
		editSerialNumber.setFilters( new InputFilter[]{ new InputFilter.AllCaps() } );
		
	    TextView.OnEditorActionListener exampleListener = new TextView.OnEditorActionListener() {
	        @Override
	        @SuppressWarnings({"ConstantConditions"}) // for event == null
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            {
	            	// Only the key-down of an Enter press (IME_NULL) triggers registration, so the
	            	// matching key-up does not start a second call.
	            	if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
	            		callRegister();
	            }

	            return true;  // ignore otherwise
	        }
	    };
	    editSerialNumber.setOnEditorActionListener( exampleListener );
	    
		editName = (EditText) findViewById(R.id.editName);
		editEmail = (EditText) findViewById(R.id.editEmail);
			
		mRegisterButton = (Button) findViewById(R.id.registerButton);
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callRegister();
			}
		});
		
		// Fills the form from Settings and shows any auth errors left from an earlier call.
		updateAuth();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, REFRESH_ID, 1, R.string.refresh);
        menu.add(0, HELP_ID, 2, R.string.help);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Re-checks the license with the serial currently in the field. The spinner cannot be
     * cancelled, so the screen is blocked until the reply is posted back.
     */
    private void refreshLicense() {
		was_licensed = Settings.isLicensed();
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.refreshing));
		mDialog.setCancelable(false);
		mDialog.show();
		// Now on different thread
		Thread thread = new Thread(new Runnable() {
		    public void run() {
		    	// verify
		    	Settings.auth.verifyApp(getApplicationContext(), editSerialNumber.getText().toString().trim() );
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A destroyed screen has no window for a dialog; any errors stay pending
						// and show when the screen is opened again.
						if (destroyed)
							return;
						// close progress dialog
						updateAuth();
						// Runs after updateAuth, so the dialog closes only once the form shows the
						// new state.
						mDialog.cancel();
						findViewById(R.id.auth_register_top).requestFocus();
						// If the state flipped, the toast names the new state; otherwise it only
						// reports that the license was updated.
						if (was_licensed != Settings.isLicensed())
						{
							if (Settings.isLicensed())
							{
								Toast.makeText(getApplicationContext(), getString(R.string.license_changed_activated), Toast.LENGTH_LONG)
								.show();
							}
							else 
							{
								Toast.makeText(getApplicationContext(), getString(R.string.license_changed_deactivated), Toast.LENGTH_LONG)
								.show();
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.license_updated), Toast.LENGTH_LONG)
							.show();
						}
					}
				});
		    }
		  },"verifyThread");
		thread.start();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch(item.getItemId()) {
        case android.R.id.home:
        	finish();
        	break;
        case HELP_ID:
            Intent i = new Intent(this, HelpActivity.class);
            i.putExtra("helpPage", "Android-HelpActivate.html");
            startActivity(i);
            break;
		case REFRESH_ID:
			// In auto-test mode refresh does nothing, but the item is still reported as handled
			// because result stays true.
			if (!Settings.isAutoTest())
				refreshLicense();
			break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        return(result);
    }    
    
    /**
     * Validates the form and then activates or deactivates, depending on the current licensed
     * state.
     */
    private void callRegister() {
		// verify inputs
		if (checkInputs()) {
			// Register
			was_licensed = Settings.isLicensed();
			// Prevents a second tap from starting another thread while one runs. updateAuth
			// enables the button again when the reply arrives.
			mRegisterButton.setEnabled(false);
			// Persists the typed values before the call, so updateAuth refills the fields with
			// them afterwards.
			saveInput();
			mDialog = new ProgressDialog(this);
			if (Settings.isLicensed())
				mDialog.setMessage(getString(R.string.deactivating));
			else
				mDialog.setMessage(getString(R.string.activating));
			mDialog.setCancelable(false);
			mDialog.show();
			// Now on different thread
			Thread thread = new Thread(new Runnable() {
			    public void run() {
			    	// register
			    	if (Settings.isLicensed()) {
			    		Settings.auth.unregisterApp(getApplicationContext(),
			    				editSerialNumber.getText().toString().trim());
			    	} else {
			    		Settings.auth.registerApp(getApplicationContext(),
			    				editSerialNumber.getText().toString(), 
			    				editName.getText().toString().trim(), 
			    				editEmail.getText().toString());
			    	}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// As in refreshLicense: a destroyed screen is not touched.
							if (destroyed)
								return;
							// close progress dialog
							updateAuth();
							mDialog.cancel();
							findViewById(R.id.auth_register_top).requestFocus();
							// Unlike refreshLicense, no toast is shown when the state is
							// unchanged. Failure reasons arrive as auth errors, which updateAuth
							// shows in a dialog.
							if (was_licensed != Settings.isLicensed())
							{
								if (Settings.isLicensed())
								{
									Toast.makeText(getApplicationContext(), getString(R.string.license_changed_activated), Toast.LENGTH_LONG)
									.show();
									// successful registration, close this screen.
									finish();
								}
								else 
								{
									Toast.makeText(getApplicationContext(), getString(R.string.license_changed_deactivated), Toast.LENGTH_LONG)
									.show();
								}
							}
						}
					});
			    }
			  },"activateThread");
			thread.start();
		}
    }
    
    /**
     * Runs the checks in order and reports only the first failure. For example, a blank name with
     * a blank email shows only the name message. A serial made only of spaces counts as blank.
     */
    private boolean checkInputs() {
		// Verify inputs
		boolean result = false;
		if (editName.getText().length() == 0) {
			showDialog(this, getString(R.string.license_name_blank));
		} else if (editEmail.getText().length() == 0) {
			showDialog(this, getString(R.string.license_email_blank));
		} else if (!Patterns.EMAIL_ADDRESS.matcher(editEmail.getText())
				.matches()) {
			showDialog(this, getString(R.string.license_email_invalid));
		} else if (editSerialNumber.getText().toString().trim().isEmpty()) {
			showDialog(this, getString(R.string.license_serialnumber_blank));
		}
		else
		{
			result = true;
		}
			
		return (result);

    }
    
    private void saveInput() {
		Settings.licenseName = editName.getText().toString();
		Settings.licenseEmail = editEmail.getText().toString();
		// Trimmed and upper-cased with Locale.US, so locale-specific case rules cannot change
		// letters in the stored serial.
		Settings.licenseSerialNumber = editSerialNumber.getText().toString().trim().toUpperCase(Locale.US);
		Settings.SaveSettings();
    }
    
    /**
     * Redraws the whole screen from Settings. It runs at creation and after each background reply,
     * and it re-enables the register button each time.
     */
    private void updateAuth() {
    		textIdentifier.setText(getString(R.string.license_level_title) + " : " + Settings.licenseLevelString() );
    		editName.setText( Settings.licenseName );
    		editEmail.setText( Settings.licenseEmail );
    		editSerialNumber.setText( Settings.licenseSerialNumber );
    		mRegisterButton.setEnabled(true);
	    	if ( Settings.isLicensed() ) 	{
	    	mRegisterButton.setText(R.string.deactivate);

	    	mRegisterButton.setBackgroundDrawable( getResources().getDrawable(R.drawable.button_red_selector) );

			// In auto-test mode the deactivate button stays disabled.
			mRegisterButton.setEnabled(!Settings.isAutoTest()); 
			editSerialNumber.setEnabled(false);
			editName.setEnabled(false);
			editEmail.setEnabled(false);
			textExpiration_Date.setVisibility(View.VISIBLE);
			textIdentifier.setVisibility(View.VISIBLE);
			signupButton.setText(R.string.license_view_account);
			signupButton.setVisibility(View.VISIBLE);
			if (Settings.licenseIsExpired())
			{
				textFreeTrial.setVisibility(View.VISIBLE);
				if (Settings.licenseStatus == Settings.LicenseStatus.TRIAL)
					textFreeTrial.setText(R.string.license_trial_expired_notice);
				else				
					textFreeTrial.setText(R.string.license_expired_notice);
			}
			else
			{
				textFreeTrial.setVisibility(View.INVISIBLE);
			}
	    } 
	    else 
	    {
	    	mRegisterButton.setText(R.string.activate);
	    	mRegisterButton.setBackgroundDrawable( getResources().getDrawable(R.drawable.button_green_selector) );
			editSerialNumber.setEnabled(true);
			editName.setEnabled(true);
			editEmail.setEnabled(true);
			signupButton.setText(R.string.license_sign_up);
			signupButton.setVisibility(View.VISIBLE);
			textExpiration_Date.setVisibility(View.INVISIBLE);
			textFreeTrial.setVisibility(View.VISIBLE);
			textFreeTrial.setText(R.string.license_link);
			textIdentifier.setVisibility(View.INVISIBLE);
		}
	    // An expiry date is printed only when one is set and its year is 2000 or later; otherwise
	    // the text is cleared.
	    if (Settings.licenseExpire != null && Settings.licenseExpire.get(Calendar.YEAR) >= 2000)
	    {
	    	String licenseExpire;
	    	if (Settings.licenseIsExpired())
	    	{
				textExpiration_Date.setTextColor(getResources().getColor(R.color.red));
				licenseExpire = getString(R.string.license_expired);
	    	}
			else
			{	
				textExpiration_Date.setTextColor(getResources().getColor(R.color.BlueTitle));
				licenseExpire = getString(R.string.license_expires);
			}
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			textExpiration_Date.setText( String.format(Locale.getDefault(), "%s : %s", licenseExpire, dateFormat.format(
					Settings.licenseExpire.getTime()) ));
		}
		else
		{	
			textExpiration_Date.setText("");
		}
	    
	    // Show error messages
	    if (!Settings.auth.getErrors().isEmpty())
	    {
	    	// Lists each error on its own line below a heading, then clears the errors so each one
	    	// is shown only once.
	    	StringBuilder errorBuilder = new StringBuilder(getString(R.string.license_error) + " : \n");
	    	for (String error : Settings.auth.getErrors())
	    	{
	    		errorBuilder.append(error);
	    		errorBuilder.append('\n');
	    	}
	    	showDialog(this, errorBuilder.toString() );
	    	Settings.auth.clearErrors();
	    }
    }
    
    /**
     * Shows a message with a single OK button whose listener does nothing, so clicking simply
     * closes the dialog. Only the latest dialog is kept in alertDialog for onDestroy to dismiss.
     */
    private void showDialog(Context context, String message)
    {
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setTitle(R.string.GeoJot);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show(); 
	}

    @Override
    public void onStart() {
    	super.onStart();
   }
   
    
    @Override
    public synchronized void onResume() {
    	// Resets the result to cancelled on every resume, and nothing in this class sets any other
    	// result.
    	setResult(Activity.RESULT_CANCELED);
        super.onResume();
        
    }
    
    @Override
    public synchronized void onPause() {
        // Sets the slide animation used when leaving this screen.
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onPause();
        // Only the dialog is closed. A running worker continues, and its reply still updates the
        // form unless the activity has been destroyed.
        if( mDialog != null) 
        {
        	mDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
    	super.onStop();

    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes any reply still queued on mHandler return before touching views or dialogs.
        destroyed = true;
        
        // Dialogs still showing when the activity is destroyed are dismissed so their windows do
        // not outlive it.
        if (alertDialog != null && alertDialog.isShowing() )
        {
        	alertDialog.dismiss();
        }
        if (mDialog != null && mDialog.isShowing()) 
        {
        	mDialog.dismiss();
        }
    }
}
