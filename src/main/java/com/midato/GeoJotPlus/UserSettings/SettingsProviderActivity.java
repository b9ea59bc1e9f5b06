/*
 * Lists the storage providers, with the one named by Settings.CloudProvider marked by a checked
 * image. readSettings builds the rows on each resume: two rows, plus two more when the license has
 * the CLOUD_SYNC feature. Tapping a row body opens that provider's settings activity and also
 * selects it. Tapping a row's image only selects it. The selection is stored as the row's display
 * title, and CustomAdapter marks a row checked by comparing titles with Settings.CloudProvider.
 * Each selection is saved at once.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsProviderActivity extends ActionBarActivity
{

	private static final int HELP_ID = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null)
		{
			SettingsProviderFragment fragment = new SettingsProviderFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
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
		switch (item.getItemId())
		{
			case HELP_ID:
				Intent i = new Intent(this, HelpActivity.class);
				// The help page file name goes to HelpActivity under the extra key helpPage.
				i.putExtra("helpPage", "Android-HelpCloud.html");
				startActivity(i);
				break;
			case android.R.id.home:
				finish(); // close this activity and return to preview activity (if there is any)
				break;
		}
		// Returns true for every item, recognised or not.
		return true;
	}

	public static class SettingsProviderFragment extends ListFragment
	{
		private static final String TAG = "SettingsCloudActivity";

		private CustomAdapter adapter;
		private FragmentActivity faActivity;
		private LayoutInflater mInflater;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			super.onCreateView(inflater, container, savedInstanceState);
			faActivity = getActivity();

			View layout = inflater.inflate(R.layout.settings_view_container, container, false);

			mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return layout;
		}

		private void readSettings()
		{
			String title, detail;

			RowData rd = null;
			// Row count: with CLOUD_SYNC it is 0+2+2 = 4 (None, Dropbox, Google Drive, FTP);
			// without it, 2 (None, Dropbox).
			Integer settingsItems = 0;

			// two more rows when the license has cloud sync
			if (Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC))
				settingsItems += 2;
			settingsItems += 2;

			List<RowData> data = new ArrayList<>(settingsItems);

			for (int i = 0; i < settingsItems; i++)
			{
				try
				{
					detail = "";
					title = "";

					switch (i)
					{
						case 0:
							// This title is also the value stored as CloudProvider when row 0's
							// image is tapped.
							title = "None"; // not translated
							break;

						case 1:
							title = getString(R.string.dropbox);
							// The status text comes from Settings.getDetailStatus, keyed by the
							// provider's display name.
							detail = Settings.getDetailStatus(getString(R.string.dropbox));
							break;

						case 2:
							title = getString(R.string.google_drive);
							detail = Settings.getDetailStatus(getString(R.string.google_drive));
							break;

						case 3:
							title = getString(R.string.ftp);
							// The FTP row's detail shows the stored server address.
							detail = Settings.ftp_ip;
							break;

						case 4:
							title = getString(R.string.http);
							detail = "";
							break;

					}
					rd = new RowData(i, title, detail);
				}
				catch (ParseException e)
				{
					Log.e(TAG, "readSettings, ParseException" + e);
				}

				data.add(rd);
			}

			if (adapter != null)
			{
				adapter.notifyDataSetInvalidated();
			}

			adapter = new CustomAdapter(faActivity, R.id.title, data);
			setListAdapter(adapter);
		}

		@Override
		public void onResume()
		{
			// Runs before super.onResume, so details changed in a provider activity show on
			// return.
			readSettings();
			super.onResume();
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			// Position 0 has no case, so tapping the None row body does nothing; only its image
			// selects it.
			switch (position)
			{

				case 1:
					ActivityCompat.startActivity(faActivity, new Intent(faActivity, SettingsProviderDropboxActivity.class), ActivityOptionsCompat
						.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
					// The selection is set after the provider activity is started.
					// notifyDataSetChanged redraws the check images from the new title, then the
					// selection is saved.
					Settings.CloudProvider = getString(R.string.dropbox);
					adapter.notifyDataSetChanged();
					Settings.SaveSettings();
					break;

				case 2:
					ActivityCompat.startActivity(faActivity, new Intent(faActivity, SettingsProviderGoogleActivity.class), ActivityOptionsCompat
						.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
					Settings.CloudProvider = getString(R.string.google_drive);
					adapter.notifyDataSetChanged();
					Settings.SaveSettings();
					break;

				case 3:
					ActivityCompat.startActivity(faActivity, new Intent(faActivity, SettingsProviderFtpActivity.class), ActivityOptionsCompat
						.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
					Settings.CloudProvider = getString(R.string.ftp);
					adapter.notifyDataSetChanged();
					Settings.SaveSettings();
					break;

				case 4:
					ActivityCompat.startActivity(faActivity, new Intent(faActivity, SettingsProviderHttpActivity.class), ActivityOptionsCompat
						.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
					Settings.CloudProvider = getString(R.string.http);
					adapter.notifyDataSetChanged();
					Settings.SaveSettings();
					break;

			}

		}

		private final class CustomAdapter extends ArrayAdapter<RowData>
		{

			private CustomAdapter(Context context, int textViewResourceId, List<RowData> objects)
			{
				super(context, R.layout.settings_view_detail, textViewResourceId, objects);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View convertViewNew = convertView;
				RowData rowData = getItem(position);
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

				ImageView arrowView = holder.getArrow(); // settings arrow
				ImageView pictureView = holder.getImage(); // check box

				// Tapping the image selects the row's provider without opening its settings
				// activity.
				pictureView.setOnClickListener(new OnImageClickListener(position));

				// Plain string comparison: if CloudProvider matches no title, every row shows
				// unchecked.
				if (rowData.mTitle.equals(Settings.CloudProvider))
					pictureView.setImageResource(R.drawable.checked);
				else
					pictureView.setImageResource(R.drawable.unchecked);

				// don't show arrow when position == 0 and check instead
				if (position == 0)
				{
					// The None row has no settings page, so no arrow is shown for it.
					arrowView.setVisibility(View.GONE);
				}
				else
				{
					arrowView.setVisibility(View.VISIBLE);
				}

				return convertViewNew;
			}

			private final class ViewHolder
			{

				private final View mRow;
				private TextView title;
				private TextView detail;
				private ImageView pictureView;
				private ImageView arrowView;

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
						pictureView = (ImageView) mRow.findViewById(R.id.img); // check box
					}
					return pictureView;
				}

				public ImageView getArrow()
				{
					if (arrowView == null)
					{
						arrowView = (ImageView) mRow.findViewById(R.id.arrow_more);
					}
					return arrowView;
				}
			}

			private class OnImageClickListener implements View.OnClickListener
			{
				private final int mPosition;

				OnImageClickListener(int position)
				{
					mPosition = position;
				}

				public void onClick(View v)
				{
					RowData rd = getItem(mPosition);
					// Stores the row's title, for example "None" for row 0, which getView later
					// compares for the check image.
					Settings.CloudProvider = rd.mTitle;
					adapter.notifyDataSetChanged();
					Settings.SaveSettings();
				}
			}
		}

		private static class RowData
		{

			int mId;
			String mTitle;
			String mDetail;

			RowData(int id, String title, String detail)
			{
				mId = id;
				mTitle = title;
				mDetail = detail;
			}

			@Override
			public String toString()
			{
				// Formats the row as id, title and detail separated by spaces.
				return mId + " " + mTitle + " " + mDetail;
			}
		}

	}
}
