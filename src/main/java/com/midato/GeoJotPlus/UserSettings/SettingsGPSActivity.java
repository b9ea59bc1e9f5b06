/*
 * Shows the GPS settings as a list in a fragment that fills the activity's content area, reading
 * and writing static fields of Settings. SettingsGPSFragment.readSettings builds seven rows from
 * Settings on each resume and after each change, and CustomAdapter draws each row with either a
 * checkbox or an arrow. Tapping row 0 asks the activity for managed dialog 0, whose choice stores
 * the accuracy, saves, and rebuilds the rows through the activity's fragment field. Rows 4 to 6
 * open their own settings activities, and rows 1 to 3 toggle through their checkboxes. The list
 * scroll state is kept in mListState before each rebuild and restored after it.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsGPSActivity extends ActionBarActivity
{
	// activity must remember track of the fragment

	private static final int HELP_ID = Menu.FIRST;
	/**
	 * Kept so the accuracy dialog's click handler can call readSettings; set in both branches of
	 * onCreate so it is never left unset after a restart.
	 */
	private SettingsGPSFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// show the up button in the action bar
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On first creation the fragment is added; after recreation the fragment manager has
		// already restored it, so it is looked up instead of a second one being added.
		if (savedInstanceState == null)
		{
			fragment = new SettingsGPSFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
		else
		{
			fragment = (SettingsGPSFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public void onPause()
	{
		// use custom animations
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
		// Returns true for every item, recognised or not, so no item is passed on to the
		// superclass.
		switch (item.getItemId())
		{
			case HELP_ID:
				Intent i = new Intent(this, HelpActivity.class);
				// The help page file name goes to HelpActivity under the extra key helpPage.
				i.putExtra("helpPage", "Android-HelpSettingsGPS.html");
				startActivity(i);
				break;
			case android.R.id.home:
				finish(); // close this activity and return to preview activity (if there is any)
				break;
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, @NonNull
	Dialog dialog, Bundle args)
	{
		// Only id 0 reaches super.onPrepareDialog; any other id skips it.
		switch (id)
		{
			case 0: // GPS Accuracy
				super.onPrepareDialog(id, dialog, args);
				break;
		}
	}

	@Override
	@Nullable
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		// args is the Arguments supplied to that method
		Dialog dialog = null;
		switch (id)
		{
			// Requested by the fragment's row 0 tap via showDialog(0, null). It builds one label
			// per entry of requiredAccuracyValues, using getRequiredAccuracy(i), and preselects
			// the index currently in Settings.requiredAccuracy.
			case 0: // GPS Accuracy
			{
				AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
				builder.setTitle(R.string.required_accuracy);
				int sel = Settings.requiredAccuracy;
				final CharSequence[] validTypes = new CharSequence[Settings.requiredAccuracyValues.length];
				for (int i = 0; i < Settings.requiredAccuracyValues.length; i++)
				{
					validTypes[i] = Settings.getRequiredAccuracy(i);
				}
				builder.setSingleChoiceItems(validTypes, sel,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// which is the index of the chosen label, so it is stored directly as
							// the accuracy index. It is saved before readSettings so row 0's
							// detail shows the new label.
							Settings.requiredAccuracy = which;
							Settings.SaveSettings();
							fragment.readSettings();
							dialog.dismiss();
						}
					}
				);
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;
			}
		}
		// Null for any id other than 0.
		return dialog;
	}

	public static class SettingsGPSFragment extends ListFragment
	{
		private static final String TAG = "SettingsGPSFrag";
		/**
		 * Must match the switch in readSettings, which handles cases 0 to 6.
		 */
		private static final int settingsItems = 7;
		private CustomAdapter adapter;
		private FragmentActivity faActivity;
		private LayoutInflater mInflater;
		/**
		 * Scroll position of the list, saved before anything that rebuilds or leaves the list.
		 * readSettings restores it after setListAdapter, which would otherwise return the list to
		 * the top.
		 */
		private Parcelable mListState;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			super.onCreateView(inflater, container, savedInstanceState);

			faActivity = getActivity();

			View layout = inflater.inflate(R.layout.settings_view_container, container, false);

			// Used by CustomAdapter.getView to inflate rows, so row inflation needs onCreateView
			// to have run first.
			mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return layout;

		}

		private void readSettings()
		{
			String title;
			// One builder reused for every row; setLength(0) at the top of each pass keeps text
			// from the previous row out.
			StringBuilder detail = new StringBuilder(5);
			Boolean checked;

			RowData rd = null;
			List<RowData> data = new ArrayList<>(settingsItems);

			for (int i = 0; i < settingsItems; i++)
			{
				try
				{
					detail.setLength(0);
					// A null checked value gives a row with an arrow and no checkbox; only cases 1
					// to 3 set it.
					checked = null;
					title = "";

					switch (i)
					{
						case 0:
							// GPS position accuracy
							title = getString(R.string.required_accuracy);
							detail.append(Settings.getRequiredAccuracy(Settings.requiredAccuracy));
							break;

						case 1:
							// enable average position
							title = getString(R.string.enable_average_gps);
							detail.append(getString(R.string.enable_average_gps_detail));
							// cameraDisplayOptions is indexed by the ordinal of the
							// CameraDisplayOptions constant.
							checked = Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.AVG.ordinal());
							break;

						case 2:
							// enable lock position
							title = getString(R.string.enable_lock_gps);
							detail.append(getString(R.string.enable_lock_gps_detail));
							checked = Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.LOCK.ordinal());
							break;

						case 3:
							// clear lock position
							title = getString(R.string.clear_lock);
							detail.append(getString(R.string.clear_lock_detail));
							checked = Settings.clearLock;
							break;

						case 4:
							// coordinate system
							title = getString(R.string.coordinate);
							switch (Settings.coordinateFormat)
							{
								case DD:
									detail.append(getString(R.string.decimal_degrees));
									break;
								case DM:
									detail.append(getString(R.string.degrees_minutes));
									break;
								case DMS:
									detail.append(getString(R.string.degrees_minutes_seconds));
									break;
								case UTM:
									detail.append(getString(R.string.UTM));
									break;
							}
							break;

						case 5:
							// Distance units
							title = getString(R.string.distance);
							if (Settings.distanceFormat == Settings.FormatDistance.METERS)
								detail.append(getString(R.string.meters));
							else
								detail.append(getString(R.string.feet));
							break;

						case 6:
							// direction units
							title = getString(R.string.direction);
							if (Settings.directionUnitsFormat == Settings.FormatDirectionUnits.TRUE_NORTH)
								detail.append(getString(R.string.true_north));
							else
								detail.append(getString(R.string.magnetic_north));

							// The format is appended after a comma. For example, magnetic north
							// with DEGREES_CARDINAL gives the magnetic north text, then ", ", then
							// the degrees-cardinal text.
							switch (Settings.directionFormat)
							{
								case DEGREES:
									detail.append(", ").append(getString(R.string.degrees));
									break;
								case CARDINAL:
									detail.append(", ").append(getString(R.string.cardinal));
									break;
								case DEGREES_CARDINAL:
									detail.append(", ").append(getString(R.string.degrees_cardinal));
									break;
								case CARDINAL_DEGREES:
									detail.append(", ").append(getString(R.string.cardinal_degrees));
									break;
							}
							break;
					}

					rd = new RowData(i, title, detail.toString(), checked);
				}
				catch (ParseException e)
				{
					Log.e(TAG, "readSettings, ParseException" + e);
				}
				data.add(rd);
			}

			// The old adapter is invalidated before a new one replaces it with the rebuilt row
			// list.
			if (adapter != null)
			{
				adapter.notifyDataSetInvalidated();
			}

			adapter = new CustomAdapter(faActivity, R.id.title, data);

			setListAdapter(adapter);
			// Restores the scroll position after the new adapter is set.
			if (mListState != null)
				getListView().onRestoreInstanceState(mListState);
		}

		@Override
		public void onResume()
		{
			// Runs before super.onResume, so rows changed in the sub-activities opened from rows 4
			// to 6 are refreshed on return.
			readSettings();
			super.onResume();
		}

		@Override
		public void onPause()
		{
			mListState = getListView().onSaveInstanceState();
			super.onPause();
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			mListState = getListView().onSaveInstanceState();
			// Rows 1 to 3 have no case here; their checkbox listener makes their changes instead.
			switch (position)
			{
				case 0: // GPS Accuracy
					faActivity.showDialog(0, null);
					break;

				case 4:
					ActivityCompat.startActivity(faActivity, new Intent(faActivity, SettingsCoordinateActivity.class), ActivityOptionsCompat
						.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
					break;

				case 5:
					ActivityCompat.startActivity(faActivity, new Intent(faActivity, SettingsDistanceActivity.class), ActivityOptionsCompat
						.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
					break;

				case 6:
					ActivityCompat.startActivity(faActivity, new Intent(faActivity, SettingsDirectionActivity.class), ActivityOptionsCompat
						.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
					break;
			}

		}

		private final class CustomAdapter extends ArrayAdapter<RowData>
		{

			private CustomAdapter(Context context, int textViewResourceId, List<RowData> objects)
			{
				// The layout and R.id.title are passed to ArrayAdapter, but getView is overridden
				// and inflates its own rows.
				super(context, R.layout.settings_view_detail, textViewResourceId, objects);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View convertViewNew = convertView;
				RowData rowData = getItem(position);
				// A recycled row already carries its ViewHolder in its tag, so only new rows
				// create one.
				if (convertViewNew == null)
				{
					convertViewNew = mInflater.inflate(R.layout.settings_view_detail, parent, false);
					ViewHolder holder = new ViewHolder(convertViewNew);
					convertViewNew.setTag(holder);
				}
				ViewHolder holder = (ViewHolder) convertViewNew.getTag();

				TextView title = holder.gettitle();
				title.setText(rowData.mTitle);

				TextView detail = holder.getdetail();
				detail.setText(rowData.mDetail);

				// if checked is null, then don't show checkbox else don't show arrow
				CheckBox check_box = holder.getCheckBox();
				ImageView arrow = holder.getArrow();
				if (rowData.mChecked == null)
				{
					check_box.setVisibility(View.GONE);
					arrow.setVisibility(View.VISIBLE);
				}
				else
				{
					arrow.setVisibility(View.GONE);
					check_box.setVisibility(View.VISIBLE);
					check_box.setChecked(rowData.mChecked);
					// A new listener is set on each bind because a recycled row view may now show
					// a different position.
					check_box.setOnClickListener(new OnCheckBoxClickListener(position));
				}

				ImageView pictureView = holder.getImage();
				pictureView.setVisibility(View.GONE); // not used

				return convertViewNew;
			}

			/**
			 * Finds each child view on first access and caches it, so a recycled row runs
			 * findViewById only once per child.
			 */
			private final class ViewHolder
			{

				private final View mRow;
				private TextView title;
				private TextView detail;
				private ImageView pictureView;
				private CheckBox check_box;
				private ImageView arrow;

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

				public CheckBox getCheckBox()
				{
					if (check_box == null)
					{
						check_box = (CheckBox) mRow.findViewById(R.id.check_box);
					}
					return check_box;

				}

				public ImageView getArrow()
				{
					if (arrow == null)
					{
						arrow = (ImageView) mRow.findViewById(R.id.arrow_more);
					}
					return arrow;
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
					// Saves the scroll position first, because readSettings below replaces the
					// adapter.
					mListState = getListView().onSaveInstanceState();
					switch (mPosition)
					{
						case 1: // Show Average GPS
							Settings.cameraDisplayOptions.set(Settings.CameraDisplayOptions.AVG.ordinal(), !Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.AVG
								.ordinal()));
							break;
						case 2: // Show Locked GPS
							Settings.cameraDisplayOptions.set(Settings.CameraDisplayOptions.LOCK.ordinal(), !Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.LOCK
								.ordinal()));
							break;

						case 3: // Clear Locked GPS
							Settings.clearLock = !Settings.clearLock;
							break;
					}

					// Saves the toggled value, then rebuilds the rows so the checkbox shows the
					// stored value. For example, AVG true becomes false, is saved, and row 1 is
					// redrawn unchecked.
					Settings.SaveSettings();
					readSettings();
				}
			}
		}

		/**
		 * One list row: mId is the row index, and a null mChecked means the row shows an arrow
		 * instead of a checkbox.
		 */
		private static class RowData
		{

			int mId;
			String mTitle;
			String mDetail;
			final Boolean mChecked;

			RowData(int id, String title, String detail, Boolean checked)
			{
				mId = id;
				mTitle = title;
				mDetail = detail;
				mChecked = checked;
			}

		}
	}

}
