/*
 * Shows whether cloud provider 2 (Google Drive, per the click note) is linked, and switches that
 * link with one button. It reuses the Dropbox settings layout, replacing its sign-up text, link
 * text and image. A click disables the button and calls ServicesCloud logIn or logOut. The result
 * comes back either as the package-scoped CLOUD_PROVIDER_UPDATE broadcast, handled while the
 * screen is resumed, or as a browsable intent in onNewIntent, which passes it to CloudRail to
 * finish authentication. Both paths end in refreshData, which re-enables the button and redraws it
 * from the current login state.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudrail.si.CloudRail;
import com.midato.GeoJotPlus.Cloud.ServicesCloud;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

public class SettingsProviderGoogleActivity extends ActionBarActivity 
{
	private BroadcastReceiver br;
	
	private ImageView googleImage;
	private TextView userName;
	private Button linkGoogle;
	private static final int HELP_ID = Menu.FIRST;
	private TextView signUp;
	private TextView serviceLink;
	
	/**
	 * The same string as Intent.CATEGORY_BROWSABLE; onNewIntent treats only intents with this
	 * category as an authentication response.
	 */
	private static final String BROWSABLE = "android.intent.category.BROWSABLE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        // Reuses the Dropbox screen's layout, so the views below are found by their Dropbox ids
        // and given Google Drive text and an image.
        setContentView(R.layout.setting_provider_dropbox_view); 
        
        userName = (TextView) findViewById(R.id.userName);

        signUp = (TextView) findViewById(R.id.signUp);
        signUp.setText(R.string.google_signup);
        serviceLink = (TextView) findViewById(R.id.dropboxLink);
        serviceLink.setText(R.string.google_link);
        googleImage = (ImageView) findViewById(R.id.dropboxImage);
        googleImage.setImageResource(R.drawable.google_drive_logo_and_name);
        linkGoogle = (Button) findViewById(R.id.linkButton);
        linkGoogle.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Stays disabled until refreshData runs after a broadcast or an authentication
				// response.
				linkGoogle.setEnabled(false);
				/* Provider 2 is Google Drive */
				if (ServicesCloud.getInstance().isLoggedIn(2))
				{
					ServicesCloud.getInstance().logOut(2);			
				}
				else
				{
					ServicesCloud.getInstance().logIn(2);					
				}
			}
		});
        
        br = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				onReceiveBroadcast(context, intent);
			}
		};		   
			
		refreshData();
	}
	
    @Override
    protected void onNewIntent(final Intent intent) 
    {
        // getCategories returns null when the intent has no categories, hence the check before
        // contains.
        if (intent.getCategories() != null && intent.getCategories().contains(BROWSABLE)) 
        {
            CloudRail.setAuthenticationResponse(intent);
            // The refresh is posted to the UI thread because it changes views.
            runOnUiThread(new Runnable()
            {	
				@Override
				public void run()
				{
					refreshData();
				}
            });            
        }
        super.onNewIntent(intent);
      }	
	
	private void onReceiveBroadcast(Context context, Intent intent) 
	{	
    	try
    	{
			String action = intent.getAction();
			// Only the action registered in onResume triggers a refresh; any exception, such as
			// from a null action, is caught and dropped.
			if (action.equals(Settings.context.getPackageName()+".CLOUD_PROVIDER_UPDATE"))
			{
				refreshData();
			}			
    	}
    	catch (Exception e)
	  	{
	  	}			
	}	

	@Override
	public void onPause()
	{		
		/* Manage transition ends */
		overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		// br is set in onCreate, before any pause.
		if (br != null)
			unregisterReceiver(br);

		super.onPause();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        menu.add(0, HELP_ID, 1, R.string.help);
    	
        return super.onCreateOptionsMenu(menu); 
    }	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        Intent i;
        
        switch (item.getItemId()) 
        {
        case HELP_ID:
        	i = new Intent(this, HelpActivity.class);
        	i.putExtra("helpPage", "Android-HelpCloud.html");
        	startActivity(i);        	
        	break;
        case android.R.id.home:
            finish();
            break;        	
        }        
        // Returns true for every item, including ids neither case matches.
        return true;
    } 
    
	private void refreshData() 
	{
		// Re-enabled on each refresh, ending the disabled period begun by a click.
		linkGoogle.setEnabled(true);
		
		if (ServicesCloud.getInstance().isLoggedIn(2))
		{
			linkGoogle.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_red_selector));
			linkGoogle.setText(R.string.google_unlinktext);
			// Status text comes from Settings.getDetailStatus, keyed by the provider's display
			// name.
			userName.setText(Settings.getDetailStatus(getString(R.string.google_drive)));
		}
		else
		{
			userName.setText("");
			linkGoogle.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_selector));
			linkGoogle.setText(R.string.google_linktext);
		}
	}		
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	@Override  
	public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}		

	@Override
	protected void onResume() 
	{
		refreshData();
		// Refreshes before listening so changes made while paused show up; the action string must
		// match the one checked in onReceiveBroadcast.
		registerReceiver(br, new IntentFilter(Settings.context.getPackageName()+".CLOUD_PROVIDER_UPDATE"));			
				
        super.onResume();
	}	
}
