package com.midato.GeoJotPlus.Home;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.midato.GeoJotPlus.R;

/**
 * Asks the user to rate the app once it has been installed for a number of days and started a
 * number of times. The counts live in their own SharedPreferences.
 */
public class RateThisApp {

	private static final String PREF_NAME = "RateThisApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static Config sConfig = new Config(7, 10);

	/**
	 * Sets the thresholds the dialog waits for.
	 */
	public static void init(Config config) {
		sConfig = config;
	}

	/**
	 * Counts a start and stores the install date on the first one.
	 */
	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		if (pref.getLong(KEY_INSTALL_DATE, 0) == 0) {
			editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		}
		editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.apply();
	}

	/**
	 * Shows the rate dialog when both thresholds are reached and the user has neither rated nor
	 * declined.
	 */
	public static void showRateDialogIfNeeded(final Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref.getBoolean(KEY_OPT_OUT, false)) {
			return;
		}
		long installDate = pref.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		int launchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
		if (System.currentTimeMillis() - installDate < sConfig.mCriteriaInstallDays * DAY_MILLIS
				|| launchTimes < sConfig.mCriteriaLaunchTimes) {
			return;
		}

		new AlertDialog.Builder(context)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rated once is enough
						setOptOut(context);
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName()));
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException ignored) {
							// No store app on the device
						}
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Start counting days and launches again
						SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
						editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
						editor.putInt(KEY_LAUNCH_TIMES, 0);
						editor.apply();
					}
				})
				.setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setOptOut(context);
					}
				})
				.show();
	}

	private static void setOptOut(Context context) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_OPT_OUT, true).apply();
	}

	/**
	 * The thresholds: days since install and number of starts.
	 */
	public static class Config {
		private final int mCriteriaInstallDays;
		private final int mCriteriaLaunchTimes;

		public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
			mCriteriaInstallDays = criteriaInstallDays;
			mCriteriaLaunchTimes = criteriaLaunchTimes;
		}
	}

}
