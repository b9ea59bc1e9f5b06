/*
 * Shows the cloud settings screen as a list of rows and edits each value through numbered dialogs
 * owned by the activity. Tapping a row calls showDialog with the row's position as the dialog id.
 * onCreateDialog builds that dialog once, and onPrepareDialog rewires its buttons each time it is
 * shown. Every accepted choice writes a static Settings field, calls Settings.SaveSettings and
 * then fragment.readSettings, which rebuilds the whole list from Settings. The fragment also
 * reloads on resume and on a broadcast announcing that a settings sync has finished.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ParseException;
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
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsCloudActivity
		extends ActionBarActivity
{
	/* Store instance variables */
	private static final int HELP_ID = Menu.FIRST;
	/**
	 * Shared with every dialog callback below, which calls readSettings on it, so it must be set
	 * on both the fresh-start and the recreate path of onCreate.
	 */
	private SettingsCloudFragment fragment;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getSupportActionBar () != null)
		{
			getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
		}

		/* Check whether we're recreating a previously destroyed instance */
		if (savedInstanceState == null)
		{
			/* Create the fragment and show it */
			fragment = new SettingsCloudFragment ();
			// Only a fresh start adds the fragment; after recreation the fragment manager restores
			// it, and adding again would stack a second copy.
			getSupportFragmentManager().beginTransaction().replace (android.R.id.content, fragment).commit ();
		}
		else
		{
			// Otherwise, retrieve the existing fragment
			fragment = (SettingsCloudFragment) getSupportFragmentManager().findFragmentById (android.R.id.content);
		}
	}

	@Override
	public void onPause ()
	{
		// Sets the slide animation used while this screen leaves.
		this.overridePendingTransition (R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onPause ();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Single help entry, placed first in the menu.
		menu.add (Menu.NONE, HELP_ID, Menu.FIRST, R.string.help);
		return super.onCreateOptionsMenu (menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// Returns true on every path, so no selection is passed on to the superclass.
		switch (item.getItemId ())
		{
			case HELP_ID:
				Intent i = new Intent (this, HelpActivity.class);
				// The help screen reads this extra to choose which page to display.
				i.putExtra ("helpPage", "Android-HelpCloud.html");
				startActivity (i);
				return true;
			case android.R.id.home:
				// The action bar's up arrow simply closes this screen.
				finish ();
				return true;
		}
		return true;
	}

	@Override
	protected void onPrepareDialog (int id, @NonNull final Dialog dialog, Bundle args)
	{
		// Listeners are attached here rather than in onCreateDialog because this runs on every
		// show, so each callback sees the current Settings values when the dialog opens again.
		final Button buttonOk = (Button) dialog.findViewById (R.id.buttonOk);
		Button buttonCancel = (Button) dialog.findViewById (R.id.buttonCancel);

		if (buttonCancel != null)
		{
			buttonCancel.setOnClickListener (new android.view.View.OnClickListener ()
			{
				public void onClick (View v)
				{
					dialog.dismiss ();
				}
			});
		}

		// Only the edit_name layout used by dialogs 3, 5 and 7 has this field; for the list
		// dialogs the lookup gives null and the text wiring is skipped.
		final EditText renameText = (EditText) dialog.findViewById (R.id.renameText);
		if (renameText != null)
		{
			renameText.setOnFocusChangeListener (new View.OnFocusChangeListener ()
			{
				@Override
				public void onFocusChange (View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						// Forces the keyboard open as soon as the path field gains focus.
						dialog.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			renameText.setOnEditorActionListener (new TextView.OnEditorActionListener ()
			{
				@Override
				public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					// If the event is a key-down event on the "enter" button
					if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
					{
						buttonOk.callOnClick ();
						dialog.dismiss ();
						handled = true;
					}
					return handled;
				}
			});
		}

		switch (id)
		{
			case 3: // Cloud path
				if (renameText != null)
				{
					// Prefills with the current path; OK saves the cleaned text even if it is
					// unchanged.
					renameText.setText (Settings.CloudPath);
					buttonOk.setOnClickListener (new android.view.View.OnClickListener ()
					{
						public void onClick (View v)
						{
							Settings.CloudPath = Utilities.cleanPathName (renameText.getText ().toString ().trim ());
							Settings.SaveSettings ();
							fragment.readSettings ();
							dialog.dismiss ();
						}
					});
				}
				break;
			case 5: // Forms sync path
				if (renameText != null)
				{
					renameText.setText (Settings.FormsSyncPath);
					buttonOk.setOnClickListener (new android.view.View.OnClickListener ()
					{
						public void onClick (View v)
						{
							// Dismisses first, then only acts when the cleaned path differs:
							// "forms" kept as "forms" does nothing, while "forms" changed to ""
							// saves and stamps the time but offers no sync.
							dialog.dismiss ();
							String newPath = Utilities.cleanPathName (renameText.getText ().toString ().trim ());
							if (!newPath.equals (Settings.FormsSyncPath))
							{
								// Records the change time in milliseconds since the epoch.
								Settings.FormsSyncLast = new Date ().getTime ();
								Settings.FormsSyncPath = newPath;
								Settings.SaveSettings ();
								fragment.readSettings ();
								// A new non-empty path offers an immediate forms sync through
								// dialog 20.
								if (!newPath.isEmpty ()) fragment.faActivity.showDialog (20, null);
							}
						}
					});
				}
				break;
			case 7: // Settings sync path
				if (renameText != null)
				{
					renameText.setText (Settings.SettingsSyncPath);
					buttonOk.setOnClickListener (new android.view.View.OnClickListener ()
					{
						public void onClick (View v)
						{
							dialog.dismiss ();
							String newPath = Utilities.cleanPathName (renameText.getText ().toString ().trim ());
							if (!newPath.equals (Settings.SettingsSyncPath))
							{
								// Same change-only logic as the forms path, but it stamps
								// SettingsSyncLast and offers dialog 21.
								Settings.SettingsSyncLast = new Date ().getTime ();
								Settings.SettingsSyncPath = newPath;
								Settings.SaveSettings ();
								fragment.readSettings ();
								if (!newPath.isEmpty ()) fragment.faActivity.showDialog (21, null);
							}
						}
					});
				}
				break;
			default:
				super.onPrepareDialog (id, dialog, args);
				break;
		}
	}

	/*****************************************************************************************************************************************************************/

	@Override
	@Nullable
	protected Dialog onCreateDialog (final int id, Bundle args)
	{
		Dialog dialog;
		AlertDialog.Builder Attrbuilder;

		int selFolder;

		// Takes the first values().length names from SyncFrequencyNames, so list index i matches
		// enum ordinal i in the selectors below.
		CharSequence[] validTimes = new CharSequence[Settings.SyncFrequency.values ().length];
		System.arraycopy (Settings.SyncFrequencyNames, 0, validTimes, 0, Settings.SyncFrequency.values ().length);

		switch (id)
		{
			case 1: // Cloud provider
				// Ids 1 and 2 get no dialog here; row 0 opens an activity instead, and row 1 is a
				// checkbox.
				dialog = null;
				break;
			case 2: // Auto send selector
				dialog = null;
				break;
			case 4: // Subfolder selector
				// Index of the choice preselected when the dialog opens; it stays 0 ("none")
				// unless a match is found.
				selFolder = 0;

				final CharSequence[] sequences;
				if (fragment.tempList != null)
				{
					// The layout is none at 0, attributes at 1..n, "Form Name" at n+1 and "User
					// Name" at n+2; for example, 2 attributes give length 5 with Form Name at 3
					// and User Name at 4.
					sequences = new CharSequence[fragment.tempList.getAttributes ().size () + 3];
					for (int i = 0; i < fragment.tempList.getAttributes ().size (); i++)
					{
						Attribute attribute = fragment.tempList.getAttributes ().get (i);
						sequences[i + 1] = attribute.getUniqueIdName ();
						// With a loaded list, only Memo attributes can be preselected, and their
						// label is replaced by the memo's own name when one is set.
						if (attribute.getUniqueId ().startsWith ("Memo"))
						{
							String memoName = attribute.getName ();
							if ((memoName != null) && !memoName.isEmpty ()) sequences[i + 1] = memoName;
							if (attribute.getUniqueId ().equalsIgnoreCase (Settings.CloudSubfolder)) selFolder = i + 1;
						}
					}
				}
				else
				{
					// Without a default list, the choices are the generic attribute types, matched
					// against the stored subfolder ignoring case.
					sequences = new CharSequence[Attribute.getAttributeTypes ().length + 3];
					for (int i = 0; i < Attribute.getAttributeTypes ().length; i++)
					{
						sequences[i + 1] = Attribute.getAttributeNames ()[i];
						if (Attribute.getAttributeTypes ()[i].equalsIgnoreCase (Settings.CloudSubfolder)) selFolder = i + 1;
					}
				}
				sequences[0] = getString (R.string.none);
				sequences[sequences.length - 2] = "Form Name";
				if (Settings.CloudSubfolder.equalsIgnoreCase ("Form Name")) selFolder = sequences.length - 2;
				sequences[sequences.length - 1] = "User Name";
				if (Settings.CloudSubfolder.equalsIgnoreCase ("User Name")) selFolder = sequences.length - 1;

				Attrbuilder = new AlertDialog.Builder (this);
				Attrbuilder.setTitle (R.string.subfolder);
				Attrbuilder.setSingleChoiceItems (sequences, selFolder, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						// Maps the chosen index back through the same layout: 0 clears, the last
						// two store fixed labels, and anything else stores the attribute at which
						// - 1.
						if (which == 0)
						{
							Settings.CloudSubfolder = "";
						}
						else if (which == sequences.length - 2)
						{
							Settings.CloudSubfolder = "Form Name";
						}
						else if (which == sequences.length - 1)
						{
							Settings.CloudSubfolder = "User Name";
						}
						else
						{
							if (fragment.tempList == null)
							{
								Settings.CloudSubfolder = Attribute.getAttributeTypes ()[which - 1];
							}
							else
							{
								Settings.CloudSubfolder = fragment.tempList.getAttributes ().get (which - 1).getUniqueId ();
							}
						}
						Settings.SaveSettings ();
						fragment.readSettings ();
						dialog.dismiss ();
					}
				});
				Attrbuilder.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						dialog.cancel ();
					}
				});
				// Built once per id, so the item list reflects tempList as it was when the dialog
				// was first created.
				dialog = Attrbuilder.create ();
				break;
			case 3: // Cloud path
				// Plain dialog with the shared edit_name layout; its text and OK action are set in
				// onPrepareDialog.
				dialog = new Dialog (this);
				dialog.setContentView (R.layout.edit_name);
				dialog.setTitle (R.string.path);
				break;
			case 6: // Forms sync frequency selector
				AlertDialog.Builder formsSyncBuilder = new AlertDialog.Builder (this);
				formsSyncBuilder.setTitle (R.string.forms_sync_frequency);
				// Preselects the current frequency by ordinal, which lines up with validTimes.
				formsSyncBuilder.setSingleChoiceItems (validTimes, Settings.FormsSyncFrequency.ordinal (), new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						// The tapped index is used directly as the enum ordinal.
						Settings.FormsSyncFrequency = Settings.SyncFrequency.values ()[which];
						Settings.SaveSettings ();
						fragment.readSettings ();
						dialog.dismiss ();
					}
				});
				formsSyncBuilder.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						dialog.cancel ();
					}
				});
				dialog = formsSyncBuilder.create ();
				break;
			case 20: // Ask to sync forms now
				AlertDialog.Builder askToSync = new AlertDialog.Builder (this);
				askToSync.setTitle (R.string.sync_forms_now);
				askToSync.setMessage (R.string.forms_sync_msg);
				askToSync.setNegativeButton (android.R.string.no, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						dialog.cancel ();
					}
				});
				askToSync.setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						// Yes starts a forms sync; No just closes.
						Settings.CloudSyncForms ();
					}
				});
				dialog = askToSync.create ();
				break;
			case 5: // Forms sync path
				dialog = new Dialog (this);
				dialog.setContentView (R.layout.edit_name);
				dialog.setTitle (R.string.forms_sync_path);
				break;
			case 7: // Settings sync path
				dialog = new Dialog (this);
				dialog.setContentView (R.layout.edit_name);
				dialog.setTitle (R.string.settings_sync_path);
				break;
			case 8: // Settings sync frequency selector
				AlertDialog.Builder settingsSyncBuilder = new AlertDialog.Builder (this);
				settingsSyncBuilder.setTitle (R.string.settings_sync_frequency);
				settingsSyncBuilder.setSingleChoiceItems (validTimes, Settings.SettingsSyncFrequency.ordinal (), new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						// Same ordinal mapping as the forms frequency, applied to settings sync.
						Settings.SettingsSyncFrequency = Settings.SyncFrequency.values ()[which];
						Settings.SaveSettings ();
						fragment.readSettings ();
						dialog.dismiss ();
					}
				});
				settingsSyncBuilder.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						dialog.cancel ();
					}
				});
				dialog = settingsSyncBuilder.create ();
				break;
			case 21: // Ask to sync settings now
				AlertDialog.Builder askToSyncSettings = new AlertDialog.Builder (this);
				askToSyncSettings.setTitle (R.string.sync_settings_now);
				askToSyncSettings.setNegativeButton (android.R.string.no, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						dialog.cancel ();
					}
				});
				askToSyncSettings.setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						// Yes starts a settings sync; this prompt has a title but no message.
						Settings.CloudSyncSettings ();
					}
				});
				dialog = askToSyncSettings.create ();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	/*****************************************************************************************************************************************************************/

	public static class SettingsCloudFragment
			extends ListFragment
	{
		/**
		 * Log tag for errors raised in readSettings.
		 */
		private static final String TAG = "SettingsCloudActivity";
		/**
		 * Host activity, cached in onCreateView and used for dialogs, the receiver and the
		 * adapter.
		 */
		private FragmentActivity faActivity;
		private LayoutInflater mInflater;
		private CustomAdapter adapter;
		private BroadcastReceiver br;
		/**
		 * Default attribute list used to label subfolder choices; it stays null when no default
		 * list is configured.
		 */
		private AttributeList tempList;
		/**
		 * License warning dialog, kept so onDestroy can dismiss it.
		 */
		private AlertDialog ad;

		/**
		 * Saved list scroll state, restored after each rebuild so toggling or editing does not
		 * jump back to the top.
		 */
		private Parcelable mListState;

		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Inflate the layout for this fragment
			super.onCreateView (inflater, container, savedInstanceState);
			// The layout is inflated from settings_view_container, and the result of the super
			// call is not used.
			faActivity = getActivity ();
			View layout = inflater.inflate (R.layout.settings_view_container, container, false);
			setHasOptionsMenu (true);
			if ((Settings.DefaultList != null) && !Settings.DefaultList.isEmpty ())
			{
				// Loads the default list from a file when its name is set, so the subfolder dialog
				// and row can show memo names and the form file name.
				tempList = new AttributeList (Settings.DefaultList);
				tempList.readFromFile (faActivity, Settings.DefaultList);
			}

			br = new BroadcastReceiver ()
			{
				public void onReceive (Context context, Intent intent)
				{
					String action = intent.getAction ();
					// Matches the package-prefixed action that the receiver is also registered for
					// in onResume.
					if (action.equals (Settings.context.getPackageName () + faActivity.getString (R.string.msg_settings_cloud_sync)))
					{
						readSettings ();
						Toast toast = Toast.makeText (getContext (), getString (R.string.settings_sync_done), Toast.LENGTH_LONG);
						toast.show ();
					}
				}
			};
			// Used by the adapter to inflate row views.
			mInflater = (LayoutInflater) faActivity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			return layout;
		}


		/* Functions added to handle CheckBox in ListView */
		private final class CustomAdapter
				extends ArrayAdapter<RowData>
		{
			private CustomAdapter (Context context, int resource, List<RowData> objects)
			{
				// R.id.title is the text view ArrayAdapter would fill by default; getView
				// overrides it anyway.
				super (context, resource, R.id.title, objects);
			}

			@Override
			public View getView (int position, View convertView, ViewGroup parent)
			{
				// Recycled rows reuse the ViewHolder stored in their tag; new rows get one
				// attached.
				View convert = convertView;
				RowData rowData = getItem (position);
				if (convert == null)
				{
					convert = mInflater.inflate (R.layout.settings_view_detail, parent, false);
					ViewHolder holder = new ViewHolder (convert);
					convert.setTag (holder);
				}
				ViewHolder holder = (ViewHolder) convert.getTag ();
				TextView title = holder.gettitle ();
				title.setText (rowData.mTitle);
				TextView detail = holder.getdetail ();
				detail.setText (rowData.mDetail);
				CheckBox check_box = holder.getCheckBox ();

				check_box.setChecked (rowData.mChecked);
				// A new listener carries this row's position, so recycled views act for the row
				// they now show.
				check_box.setOnClickListener (new OnCheckBoxClickListener (position));

				ImageView arrow = holder.getArrow ();
				// Rows 1 and 2 are toggles and show a checkbox; every other row shows a navigation
				// arrow.
				switch (position)
				{
					case 1: // Auto send
					case 2: // WiFi only transfer
						arrow.setVisibility (View.GONE);
						check_box.setVisibility (View.VISIBLE);
						break;
					default:
						arrow.setVisibility (View.VISIBLE);
						check_box.setVisibility (View.GONE);
						break;
				}
				ImageView pictureView = holder.getImage ();
				pictureView.setVisibility (View.GONE);

				// Without the CLOUD license the row is greyed and its controls disabled.
				if (!Settings.LicenseHasFeature (Settings.LicenseFeatures.CLOUD))
				{
					detail.setEnabled (false);
					arrow.setEnabled (false);
					check_box.setEnabled (false);
					title.setTextColor (getResources ().getColor (R.color.Grey));
					detail.setTextColor (getResources ().getColor (R.color.Grey));
				}
				return convert;
			}

			/**
			 * Caches each child view on first access so findViewById runs at most once per view.
			 */
			private final class ViewHolder
			{
				private final View mRow;
				private TextView title;
				private TextView detail;
				private ImageView pictureView;
				private ImageView arrow;
				private CheckBox check_box;

				private ViewHolder (View row)
				{
					mRow = row;
				}

				public TextView gettitle ()
				{
					if (title == null)
					{
						title = (TextView) mRow.findViewById (R.id.title);
					}
					return title;
				}

				public TextView getdetail ()
				{
					if (detail == null)
					{
						detail = (TextView) mRow.findViewById (R.id.detail);
					}
					return detail;
				}

				public ImageView getImage ()
				{
					if (pictureView == null)
					{
						pictureView = (ImageView) mRow.findViewById (R.id.img);
					}
					return pictureView;
				}

				public ImageView getArrow ()
				{
					if (arrow == null)
					{
						arrow = (ImageView) mRow.findViewById (R.id.arrow_more);
					}
					return arrow;
				}

				public CheckBox getCheckBox ()
				{
					if (check_box == null)
					{
						check_box = (CheckBox) mRow.findViewById (R.id.check_box);
					}
					return check_box;
				}
			}

			private class OnCheckBoxClickListener
					implements View.OnClickListener
			{
				private final int mPosition;

				OnCheckBoxClickListener (int position)
				{
					mPosition = position;
				}

				@Override
				public void onClick (View v)
				{
					// Saves the scroll position before readSettings replaces the adapter.
					mListState = getListView ().onSaveInstanceState ();
					switch (mPosition)
					{
						case 1: // Auto send
							// Flips the stored flag rather than reading the checkbox, then saves
							// and rebuilds the rows.
							Settings.CloudAutoSend = !Settings.CloudAutoSend;
							break;
						case 2: // WiFi Only
							Settings.CloudWiFiOnly = !Settings.CloudWiFiOnly;
							break;
					}
					Settings.SaveSettings ();
					readSettings ();
				}
			}
		}

		/**
		 * Rebuilds every row from the current Settings values into a new adapter; every dialog,
		 * toggle and broadcast calls it after a change.
		 */
		private void readSettings ()
		{
			RowData rd = null;
			int syncRows = 0;
			// Five base rows, plus four sync rows with the CLOUD_SYNC license: 9 rows (0..8) when
			// licensed, otherwise rows 0..4.
			if (Settings.LicenseHasFeature (Settings.LicenseFeatures.CLOUD_SYNC)) syncRows += 4;
			Integer settingsItems = 5 + syncRows;
			List<RowData> data = new ArrayList<RowData> (settingsItems);
			for (int i = 0; i < settingsItems.intValue (); i++)
			{
				//noinspection ConstantConditions
				try
				{
					Boolean checked = false;
					StringBuilder detail = new StringBuilder (5);
					String title = "";
					switch (i)
					{
						case 0: // "Cloud Setup":
							title = getString (R.string.provider);
							// A provider that is empty or named "None" shows the localized none
							// text. Any other provider that is not connected also gets a status
							// suffix.
							detail.append (((Settings.CloudProvider.isEmpty ()) || (Settings.CloudProvider.equals ("None"))) ? getString (R.string.none) : Settings.CloudProvider);
							if (!Settings.CloudProvider.isEmpty () && !Settings.CloudProvider.equals ("None") && !Settings.isCloudConnected ()) detail.append (' ').append (Settings.getDetailStatus (Settings.CloudProvider));
							break;
						case 1: // "Upload automatically":
							title = getString (R.string.auto_send);
							checked = Settings.CloudAutoSend;
							detail.append (getString (R.string.auto_send_detail));
							break;

						case 2: // "WiFi only transfer":
							title = getString (R.string.wifi_only);
							checked = Settings.CloudWiFiOnly;
							detail.append (getString (R.string.wifi_only_detail));
							break;

						case 3: // "Path":
							title = getString (R.string.path);
							detail.append (Settings.CloudPath.isEmpty () ? getString (R.string.none) : Settings.CloudPath);
							break;

						case 4: // "Sub Folder":
							title = getString (R.string.subfolder);
							// Detail starts with the attribute label, followed by none or the
							// stored subfolder's display name.
							detail.append (getString (R.string.attribute_title)).append (' ');
							if ((Settings.CloudSubfolder == null) || Settings.CloudSubfolder.isEmpty ())
							{
								detail.append (getString (R.string.none));
							}
							else
							{
								detail.append (Attribute.getNameFromUniqueID (Settings.CloudSubfolder));
								// Memo subfolders add the memo's name from the default list in
								// parentheses.
								if ((this.tempList != null) && Settings.CloudSubfolder.startsWith ("Memo"))
								{
									String memoName = this.tempList.getMemoName (Settings.CloudSubfolder);
									if (memoName != null)
									{
										detail.append (" (").append (memoName).append (')');
									}
								}
								// Fixed choices add their live value: the default list's file
								// name, or the license holder's name.
								if (Settings.CloudSubfolder.equalsIgnoreCase ("Form Name") && (this.tempList != null))
								{
									detail.append ("Form Name (").append (this.tempList.getFileName ()).append (')');
								}
								else if (Settings.CloudSubfolder.equalsIgnoreCase ("User Name"))
								{
									detail.append ("User Name (").append (Settings.licenseName).append (')');
								}
							}
							break;
						case 5: // Forms Sync Path
							title = getString (R.string.forms_sync_path);
							detail.append (Settings.FormsSyncPath.isEmpty () ? getString (R.string.none) : Settings.FormsSyncPath);
							break;
						case 6: // Forms Sync Frequency
							title = getString (R.string.forms_sync_frequency);
							// Shows the frequency name by ordinal, using the same names as the
							// selector dialog.
							detail.append (Settings.SyncFrequencyNames[Settings.FormsSyncFrequency.ordinal ()]);
							break;
						case 7: // Settings Sync Path
							title = getString (R.string.settings_sync_path);
							detail.append (Settings.SettingsSyncPath.isEmpty () ? getString (R.string.none) : Settings.SettingsSyncPath);
							break;
						case 8: // Settings Sync Frequency
							title = getString (R.string.settings_sync_frequency);
							detail.append (Settings.SyncFrequencyNames[Settings.SettingsSyncFrequency.ordinal ()]);
							break;
					}
					rd = new RowData (i, title, detail.toString (), checked);
				}
				catch (ParseException e)
				{
					Log.e (TAG, "readSettings, ParseException" + e);
				}
				// Rows are added in index order, so list position equals i and the dialog id.
				data.add (rd);
			}
			// Invalidates the old adapter before replacing it with a fresh one.
			if (adapter != null) adapter.notifyDataSetInvalidated ();

			adapter = new CustomAdapter (faActivity, R.layout.settings_view_detail, data);
			setListAdapter (adapter);
			// Restores the scroll position saved before the change.
			if (mListState != null) getListView ().onRestoreInstanceState (mListState);

		}

		@Override
		public void onStart ()
		{
			super.onStart ();
			// Warns on each start when the CLOUD feature is not licensed.
			warnIfNotLicensed ();
		}

		private void warnIfNotLicensed ()
		{
			/* Ensure the feature is licensed */
			if (!Settings.LicenseHasFeature (Settings.LicenseFeatures.CLOUD))
			{
				// The OK button only closes the warning; the list stays visible but disabled.
				ad = new AlertDialog.Builder (faActivity).create ();
				ad.setMessage (getString (R.string.license_feature_not_available));
				ad.setButton (DialogInterface.BUTTON_NEUTRAL, getString (android.R.string.ok),
						new DialogInterface.OnClickListener ()
						{
							public void onClick (DialogInterface dialog, int which)
							{
								/* All done here */
							}
						});
				ad.show ();
			}
		}

		@Override
		public void onDestroy ()
		{
			// Closes the warning so it does not outlive the fragment.
			if ((ad != null) && ad.isShowing ()) ad.dismiss ();
			super.onDestroy ();
		}

		@Override
		public void onResume ()
		{
			// Reloads rows so changes made in the provider activity show on return.
			this.readSettings ();
			// Registered here and unregistered in onPause, so sync notices are handled only while
			// visible.
			faActivity.registerReceiver (br, new IntentFilter (Settings.context.getPackageName () + faActivity.getString (R.string.msg_settings_cloud_sync)));

			super.onResume ();
		}

		@Override
		public void onPause ()
		{
			faActivity.unregisterReceiver (br);
			// Keeps the scroll position across leaving and returning to the screen.
			mListState = getListView ().onSaveInstanceState ();
			super.onPause ();
		}

		@Override
		public void onListItemClick (ListView l, View v, int position, long id)
		{
			// Unlicensed taps are ignored.
			if (Settings.LicenseHasFeature (Settings.LicenseFeatures.CLOUD))
			{
				mListState = getListView ().onSaveInstanceState ();
				switch (position)
				{
					case 0: // Cloud service provider
						Intent providerMenu = new Intent (faActivity, SettingsProviderActivity.class);
						// Opens provider setup with a slide-in animation.
						ActivityCompat.startActivity (faActivity, providerMenu, ActivityOptionsCompat.makeCustomAnimation (faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle ());
						break;

					case 1: // Upload files automatically
						// Rows 1 and 2 react only through their checkboxes.
						break;

					case 2: // WiFi only connection is active
						break;

					case 3: // Path to Cloud Files
						// From row 3 on, the row position is passed as the dialog id handled in
						// onCreateDialog.
						faActivity.showDialog (3, null);
						break;
					case 4: // Sub folder
						faActivity.showDialog (4, null);
						break;
					case 5: // "Forms Sync Path":
						faActivity.showDialog (5, null);
						break;
					case 6: // Forms Sync Frequency
						faActivity.showDialog (6, null);
						break;
					case 7: // Settings Sync Path
						faActivity.showDialog (7, null);
						break;
					case 8: // Settings Sync Frequency
						faActivity.showDialog (8, null);
						break;
				}
			}
		}

		/**
		 * Holds one row's values: id, title, detail text and checkbox state.
		 */
		private static class RowData
		{
			Boolean mChecked;
			int mId;
			String mTitle;
			String mDetail;

			RowData (int id, String title, String detail, Boolean checked)
			{
				mId = id;
				mTitle = title;
				mDetail = detail;
				mChecked = checked;
			}
		}
	}
}
