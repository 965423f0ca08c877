/*
 * Top-level settings: the app-wide preferences, and the two entries of R.xml.ezviewer_pref that
 * open ViewerSettingActivity on its comic (setting_type 0) or text (setting_type 1) screen.
 */
package com.soltemex.easycomicviewerpro.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.soltemex.easycomicviewerpro.R;

@SuppressWarnings("deprecation")
public class EZViewerSettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new EZViewerFragment()).commit();
	}

	public static class EZViewerFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.ezviewer_pref);
		}
	}
}
