/*
 * Drives the forms screens end to end: creating, renaming and deleting forms, adding fields and
 * pick-list values, moving a field, export and import, name checks and locked forms. Each test
 * starts from the main activity with a licence set and the forms drawer entry tapped. It then acts
 * through menus, list taps and the latest alert dialog, and checks results by reading the saved
 * form files back with AttributeList. typeAndOk is the shared step for every dialog, and open
 * follows a list tap into the activity it starts. reset runs both before and after each test, so
 * static state from one test cannot reach the next.
 */
package com.midato.GeoJotPlus.Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Home.MainActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.TestData;
import com.midato.GeoJotPlus.Tools.FileBrowserActivity;
import com.midato.GeoJotPlus.Tools.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FormsScreensTest {
	/**
	 * ADD, IMPORT and EXPORT are options-menu item ids. EDIT, DELETE and MOVE_UP are context-menu
	 * item ids passed through contextItem.
	 */
	private static final int ADD = 11, IMPORT = 12, EXPORT = 13, EDIT = 1, DELETE = 2, MOVE_UP = 3;
	private MainActivity main;
	private FormsFragment forms;

	@Before
	public void openForms() throws Exception {
		// reset also runs first, since an earlier test class may have left the broadcast manager
		// or the licence statics set.
		reset();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Behind the licence check: the licence is set in memory only, then drawer entry 3 is tapped
		TestData.licensed();
		ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// The drawer row at FORMS_FRAGMENT is tapped, and idle lets the fragment change commit
		// before the container is read.
		drawer.performItemClick(drawer.getChildAt(MainActivity.FORMS_FRAGMENT), MainActivity.FORMS_FRAGMENT, 0);
		idle();
		forms = (FormsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@After
	public void reset() throws Exception {
		// The support library keeps its LocalBroadcastManager, bound to the first test's application, in a static
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the static instance cleared, the next lookup creates a manager bound to the current
		// application.
		instance.set(null, null);
		// Back to unloaded settings and no licence, the state a fresh start sees.
		Settings.settingsLoaded = false;
		Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
		Settings.licenseExpire = null;
	}

	@Test
	public void formIsCreatedGivenFieldAndValueRenamedAndDeleted() {
		shadowOf(main).clickMenuItem(ADD);
		assertTrue(typeAndOk("Trees"));
		// getAllLists is checked after each step to confirm the change reached storage, not just
		// the screen.
		assertEquals(Collections.singletonList("Trees"), AttributeList.getAllLists(main));

		Activity editor = open(main, forms.getListView(), AttributesActivity.class);
		shadowOf(editor).clickMenuItem(ADD);
		assertTrue(typeAndOk("Species"));
		assertEquals("Species", read("Trees").getAttributes().get(0).getName());

		ListView fields = (ListView) editor.findViewById(android.R.id.list);
		Activity values = open(editor, fields, ValuesActivity.class);
		shadowOf(values).clickMenuItem(ADD);
		assertTrue(typeAndOk("Oak"));
		assertEquals("Oak", read("Trees").getAttributes().get(0).getValues().get(0).getName());

		// contextItem gives row 0 as menu info, so EDIT and DELETE act on the first form, the only
		// one here.
		forms.onContextItemSelected(contextItem(EDIT, 0));
		assertTrue(typeAndOk("Forest"));
		assertEquals(Collections.singletonList("Forest"), AttributeList.getAllLists(main));
		assertEquals("Oak", read("Forest").getAttributes().get(0).getValues().get(0).getName());

		forms.onContextItemSelected(contextItem(DELETE, 0));
		// The delete dialog has no text box, so null just presses OK.
		assertTrue(typeAndOk(null));
		assertTrue(AttributeList.getAllLists(main).isEmpty());
	}

	@Test
	public void fieldMovedUpOpensItsOwnPickList() {
		shadowOf(main).clickMenuItem(ADD);
		assertTrue(typeAndOk("Trees"));
		AttributesActivity editor = (AttributesActivity) open(main, forms.getListView(), AttributesActivity.class);
		// Species is added at index 0 and Height at index 1.
		for (String field : new String[]{"Species", "Height"}) {
			shadowOf(editor).clickMenuItem(ADD);
			assertTrue(typeAndOk(field));
		}
		((AttributesActivity.AttributesFragment) editor.getSupportFragmentManager().findFragmentById(android.R.id.content))
				.onContextItemSelected(contextItem(MOVE_UP, 1));

		Activity values = open(editor, (ListView) editor.findViewById(android.R.id.list), ValuesActivity.class);
		assertEquals("Height", ((TextView) values.findViewById(R.id.subscreenTitle)).getText().toString());
		shadowOf(values).clickMenuItem(ADD);
		assertTrue(typeAndOk("Tall"));
		AttributeList trees = read("Trees");
		assertEquals("Height", trees.getAttributes().get(0).getName());
		assertEquals("Tall", trees.getAttributes().get(0).getValues().get(0).getName());
		assertTrue(trees.getAttributes().get(1).getValues().isEmpty());
	}

	@Test
	public void exportedFormIsImportedUnderFreeName() {
		shadowOf(main).clickMenuItem(ADD);
		assertTrue(typeAndOk("Trees"));
		shadowOf(main).clickMenuItem(EXPORT);
		assertTrue(typeAndOk(null));
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Export is expected to write the form as Trees.gseal in the public Downloads folder.
		assertTrue(new File(downloads, "Trees.gseal").exists());

		shadowOf(main).clickMenuItem(IMPORT);
		Intent browse = shadowOf(main).getNextStartedActivity();
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		ListView files = (ListView) browser.findViewById(R.id.fileBrowserList);
		// The exported file is expected as the last entry of the browser list.
		int last = files.getAdapter().getCount() - 1;
		assertEquals("Trees.gseal", files.getAdapter().getItem(last));
		files.performItemClick(null, last, last);
		// The browser's result intent is handed back to main as if the user returned from it. idle
		// lets main handle it and start FileAssociationActivity.
		shadowOf(main).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		idle();

		Robolectric.buildActivity(FileAssociationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertTrue(typeAndOk(null));
		// Importing a name already in use is expected to take the free name with a -1 suffix and
		// make it the default form.
		assertEquals(Arrays.asList("Trees", "Trees-1"), AttributeList.getAllLists(main));
		assertEquals("Trees-1", Settings.DefaultList);
	}

	@Test
	public void blankAndDuplicateNamesAreRefused() {
		shadowOf(main).clickMenuItem(ADD);
		assertTrue(typeAndOk("Trees"));
		shadowOf(main).clickMenuItem(ADD);
		// A refused name keeps the dialog open, so typeAndOk returns false, and the latest toast
		// carries the reason.
		assertFalse(typeAndOk("  "));
		assertEquals(main.getString(R.string.NameCannotBeBlank), ShadowToast.getTextOfLatestToast());
		assertFalse(typeAndOk("Trees"));
		assertEquals(main.getString(R.string.NameAlreadyInUse), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("Trees"), AttributeList.getAllLists(main));
	}

	@Test
	public void lockedFormClosesOnlyThroughItsNotice() throws Exception {
		shadowOf(main).clickMenuItem(ADD);
		assertTrue(typeAndOk("Trees"));
		File file = main.getFileStreamPath("Trees.gseal");
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The saved file holds a Locked attribute, so swapping 0 for 1 in the text locks the form
		// without any screen for it.
		Files.write(file.toPath(), xml.replace("Locked=\"0\"", "Locked=\"1\"").getBytes(StandardCharsets.UTF_8));

		Activity editor = open(main, forms.getListView(), AttributesActivity.class);
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.list_locked), shadowOf(notice).getMessage());
		// Back must leave the notice showing; only its OK button may finish the editor.
		notice.onBackPressed();
		assertTrue(notice.isShowing());
		assertTrue(typeAndOk(null));
		assertTrue(editor.isFinishing());
	}

	/**
	 * Runs pending main-looper work so dialogs, fragment commits and started activities are in
	 * place before the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text (when given) into the latest dialog's first text box, presses OK and tells whether the dialog closed. */
	private static boolean typeAndOk(String text) {
		// The first idle makes sure a dialog posted by the last action exists; the second lets the
		// click's handlers run before isShowing is read.
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			firstEditText(dialog.getWindow().getDecorView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return !dialog.isShowing();
	}

	/**
	 * Depth-first search in child order, returning the first EditText found or null when the tree
	 * has none.
	 */
	private static EditText firstEditText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the first row of list and starts the screen it opens. */
	private static Activity open(Activity from, ListView list, Class<? extends Activity> screen) {
		// The started intent must name the expected screen before the activity is built from it,
		// so a wrong screen fails here.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		Activity started = Robolectric.buildActivity(screen, next).setup().get();
		idle();
		return started;
	}

	/**
	 * getMenuInfo is overridden so onContextItemSelected sees an AdapterContextMenuInfo with
	 * position and id both set to row, as a long press on that row would give; the view is null.
	 */
	private static RoboMenuItem contextItem(int id, final int row) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
	}

	/**
	 * A new AttributeList is read from the saved file, so asserts see what was stored rather than
	 * what the screen holds.
	 */
	private AttributeList read(String name) {
		AttributeList list = new AttributeList(name);
		list.readFromFile(main, name);
		return list;
	}
}
