package com.dratara.base.gdpr;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import unnamed.R;

/**
 * Asks for consent to the app's use of online services; MainActivity opens it on every start until
 * the user agrees.
 */
public class ConsentActivity extends Activity {
	public static final String CONSENT_GIVEN_KEY = "consentGiven";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consent);
	}

	public void onAgreeTapped(View view) {
		// commit writes before finish, so the flag is already stored when the next screen reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(CONSENT_GIVEN_KEY, true).commit();
		finish();
	}
}
