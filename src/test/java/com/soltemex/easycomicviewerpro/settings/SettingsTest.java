/*
 * Drives the settings screens under Robolectric. These are the top-level preference screen, the
 * comic and text screens of ViewerSettingActivity (chosen by the "setting_type" extra),
 * ButtonSettingsActivity with its per-button dialogs and its hand switch, and
 * BackgroundColorActivity's colour grid. Entries are tapped through the preference fragment's
 * ListView as a user would tap them. Results are read back from the default SharedPreferences, the
 * Preference helper, the started intents and the drawn views. The helpers at the end locate the
 * fragment, its entries, the dialog just shown and the resource each image was loaded from.
 */
package com.soltemex.easycomicviewerpro.settings;

import static com.soltemex.easycomicviewerpro.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.utils.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, the move-button settings and the background colour. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Shared preferences the screens read and write; tests set values here before building a
	 * screen so it starts in a known state.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void topLevelEntriesOpenComicAndTextScreens() {
		Activity top = Robolectric.buildActivity(EZViewerSettingActivity.class).setup().get();
		idle(0);
		// tap returns the intent the entry started. The comic entry is expected to pass
		// setting_type 0, and the text entry setting_type 1.
		Intent comic = tap(top, "pref_go_comic_settings");
		assertEquals(ViewerSettingActivity.class.getName(), comic.getComponent().getClassName());
		assertEquals(0, comic.getIntExtra("setting_type", -1));
		Intent text = tap(top, "pref_go_txt_settings");
		assertEquals(1, text.getIntExtra("setting_type", -1));

		// The same activity class shows a different fragment depending on setting_type.
		assertTrue(fragment(open(comic)) instanceof ViewerSettingActivity.ComicViewerFragment);
		Activity textScreen = open(text);
		assertTrue(fragment(textScreen) instanceof ViewerSettingActivity.TxtViewerFragment);
		assertEquals(BackgroundColorActivity.class.getName(),
				tap(textScreen, "pref_set_txt_background").getComponent().getClassName());
	}

	@Test
	public void comicScreenSwitchesEnableTheirLinks() {
		// Both switches are stored before the screen opens, so the entries that depend on them
		// must start disabled.
		prefs.edit().putBoolean("pref_set_move_button", false).putBoolean("pref_set_display_statusbar", true).commit();
		Activity screen = open(new Intent(app, ViewerSettingActivity.class).putExtra("setting_type", 0));
		assertFalse(pref(screen, "pref_go_move_button_settings").isEnabled());
		assertFalse(pref(screen, "pref_set_display_battery").isEnabled());
		// tap still clicks the disabled row, and null proves nothing was started from it.
		assertNull("a disabled link opens nothing", tap(screen, "pref_go_move_button_settings"));

		tap(screen, "pref_set_move_button");
		assertTrue(prefs.getBoolean("pref_set_move_button", false));
		assertTrue(pref(screen, "pref_go_move_button_settings").isEnabled());
		assertEquals(ButtonSettingsActivity.class.getName(),
				tap(screen, "pref_go_move_button_settings").getComponent().getClassName());
		tap(screen, "pref_set_display_statusbar");
		assertTrue(pref(screen, "pref_set_display_battery").isEnabled());
		// Turning the status bar on is expected to show its summary text as a toast.
		assertEquals(app.getString(R.string.pref_set_display_statusbar_summary), ShadowToast.getTextOfLatestToast());

		tap(screen, "pref_set_move_button");
		assertFalse(pref(screen, "pref_go_move_button_settings").isEnabled());
		tap(screen, "pref_set_display_statusbar");
		assertFalse(pref(screen, "pref_set_display_battery").isEnabled());

		// After clearing, both dependent entries are enabled, so the two switches must default to
		// on.
		prefs.edit().clear().commit();
		Activity fresh = open(new Intent(app, ViewerSettingActivity.class).putExtra("setting_type", 0));
		assertTrue("defaults", pref(fresh, "pref_go_move_button_settings").isEnabled());
		assertTrue(pref(fresh, "pref_set_display_battery").isEnabled());
	}

	@Test
	public void moveButtonDialogsShowStoredValuesAndSave() {
		// Button 3 is stored as next and visible. Button 1 is left unset, and its expected prev
		// and unchecked images are therefore the defaults.
		Preference.setMoveBtnAction(app, 3, Preference.MOVE_ACTION_NEXT);
		Preference.setMoveBtnVisible(app, 3, true);
		ButtonSettingsActivity screen = Robolectric.buildActivity(ButtonSettingsActivity.class).setup().get();
		assertEquals(R.drawable.ic_btn_next, image(screen, R.id.viewer_btn_image_3));
		assertEquals(R.drawable.check_on, image(screen, R.id.viewer_btn_check_3));
		assertEquals(R.drawable.ic_btn_prev, image(screen, R.id.viewer_btn_image_1));
		assertEquals(R.drawable.check_off, image(screen, R.id.viewer_btn_check_1));

		int[] buttons = {R.id.viewer_btn_1, R.id.viewer_btn_2, R.id.viewer_btn_3, R.id.viewer_btn_4, R.id.viewer_btn_5, R.id.viewer_btn_6};
		// For each of the six buttons, the dialog title is "Button n". The radio choice follows
		// the stored action, with 0 checking next and anything else checking prev, and the
		// checkbox follows the stored visibility.
		for (int n = 1; n <= 6; n++) {
			Dialog dialog = openButtonDialog(screen, buttons[n - 1]);
			assertEquals("Button " + n, shadowOf(dialog).getTitle().toString());
			assertEquals(Preference.getMoveBtnAction(app, n) == 0, ((RadioButton) dialog.findViewById(R.id.radioButton_next)).isChecked());
			assertEquals(Preference.getMoveBtnAction(app, n) != 0, ((RadioButton) dialog.findViewById(R.id.radioButton_prev)).isChecked());
			assertEquals(Preference.getMoveBtnVisible(app, n), ((CheckBox) dialog.findViewById(R.id.visible_checkbox)).isChecked());
			// Cancelling and idling closes this dialog, so the next getLatestDialog returns the
			// one opened for the following button.
			dialog.cancel();
			idle(0);
		}

		// Button 3 is flipped to prev and hidden. Save must close the dialog, store both values
		// and redraw the button's two images.
		Dialog dialog = openButtonDialog(screen, R.id.viewer_btn_3);
		((RadioButton) dialog.findViewById(R.id.radioButton_prev)).performClick();
		((CheckBox) dialog.findViewById(R.id.visible_checkbox)).performClick();
		dialog.findViewById(R.id.btn_save).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		assertEquals(Preference.MOVE_ACTION_PREV, Preference.getMoveBtnAction(app, 3));
		assertFalse(Preference.getMoveBtnVisible(app, 3));
		assertEquals(R.drawable.ic_btn_prev, image(screen, R.id.viewer_btn_image_3));
		assertEquals(R.drawable.check_off, image(screen, R.id.viewer_btn_check_3));
	}

	@Test
	public void menuMovesButtonGroupToOtherHand() {
		ButtonSettingsActivity screen = Robolectric.buildActivity(ButtonSettingsActivity.class).setup().get();
		View group = screen.findViewById(R.id.btn_group_layout);
		TextView hand = screen.findViewById(R.id.hand_type);
		assertEquals(app.getString(R.string.button_settings_activity_righthand), hand.getText().toString());
		// Masking with HORIZONTAL_GRAVITY_MASK compares only the left/right bits, so any vertical
		// gravity in the layout params does not matter.
		assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) group.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);

		// Each click on the menu item toggles the stored hand, the label and the group's side. Two
		// clicks return to right-handed.
		shadowOf(screen).clickMenuItem(R.id.action_change);
		assertFalse(prefs.getBoolean("pref_set_move_button_right_hand", true));
		assertEquals(app.getString(R.string.button_settings_activity_lefthand), hand.getText().toString());
		assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) group.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);

		shadowOf(screen).clickMenuItem(R.id.action_change);
		assertTrue(prefs.getBoolean("pref_set_move_button_right_hand", false));
		assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) group.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void backgroundTapStoresIndexAndMovesSingleCheckMark() {
		// The index is stored before the screen is built, so the check mark shown at start must
		// come from the stored value.
		Preference.setBackgroundIndex(app, 3);
		BackgroundColorActivity screen = Robolectric.buildActivity(BackgroundColorActivity.class).setup().get();
		assertEquals(3, shownCheck(screen));
		screen.findViewById(R.id.back_color_btn_07).performClick();
		assertEquals(7, Preference.getBackgroundIndex(app));
		assertEquals(7, shownCheck(screen));
		// the mark is drawn above its button, also while the button is pressed
		View button = screen.findViewById(R.id.back_color_btn_07);
		// The button is held pressed and the clock runs 1000 ms so any press animation has
		// finished before the Z values are compared.
		button.setPressed(true);
		idle(1000);
		assertTrue(screen.findViewById(R.id.back_color_check_07).getZ() > button.getZ());
	}

	@Test
	public void storedIndexGivesTheColourOfItsButton() {
		BackgroundColorActivity screen = Robolectric.buildActivity(BackgroundColorActivity.class).setup().get();
		// Indexes 1 to 9 map to buttons 01 to 09. The colour drawn on each button must equal the
		// value getBackgroundResouceValue returns for that index.
		for (int i = 1; i <= 9; i++) {
			View button = screen.findViewById(colourButton(i));
			assertEquals("index " + i, ((ColorDrawable) button.getBackground()).getColor(),
					BackgroundColorActivity.getBackgroundResouceValue(i));
		}
		// Nothing is stored in this test, so the index read back is the default, 1.
		assertEquals(1, Preference.getBackgroundIndex(app));
	}

	// ---- helpers ----

	private static Activity open(Intent intent) {
		// Always builds ViewerSettingActivity. idle(0) runs any work the fragment posted while
		// being set up, before entries are looked up.
		Activity activity = Robolectric.buildActivity(ViewerSettingActivity.class, intent).setup().get();
		idle(0);
		return activity;
	}

	private static PreferenceFragment fragment(Activity activity) {
		// The preference fragment sits in the activity's android.R.id.content container.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static android.preference.Preference pref(Activity activity, String key) {
		return fragment(activity).findPreference(key);
	}

	/** Taps the entry in the screen's list as a user does; returns the activity it started, if any. */
	private static Intent tap(Activity activity, String key) {
		// The row is found by matching the adapter item with findPreference by identity.
		// performItemClick then goes through the same list click path as a real tap.
		ListView list = fragment(activity).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref(activity, key)) {
				shadowOf(list).performItemClick(i);
				idle(0);
				// Null when the tap started no activity.
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		// The key is not among the list's rows at all.
		throw new AssertionError("no entry " + key);
	}

	private static Dialog openButtonDialog(Activity screen, int button) {
		screen.findViewById(button).performClick();
		idle(0);
		// The latest dialog is the one the click just showed; asserting isShowing fails early if
		// the click opened nothing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static int image(Activity screen, int id) {
		// getCreatedFromResId yields the drawable resource an image was loaded from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int colourButton(int index) {
		// Maps index 1 to 9 onto button ids; any other index throws
		// ArrayIndexOutOfBoundsException.
		return new int[] {R.id.back_color_btn_01, R.id.back_color_btn_02, R.id.back_color_btn_03, R.id.back_color_btn_04,
				R.id.back_color_btn_05, R.id.back_color_btn_06, R.id.back_color_btn_07, R.id.back_color_btn_08,
				R.id.back_color_btn_09}[index - 1];
	}

	/** The number of the one visible check mark; fails when none or several show. */
	private static int shownCheck(Activity screen) {
		int[] checks = {R.id.back_color_check_01, R.id.back_color_check_02, R.id.back_color_check_03, R.id.back_color_check_04,
				R.id.back_color_check_05, R.id.back_color_check_06, R.id.back_color_check_07, R.id.back_color_check_08,
				R.id.back_color_check_09};
		// Holds 0 until a visible mark is found. A second visible mark trips the assert, because
		// shown is no longer 0. The value returned is 1-based, so check 07 gives 7.
		int shown = 0;
		for (int i = 0; i < checks.length; i++) {
			if (screen.findViewById(checks[i]).getVisibility() == View.VISIBLE) {
				assertEquals("one check mark", 0, shown);
				shown = i + 1;
			}
		}
		return shown;
	}
}
