package com.dratara.base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import unnamed.R;

/**
 * Creates the notification channel that all of the app's notifications are posted to.
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					"InformationChannel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
}
