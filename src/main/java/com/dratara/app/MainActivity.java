package com.dratara.app;

import android.os.Bundle;

import eu.telnovel.sunrisealarm.SettingsActivity;

import unnamed.BaseTipDialog;
import unnamed.RateTipDialog;
import unnamed.TooltipStore;

/**
 * The launcher: the night clock of the base, with the alarm list as its settings screen. It also
 * counts the app's starts and asks for a rating once.
 */
public class MainActivity extends com.dratara.base.MainActivity {
	private static String appStartsKey = "app_starts";
	// The rate tip is shown on this start only, so a user is asked once and not on the first days.
	private static int rateTipStart = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreation (rotation) is not a new start.
		if (savedInstanceState == null) {
			TooltipStore starts = new TooltipStore(getTooltipPreferences());
			// The count is raised before it is read, so the first start reads 1 and the fifth
			// start reads 5.
			starts.incrementShowCount(appStartsKey);

			// The tip is checked on the fifth start only. If another tip is showing then, the rate
			// tip is never offered on any later start.
			if (starts.getShowCount(appStartsKey) == rateTipStart && !BaseTipDialog.isShowing(this)) {
				try {
					// A refused tip is only logged, and this start goes on as usual.
					new RateTipDialog(this).show();
				} catch (BaseTipDialog.TipException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected Class getSettingsActivity() {
		return SettingsActivity.class;
	}
}
