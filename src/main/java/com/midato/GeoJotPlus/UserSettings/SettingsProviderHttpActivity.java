/*
 * Edits the HTTP upload settings and runs a test upload. The activity hosts a list fragment that
 * shows four rows: server, user name, password (masked) and a post-file action. Tapping one of the
 * first three calls the activity's managed dialogs, where onCreateDialog builds each dialog once
 * and onPrepareDialog wires it on every show. Pressing OK writes the static Settings field, saves
 * it and calls the fragment's readSettings to rebuild the list. The fourth row starts an AsyncTask
 * that posts a multipart form with Basic authentication to the saved server, and every row action
 * is gated on the CLOUD_SYNC license feature.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Base64;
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

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class SettingsProviderHttpActivity extends ActionBarActivity {

	private static final int HELP_ID = Menu.FIRST;

	/**
	 * Dialog OK handlers call readSettings on this fragment. After a restore it is looked up
	 * again, because the transaction only runs when there is no saved state.
	 */
	private SettingsProviderHttpFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			fragment = new SettingsProviderHttpFragment();
			// On recreation the framework restores the fragment itself, so replacing it again
			// would stack a second copy.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		} else
			fragment = (SettingsProviderHttpFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Override
	public void onPause() {
		// Sets the exit animation as the activity goes to the background.
		overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, HELP_ID, 1, R.string.help);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case HELP_ID:
			// Put up new activity for help
			Intent i = new Intent(this, HelpActivity.class);
			i.putExtra("helpPage", "Android-HelpCloud.html");
			startActivity(i);
		}

		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	@Override
	protected void onPrepareDialog(final int id, @NonNull final Dialog dialog, Bundle args) {
		final Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		if (buttonCancel != null)
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

		final EditText renameText = (EditText) dialog.findViewById(R.id.renameText);
		if (renameText != null) {
			// Plain text is the baseline for every dialog. Case 0 then adds the URI variation, and
			// case 2 the password variation that hides what is typed.
			renameText.setInputType(InputType.TYPE_CLASS_TEXT);
			// Forces the soft keyboard open when the field gains focus, so the user can type
			// straight away without tapping again.
			renameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});

			renameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// IME_NULL arrives for the Enter key on a hardware keyboard and
					// IME_ACTION_DONE for the soft keyboard's Done key. Both run the OK handler,
					// so the value is saved exactly as a button press would save it.
					if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
						buttonOk.callOnClick();
						dialog.dismiss();
						handled = true;
					}
					return handled;
				}
			});
		}

		switch (id) {
		case 0: // http_server
			if (renameText != null) {
				renameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				renameText.setText(Settings.http_server);
				buttonOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Surrounding blanks are trimmed before saving, so an input of only spaces
						// is stored as empty and the list then shows the "none" text.
						Settings.http_server = renameText.getText().toString().trim();
						Settings.SaveSettings();
						fragment.readSettings();
						dialog.dismiss();
					}
				});
			}
			break;

		case 1: // username
			if (renameText != null) {
				renameText.setText(Settings.http_username);
				buttonOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Settings.http_username = renameText.getText().toString().trim();
						Settings.SaveSettings();
						fragment.readSettings();
						dialog.dismiss();
					}
				});
			}
			break;

		case 2: // password
			if (renameText != null) {
				renameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				renameText.setText(Settings.http_password);
				buttonOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Settings.http_password = renameText.getText().toString().trim();
						Settings.SaveSettings();
						fragment.readSettings();
						dialog.dismiss();
					}
				});
			}
			break;

		default:
			// Ids outside 0 to 2 get no listeners here, and onCreateDialog returns null for them.
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	@Nullable
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;

		switch (id) {
		case 0: // http_server
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.edit_name);
			dialog.setTitle(getString(R.string.http_server));
			break;

		case 1: // username
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.edit_name);
			dialog.setTitle(R.string.username);
			break;

		case 2: // password
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.edit_name);
			dialog.setTitle(R.string.password);
			break;

		default:
			break;
		}

		return dialog;
	}

	public static class SettingsProviderHttpFragment extends ListFragment {

		private CustomAdapter adapter;

		private List<RowData> data;
		private LayoutInflater mInflater;
		private final static String TAG = "SettingsProviderHttp";

		/**
		 * Row count read by readSettings; rows 0 to 3 map to dialogs 0 to 2 and the upload action.
		 */
		private static final int settingsItems = 4;

		private FragmentActivity faActivity;
		/**
		 * Kept so onDestroy can dismiss a license warning that is still on screen.
		 */
		private AlertDialog ad;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);

			faActivity = getActivity();

			View layout = inflater.inflate(R.layout.settings_view_container, container, false);
			setHasOptionsMenu(true);

			// Held for CustomAdapter.getView, which inflates rows with it.
			mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return layout;
		}

		/**
		 * Rebuilds the rows from the current Settings values and installs a fresh adapter. It runs
		 * on every resume and after each dialog OK. Each row's id is its index, so onListItemClick
		 * can switch on it. Empty values show the "none" string, and a stored password is shown
		 * only as the mask string, never as its text.
		 */
		private void readSettings() {
			data = new ArrayList<>(settingsItems);
			RowData rd = null;
			for (int i = 0; i < settingsItems; ++i) {
				try {
					String detail = "";
					String title = "";
					switch (i) {
					case 0:
						title = getString(R.string.http_server);
						if (Settings.http_server.isEmpty())
							detail = getString(R.string.none);
						else
							detail = Settings.http_server;
						break;

					case 1:
						title = getString(R.string.username);
						if (Settings.http_username.isEmpty())
							detail = getString(R.string.none);
						else
							detail = Settings.http_username;
						break;

					case 2:
						title = getString(R.string.password);
						if (Settings.http_password.isEmpty())
							detail = getString(R.string.none);
						else
							detail = getString(R.string.password_mask);
						break;

					case 3:
						title = "HTTP Post File";
						detail = "";
						break;

					}
					rd = new RowData(i, title, detail, false);
				} catch (ParseException e) {
					Log.e(TAG, "readSettings, ParseException" + e);
				}
				data.add(rd);
			}
			if (adapter != null)
				adapter.notifyDataSetInvalidated();
			// A new adapter replaces the old one rather than updating its list in place.
			adapter = new CustomAdapter(faActivity, R.layout.settings_view_detail, data);
			setListAdapter(adapter);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Runs on every start, so the warning shows again each time the screen comes back.
			warnIfNotLicensed();
		}

		private void warnIfNotLicensed() {
			if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC)) {
				ad = new AlertDialog.Builder(faActivity).create();
				ad.setMessage(getString(R.string.license_feature_not_available));

				ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				ad.show();
			}
		}

		@Override
		public void onDestroy() {
			// Dismissed here so the alert's window does not outlive the fragment.
			if (ad != null && ad.isShowing())
				ad.dismiss();
			super.onDestroy();
		}

		@Override
		public void onResume() {
			// Re-reads settings each time the fragment becomes visible, so values saved elsewhere
			// appear.
			readSettings();
			super.onResume();
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// Without the feature, taps do nothing; getView has already greyed the rows.
			if (Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC))
				switch (data.get(position).mId) {
				case 0:
					faActivity.showDialog(0, null);
					break;
				case 1:
					faActivity.showDialog(1, null);
					break;
				case 2:
					faActivity.showDialog(2, null);
					break;
				case 3:
					// A new task each time, since an AsyncTask instance can run only once.
					new ImageUploadTask().execute();
					break;
				}
		}

		private static class RowData {
			int mId;
			String mTitle;
			String mDetail;
			/**
			 * Always false from readSettings; getView hides the check box anyway.
			 */
			Boolean mChecked;

			RowData(final int id, final String title, final String detail, final Boolean checked) {
				mId = id;
				mTitle = title;
				mDetail = detail;
				mChecked = checked;
			}
		}

		private final class CustomAdapter extends ArrayAdapter<RowData> {
			private CustomAdapter(final Context context, final int viewid, final List<SettingsProviderHttpFragment.RowData> objects) {
				// R.id.title is the TextView the base ArrayAdapter would fill, but getView fills
				// every view itself.
				super(context, viewid, R.id.title, objects);
			}

			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// Recycled rows keep their ViewHolder in the view tag, so views are looked up only
				// once per row view.
				View convertViewNew = convertView;
				ViewHolder holder;

				RowData rowData = getItem(position);

				if (convertViewNew == null) {
					convertViewNew = mInflater.inflate(R.layout.settings_view_detail, parent, false);
					holder = new ViewHolder(convertViewNew);
					convertViewNew.setTag(holder);
				} else
					holder = (ViewHolder) convertViewNew.getTag();

				TextView title = holder.gettitle();
				title.setText(rowData.mTitle);

				TextView detail = holder.getdetail();
				detail.setText(rowData.mDetail);

				CheckBox check_box = holder.getCheckBox();
				check_box.setChecked(rowData.mChecked);
				check_box.setOnClickListener(new OnCheckBoxClickListener(position));

				ImageView arrow = holder.getArrow();
				arrow.setVisibility(View.VISIBLE);

				check_box.setVisibility(View.GONE);

				holder.getImage().setVisibility(View.GONE);

				// Only the unlicensed case changes enabled state and colour; the licensed path
				// leaves them as they are.
				if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC)) {
					detail.setEnabled(false);
					arrow.setEnabled(false);
					check_box.setEnabled(false);
					title.setTextColor(getResources().getColor(R.color.Grey));
					detail.setTextColor(getResources().getColor(R.color.Grey));
				}

				return convertViewNew;
			}

			/**
			 * Looks up each child view on first use and then caches it for later calls on the same
			 * row.
			 */
			private final class ViewHolder {

				private TextView title;
				private TextView detail;
				private ImageView pictureView;
				private ImageView arrow;
				private CheckBox check_box;

				private final View mRow;

				private ViewHolder(final View row) {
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

				public ImageView getArrow() {

					if (arrow == null) {
						arrow = (ImageView) mRow.findViewById(R.id.arrow_more);
					}
					return arrow;
				}

				public CheckBox getCheckBox() {

					if (check_box == null) {
						check_box = (CheckBox) mRow.findViewById(R.id.check_box);
					}
					return check_box;
				}

			}

			private class OnCheckBoxClickListener implements View.OnClickListener {
				private final int mPosition;

				OnCheckBoxClickListener(final int position) {
					mPosition = position;
				}

				/**
				 * Called when a view has been clicked.
				 * 
				 * @param v
				 *            The view that was clicked.
				 */
				@Override
				public void onClick(View v) {
				}
			}
		}

		private class ImageUploadTask extends AsyncTask<Void, Void, String> {

			/**
			 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			 * writes visible on the UI thread.
			 */
			private int statusCode;

			@Nullable
			@Override
			protected String doInBackground(Void... params) {
				// Returned to onPostExecute; null marks a failure that has already been reported
				// here.
				String reasonPhrase;
				// One client per upload; its connection manager is shut down in the finally block,
				// which also closes the connection the response came on.
				HttpClient httpClient = new DefaultHttpClient();
				try {
					// Names the worker thread so it can be told apart in logs and thread dumps.
					Thread.currentThread().setName("SettingsProviderHttp ImageUploadTask");
					HttpContext localContext = new BasicHttpContext();
					// Posts to the saved server value as typed; an empty or malformed value makes
					// execute throw, which the catch below reports.
					HttpPost httpPost = new HttpPost(Settings.http_server);

					// The form fields and the file part are fixed values; only the target URL and
					// the credentials come from Settings.
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					entity.addPart("photoPath", new StringBody("Photos/S5"));
					entity.addPart("serialNumber", new StringBody("SERIAL_NUMBER"));
					entity.addPart("name", new StringBody("Jane Sample"));
					entity.addPart("email", new StringBody("jane.sample@mail.example"));
					entity.addPart("uploaded", new FileBody(new File("/storage/sdcard/Pictures/GeoJot/GeoJot+ 2015-02-25 10_22_50.jpg")));

					httpPost.setEntity(entity);

					String username_password = Settings.http_username + ":" + Settings.http_password;
					// For example, user "u" and password "p" give "u:p", whose bytes encode to
					// "dTpw", so the header becomes "Basic dTpw". NO_WRAP stops the encoder from
					// adding a line break, which would break the header value.
					String basicAuth = "Basic " + Base64.encodeToString(username_password.getBytes(), Base64.NO_WRAP);
					httpPost.setHeader("Authorization", basicAuth);
					HttpResponse response = httpClient.execute(httpPost, localContext);
					// The reason phrase is returned for the message; onPostExecute tells success by
					// the status code, as a standard server answers a good upload with 200 "OK".
					statusCode = response.getStatusLine().getStatusCode();
					reasonPhrase = response.getStatusLine().getReasonPhrase();
				} catch (Exception e) {
					// Toasts have to be shown on the UI thread
					faActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(faActivity, "Error in HTTP Upload", Toast.LENGTH_LONG).show();
						}
					});
					Log.e(e.getClass().getName(), e.getMessage(), e);
					// With a null result onPostExecute shows nothing more, so the user sees only
					// this one error toast.
					reasonPhrase = null;
				} finally {
					httpClient.getConnectionManager().shutdown();
				}

				return reasonPhrase;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
			}

			@Override
			protected void onPostExecute(String result) {
				// A null result means doInBackground already showed its error toast.
				if (result != null)
					try {
						// Any 2xx counts as success. For example, 204 shows "File uploaded", while
						// 301 shows "File not uploaded - " followed by the server's reason phrase,
						// such as "Moved Permanently".
						Boolean success = statusCode >= 200 && statusCode < 300;
						if (success)
							Toast.makeText(faActivity, "File uploaded", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(faActivity, "File not uploaded - " + result, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(faActivity, "Error uploading file to Http", Toast.LENGTH_LONG).show();
						Log.e(e.getClass().getName(), e.getMessage(), e);
					}
			}
		}

	}
}
