/*
 * Starts the app through the launcher intent and splash activity, then checks the drawer's entry
 * count, the unlicensed camera tap and the help page. startApp is shared with AppStart. drawer and
 * tap reach the navigation list and idle the main looper after a tap so its fragment change is in
 * place.
 */
package com.midato.GeoJotPlus.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.UserSettings.SettingsFragment;
import com.midato.GeoJotPlus.UserSettings.SettingsRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the app as the launcher does and returns the main screen the splash opens. */
	static MainActivity startApp() throws InterruptedException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = null;
		// The splash's next activity may not be started at once, so this polls up to 100 times,
		// 100 ms apart (about 10 seconds), running the main looper each time; a null result after
		// that fails the assert below.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("splash never started the main screen", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The main screen is built from the intent the splash started, so it gets whatever extras
		// the splash put in it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static ListView drawer(MainActivity main) {
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}

	private static void tap(MainActivity main, int position) {
		ListView list = drawer(main);
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherReachesMainActivityWithSixDrawerEntries() throws Exception {
		// Six entries are expected in the navigation drawer.
		assertEquals(6, drawer(startApp()).getAdapter().getCount());
	}

	@Test
	public void unlicensedCameraTapShowsSettingsAndRegistration() throws Exception {
		MainActivity main = startApp();
		// Intents queued during startup are cleared, so the next one read is the one the camera
		// tap started.
		shadowOf(main).clearNextStartedActivities();
		tap(main, MainActivity.CAMERA_FRAGMENT);
		// Without a licence, the camera tap is expected to show the settings screen and also start
		// registration.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
		assertEquals(SettingsRegisterActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpShowsItsPage() throws Exception {
		MainActivity main = startApp();
		tap(main, MainActivity.HELP_FRAGMENT);
		WebView web = (WebView) main.findViewById(R.id.webView);
		assertEquals("file:///android_asset/help/Android-HelpHome.html", shadowOf(web).getLastLoadedUrl());
	}
}
