/*
 * Reads and writes the app's settings as separate keys in the default SharedPreferences for the
 * given Context. Each setting has a static getter, and many also have a matching setter. Each
 * getter passes its own default, so a key that was never written still yields a defined value.
 * Each setter opens an editor, puts one key and commits it before returning. Six numbered move
 * buttons share two key families, and a switch on the button number picks the key. The class keeps
 * no state of its own: every call goes back to the preferences store.
 */
package com.soltemex.easycomicviewerpro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 * All members that do work are static, and the public constructor sets nothing, so an instance
 * carries no settings.
 */
public class Preference {
	
	public Preference() {
	}

	/**
	 * Stored values for a move button's action. When nothing is stored, getMoveBtnAction returns
	 * PREV for buttons 1 to 3 and NEXT for buttons 4 to 6.
	 */
	public static final int MOVE_ACTION_NEXT = 0;
	public static final int MOVE_ACTION_PREV = 1;

	/**
	 * Button numbers accepted by the move-button methods. Each one maps to its own
	 * pref_move_N_btn_action and pref_move_N_btn_visible keys, so a constant's value must stay
	 * equal to the N in its keys.
	 */
	public static final int MOVE_BTN_1 = 1;
	public static final int MOVE_BTN_2 = 2;
	public static final int MOVE_BTN_3 = 3;
	public static final int MOVE_BTN_4 = 4;
	public static final int MOVE_BTN_5 = 5;
	public static final int MOVE_BTN_6 = 6;
	

	/**
	 * Returns true when the key has never been written, and no setter for it appears here.
	 */
	public static boolean getPrefFitScreen(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_set_fit_screen", true);
		return ret;
	}

	public static boolean getGoDirectComicViewerFlag(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_go_direct_viewer", false);
		return ret;
	}

	/**
	 * commit writes synchronously, so a later getGoDirectComicViewerFlag on the same preferences
	 * sees the new value at once.
	 */
	public static void setGoDirectComicViewerFlag(Context context, boolean val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putBoolean("pref_go_direct_viewer", val);
		editor.commit();
	}

	/**
	 * Defaults to true. Both this method and setHardwareAccelator must spell the key the same way,
	 * or writes and reads would reach different entries.
	 */
	public static boolean getHardwareAccelator(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_hardware_accelator", true);
		return ret;
	}

	public static void setHardwareAccelator(Context context, boolean val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putBoolean("pref_hardware_accelator", val);
		editor.commit();
	}

	public static boolean getHelpLayoutStatus(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_help_layout", false);
		return ret;
	}
	
	public static void setHelpLayoutStatus(Context context, boolean val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putBoolean("pref_help_layout", val);
		editor.commit();		
	}

	/**
	 * Falls back to Utilities.BACKLIGHT_DEFAULT_VAL when nothing is stored. setViewerBacklightVal
	 * stores any int it is given, with no range check here.
	 */
	public static int getViewerBacklightVal(Context context) {
		int ret = PreferenceManager.getDefaultSharedPreferences(context).getInt("backlight_val", Utilities.BACKLIGHT_DEFAULT_VAL);
		return ret;
	}
	
	public static void setViewerBacklightVal(Context context, int val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putInt("backlight_val", val);
		editor.commit();		
	}
	
	/**
	 * Reads the stored action for buttons 1 to 6. With nothing stored, button 2 yields
	 * MOVE_ACTION_PREV (1) and button 5 yields MOVE_ACTION_NEXT (0). Any other btnNum matches no
	 * case and returns the initial 0, which is the same value as MOVE_ACTION_NEXT.
	 */
	public static int getMoveBtnAction(Context context, int btnNum) {
		int ret = 0;
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		
		switch(btnNum) {
		case MOVE_BTN_1:
			ret = setting.getInt("pref_move_1_btn_action", MOVE_ACTION_PREV);
			break;
		case MOVE_BTN_2:
			ret = setting.getInt("pref_move_2_btn_action", MOVE_ACTION_PREV);
			break;
		case MOVE_BTN_3:
			ret = setting.getInt("pref_move_3_btn_action", MOVE_ACTION_PREV);
			break;
		case MOVE_BTN_4:
			ret = setting.getInt("pref_move_4_btn_action", MOVE_ACTION_NEXT);
			break;
		case MOVE_BTN_5:
			ret = setting.getInt("pref_move_5_btn_action", MOVE_ACTION_NEXT);
			break;
		case MOVE_BTN_6:
			ret = setting.getInt("pref_move_6_btn_action", MOVE_ACTION_NEXT);
			break;
		}		
		
		return ret;
	}

	/**
	 * Only the key for the matching button is put. A btnNum outside 1 to 6 puts nothing, so commit
	 * saves an empty edit and no setting changes.
	 */
	public static void setMoveBtnAction(Context context, int btnNum, int val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		
		switch(btnNum) {
		case MOVE_BTN_1:
			editor.putInt("pref_move_1_btn_action", val);
			break;
		case MOVE_BTN_2:
			editor.putInt("pref_move_2_btn_action", val);
			break;
		case MOVE_BTN_3:
			editor.putInt("pref_move_3_btn_action", val);
			break;
		case MOVE_BTN_4:
			editor.putInt("pref_move_4_btn_action", val);
			break;
		case MOVE_BTN_5:
			editor.putInt("pref_move_5_btn_action", val);
			break;
		case MOVE_BTN_6:
			editor.putInt("pref_move_6_btn_action", val);
			break;
		}		
		
		editor.commit();
	}

	/**
	 * Defaults differ by button: with nothing stored, only buttons 2 and 4 are visible. A btnNum
	 * outside 1 to 6 falls through the switch and returns the initial false.
	 */
	public static boolean getMoveBtnVisible(Context context, int btnNum) {
		boolean ret = false;
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		
		switch(btnNum) {
		case MOVE_BTN_1:
			ret = setting.getBoolean("pref_move_1_btn_visible", false);
			break;
		case MOVE_BTN_2:
			ret = setting.getBoolean("pref_move_2_btn_visible", true);
			break;
		case MOVE_BTN_3:
			ret = setting.getBoolean("pref_move_3_btn_visible", false);
			break;
		case MOVE_BTN_4:
			ret = setting.getBoolean("pref_move_4_btn_visible", true);
			break;
		case MOVE_BTN_5:
			ret = setting.getBoolean("pref_move_5_btn_visible", false);
			break;
		case MOVE_BTN_6:
			ret = setting.getBoolean("pref_move_6_btn_visible", false);
			break;
		}
		return ret;
	}

	/**
	 * Uses the same button-to-key mapping as getMoveBtnVisible. An unknown btnNum leaves every
	 * visibility key unchanged.
	 */
	public static void setMoveBtnVisible(Context context, int btnNum, boolean val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		
		switch(btnNum) {
		case MOVE_BTN_1:
			editor.putBoolean("pref_move_1_btn_visible", val);
			break;
		case MOVE_BTN_2:
			editor.putBoolean("pref_move_2_btn_visible", val);
			break;
		case MOVE_BTN_3:
			editor.putBoolean("pref_move_3_btn_visible", val);
			break;
		case MOVE_BTN_4:
			editor.putBoolean("pref_move_4_btn_visible", val);
			break;
		case MOVE_BTN_5:
			editor.putBoolean("pref_move_5_btn_visible", val);
			break;
		case MOVE_BTN_6:
			editor.putBoolean("pref_move_6_btn_visible", val);
			break;
		}
		editor.commit();
	}
	
	/**
	 * Read-only here and true by default. Any writer must use this exact key.
	 */
	public static boolean getDisplayMenuBtn(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_set_display_menu_btn", true);
		return ret;
	}
	
	/**
	 * Returns 40 when unset. The unit is whatever callers pass to setFontSize, because this class
	 * does not interpret the number.
	 */
	public static int getFontSize(Context context) {
		int ret = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_font_size", 40);
		return ret;
	}

	public static void setFontSize(Context context, int val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putInt("pref_font_size", val);
		editor.commit();
	}
	
	/**
	 * Returns index 0 when no font type has been stored.
	 */
	public static int getFontType(Context context) {
		int ret = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_font_type", 0);
		return ret;
	}

	public static void setFontType(Context context, int val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putInt("pref_font_type", val);
		editor.commit();
	}

	/**
	 * true selects night and false selects day, which is also the result before setIsNight has
	 * ever been called.
	 */
	public static boolean getIsNight(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_day_night", false);
		return ret;
	}

	public static void setIsNight(Context context, boolean bNight) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putBoolean("pref_day_night", bNight);
		editor.commit();
	}

	/**
	 * Defaults to true. There is no setter for it in this class.
	 */
	public static boolean getIsTxtViewerAnimation(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_set_txt_animation", true);
		return ret;
	}
	
	/**
	 * The key mixes case as pref_background_Index. The getter and setter match it exactly, and a
	 * key differing only in case would be a separate entry. Defaults to 1.
	 */
	public static int getBackgroundIndex(Context context) {
		int ret = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_background_Index", 1);
		return ret;
	}

	public static void setBackgroundIndex(Context context, int val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putInt("pref_background_Index", val);
		editor.commit();
	}

	/**
	 * Returns false when the status bar key has never been written.
	 */
	public static boolean getTxtViewerStatusBar(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_set_txtviewer_display_statusbar", false);
		return ret;
	}
	
	/**
	 * Returns false until setUseSystemFont stores true.
	 */
	public static boolean getUseSystemFont(Context context) {
		boolean ret = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_set_system_font", false);
		return ret;
	}

	public static void setUseSystemFont(Context context, boolean val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putBoolean("pref_set_system_font", val);
		editor.commit();
	}
	
	/**
	 * Returns the literal default string until setAdsDate stores one. The stored string is
	 * returned exactly as it was saved, without parsing.
	 */
	public static String getAdsDate(Context context) {
		String ret = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_ads_date", "0000/00/00");
		return ret;
	}
	
	public static void setAdsDate(Context context, String date) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putString("pref_ads_date", date);
		editor.commit();
	}
	
	/**
	 * Returns -1 until setAdsHour has stored a value. setAdsHour accepts any int, so this method
	 * does not bound the result.
	 */
	public static int getAdsHour(Context context) {
		int ret = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_ads_hour", -1);
		return ret;
	}
	
	public static void setAdsHour(Context context, int val) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = setting.edit();
		editor.putInt("pref_ads_hour", val);
		editor.commit();
	}
}
