/*
 * Handles a file opened from outside the app. It reads the XML behind the intent's URI, classifies
 * it as a settings file or a form file, and shows one non-cancelable dialog that asks whether to
 * import it. Settings are applied through Settings.readSettingsXML. A form is parsed into an
 * AttributeList, given a name no existing list uses, saved, and made the default list. Every
 * dialog button finishes the activity, and RESULT_OK is set only when the import or save succeeds.
 */
package com.midato.GeoJotPlus.Forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FileAssociationActivity extends Activity {

	/**
	 * Kept as a field so onDestroy can dismiss the dialog if it is still on screen.
	 */
	private AlertDialog ad;
	/**
	 * The anonymous click listeners use this reference to finish the activity.
	 */
	private Activity myActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load program settings
		if (!Settings.settingsLoaded) {
			// Settings.context is set before LoadSettings runs, so loading has a context to work
			// with.
			Settings.context = getApplicationContext();
			Settings.LoadSettings();
		}

		myActivity = this;

		Intent intent = getIntent();

		// determine the path of the file that initiated this intent
		Uri mUri = intent.getData();

		// The file name is used only on the form path, to build a default list name.
		String fileName = mUri.getLastPathSegment();

		ad = new AlertDialog.Builder(this).create();

		ad.setIcon(R.drawable.icon);
		ad.setCancelable(false);
		ad.setTitle(R.string.GeoJot);

		boolean isSettings = false;
		boolean isForm = false;

		final Document doc = Settings.readXMLfile(myActivity, mUri);

		if (doc != null) {
			NodeList settings_list = doc
					.getElementsByTagName("GeoJotSettings");
			NodeList forms_list = doc
					.getElementsByTagName("AttributeListPickCollection");

			// A document containing both root tags is treated as settings, because isSettings is
			// tested before isForm below.
			if (settings_list != null && settings_list.getLength() > 0) {
				isSettings = true;
			} else {
				isSettings = false;
			}

			if (forms_list != null && forms_list.getLength() > 0) {
				isForm = true;
			} else {
				isForm = false;
			}
		}

		// This branch is taken when the file could not be parsed or contains neither recognised
		// tag.
		if (doc == null || !(isSettings || isForm)) {

			ad.setMessage("Error: Could not read from file");
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myActivity.finish();
						}
					});

		} else if (isSettings) {
			// this is a settings file

			ad.setMessage("Import GeoJot+ Settings?");

			ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							boolean res = Settings.readSettingsXML(doc);

							if (res) {
								Toast.makeText(getApplicationContext(),
										"GeoJot+ Settings Imported!!",
										Toast.LENGTH_LONG).show();

								setResult(RESULT_OK, getIntent());
							} else {
								Toast.makeText(
										getApplicationContext(),
										"Error: Could not import settings",
										Toast.LENGTH_LONG).show();
							}

							myActivity.finish();
						}
					});

			ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myActivity.finish();
						}
					});

		} else {

			// this is a form file

			// determine the list name from the file name
			String listName;
			// For example, "survey.gseal" gives "survey". Because lastIndexOf is used, "a.b.gseal"
			// gives "a.b".
			if (fileName.contains(".gseal")) {
				listName = fileName.substring(0, fileName.lastIndexOf('.'));
			} else {
				listName = "New Form";
			}

			// determine a new list name to avoid overwriting any existing list
			// names
			final AttributeList newList = new AttributeList(listName);
			boolean validList = newList.readFromDoc(doc);

			// When the document parses, the name stored in the form replaces the one derived from
			// the file name.
			if (validList) {
				listName = newList.getFileName();
			}

			final List<String> lists = AttributeList.getAllLists(this);
			String tempName = listName;
			int i = 1;
			// The suffix is always appended to the base name. If "survey" and "survey-1" already
			// exist, the result is "survey-2".
			while (lists.contains(tempName)) {
				tempName = listName + '-' + i++;
			}

			final String newName = tempName;

			final FileAssociationActivity activity = this;

			if (validList) {
				ad.setMessage("Add New GeoJot+ Form '" + newName + "'?");
				ad.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(android.R.string.yes), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								boolean res = newList.saveList(activity,
										newName);

								if (res) {
									Toast.makeText(getApplicationContext(),
											"GeoJot+ Form Saved!!",
											Toast.LENGTH_LONG).show();

									// The newly saved form becomes the default list, and settings
									// are persisted so the choice survives a restart.
									Settings.DefaultList = newName;
									Settings.SaveSettings();

									setResult(RESULT_OK, getIntent());
								} else {
									Toast.makeText(
											getApplicationContext(),
											"Error: Could not save form",
											Toast.LENGTH_LONG).show();
								}

								myActivity.finish();
							}
						});

				ad.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(android.R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								myActivity.finish();
							}
						});
			} else {
				ad.setMessage("Error: Could not read GeoJot+ form");
				ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								myActivity.finish();
							}
						});
			}
		}

		ad.show();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving its window when the activity is
		// destroyed while the dialog is showing.
		if (ad != null && ad.isShowing()) {
			ad.dismiss();
		}
		super.onDestroy();
	}

}
