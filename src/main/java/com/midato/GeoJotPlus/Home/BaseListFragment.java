package com.midato.GeoJotPlus.Home;

import android.support.v4.app.ListFragment;

/**
 * Base of the list screens, the list counterpart of BaseFragment.
 */
public class BaseListFragment extends ListFragment {

}
