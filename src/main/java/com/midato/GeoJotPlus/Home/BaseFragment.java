package com.midato.GeoJotPlus.Home;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/**
 * Base of the drawer screens that take key presses. MainActivity offers each key to the fragments
 * derived directly from this class before handling it itself.
 */
public class BaseFragment extends Fragment {

	/**
	 * @return true when the key was consumed. The default consumes nothing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
