/*
 * Edits the FTP server address, user name and password held in static Settings fields. The
 * activity hosts a list fragment whose three rows are built by readSettings. When the license
 * includes cloud sync, tapping a row calls the activity's managed showDialog with the row id 0, 1
 * or 2. onCreateDialog builds one plain edit dialog per id. onPrepareDialog runs on each showing:
 * it fills the field from Settings and wires OK to store the trimmed text, call SaveSettings and
 * rebuild the fragment's rows. The ids 0 to 2 must match across onListItemClick, onCreateDialog
 * and onPrepareDialog.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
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

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsProviderFtpActivity extends ActionBarActivity 
{
	private static final int HELP_ID = Menu.FIRST;
	
	/**
	 * Held so the dialogs' OK handlers can call readSettings on it.
	 */
	private SettingsProviderFtpFragment fragment;
			
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getSupportActionBar() != null)
		{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		
		// On first creation the fragment is added; after recreation the fragment manager has
		// already re-added it, so it is only looked up, which avoids a second copy.
		if (savedInstanceState == null)
		{
			fragment = new SettingsProviderFtpFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
		else
		{
			fragment = (SettingsProviderFtpFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}
	
	@Override
	public void onPause()
	{
		/* Invoke back transition */
		overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
		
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
        return true;
	}
		
	/**
	 * Runs each time a managed dialog is shown, while onCreateDialog builds it only once per id,
	 * so the text and listeners set here are renewed on every showing and always start from the
	 * current Settings value.
	 */
	@Override
	protected void onPrepareDialog(int aId, @NonNull final Dialog dialog, Bundle aArgs)
	{
		// OK gets its listener per id in the switch below; the editor action listener triggers it
		// through callOnClick.
		final Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		
		if (buttonCancel != null)
		{
			buttonCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		}
	
		final EditText renameText = (EditText) dialog.findViewById(R.id.renameText);
		if (renameText != null)
		{
			// Plain text is the default. Case 0 widens it to a URI variation for the server
			// address, and case 2 to a password variation that hides what is typed.
			renameText.setInputType(InputType.TYPE_CLASS_TEXT);
			renameText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
				        // Keeps the soft keyboard open while the field has focus.
				        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			
			renameText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					boolean result = false;
					// IME_ACTION_UNSPECIFIED has the value 0, the same as the IME_NULL sent for an
					// Enter key, and Done sends IME_ACTION_DONE; either one commits as if OK were
					// tapped.
					if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) 
					{
						buttonOk.callOnClick();
						dialog.dismiss();
						result = true;						
					}
					return result;
				}
			});
		}
			
		// The id picks which Settings field this dialog edits and matches the row ids from
		// readSettings.
		switch (aId)
		{
			case 0:
				if (renameText != null)
				{
					renameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
					renameText.setText(Settings.ftp_ip);
					
					buttonOk.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Surrounding spaces are dropped, so "  host  " is stored as "host".
							Settings.ftp_ip = renameText.getText().toString().trim();
							// Saving first and then calling readSettings makes the list row show
							// the new value at once.
							Settings.SaveSettings();
							fragment.readSettings();
							dialog.dismiss();
						}
					});
				}
				break;		
			case 1:
				if (renameText != null)
				{
					// The user name keeps the plain text type set above.
					renameText.setText(Settings.ftp_username);
					
					buttonOk.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Settings.ftp_username = renameText.getText().toString().trim();
							Settings.SaveSettings();
							fragment.readSettings();
							dialog.dismiss();
						}
					});
				}
				break;
			case 2:
				if (renameText != null)
				{
					// The password variation hides the stored value placed in the field on the
					// next line.
					renameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					renameText.setText(Settings.ftp_password);
					
					buttonOk.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Settings.ftp_password = renameText.getText().toString().trim();
							Settings.SaveSettings();
							fragment.readSettings();
							dialog.dismiss();
						}
					});
				}
				break;				
			// Ids other than 0 to 2 go to the base class.
			default:
				/* Let base class handle */
				super.onPrepareDialog(aId, dialog, aArgs);			
				break;
		}	
	}		
		
	@Override
	@Nullable
	protected Dialog onCreateDialog(int aId, Bundle bundle)
	{
		// Stays null for any id other than 0 to 2.
		Dialog dialog = null;
		switch (aId)
		{
			case 0:
				dialog = new Dialog(this);
				// All three dialogs share the edit_name layout and differ only in title;
				// onPrepareDialog finds its buttons and field in it by id.
				dialog.setContentView(R.layout.edit_name);
				
				dialog.setTitle(getString(R.string.ftp_ip));
				break;
			case 1:
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.edit_name);
				
				dialog.setTitle(R.string.username);
				break;
			case 2:
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.edit_name);
				
				dialog.setTitle(R.string.password);
				break;
		}
		return dialog;
	}

	public static class SettingsProviderFtpFragment extends ListFragment
	{
		private LayoutInflater mInflater;
		private List<RowData> data;
	
		/**
		 * Row count and loop bound in readSettings; rows get ids 0 to 2.
		 */
		private final static int settingsItems = 3;
	
		/**
		 * Kept so onDestroy can dismiss it if it is still showing.
		 */
		private AlertDialog ad;
		
		private static final String TAG = "SettingsProviderFtp";
		
		private CustomAdapter adapter;
		private FragmentActivity faActivity;
		
		@Override
		public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) 
		{
			super.onCreateView(aInflater, aContainer, savedInstanceState);
			
			// This activity is reused for the inflater, the adapter and showDialog.
			faActivity = getActivity();
			
			View layout = aInflater.inflate(R.layout.settings_view_container, aContainer, false); 
			   
			setHasOptionsMenu(true);
		
			mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			return layout;
		}
	
		/**
		 * Rebuilds every row from Settings on each call; for example, an empty ftp_username gives
		 * row (1, username title, "none" text). The password row shows the mask string, never the
		 * stored value.
		 */
		private void readSettings()
		{	  
			String title, detail;		
			data = new ArrayList<>(SettingsProviderFtpFragment.settingsItems);
			RowData rd = null;
	  
			for (int i = 0; i < SettingsProviderFtpFragment.settingsItems; i++)
			{
				try
				{
					detail = "";
					title = "";
					switch (i) 
					{
						case 0:
							title = getString(R.string.ftp_ip);
							if (Settings.ftp_ip.isEmpty())
								detail = getString(R.string.none);
							else
								detail = Settings.ftp_ip;
							break;				
						case 1:
							title = getString(R.string.username);
							if (Settings.ftp_username.isEmpty())
								detail = getString(R.string.none);
							else
								detail = Settings.ftp_username;
							break;
						case 2:
							title = getString(R.string.password);
							if (Settings.ftp_password.isEmpty())
								detail = getString(R.string.none);
							else
								detail = getString(R.string.password_mask);
							break;					
					}		  
					// Every row is unchecked; getView hides the checkbox in any case.
					rd = new RowData(i, title, detail, false);
				}
				catch (ParseException e)
				{
					Log.e(TAG, "readSettings, ParseException" + e);
				}
				data.add(rd);
			}
		
			// The old adapter is invalidated, then replaced by a new one over the fresh list.
			if (adapter != null)
				adapter.notifyDataSetInvalidated();
			
			adapter = new CustomAdapter(faActivity, R.layout.settings_view_detail, data);
			setListAdapter(adapter);
		}
	
		@Override
		public void onStart()
		{
			super.onStart();
			// Placed in onStart, so the warning appears each time the fragment becomes visible.
			warnIfNotLicensed();
		}
	
		private void warnIfNotLicensed()
		{
			if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC))
			{
				// The neutral button's handler is empty, so the button only closes the dialog.
				ad = new AlertDialog.Builder(faActivity).create();
				ad.setMessage(getString(R.string.license_feature_not_available));
				ad.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				});
				ad.show();
			}
		}
	
		@Override
		public void onDestroy()
		{		
			// Dismissed here so no dialog window outlives the fragment.
			if (ad != null)
			{
				if (ad.isShowing()) 
				{
					ad.dismiss();
				}
			}
		
			super.onDestroy();
		}

		@Override
		public void onResume()
		{
			// Re-read on every resume so values saved elsewhere appear.
			readSettings();
		
			super.onResume();
		}
	
		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{	
			// Without the license, taps are ignored; getView also greys the rows out.
			if (Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC))
			{
				// Switches on the row's id, which here equals its position because rows are added
				// in id order.
				switch (data.get(position).mId)
				{				
					case 0:
						faActivity.showDialog(0, null);
						break;
					case 1:
						faActivity.showDialog(1, null);
						break;
					case 2:
						faActivity.showDialog(2, null);
						break;				
				}
			}
		}
	
		/**
		 * One list row; mChecked holds the checkbox state.
		 */
		private static class RowData
		{
			int mId;
			String mTitle;
			String mDetail;
			Boolean mChecked;
			RowData(int id, String title, String detail, Boolean checked)
			{
				mId = id;
				mTitle = title;
				mDetail = detail;
				mChecked = checked;
			}	
		}	
					
		private final class CustomAdapter extends ArrayAdapter<RowData>	
		{
			private CustomAdapter(Context context, int resource, List<SettingsProviderFtpFragment.RowData> objects)
			{
				// R.id.title is the text view the base ArrayAdapter would bind, but getView below
				// fills the whole row itself.
				super(context, resource, R.id.title, objects);
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = convertView;
				SettingsProviderFtpFragment.RowData rowData = getItem(position);
				ViewHolder holder;
			
				// Recycled rows reuse the holder stored in their tag; new rows are inflated and
				// given a fresh holder.
				if (row == null)
				{
					row = mInflater.inflate(R.layout.settings_view_detail, parent, false);
					holder = new ViewHolder(row);
					row.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) row.getTag();
				}
			
				TextView title = holder.gettitle();
				title.setText(rowData.mTitle);
			
				TextView detail = holder.getdetail();
			
				CheckBox check_box = null;
				ImageView arrow = null;
				
				detail.setText(rowData.mDetail);
					
				check_box = holder.getCheckBox();
				check_box.setChecked(rowData.mChecked);
				// Set on each bind because a recycled row can show a different position.
				check_box.setOnClickListener(new OnCheckBoxClickListener(position));
							
				arrow = holder.getArrow();
				// Every row shows the drill-in arrow and hides the checkbox and the image.
				arrow.setVisibility(View.VISIBLE);
				check_box.setVisibility(View.GONE);
				holder.getImage().setVisibility(View.GONE);
	
				// Checked on each bind, so rows turn grey whenever the license lacks cloud sync.
				if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC))
				{
					detail.setEnabled(false);
					arrow.setEnabled(false);
					check_box.setEnabled(false);
					title.setTextColor(getResources().getColor(R.color.Grey));
					detail.setTextColor(getResources().getColor(R.color.Grey));
				}				
			
				return row;
			}

			/**
			 * Caches one row's child views, looking each one up by id on first use.
			 */
			private final class ViewHolder
			{
				private final View mRow;
				private TextView title = null;
				private TextView detail = null;
				private CheckBox check_box = null;
				private ImageView arrow = null;
				private ImageView pictureView = null;

				private ViewHolder(View row)
				{
					mRow = row;
				}

				public TextView gettitle()
				{
					if (title == null)
					{
						title = (TextView) mRow.findViewById(R.id.title);
					}
					return title;
				}				
			
				public TextView getdetail()
				{
					if (detail == null)
					{
						detail = (TextView) mRow.findViewById(R.id.detail);
					}
					return detail;
				}
			
				public ImageView getImage()
				{
					if (pictureView == null)
					{
						pictureView = (ImageView) mRow.findViewById(R.id.img);
					}
					return pictureView;
				}
			
				public ImageView getArrow()
				{
					if (arrow == null)
					{
						arrow = (ImageView) mRow.findViewById(R.id.arrow_more);
					}
					return arrow;
				}
			
				public CheckBox getCheckBox()
				{
					if (check_box == null)
					{
						check_box = (CheckBox) mRow.findViewById(R.id.check_box);
					}
					return check_box;
				}
			}
		
			private class OnCheckBoxClickListener implements View.OnClickListener
			{
				private final int mPosition;
			
				OnCheckBoxClickListener(int position)
				{
					mPosition = position;
				}
			
				public void onClick(View v)
				{
					switch(mPosition)
					{
						case 0:
							break;
					}
				}
			}
		}
	}
}
