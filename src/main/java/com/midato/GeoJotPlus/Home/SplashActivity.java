/*
 * Shows a splash image until the shared Settings have loaded and at least 3000 ms have passed
 * since the first resume in this process, then starts MainActivity and finishes. The delay is
 * skipped when the launch intent carries a "FromNotification" extra. refreshScreen starts
 * Settings.InitData at most once, guarded by the settingsLoading flag, along with a WaitData task.
 * WaitData polls in the background and calls refreshScreen again once it is done.
 */
package com.midato.GeoJotPlus.Home;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.Date;
import java.util.Locale;

public class SplashActivity extends Activity {
	
	private static final  String TAG = "SplashActivity";
	/**
	 * This is static, so it survives activity recreation and later launches in the same process,
	 * and the delay is measured from the first resume.
	 */
	private static Date startTime = null;
	private boolean fromNotification = false;
	/**
	 * Several WaitData tasks can each call refreshScreen, so this flag stops this instance from
	 * starting MainActivity more than once.
	 */
	private boolean splashDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_screen);

		if (getIntent() != null && getIntent().hasExtra("FromNotification")) {
			fromNotification = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	
    	if(!Settings.settingsLoaded){
    		Settings.context = getApplicationContext();
    		Settings.LoadSettings();
    	}

    	// Reset the averaged point count
    	Settings.AveragePoints = 0;

    	ImageView splashImage = (ImageView)findViewById(R.id.splashImage);
    	
    	// Show skin splash if available
        if( Settings.skinId != null && !Settings.skinId.equals("GSE")){
        	// getIdentifier returns 0 when no drawable has that name, so the layout's default
        	// image stays in place.
        	int resID = getResources().getIdentifier("about_geojot_" + Settings.skinId.toLowerCase(Locale.US), "drawable", getPackageName());
        	if( resID != 0 ){
        		splashImage.setImageResource(resID );
        	}
        }

    	
    	if( startTime == null ) {
	    	startTime = new Date(); // Set start time first time through
			Log.d(TAG, "onCreate First Time - setting startTime");
	    }
    	refreshScreen();
	}
	
    private void refreshScreen() {

    	if(Settings.settingsLoaded ){ 
    		if(!Settings.cloudStarted ){
    			Settings.startServices(this); //We're loaded already but haven't started the cloud service yet.  
    		}
    		if( !splashDone ) {
	    		Intent intentNew = new Intent(SplashActivity.this, MainActivity.class);
	    		intentNew.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear activities above MainActivity
				startActivity(intentNew);

				splashDone = true;

	    		finish();
    		}
        } 
    	else {
    		// Only the first caller starts InitData. Later callers just start another WaitData
    		// that watches the same flag.
    		if(!Settings.settingsLoading){
    			Settings.settingsLoading = true;
    			new Settings.InitData().execute();
    			new WaitData().execute();
    		}
    		else{
    			new WaitData().execute();
    		}
    	}
        
    }
	
	// Waits until settings are loaded and the splash has shown long enough
	private class WaitData extends AsyncTask<Void, Void, Void> {

    	@Override
    	protected void onPostExecute(Void result) {
    		// This runs on the main thread, where starting an activity and finishing this one are
    		// allowed.
    		refreshScreen();
    	}
    	@Override
    	protected @Nullable Void doInBackground(Void... v) {
    		try {
                Thread.currentThread().setName("WaitData");
    			long sleepTime = 0;

    			// The loop sleeps in 250 ms steps while loading is in progress or not enough time
    			// has elapsed. For example, if settings finish loading at 1000 ms, the loop still
    			// runs until elapsed reaches 3000, so it exits between 3000 and about 3250 ms.
    			// When launched from a notification, the limit is 0 and the loop exits as soon as
    			// loading ends.
    			while (Settings.settingsLoading || (sleepTime < (fromNotification?0:3000)) ){
    				sleepTime = new Date().getTime() - startTime.getTime();
    					
    				Thread.sleep(250);
    			}

    		} 
    		catch (Exception e) {
    			// Any exception, such as an interruption, ends the wait early. onPostExecute still
    			// calls refreshScreen, which starts a new WaitData if settings are not yet loaded.
    			Log.e(TAG, "WaitData, Error initializing data : " + e.getMessage());
    		}
    		return null;
    	}
    }		
}
