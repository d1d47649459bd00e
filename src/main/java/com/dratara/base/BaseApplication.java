package com.dratara.base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import unnamed.R;

/**
 * Creates the notification channel that all of the app's notifications are posted to and sets up
 * the image loader of the player's cover.
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// NotificationChannel exists only from API 26; below that, notifications are posted
		// without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// PlayerActivity posts to "InformationChannel", so the two ids must match.
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					"InformationChannel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
}
