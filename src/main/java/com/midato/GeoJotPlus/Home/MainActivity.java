package com.midato.GeoJotPlus.Home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;

import com.midato.GeoJotPlus.Camera.CameraFragment;
import com.midato.GeoJotPlus.Camera.CameraRollFragment;
import com.midato.GeoJotPlus.Cloud.ServicesCloud;
import com.midato.GeoJotPlus.Forms.FormsFragment;
import com.midato.GeoJotPlus.MapLayers.CameraRollMapFragment;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.UserSettings.SettingsFragment;
import com.midato.GeoJotPlus.UserSettings.SettingsRegisterActivity;

import java.util.List;
import java.util.Locale;

public class MainActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	public static final String TAG = "MainActivity";
	/**
	 * These values are also the drawer positions. The licensing redirect relies on settings and
	 * help being the highest two.
	 */
	public static final int CAMERA_FRAGMENT = 0;
	public static final int CAMERA_ROLL_FRAGMENT = 1;
	public static final int MAP_FRAGMENT = 2;
	public static final int FORMS_FRAGMENT = 3;
	public static final int SETTINGS_FRAGMENT = 4;
	public static final int HELP_FRAGMENT = 5;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Settings is static and may not be loaded yet. It has to be loaded before the licensing
		// check and the title photo count read it.
		if( !Settings.settingsLoaded) {
			Settings.context = getApplicationContext();
			Settings.LoadSettings();
		}

		setContentView(R.layout.activity_main);
		// The drawer fragment is declared in activity_main, so it can only be found after
		// setContentView.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Nag rater initialization
		RateThisApp.init(new RateThisApp.Config(30,200));

        // Prepare the cloud services
        ServicesCloud.getInstance().prepare(this);

	}

	@Override
    public void onBackPressed() {
        // Back with the drawer closed opens the drawer. Only a back press while the drawer is open
        // gets the default behaviour.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            // Default back button behavior
            super.onBackPressed();
        } else {
            // Open drawer with back button
            mNavigationDrawerFragment.openDrawer();
        }
    }

	/**
	 * On restore the FragmentManager brings back the container fragment itself, so a new fragment
	 * is built only for a fresh selection.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position, boolean fromSavedInstanceState) {
		// This method will trigger on item Click of navigation menu
		// update the main content by replacing fragments
		if ( !fromSavedInstanceState ) {
			Fragment fragment;
			FragmentManager fragmentManager = getSupportFragmentManager();

			int new_position = position;

			// Force settings fragment if not registered or expired
			if( !Settings.isLicensed() || Settings.licenseIsExpired() ) {
				// When unlicensed or expired, positions 0-3 become settings and the registration
				// screen opens. For example, tapping Map (2) shows Settings. Settings (4) and Help
				// (5) stay reachable.
				if( new_position < SETTINGS_FRAGMENT ) { // Allow access to settings fragment and up so we can register or activate
					new_position = SETTINGS_FRAGMENT;

                    Intent intent = new Intent(this, SettingsRegisterActivity.class);
                    this.startActivity(intent);
				}

			}

			// Any position outside 0-5, such as -1 or 6, falls to the settings fragment.
			switch ( new_position ) {
				case CAMERA_FRAGMENT:
					fragment = CameraFragment.newInstance(new_position);
					break;

				case CAMERA_ROLL_FRAGMENT:
					fragment = CameraRollFragment.newInstance(new_position);
					break;

				case MAP_FRAGMENT:
					fragment = CameraRollMapFragment.newInstance(new_position);
					break;

				case FORMS_FRAGMENT:
					fragment = FormsFragment.newInstance(new_position);
					break;

				case HELP_FRAGMENT:
					fragment = HelpFragment.newInstance(new_position);
					break;

				case SETTINGS_FRAGMENT:
				default:
					fragment = SettingsFragment.newInstance(new_position);
			}

			// The title uses the redirected position, so it matches the fragment actually shown.
			// For an out-of-range position mTitle is left unchanged.
			updateTitleText(new_position);

			// update the main content by replacing fragments
			fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

	public void updateTitle(int position) {
		updateTitleText( position );

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(mTitle);
	}

	// Update title in action bar based on selected fragments
	public void updateTitleText(int position) {
		switch (position) {
			case CAMERA_FRAGMENT:
				mTitle = getString(R.string.GeoJot);
				break;

			case CAMERA_ROLL_FRAGMENT:
                // The count is added only when it is non-zero. For example, 12 photos gives "label
                // (12)" and 0 gives the plain label.
                if (Settings.photoList.getPhotoCount() > 0) {
                    mTitle = String.format(Locale.getDefault(), "%s (%d)", getString(R.string.camera_roll), Settings.photoList.getPhotoCount());
                } else {
                    mTitle = getString(R.string.camera_roll);
                }
				break;

			case MAP_FRAGMENT:
				mTitle = getString(R.string.map);
				break;

			case SETTINGS_FRAGMENT:
				mTitle = getString(R.string.settings);
				break;

			case FORMS_FRAGMENT:
				mTitle = getString(R.string.attributeLists);
				break;

			case HELP_FRAGMENT:
				mTitle = getString(R.string.help);
				break;
		}
	}

	void restoreActionBar() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setTitle(mTitle);
			actionBar.setDisplayShowHomeEnabled(false); // Don't show the icon in the action bar
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Give fragments derived directly from BaseFragment the first chance to handle the key
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for(Fragment frag : fragments){
            if (frag != null) {
                // Only the direct superclass is compared. A fragment extending a subclass of
                // BaseFragment is not offered the key. For a non-generic superclass the Type's
                // toString matches Class.toString ("class ...").
                if (frag.getClass().getGenericSuperclass().toString().equals(BaseFragment.class.toString())) {
                    boolean result = ((BaseFragment) frag).onKeyDown(keyCode, event);
                    // The first fragment that returns true consumes the key, and later fragments
                    // are not asked.
                    if ( result ) {
                        return true;
                    }
                }
            }
		}

		return super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// RateThisApp.onStart runs regardless of license state; only the dialog below is gated on
		// it.
		RateThisApp.onStart(this);
		if( !Settings.isLicensed() || Settings.licenseIsExpired() ) {
			// Don't show rate dialog
		}
		else{
			// Show the rate dialog only if the app is registered and not expired
			RateThisApp.showRateDialogIfNeeded(this);
		}
	}

	@Override
	protected void onResume() {
		// Reload settings if they are not loaded
		if (!Settings.settingsLoaded) {
			Settings.context = getApplicationContext();
			Settings.LoadSettings();
		}
		super.onResume();
	}

}
