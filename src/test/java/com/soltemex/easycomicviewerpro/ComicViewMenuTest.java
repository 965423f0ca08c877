/*
 * Robolectric tests that open the comic viewer on a three-page folder and drive its list popup
 * menu by item position. Position 0 searches for a book, 1 moves to a page, 2 sets brightness, 3
 * the reading direction, 4 the auto-off timer, 5 inverts colours, 6 auto-flips, and 7 and 8 open
 * the button and general settings screens. The page label reads as "page(total)", with "-a" or
 * "-b" marking the two halves of a wide page shown as a spread. Further tests cover page-turn
 * animations, the clock and battery texts, and preferences that apply after pause and resume.
 */
package com.soltemex.easycomicviewerpro;

import static com.soltemex.easycomicviewerpro.ComicViewActivityTest.*;
import static com.soltemex.easycomicviewerpro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltemex.easycomicviewerpro.settings.ButtonSettingsActivity;
import com.soltemex.easycomicviewerpro.settings.EZViewerSettingActivity;
import com.soltemex.easycomicviewerpro.txt.TXTBookActivity;
import com.soltemex.easycomicviewerpro.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The comic viewer's list popup menu, animations and status texts. */
@RunWith(RobolectricTestRunner.class)
public class ComicViewMenuTest {
	/**
	 * Book folder used by most tests, rebuilt before each one.
	 */
	File vol;

	@Before
	public void setUp() throws IOException {
		grantStoragePermission();
		// Six sizes give three pages as width-height pairs: 200x300, 400x300 and 200x300. The wide
		// middle page is the one shown as halves 2-a and 2-b.
		vol = folder(storageDir("comics/vol1"), 200, 300, 400, 300, 200, 300);
	}

	/**
	 * The most recent alert dialog, which is the one a menu entry has just opened.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks the button, then idles 100 ms so its listener and any page change it posts have run
	 * before the next assertion.
	 */
	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle(100);
	}

	/**
	 * Types a number into the move dialog and confirms it. Invalid entries leave the page
	 * unchanged and raise a toast.
	 */
	static void movePage(AlertDialog d, String number) {
		((EditText) d.findViewById(R.id.move_index)).setText(number);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Menu entry 0 starts the file browser for a result, with this activity named as caller. The
	 * path and file sent back replace the open book, and a text file instead hands off to the text
	 * reader and closes the viewer.
	 */
	@Test
	public void search_opensBrowserForResult_andOpensTheChosenFile() throws IOException {
		File vol2 = folder(storageDir("comics/vol2"), 200, 300, 200, 300);
		File notes = writeText(storageDir("notes").toPath().resolve("read.txt").toFile(), "text", StandardCharsets.UTF_8);
		ActivityController<ComicViewActivity> c = open(vol, "p1.png");
		Activity a = c.get();
		tap(a, 300);
		tap(a, 300);
		// From page 1, two right-side taps step into the spread and then to its second half.
		assertEquals("2-b(3)", page(a));

		menu(a, 0);
		ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(NewFolderOpenActivity.class.getName(), search.intent.getComponent().getClassName());
		assertEquals("ComicViewActivity", search.intent.getStringExtra("call_activity"));
		Intent chosen = new Intent().putExtra("path_name", vol2.getPath()).putExtra("file_name", "p2.png");
		shadowOf(a).receiveResult(search.intent, Activity.RESULT_OK, chosen);
		idle(100);
		// The chosen p2.png of two-page vol2 is shown, scaled so its 300-pixel height fills the
		// view height H.
		assertEquals("2(2)", page(a));
		assertEquals(H / 300, matrix(a)[Matrix.MSCALE_X], 0.001);
		tap(a, 20);
		assertEquals("1(2)", page(a));
		// Pausing stores the reading position, so vol2 now has a row for p1.png, the page it was
		// left on.
		c.pause();
		assertNotNull(row(vol2, "p1.png"));

		c.resume();
		menu(a, 0);
		search = shadowOf(a).getNextStartedActivityForResult();
		chosen = new Intent().putExtra("path_name", notes.getParent()).putExtra("file_name", "read.txt");
		shadowOf(a).receiveResult(search.intent, Activity.RESULT_OK, chosen);
		Intent text = shadowOf(a).getNextStartedActivity();
		assertEquals(TXTBookActivity.class.getName(), text.getComponent().getClassName());
		assertEquals(notes.getParent(), text.getStringExtra("path_name"));
		assertEquals("read.txt", text.getStringExtra("file_name"));
		// The viewer finishes once the text reader is started, rather than staying behind it.
		assertTrue(a.isFinishing());
	}

	@Test
	public void movePage_checksInput_andJumpsToTheFirstHalfOfASpread() {
		Activity a = open(vol, "p1.png").get();
		// the menu key opens the same popup
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ListView list = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		// Nine entries, matching positions 0 to 8 used by menu(...) throughout these tests.
		assertEquals(9, list.getCount());
		list.performItemClick(null, 1, 0);
		AlertDialog d = dialog();
		// The dialog shows the one-based valid range and the folder name of the open book.
		assertEquals("( 1 ~ 3 )", ((TextView) d.findViewById(R.id.total_count)).getText().toString());
		assertEquals("vol1", ((TextView) d.findViewById(R.id.current_book)).getText().toString());
		movePage(d, "");
		assertEquals("Enter a page number.", toast());
		movePage(d, "0");
		assertEquals("Pages start at 1.", toast());
		// "00" parses to zero as well, so it gets the same message as "0".
		movePage(d, "00");
		assertEquals("Pages start at 1.", toast());
		// A number too large for an int still yields the last-page message rather than failing.
		movePage(d, "99999999999");
		assertEquals("The last page is 3.", toast());
		movePage(d, "4");
		assertEquals("The last page is 3.", toast());
		assertEquals("1(3)", page(a));
		// Numbers are one-based: entering 3 lands on the last page.
		movePage(d, "3");
		assertEquals("3(3)", page(a));

		// Going back from page 3 enters the spread at its second half.
		tap(a, 20);
		assertEquals("2-b(3)", page(a));
		menu(a, 1);
		d = dialog();
		EditText index = d.findViewById(R.id.move_index);
		index.setText("2");
		// The keyboard's Done action confirms like the OK button and also dismisses the dialog.
		index.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(100);
		assertFalse(d.isShowing());
		// The spread's page number always lands on its first half, scrolled to the left edge, even
		// when coming from the second half.
		assertEquals("2-a(3)", page(a));
		assertEquals(0, x(a), 0.5);
	}

	/**
	 * OK keeps the bar's value as the saved brightness. Cancel returns the window to the saved
	 * value even after the bar was moved.
	 */
	@Test
	public void brightness_okSavesTheBar_cancelRestoresTheSavedValue() {
		Activity a = open(vol, "p1.png").get();
		// With nothing saved, the window starts at level 70, the same value the bar shows.
		assertEquals(Utilities.getBacklightVal(70), a.getWindow().getAttributes().screenBrightness, 0.001);
		menu(a, 2);
		AlertDialog d = dialog();
		SeekBar bar = d.findViewById(R.id.seekBar1);
		assertEquals(70, bar.getProgress());
		bar.setProgress(40);
		((SeekBar.OnSeekBarChangeListener) a).onStopTrackingTouch(bar);
		assertEquals(Utilities.getBacklightVal(40), a.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals("40%", ((TextView) d.findViewById(R.id.eidt_val)).getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(40, PreferenceManager.getDefaultSharedPreferences(a).getInt("backlight_val", 0));
		assertEquals(Utilities.getBacklightVal(40), a.getWindow().getAttributes().screenBrightness, 0.001);

		menu(a, 2);
		d = dialog();
		bar = d.findViewById(R.id.seekBar1);
		bar.setProgress(100);
		((SeekBar.OnSeekBarChangeListener) a).onStopTrackingTouch(bar);
		// Cancel keeps the saved 40 and undoes the 100 previewed on the window.
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(40, PreferenceManager.getDefaultSharedPreferences(a).getInt("backlight_val", 0));
		assertEquals(Utilities.getBacklightVal(40), a.getWindow().getAttributes().screenBrightness, 0.001);
	}

	/**
	 * The negative button stores direction "1" and prefixes the label with left arrows. A
	 * left-side tap then moves forward, and a wide page sits flush right. The positive button
	 * brings back right-side taps for moving forward.
	 */
	@Test
	public void readingDirection_dialogSwitchesLabelAndTaps() {
		Activity a = open(vol, "p1.png").get();
		menu(a, 3);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(a).getString("pref_read_direction", ""));
		assertTrue(((TextView) a.findViewById(R.id.page_idx)).getText().toString().startsWith("◁◁◁"));
		tap(a, 20);
		assertEquals("2-a(3)", page(a));
		// A 400x300 page scaled to height H is 400*H/300 wide. With its right edge on the view's,
		// its left offset is W minus that width.
		assertEquals(W - 400 * H / 300, x(a), 1);

		menu(a, 3);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(((TextView) a.findViewById(R.id.page_idx)).getText().toString().endsWith("▷▷▷ "));
		tap(a, 300);
		assertEquals("2-b(3)", page(a));
	}

	/**
	 * The second timer entry shows 10 minutes, and the label drops by one per tick. At zero the
	 * viewer closes with a toast. Entry 4 shows two hours, and entry 0 turns the timer off and
	 * hides its label.
	 */
	@Test
	public void autoOff_showsTheTimeLeft_countsDownEachMinute_andCloses() {
		Activity a = open(vol, "p1.png").get();
		View sleep = a.findViewById(R.id.sleep_time_layout);
		TextView left = a.findViewById(R.id.sleep_time_text);
		assertEquals(View.INVISIBLE, sleep.getVisibility());
		menu(a, 4);
		AlertDialog d = dialog();
		d.getListView().performItemClick(null, 1, 0);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, sleep.getVisibility());
		assertEquals("00:10", left.getText().toString());
		ticks(1);
		assertEquals("00:09", left.getText().toString());
		// After 9 of the 10 minutes the viewer is still open; the tenth tick closes it.
		ticks(8);
		assertFalse(a.isFinishing());
		ticks(1);
		assertTrue(a.isFinishing());
		assertEquals("The sleep timer closed the viewer.", toast());

		a = open(vol, "p1.png").get();
		menu(a, 4);
		d = dialog();
		d.getListView().performItemClick(null, 4, 0);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("02:00", ((TextView) a.findViewById(R.id.sleep_time_text)).getText().toString());
		menu(a, 4);
		d = dialog();
		d.getListView().performItemClick(null, 0, 0);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.sleep_time_layout).getVisibility());
	}

	/**
	 * Each selection of entry 5 flips the inverted drawing, so two selections return it to normal.
	 */
	@Test
	public void invertColours_togglesTheInvertedDrawing() {
		Activity a = open(vol, "p1.png").get();
		assertFalse(drawsInverted(a));
		menu(a, 5);
		assertTrue(drawsInverted(a));
		menu(a, 5);
		assertFalse(drawsInverted(a));
	}

	/**
	 * The window starts unfocused to show that flipping waits for focus. The test then checks the
	 * interval, that losing focus pauses flipping, and that the same button stops it.
	 */
	@Test
	public void autoFlip_turnsPagesOnceStartedAndFocused_untilStopped() {
		ActivityController<ComicViewActivity> c = open(vol, "p1.png");
		Activity a = c.get();
		c.windowFocusChanged(false);
		menu(a, 6);
		AlertDialog d = dialog();
		EditText seconds = d.findViewById(R.id.auto_flip_time);
		assertEquals("5", seconds.getText().toString());
		seconds.setText("3");
		assertEquals("Start", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		// Five seconds pass with no flip while the window lacks focus.
		idle(5000);
		assertEquals("1(3)", page(a));
		c.windowFocusChanged(true);
		// With focus, 3100 ms covers one 3-second interval, so exactly one page turns.
		idle(3100);
		assertEquals("2-a(3)", page(a));
		idle(3000);
		assertEquals("2-b(3)", page(a));

		c.windowFocusChanged(false);
		idle(5000);
		assertEquals("2-b(3)", page(a));
		menu(a, 6);
		d = dialog();
		// While flipping runs, the interval can't be edited and the start button reads Stop.
		assertFalse(d.findViewById(R.id.auto_flip_time).isEnabled());
		assertEquals("Stop", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		c.windowFocusChanged(true);
		// After Stop, seven focused seconds turn no page.
		idle(7000);
		assertEquals("2-b(3)", page(a));

		// a cleared field starts with the saved interval
		menu(a, 6);
		d = dialog();
		((EditText) d.findViewById(R.id.auto_flip_time)).setText("");
		press(d, AlertDialog.BUTTON_POSITIVE);
		c.windowFocusChanged(true);
		// The 3 seconds entered earlier were kept, so one flip arrives within 3100 ms.
		idle(3100);
		assertEquals("3(3)", page(a));
	}

	/**
	 * Entries 7 and 8 only start their screens; nothing is applied here.
	 */
	@Test
	public void moveButtonSettingsAndSettings_openTheirScreens() {
		Activity a = open(vol, "p1.png").get();
		menu(a, 7);
		assertEquals(ButtonSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menu(a, 8);
		assertEquals(EZViewerSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Changes made in other screens apply on the viewer's next resume. The first move button, set
	 * to "next" and made visible, appears and turns the page. Hiding the page number or all move
	 * buttons also takes effect.
	 */
	@Test
	public void changedSettingsAndMoveButtons_applyOnReturn() {
		ActivityController<ComicViewActivity> c = open(vol, "p1.png");
		Activity a = c.get();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.move_btn_1_layout).getVisibility());

		menu(a, 7);
		Activity buttons = Robolectric.buildActivity(ButtonSettingsActivity.class).setup().get();
		buttons.findViewById(R.id.viewer_btn_1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((RadioButton) d.findViewById(R.id.radioButton_next)).setChecked(true);
		((CheckBox) d.findViewById(R.id.visible_checkbox)).setChecked(true);
		d.findViewById(R.id.btn_save).performClick();
		// The button screen's menu action keeps the setup made in the dialog above.
		shadowOf(buttons).clickMenuItem(R.id.action_change);
		prefs("pref_set_screen_number", false);
		c.pause().resume();
		idle(0);

		assertEquals(View.INVISIBLE, a.findViewById(R.id.page_idx).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.move_btn_1_layout).getVisibility());
		View group = a.findViewById(R.id.btn_group_layout);
		assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) group.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
		click(a, R.id.viewer_btn_1);
		assertEquals("2-a(3)", page(a));

		prefs("pref_set_move_button", false);
		// Each pause and resume rereads pref_set_move_button, hiding or showing the whole button
		// group.
		c.pause().resume();
		assertEquals(View.INVISIBLE, group.getVisibility());
		prefs("pref_set_move_button", true);
		c.pause().resume();
		assertEquals(View.VISIBLE, group.getVisibility());
	}

	/**
	 * Under default settings a right-side tap animates. A move to another page shows the curl view
	 * for under 500 ms, and a move between spread halves slides the flow view. The main page view
	 * is hidden during each and visible again afterwards.
	 */
	@Test
	public void animationsOn_curlTurnsPages_flowSlidesSpreadHalves() {
		Activity a = open(vol, "p1.png").get();
		View page = a.findViewById(R.id.matrix_image_view);
		View curl = a.findViewById(R.id.trans_image_view);
		View flow = a.findViewById(R.id.flow_image_view);
		touch(a, android.view.MotionEvent.ACTION_DOWN, 300, 200);
		touch(a, android.view.MotionEvent.ACTION_UP, 300, 200);
		assertEquals(View.VISIBLE, curl.getVisibility());
		assertEquals(View.INVISIBLE, page.getVisibility());
		idle(500);
		assertEquals(View.INVISIBLE, curl.getVisibility());
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("2-a(3)", page(a));

		touch(a, android.view.MotionEvent.ACTION_DOWN, 300, 200);
		touch(a, android.view.MotionEvent.ACTION_UP, 300, 200);
		assertEquals(View.VISIBLE, flow.getVisibility());
		assertEquals(View.INVISIBLE, page.getVisibility());
		float[] v = new float[9];
		((ImageView) flow).getImageMatrix().getValues(v);
		// Mid-slide, the flow image has left 0 but not yet reached its end offset W - 400*H/300,
		// the right-aligned second half.
		assertTrue(v[Matrix.MTRANS_X] < 0 && v[Matrix.MTRANS_X] > W - 400 * H / 300);
		idle(500);
		((ImageView) flow).getImageMatrix().getValues(v);
		assertEquals(W - 400 * H / 300, v[Matrix.MTRANS_X], 1);
		assertEquals(View.INVISIBLE, flow.getVisibility());
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("2-b(3)", page(a));
	}

	/**
	 * With fit-to-screen off, the turn from page 1 to page 2 curls. The next turn, onto the
	 * 600-pixel-tall page 3, shows no curl view.
	 */
	@Test
	public void curl_leftOutForANewPageTallerThanTheView_afterAnEarlierCurl() throws IOException {
		prefs("pref_set_fit_screen", false);
		Activity a = open(folder(storageDir("comics/tall"), 200, 200, 200, 200, 200, 600), "p1.png").get();
		View curl = a.findViewById(R.id.trans_image_view);
		touch(a, android.view.MotionEvent.ACTION_DOWN, 300, 200);
		touch(a, android.view.MotionEvent.ACTION_UP, 300, 200);
		assertEquals(View.VISIBLE, curl.getVisibility());
		idle(500);
		touch(a, android.view.MotionEvent.ACTION_DOWN, 300, 200);
		touch(a, android.view.MotionEvent.ACTION_UP, 300, 200);
		assertEquals(View.INVISIBLE, curl.getVisibility());
		assertEquals("3(3)", page(a));
	}

	/**
	 * The clock reads AM or PM, then hh:mm, and is rewritten on a tick. Battery broadcasts set the
	 * percentage as level over scale and choose the icon by band.
	 */
	@Test
	public void clockAndBattery_texts() {
		Activity a = open(vol, "p1.png").get();
		TextView clock = a.findViewById(R.id.time_text);
		assertTrue(clock.getText().toString().matches("(AM|PM) \\d\\d:\\d\\d"));
		clock.setText("");
		ticks(1);
		assertEquals(Utilities.getCurrentTimeTitle(a), clock.getText().toString());

		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		idle(10);
		// 45 out of a scale of 50 is 90%, shown with the 80 icon. Below, 9 of 100 is 9%, with the
		// 0 icon.
		assertEquals("90%", ((TextView) a.findViewById(R.id.battery_level_text)).getText().toString());
		ImageView icon = a.findViewById(R.id.battery_icon);
		assertEquals(R.drawable.stat_sys_battery_80, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.battery_layout).getVisibility());
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100));
		idle(10);
		assertEquals("9%", ((TextView) a.findViewById(R.id.battery_level_text)).getText().toString());
		assertEquals(R.drawable.stat_sys_battery_0, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
