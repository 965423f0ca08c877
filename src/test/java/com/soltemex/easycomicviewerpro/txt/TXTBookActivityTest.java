/*
 * Tests the text viewer TXTBookActivity: page turns by swipe and by volume key, saving and
 * restoring the reading place, line wrapping, the list-popup menu and its tool popups, and the
 * search hand-off to other files. Books are text files of numbered one-line paragraphs written
 * into external storage, and the static helpers here also serve BookmarkActivityTest. Page state
 * is read from the activity's private pagefactory field through reflection. Popups are found as
 * the application's most recent PopupWindow, so a tool can only be read after the menu step that
 * opened it.
 */
package com.soltemex.easycomicviewerpro.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltemex.easycomicviewerpro.ComicViewActivity;
import com.soltemex.easycomicviewerpro.NewFolderOpenActivity;
import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.TestSupport;
import com.soltemex.easycomicviewerpro.readfile.ReadFileListActivity;
import com.soltemex.easycomicviewerpro.settings.BackgroundColorActivity;
import com.soltemex.easycomicviewerpro.settings.EZViewerSettingActivity;
import com.soltemex.easycomicviewerpro.utils.Preference;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The text viewer and its menu: a 320 x 470 screen holds 8 lines of 290 characters at the
 * default text size 40, so a book of one-line paragraphs has 8 of them on a page.
 */
@RunWith(RobolectricTestRunner.class)
public class TXTBookActivityTest {
	/**
	 * Toast texts expected when a turn goes past the first or the last page.
	 */
	static final String FIRST = "This is the first page.";
	static final String LAST = "This is the last page.";

	/** A book of one-line paragraphs "prefix 01" to "prefix n". */
	static File book(String name, String prefix, int n, Charset charset) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= n; i++) text.append(String.format("%s %02d\n", prefix, i));
		return TestSupport.writeText(new File(TestSupport.storageDir("books"), name), text.toString(), charset);
	}

	/** Starts the viewer as the recent list and the file browser do. */
	static ActivityController<TXTBookActivity> open(File book) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TXTBookActivity.class);
		intent.putExtra("path_name", book.getParent());
		intent.putExtra("file_name", book.getName());
		// setup() runs create, start and resume, so the first page is laid out on return.
		return Robolectric.buildActivity(TXTBookActivity.class, intent).setup();
	}

	static TXTBookPageFactory factory(Activity viewer) throws Exception {
		// Reads the private field by name; the tests break if that field is renamed.
		Field field = TXTBookActivity.class.getDeclaredField("pagefactory");
		field.setAccessible(true);
		return (TXTBookPageFactory) field.get(viewer);
	}

	static String firstLine(Activity viewer) throws Exception {
		return factory(viewer).getCurrentPageFirstLine();
	}

	/** A swipe starting at x (left half turns back); the slide, when on, is still running. */
	static void swipe(Activity viewer, float x) {
		// The first child of txtviewer_layout is the view that takes the touch events.
		View widget = ((ViewGroup) viewer.findViewById(R.id.txtviewer_layout)).getChildAt(0);
		// The drag moves 40 pixels toward the middle of the 320-wide screen: x 60 ends at 100, and
		// x 260 ends at 220.
		float to = x < 160 ? x + 40 : x - 40;
		// Down, move and up at 0, 20 and 40 ms form one short drag.
		widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 200, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, to, 200, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, to, 200, 0));
	}

	/** A swipe, then the slide runs to its end. */
	static void turn(Activity viewer, float x) {
		swipe(viewer, x);
		// 500 ms of looper clock lets the slide animation reach its end.
		TestSupport.idle(500);
	}

	/** Picks an item of the list menu, opened by the menu key. */
	static void menu(Activity viewer, int position) {
		// A MENU key down opens the list popup. Positions used by these tests are 0 search, 1
		// bookmark, 2 move, 3 brightness, 4 font, 5 font size, 6 night and 7 settings.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View content = popup().getContentView();
		ListView list = content.findViewById(com.quavetra.listpopup.R.id.listview);
		list.performItemClick(null, position, 0);
		// 100 ms of clock lets the chosen item's popup or activity start.
		TestSupport.idle(100);
	}

	static PopupWindow popup() {
		// The most recent popup in the application, whichever was opened last.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static View tool() {
		PopupWindow popup = popup();
		// Asserting isShowing makes a step on a closed tool fail at once.
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	static void key(Activity viewer, int code) {
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// A key is sent as a down and up pair, as a real press would be.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void touchTurnsPagesAndTellsTheEnds() throws Exception {
		Activity viewer = open(book("a.txt", "Line", 20, StandardCharsets.UTF_8)).get();
		// Opening a book first shows its file name as a toast.
		assertEquals("a.txt", ShadowToast.getTextOfLatestToast());
		assertEquals("Line 01", firstLine(viewer));

		// A back swipe on the first page does not move; it only shows the FIRST toast.
		turn(viewer, 60);
		assertEquals(FIRST, ShadowToast.getTextOfLatestToast());
		turn(viewer, 260);
		assertEquals("Line 09", firstLine(viewer));
		// while the slide runs a new touch is refused; the slide ends by itself
		swipe(viewer, 260);
		swipe(viewer, 260);
		assertEquals("Line 17", firstLine(viewer));
		TestSupport.idle(500);
		// With 20 lines the page starting at 17 is the last, so a forward turn keeps 17 and shows
		// LAST.
		turn(viewer, 260);
		assertEquals(LAST, ShadowToast.getTextOfLatestToast());
		assertEquals("Line 17", firstLine(viewer));
		turn(viewer, 60);
		assertEquals("Line 09", firstLine(viewer));
	}

	@Test
	public void volumeKeysTurnPagesOnlyWhenSetAndWithoutSlideAtOnce() throws Exception {
		File book = book("a.txt", "Line", 20, StandardCharsets.UTF_8);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_set_txt_animation", false).commit();
		Activity viewer = open(book).get();
		// The volume key setting is off at this point, and the key does not turn the page.
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("Line 01", firstLine(viewer));

		PreferenceManager.getDefaultSharedPreferences(viewer).edit().putBoolean("pref_set_volume_button", true).commit();
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("Line 09", firstLine(viewer));
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(LAST, ShadowToast.getTextOfLatestToast());
		key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("Line 09", firstLine(viewer));
		// Without the slide each swipe finishes at once: back to 01, forward to 09, back to 01.
		swipe(viewer, 60);
		swipe(viewer, 260);
		swipe(viewer, 60);
		assertEquals("Line 01", firstLine(viewer));
		key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(FIRST, ShadowToast.getTextOfLatestToast());
		assertEquals("Line 01", firstLine(viewer));
	}

	@Test
	public void reopenShowsTheSavedPageAndTheRecentListItsPercentage() throws Exception {
		// EUC-KR encodes the Hangul in two bytes each, so this book tests decoding in a charset
		// other than UTF-8.
		File book = book("korean.txt", "한글 줄", 30, Charset.forName("EUC-KR"));
		ActivityController<TXTBookActivity> first = open(book);
		turn(first.get(), 260);
		turn(first.get(), 260);
		assertEquals("한글 줄 17", firstLine(first.get()));
		TXTBookPageFactory pages = factory(first.get());
		// The recent list's figure is the page end over the buffer length, to one decimal.
		String percent = String.format("%.1f%%", 100.0 * pages.getCurPostion() / pages.getBufLen());
		// Destroying the viewer stores its place, which the reopened viewer and the recent list
		// both read.
		first.pause().stop().destroy();

		Activity again = open(book).get();
		assertEquals("한글 줄 17", firstLine(again));

		ReadFileListActivity list = Robolectric.buildActivity(ReadFileListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listview);
		// The recent list loads in the background, so it is polled until its single row appears.
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(percent, ((TextView) row.findViewById(R.id.file_cnt)).getText().toString());
	}

	@Test
	public void linesWrapAtTheWidthNeverSplitACharacterAndPageBackTheSameWay() throws Exception {
		// "a" and 300 emoji (two chars each): the 290-character width would end the first line
		// inside a pair; 12 such paragraphs of 3 lines make 5 pages
		String text = ("a" + "\uD83D\uDE00".repeat(300) + "\n").repeat(12);
		File book = TestSupport.writeText(new File(TestSupport.storageDir("books"), "emoji.txt"), text, StandardCharsets.UTF_8);
		TXTBookPageFactory pages = factory(open(book).get());
		// 289 is "a" plus 144 emoji pairs (1 + 2 × 144). One more character would take only the
		// high half of a pair.
		assertEquals(289, pages.getCurrentPageFirstLine().length());
		List<Integer> begins = new ArrayList<>();
		while (!pages.islastPage()) {
			begins.add(pages.getCurPostionBeg());
			// A page never ends right after a high surrogate, that is, inside a pair.
			assertFalse(Character.isHighSurrogate(text.charAt(pages.getCurPostion() - 1)));
			pages.nextPage();
		}
		// The forward pass ends exactly at the end of the text.
		assertEquals(text.length(), pages.getCurPostion());
		assertEquals(5, begins.size());
		// Walking back page by page must reproduce every begin and end from the forward pass.
		for (int page = begins.size() - 2; page >= 0; page--) {
			pages.prePage();
			assertEquals(begins.get(page).intValue(), pages.getCurPostionBeg());
			assertEquals(begins.get(page + 1).intValue(), pages.getCurPostion());
		}
		pages.prePage();
		assertTrue(pages.isfirstPage());
		pages.setBeginPos(2); // as fast move may: between the halves of the first pair
		pages.nextPage();
		// Starting from inside the pair, the next page is expected to begin at 1, the start of
		// that pair.
		assertEquals(1, pages.getCurPostionBeg());
	}

	@Test
	public void searchOpensAnotherBookAtItsPlaceOrAnImageInTheComicViewer() throws Exception {
		File other = book("b.txt", "Other", 20, StandardCharsets.UTF_8);
		ActivityController<TXTBookActivity> earlier = open(other);
		turn(earlier.get(), 260);
		earlier.pause().stop().destroy();
		TestSupport.write(new File(other.getParent(), "c.png"), new byte[] { 1 });

		ActivityController<TXTBookActivity> controller = open(book("a.txt", "Line", 20, StandardCharsets.UTF_8));
		TXTBookActivity viewer = controller.get();
		// Picking a text book reloads this viewer at that book's stored place and keeps it open.
		assertEquals("Other 09", pick(controller, "b.txt"));
		assertFalse(viewer.isFinishing());

		// Picking an image starts ComicViewActivity with the file name and finishes the viewer.
		pick(controller, "c.png");
		Intent comic = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ComicViewActivity.class.getName(), comic.getComponent().getClassName());
		assertEquals("c.png", comic.getStringExtra("file_name"));
		assertTrue(viewer.isFinishing());
	}

	/** Menu "search", then the file picked in the browser, handed back to the viewer. */
	private String pick(ActivityController<TXTBookActivity> controller, String name) throws Exception {
		TXTBookActivity viewer = controller.get();
		menu(viewer, 0);
		// Search is started for a result, and the viewer is paused as if covered by the browser.
		Intent search = shadowOf(viewer).getNextStartedActivityForResult().intent;
		controller.pause();
		ActivityController<NewFolderOpenActivity> browser = Robolectric.buildActivity(NewFolderOpenActivity.class, search).setup();
		ListView files = browser.get().findViewById(R.id.listView);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			TextView label = files.getAdapter().getView(i, null, files).findViewById(R.id.item_name);
			// Rows without an item_name label are skipped; only the row with the given name is
			// clicked.
			if (label != null && name.equals(label.getText().toString())) files.performItemClick(null, i, 0);
		}
		assertTrue(browser.get().isFinishing());
		// The browser's result is handed back by hand. The viewer is resumed only if picking did
		// not finish it.
		shadowOf(viewer).receiveResult(search, Activity.RESULT_OK, shadowOf(browser.get()).getResultIntent());
		if (!viewer.isFinishing()) controller.resume();
		return firstLine(viewer);
	}

	@Test
	public void menuToolsMoveBrightenResizeDarkenAndOpenSettings() throws Exception {
		TXTBookActivity viewer = open(book("a.txt", "Line", 40, StandardCharsets.UTF_8)).get();
		TXTBookPageFactory pages = factory(viewer);

		// The on-screen menu button opens the same list; position 2 is the move tool.
		viewer.findViewById(R.id.menu_btn_layout).performClick();
		ListView items = popup().getContentView().findViewById(com.quavetra.listpopup.R.id.listview);
		items.performItemClick(null, 2, 0);
		SeekBar move = tool().findViewById(R.id.move_seekBar);
		float dp = viewer.getResources().getDisplayMetrics().density;
		TestSupport.idle(0);
		// After layout each seek bar is expected to be at least 200 dp wide.
		assertTrue(move.getWidth() >= 200 * dp);
		move.setProgress(500);
		// Progress 500 is expected to put the page begin at half the buffer and show 50.0%.
		assertEquals(pages.getBufLen() / 2, pages.getCurPostionBeg());
		assertEquals("50.0%", ((TextView) tool().findViewById(R.id.tv_move_per)).getText().toString());
		// A touch on the page closes the tool without moving the page.
		turn(viewer, 100);
		assertFalse(popup().isShowing());
		assertEquals(pages.getBufLen() / 2, pages.getCurPostionBeg());

		menu(viewer, 3);
		SeekBar bright = tool().findViewById(R.id.bright_seekBar);
		assertTrue(bright.getWidth() >= 200 * dp);
		// Progress 100 is expected to give full window brightness, 1.0.
		bright.setProgress(100);
		assertEquals(1.0f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
		key(viewer, KeyEvent.KEYCODE_BACK);
		// Back closes the tool and stores the brightness value.
		assertEquals(100, PreferenceManager.getDefaultSharedPreferences(viewer).getInt("textviewer_backlight_val", 0));

		int begin = pages.getCurPostionBeg();
		// Counts the characters on the current page, used below to see that a larger font fits
		// fewer.
		int lines = pages.getCurPostion() - begin;
		menu(viewer, 5);
		tool().findViewById(R.id.iv_font_incre).performClick();
		tool().findViewById(R.id.iv_font_incre).performClick();
		// Two steps up from the default 40 give 44. The page keeps its begin and holds fewer
		// characters.
		assertEquals("44", ((TextView) tool().findViewById(R.id.tv_font_size)).getText().toString());
		assertEquals(begin, pages.getCurPostionBeg());
		assertTrue(pages.getCurPostion() - begin < lines);
		key(viewer, KeyEvent.KEYCODE_BACK);
		assertEquals(44, Preference.getFontSize(viewer));

		menu(viewer, 6);
		assertTrue(Preference.getIsNight(viewer));
		// Night mode also changes the colour of the time text.
		assertEquals(Color.parseColor("#BDBDBD"), ((TextView) viewer.findViewById(R.id.time_text)).getCurrentTextColor());

		menu(viewer, 7);
		assertEquals(EZViewerSettingActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backgroundColourAndSettingsApplyOnReturnToTheSamePage() throws Exception {
		ActivityController<TXTBookActivity> controller = open(book("a.txt", "Line", 40, StandardCharsets.UTF_8));
		TXTBookActivity viewer = controller.get();
		turn(viewer, 300);
		int begin = factory(viewer).getCurPostionBeg();

		// Tapping colour button 03 stores index 3. After pause and resume the viewer must draw a
		// black background.
		Robolectric.buildActivity(BackgroundColorActivity.class).setup().get().findViewById(R.id.back_color_btn_03).performClick();
		PreferenceManager.getDefaultSharedPreferences(viewer).edit().putBoolean("pref_set_txt_animation", false).commit();
		controller.pause().resume();

		// The page factory's private background colour, read through reflection.
		Field bg = TXTBookPageFactory.class.getDeclaredField("mBgColor");
		bg.setAccessible(true);
		assertEquals(Color.BLACK, bg.getInt(factory(viewer)));
		assertEquals(Color.parseColor("#D5D5D5"), ((TextView) viewer.findViewById(R.id.time_text)).getCurrentTextColor());
		assertEquals(begin, factory(viewer).getCurPostionBeg());
		swipe(viewer, 300); // the animation is off now: the turn ends at once
		assertEquals("Line 17", firstLine(viewer));
		swipe(viewer, 300);
		assertEquals("Line 25", firstLine(viewer));
	}

	@Test
	public void fontsAreSansAndMonoOrSixAssetFontsInKorea() throws Exception {
		File book = book("a.txt", "Line", 40, StandardCharsets.UTF_8);
		Activity viewer = open(book).get();
		menu(viewer, 4);
		// Outside Korea the font tool has no gothic option.
		assertNull(tool().findViewById(R.id.font_gothic));
		tool().findViewById(R.id.font_mono).performClick();
		assertEquals(FontType.FONT_MONO, Preference.getFontType(viewer));

		TelephonyManager phone = (TelephonyManager) viewer.getSystemService(Context.TELEPHONY_SERVICE);
		// With SIM country "kr", viewers opened afterwards offer six fonts.
		shadowOf(phone).setSimCountryIso("kr");
		ActivityController<TXTBookActivity> korean = open(book);
		turn(korean.get(), 260);
		menu(korean.get(), 4);
		int[] six = { R.id.font_sans, R.id.font_mono, R.id.font_gothic, R.id.font_myongjo, R.id.font_brush, R.id.font_hand };
		for (int id : six) tool().findViewById(id).performClick();
		assertEquals(FontType.FONT_HAND, Preference.getFontType(korean.get()));
		assertTrue(((RadioButton) tool().findViewById(R.id.font_hand)).isChecked());
		assertFalse(((RadioButton) tool().findViewById(R.id.font_mono)).isChecked());
		// the hand font is drawn 14 larger: 6 lines a page instead of 8, from the same begin
		assertEquals("Line 09", firstLine(korean.get()));
		key(korean.get(), KeyEvent.KEYCODE_BACK);
		turn(korean.get(), 260);
		assertEquals("Line 15", firstLine(korean.get()));
		korean.pause().stop().destroy();

		Activity again = open(book).get();
		assertEquals("Line 15", firstLine(again));
	}

	@Test
	public void aMissingBookOrAPathWithoutSlashClosesTheViewer() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TXTBookActivity.class);
		intent.putExtra("path_name", TestSupport.storageDir("books").getPath());
		intent.putExtra("file_name", "gone.txt");
		assertTrue(Robolectric.buildActivity(TXTBookActivity.class, intent).setup().get().isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The file does not exist"));

		// A relative path with no slash is refused with its own message, even though the file name
		// is the same.
		intent.putExtra("path_name", "books");
		assertTrue(Robolectric.buildActivity(TXTBookActivity.class, intent).setup().get().isFinishing());
		assertEquals("This folder is not supported.", ShadowToast.getTextOfLatestToast());
	}
}
