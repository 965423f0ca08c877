/*
 * Shows one of two preference screens, picked once in onCreate from the "setting_type" extra and
 * swapped in as the whole content view. On the comic screen, some options enable or disable
 * others. The move-button switch controls the link to ButtonSettingsActivity. The status-bar
 * switch controls the clock/battery option. Both are set from stored values when the screen is
 * built and set again on each click. The text screen only points its background entry at
 * BackgroundColorActivity. An AppCompatDelegate is created on first use so this non-AppCompat
 * activity can still hand out a support ActionBar.
 */
package com.soltemex.easycomicviewerpro.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.R;

@SuppressWarnings("deprecation")
public class ViewerSettingActivity extends PreferenceActivity {
	
	public static final int FRAGMENT_COMIC_SETTINGS = 0;
	public static final int FRAGMENT_TXT_SETTINGS = 1;
	
	static final String TAG = "ComicViewerSettingActivity";
	
	private AppCompatDelegate mDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the comic screen when there are no extras. Bundle.getInt also returns 0
		// when extras exist without the key, and 0 equals FRAGMENT_COMIC_SETTINGS. Any non-zero
		// value, not just FRAGMENT_TXT_SETTINGS, opens the text screen.
		int type = FRAGMENT_COMIC_SETTINGS;
		Intent intent = getIntent();
		Bundle myBundle = intent.getExtras();
		if (myBundle != null) {
			type = myBundle.getInt("setting_type");
		}
		
		if (type == FRAGMENT_COMIC_SETTINGS) {
			// Display the fragment as the main content.
			getFragmentManager().beginTransaction().replace(android.R.id.content, new ComicViewerFragment()).commit();
		} else {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new TxtViewerFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation closes the screen. Every item, handled or not, is reported as consumed
		// because the method always returns true.
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	private AppCompatDelegate getDelegate ( )
    {
        // Created on first use and reused afterwards, so every caller gets the same delegate. No
        // callback is passed to it.
        if ( mDelegate == null )
            mDelegate = AppCompatDelegate.create ( this, null );

        return mDelegate;
    }

	public ActionBar getSupportActionBar ( )
    {
        return getDelegate ( ).getSupportActionBar ( );
    }
	
	/**
	 * Settings for the comic viewer.
	 */
	public static class ComicViewerFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
		private Preference go_button_setting, move_btn, statusbar, clockbattery;
		private Context mContext;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.comicviewer_pref);

			mContext = getActivity();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			move_btn = findPreference("pref_set_move_button");
			move_btn.setOnPreferenceClickListener(this);

			statusbar = findPreference("pref_set_display_statusbar");
			statusbar.setOnPreferenceClickListener(this);
			clockbattery = findPreference("pref_set_display_battery");
			// The starting enabled states follow the stored values, using the same defaults that
			// onPreferenceClick uses. Clock/battery is disabled while the status bar flag is on
			// (default off). The button-settings link follows the move-button flag (default on).
			if (prefs.getBoolean("pref_set_display_statusbar", false)) {
				clockbattery.setEnabled(false);
			}

			go_button_setting = findPreference("pref_go_move_button_settings");
			Intent setting_intent = new Intent(getActivity(), ButtonSettingsActivity.class);
			go_button_setting.setIntent(setting_intent);

			if(prefs.getBoolean("pref_set_move_button", true)){
				go_button_setting.setEnabled(true);
			}else{
				go_button_setting.setEnabled(false);
			}
		}

		/**
		 * Reads each flag back from SharedPreferences instead of keeping it in a field, so the
		 * enabled state follows whatever is stored. Returns false, so the click is not marked as
		 * handled here.
		 */
		public boolean onPreferenceClick(Preference preference) {
			if(preference.getKey().equals("pref_set_move_button")){
				boolean isChecked = preference.getSharedPreferences().getBoolean("pref_set_move_button", true);
				if(isChecked){
					go_button_setting.setEnabled(true);				
				}else{
					go_button_setting.setEnabled(false);				
				}
			}else if(preference.getKey().equals("pref_set_display_statusbar")){
				Toast.makeText(mContext, mContext.getResources().getString(R.string.pref_set_display_statusbar_summary), Toast.LENGTH_SHORT).show();
				boolean isChecked = preference.getSharedPreferences().getBoolean("pref_set_display_statusbar", false);
				if(!isChecked){
					clockbattery.setEnabled(true);				
				}else{
					clockbattery.setEnabled(false);				
				}
			}
			return false;
		}
	}
	
	
	public static class TxtViewerFragment extends PreferenceFragment {
		private Preference background;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.txtviewer_pref);
			
			Intent txtviewer_intent = new Intent(getActivity(), BackgroundColorActivity.class);
			background = findPreference("pref_set_txt_background");
			background.setIntent(txtviewer_intent);
		}
	}
}
