/*
 * Shows a six-row settings summary list (camera, cloud, GPS, advanced, license, about), where each
 * row position also decides which settings activity a tap opens. onResume loads Settings if
 * needed, rebuilds the rows through readSettings, registers a receiver for the cloud-sync
 * broadcast, and opens the registration screen when there is no valid license. onPause undoes the
 * registration and keeps the list scroll state for the next rebuild. The options menu shares,
 * resets or syncs settings; reset and sync first need confirmation in localDialogFragment, and
 * CustomAdapter draws each RowData through a cached ViewHolder.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Home.BaseListFragment;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends BaseListFragment {

	private static final String TAG = "SettingsFragment";

	/**
	 * Row indexes 0 to 5: readSettings builds the rows in this order, and onListItemClick reads
	 * the row id, which ArrayAdapter reports as the position, so these must stay dense and match
	 * settingsItems.
	 */
	private static final int CAMERA_SETTINGS = 0;
	private static final int CLOUD_SETTINGS = 1;
	private static final int GPS_SETTINGS = 2;
	private static final int ADVANCED_SETTINGS = 3;
	private static final int ACTIVATE_SETTINGS = 4;
	private static final int ABOUT_SETTINGS = 5;

	/**
	 * Number of rows built; it must equal one more than the last row constant.
	 */
	private static final int settingsItems = 6;
	/**
	 * Menu ids run from Menu.FIRST to Menu.FIRST + 3; onCreateOptionsMenu gives them order values
	 * 1 to 4.
	 */
	private static final int SHARE_SETTINGS_ID = Menu.FIRST;
	private static final int RESET_SETTINGS_ID = Menu.FIRST + 1;
	private static final int SYNC_ID = Menu.FIRST + 2;
	private static final int HELP_ID = Menu.FIRST + 3;

	private CustomAdapter adapter;
	private LayoutInflater mInflater;
	private FragmentActivity faActivity;

	/**
	 * List scroll state, saved on pause and on row clicks, and restored when readSettings installs
	 * a new adapter.
	 */
	private Parcelable mListState;
	/**
	 * Created in onCreateView, registered in onResume and unregistered in onPause, so the two
	 * calls stay paired.
	 */
	private BroadcastReceiver br;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 * 
	 * @param sectionNumber
	 * @return SettingsFragment
	 */
	public static SettingsFragment newInstance(int sectionNumber) {
		// The section number travels in the argument bundle, which Android restores when it
		// recreates the fragment through the empty constructor.
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_SECTION_NUMBER", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for fragment
	 */
	public SettingsFragment() {
	}

	/**
	 * Required by Android to build Fragment UI.
	 * 
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return View implementing View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// faActivity is kept for the later lifecycle calls, menu handlers and adapter; every other
		// method assumes onCreateView has already run.
		faActivity = getActivity();

		View layout = inflater.inflate(R.layout.settings_view_container,
				container, false);

		setHasOptionsMenu(true);

		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The action is the package name followed by msg_settings_cloud_sync, the same
				// string onResume builds for the filter.
				if (action.equals(Settings.context.getPackageName()
						+ faActivity.getString(R.string.msg_settings_cloud_sync))) {
					readSettings(); // Read settings again

					Toast.makeText(getContext(),
							getString(R.string.settings_sync_done),
							Toast.LENGTH_LONG).show();

				}
			}
		};

		// CustomAdapter.getView inflates its rows with this inflater.
		mInflater = (LayoutInflater) faActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return layout;
	}

	/**
	 * Read settings and show them in list
	 * 
	 */
	private void readSettings() {
		ArrayList<RowData> data = new ArrayList<>(settingsItems);
		StringBuilder detail;
		int i;
		String title = "";
		RowData rd = null;

		// Each pass builds the row whose constant equals i; a ParseException thrown during a pass
		// is only logged.
		for (i = 0; i < settingsItems; i++) {
			try {
				detail = new StringBuilder(5);
				switch (i) {
				case CAMERA_SETTINGS:
					title = getString(R.string.camera);
					if (Settings.CameraUseExtApp) {
						detail.append(getString(R.string.UseDeviceCamera));

					} else {
						// Pixels divided by 100000 and rounded give tenths of a megapixel: 3264 x
						// 2448 = 7990272, / 100000.0 = 79.90, rounds to 80, / 10.0 = 8.0 MP.
						Double mp = Math.round(Settings.CameraWidth
								* Settings.CameraHeight / 100000.0) / 10.0;
						detail.append(String.format(Locale.getDefault(),
								"%.1f MP - %d x %d", mp, Settings.CameraWidth,
								Settings.CameraHeight));
					}
					break;
				case CLOUD_SETTINGS:
					title = getString(R.string.cloud);
					// A null, empty or "None" provider shows the none string; any other name is
					// shown as it is.
					detail.append((Settings.CloudProvider == null
							|| Settings.CloudProvider.isEmpty() || Settings.CloudProvider
							.equals("None")) ? getString(R.string.none)
							: Settings.CloudProvider);

					// The status text from getDetailStatus is appended only for a chosen provider
					// that is not connected.
					if (Settings.CloudProvider != null
							&& !Settings.CloudProvider.isEmpty()
							&& !Settings.CloudProvider.equals("None")
							&& !Settings.isCloudConnected()) {
						detail.append(' ').append(
								Settings.getDetailStatus(Settings.CloudProvider));
						
					}

					break;
				case GPS_SETTINGS:
					title = getString(R.string.gps);
					detail.append(getString(R.string.required_accuracy));
					detail.append(" : ");
					detail.append(Settings
							.getRequiredAccuracy(Settings.requiredAccuracy));
					break;
				case ADVANCED_SETTINGS:
					title = getString(R.string.advanced);
					detail.append(getString(R.string.blank));
					break;
				case ACTIVATE_SETTINGS:
					title = getString(R.string.license);
					// An unlicensed app shows not_licensed; a licensed but expired license shows
					// license_expired, and any other license shows activated.
					detail.append(Settings.isLicensed() ? Settings
                            .licenseIsExpired() ? getString(R.string.license_expired)
							: getString(R.string.activated)
							: getString(R.string.not_licensed));
					break;
				case ABOUT_SETTINGS:
					title = getString(R.string.about) + " "
							+ getString(R.string.GeoJot);
					detail.append(getString(R.string.Version)).append(' ')
							.append(Utilities.getGeoJotVersion());
					break;

				}
				rd = new RowData(i, title, detail.toString());

			} catch (ParseException e) {
				Log.e(TAG, "readSettings, ParseException" + e);

			}
			data.add(rd);
		}

		// The old adapter is told its data is invalid before a fresh adapter replaces it.
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}

		adapter = new CustomAdapter(faActivity, R.id.title, data);
		setListAdapter(adapter);

		// Applied after setListAdapter, so the saved scroll position refers to the new rows.
		if (mListState != null)
			getListView().onRestoreInstanceState(mListState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		menu.add(0, SHARE_SETTINGS_ID, 1, R.string.share_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(0, RESET_SETTINGS_ID, 2, R.string.reset_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// Sync is offered only when the device is online, the cloud is connected, the license has
		// CLOUD_SYNC and a sync path is set; otherwise the item is not added.
		if (Settings.isDeviceOnline())
			if (Settings.isCloudConnected()
					&& Settings
							.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC))
				if (Settings.SettingsSyncPath != null
						&& !Settings.SettingsSyncPath.isEmpty())
					menu.add(0, SYNC_ID, 3, R.string.settings_sync)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(0, HELP_ID, 4, R.string.help);

	}

	/**
	 * Method intercepts the option menu actions for this fragment
	 * 
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SHARE_SETTINGS_ID:
			// Sharing runs at once, while reset and sync go through a confirmation dialog first.
			Settings.shareSettings(faActivity);
			return true;
		case RESET_SETTINGS_ID:
			showLocalDialog(R.string.reset_settings,
					getString(R.string.reset_settings_message));
			return true;

		case SYNC_ID:
			showLocalDialog(R.string.settings_sync,
					getString(R.string.settings_sync_title));

			return true;

		case HELP_ID:
			Intent i = new Intent(faActivity, HelpActivity.class);
			i.putExtra("helpPage", "Android-HelpSettings.html");
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showLocalDialog(int title, String message) {
		DialogFragment dialogFragment = localDialogFragment.newInstance(title,
				message);
		// The title's string text serves as the fragment tag.
		dialogFragment.show(getFragmentManager(), getString(title));
	}

	public static class localDialogFragment extends DialogFragment {

		/**
		 * Title and message go in the arguments so the dialog can be rebuilt from them after
		 * recreation.
		 */
		public static localDialogFragment newInstance(int title, String message) {
			localDialogFragment frag = new localDialogFragment();
			Bundle args = new Bundle();

			args.putInt("title", title);
			args.putString("message", message);

			frag.setArguments(args);

			return frag;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");
			String message = getArguments().getString("message");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(title);

			builder.setMessage(message);

			// The title resource id chooses the buttons: reset and sync each get OK and Cancel,
			// and any other title gives a dialog with no buttons.
			switch (title) {
			case R.string.reset_settings:
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Settings.resetSettings();

								Toast.makeText(getContext(),
										getString(R.string.settings_reset_done),
										Toast.LENGTH_LONG).show();
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							// This handler is empty; the button still closes the dialog, as
							// AlertDialog buttons do.
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				break;
			case R.string.settings_sync:
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Settings.CloudSyncSettings();
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				break;
			}

			return builder.create();
		}
	}

	/**
	 * Reloads the settings list and listens for cloud sync broadcasts.
	 */
	@Override
	public void onResume() {

		// A fragment that is not attached has no activity, so nothing below runs.
		if (!isAdded()) {
			Log.e(TAG, "onResume - Fragment not added");

		} else {

			// Settings needs an application context and loaded values before readSettings reads
			// its fields.
			if (!Settings.settingsLoaded) {
				Settings.context = faActivity.getApplicationContext();

				Settings.LoadSettings();
			}

			readSettings();

			faActivity.registerReceiver(br, new IntentFilter(
					Settings.context.getPackageName()
							+ faActivity.getString(R.string.msg_settings_cloud_sync)));

			// This is checked on every resume, so the registration screen opens again each time
			// while the license is missing or expired.
			if (!Settings.isLicensed() || Settings.licenseIsExpired()) {
				startActivity(new Intent(faActivity,
						SettingsRegisterActivity.class));
			}
			super.onResume();
		}
	}

	/**
	 * The system calls this method as the first indication that the user is
	 * leaving the fragment (though it does not always mean the fragment is
	 * being destroyed)
	 */
	@Override
	public void onPause() {
		// Unregisters the receiver added in onResume and saves the scroll state for the next
		// readSettings.
		faActivity.unregisterReceiver(br);
		mListState = getListView().onSaveInstanceState();
		super.onPause();
	}

	/**
	 * Handle list row selections
	 * 
	 * @param l
	 * @param v
	 * @param position
	 * @param id
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Saved here as well, since the next screen covers the list.
		mListState = getListView().onSaveInstanceState();

		Intent intent = null;

		// ArrayAdapter's item id is the row position, so it equals the row constant built by
		// readSettings.
		switch ((int) id) {
		case CAMERA_SETTINGS:
			intent = new Intent(faActivity, SettingsCameraActivity.class);
			break;
		case CLOUD_SETTINGS:
			intent = new Intent(faActivity, SettingsCloudActivity.class);
			break;
		case GPS_SETTINGS:
			intent = new Intent(faActivity, SettingsGPSActivity.class);
			break;
		case ADVANCED_SETTINGS:
			intent = new Intent(faActivity, SettingsAdvancedActivity.class);
			break;
		case ACTIVATE_SETTINGS:
			intent = new Intent(faActivity, SettingsRegisterActivity.class);
			break;
		case ABOUT_SETTINGS:
			intent = new Intent(faActivity, SettingsAboutActivity.class);
			break;
		}

		// Opens the chosen screen with a slide-in-right and slide-out-left animation.
		if (intent != null)
			ActivityCompat.startActivity(faActivity, intent,
					ActivityOptionsCompat
							.makeCustomAnimation(faActivity,
									R.anim.slide_in_right,
									R.anim.slide_out_left).toBundle());

	}

	/******************************************************
	 * Adapter class ViewHandler implements View for ListView
	 ******************************************************/
	private final class CustomAdapter extends ArrayAdapter<RowData> {

		private CustomAdapter(Context context, int textViewResourceId,
				List<RowData> objects) {
			// The row layout is settings_view_detail, and textViewResourceId names the title
			// TextView inside it.
			super(context, R.layout.settings_view_detail, textViewResourceId,
					objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			RowData rowData;

			View view = convertView;

			rowData = getItem(position);

			// Only newly inflated rows get a ViewHolder; a recycled convertView already carries
			// one in its tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.settings_view_detail, parent,
						false);
				holder = new ViewHolder(view);

				view.setTag(holder);
			}

			holder = (ViewHolder) view.getTag();

			TextView title = holder.gettitle();
			title.setText(rowData.mTitle);

			TextView detail = holder.getdetail();
			// The detail text turns red only when it equals not_licensed; every other row takes
			// the title's current color, which also resets recycled rows.
			detail.setText(rowData.mDetail);

			// Color
			detail.setTextColor(rowData.mDetail
					.equals(getString(R.string.not_licensed)) ? getResources()
					.getColor(R.color.red) : title.getCurrentTextColor());

			ImageView image = holder.getImage();
			// Rows never show an image, and hiding it here also covers recycled views.
			image.setVisibility(View.GONE);

			return view;
		}

		/**************************************************************
		 * Holder pattern class ViewHolder
		 ***************************************************************/
		private final class ViewHolder {
			/**
			 * The row view whose children are looked up on first use and cached in the fields
			 * below.
			 */
			private final View mRow;

			private TextView title;
			private TextView detail;
			private ImageView pictureView;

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

	/**************************************************************
	 * RowData
	 ***************************************************************/
	private static class RowData {
		/**
		 * mId is the row constant, which toString prints before the title and detail.
		 */
		int mId;
		String mTitle;
		String mDetail;

		RowData(int id, String title, String detail) {
			mId = id;
			mTitle = title;
			mDetail = detail;
		}

		@NonNull
		@Override
		public String toString() {
			return mId + " " + mTitle + " " + mDetail;
		}
	}

}
