/*
 * Shows whether cloud provider 1 (Dropbox, per the click handler's note) is linked, and offers one
 * button that switches between linking and unlinking. A click disables the button and asks the
 * shared ServicesCloud singleton to log in or out. The result arrives later as a package-scoped
 * CLOUD_PROVIDER_UPDATE broadcast, which calls refreshData to re-enable the button and redraw its
 * colour, label and status line. The receiver is registered in onResume and unregistered in
 * onPause, so updates are handled only while the screen is in the foreground.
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
import android.widget.TextView;

import com.midato.GeoJotPlus.Cloud.ServicesCloud;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

public class SettingsProviderDropboxActivity extends ActionBarActivity 
{

	/**
	 * Built once in onCreate, then registered in onResume and unregistered in onPause.
	 */
	private BroadcastReceiver br;
	private TextView userName;
	private Button linkDropbox;
	/**
	 * Id of the one menu item this screen adds, so the value must not clash with android.R.id.home
	 * in onOptionsItemSelected.
	 */
	private static final int HELP_ID = Menu.FIRST;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        setContentView(R.layout.setting_provider_dropbox_view); 
        
        userName = (TextView) findViewById(R.id.userName);
        linkDropbox = (Button) findViewById(R.id.linkButton);
        linkDropbox.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Stays disabled until refreshData runs on the next update broadcast, so a second
				// login or logout cannot start while one is pending.
				linkDropbox.setEnabled(false);
				/* Provider 1 is Dropbox */
				if (ServicesCloud.getInstance().isLoggedIn(1))
				{
					ServicesCloud.getInstance().logOut(1);		
				}
				else
				{
					ServicesCloud.getInstance().logIn(1);					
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
			
		// Draws the initial link state before the first resume; onResume repeats this.
		refreshData();
	}
	
	private void onReceiveBroadcast(Context context, Intent intent) 
	{	
    	try
    	{
			String action = intent.getAction();
			// Acts only on the action registered in onResume; any exception, such as from a null
			// action, is caught and dropped, so the receiver never throws.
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
		// Re-enabled here on each refresh, which ends the disabled period begun by a click.
		linkDropbox.setEnabled(true);
		
		if (ServicesCloud.getInstance().isLoggedIn(1))
		{
			linkDropbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_red_selector));
			linkDropbox.setText(R.string.dropbox_unlinktext);
			// Status text comes from Settings.getDetailStatus, keyed by the provider's display
			// name.
			userName.setText(Settings.getDetailStatus(getString(R.string.dropbox)));
		}
		else
		{
			userName.setText("");
			linkDropbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_selector));
			linkDropbox.setText(R.string.dropbox_linktext);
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
		// Refreshes first so changes made while paused show up, then listens for later updates;
		// the action string must match the one checked in onReceiveBroadcast.
		registerReceiver(br, new IntentFilter(Settings.context.getPackageName()+".CLOUD_PROVIDER_UPDATE"));			
		
		super.onResume(); /* Continue rendering */		
	}	
}
