/*
 * Fills the info layout's version line with the app name followed by the installed version name,
 * read from the package manager.
 */
package com.dratara.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import unnamed.R;

/**
 * The info screen: the app's name, its version and the credits of the built-in music.
 */
public class InfoActivity extends Activity {
	private static String logTag = "InfoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		// Stays empty if the lookup fails, so the line then reads the app name and a trailing
		// space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}

		((TextView) findViewById(R.id.infoVersion)).setText(getString(R.string.app_name) + " " + version);
	}
}
