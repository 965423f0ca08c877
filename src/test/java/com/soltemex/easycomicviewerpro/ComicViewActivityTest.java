/*
 * Robolectric tests that write real image folders, ZIP archives and RAR archives to storage, start
 * ComicViewActivity on them with the extras its callers use, and drive it by taps, drags, volume
 * keys, buttons and the menu popup. Each check reads visible state: the page label, the page
 * view's image matrix, the latest toast, rows saved through ComicDBHelper, and whether the page
 * draws through a colour filter. Preferences are committed straight to the default shared
 * preferences. Each input helper idles the main looper afterwards, so loading, animations and
 * broadcasts finish before the next assertion.
 */
package com.soltemex.easycomicviewerpro;

import static com.soltemex.easycomicviewerpro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soltemex.easycomicviewerpro.readfile.ReadFileInfo;
import com.soltemex.easycomicviewerpro.readfile.ReadFileListActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The comic viewer on image folders and archives, and the app-wide exit; helpers shared with ComicViewMenuTest. */
@RunWith(RobolectricTestRunner.class)
public class ComicViewActivityTest {
	/**
	 * Expected values are worked from this view size: a 200x300 page fitted whole scales by
	 * 470/300 ≈ 1.567 and is about 313 wide, leaving about 3.3 pixels on each side.
	 */
	static final float W = 320, H = 470;

	@Before
	public void setUp() {
		// Runs before every test, so each activity below starts with storage access already
		// granted.
		grantStoragePermission();
	}

	// ---- helpers ----

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Takes alternating key and value arguments. A Boolean is stored as a boolean, and any other
	 * value is cast to String, so an odd count or a non-string value throws. commit writes at
	 * once, so an activity started or a key pressed right after sees the value.
	 */
	static void prefs(Object... keyValues) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			if (v instanceof Boolean) e.putBoolean((String) keyValues[i], (Boolean) v);
			else e.putString((String) keyValues[i], (String) v);
		}
		e.commit();
	}

	/** A folder of PNG pages p1.png, p2.png, ... with the given width, height pairs. */
	static File folder(File dir, int... sizes) throws IOException {
		// Page numbers come from the pair index: sizes 200, 300, 800, 400 give p1.png at 200x300
		// and p2.png at 800x400.
		for (int i = 0; i < sizes.length; i += 2) writeImage(new File(dir, "p" + (i / 2 + 1) + ".png"), sizes[i], sizes[i + 1]);
		return dir;
	}

	/** Starts the viewer as its callers do and waits until its loading dialog is gone. */
	static ActivityController<ComicViewActivity> open(File dir, String file) {
		Intent intent = new Intent(app(), ComicViewActivity.class);
		intent.putExtra("path_name", dir.getPath());
		intent.putExtra("file_name", file);
		ActivityController<ComicViewActivity> c = Robolectric.buildActivity(ComicViewActivity.class, intent).setup();
		// Taken straight after setup, so the latest dialog is the one shown while the first page
		// loads; the wait returns once it is hidden.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		return c;
	}

	/** The page label without its arrows and spaces, e.g. "2-a(3)". */
	static String page(Activity a) {
		return ((TextView) a.findViewById(R.id.page_idx)).getText().toString().replaceAll("[◁▷ ]", "");
	}

	static float[] matrix(Activity a) {
		float[] v = new float[9];
		((ImageView) a.findViewById(R.id.matrix_image_view)).getImageMatrix().getValues(v);
		return v;
	}

	/** The page's left edge on screen. */
	static float x(Activity a) {
		return matrix(a)[Matrix.MTRANS_X];
	}

	static void touch(Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Sent through the decor view so it reaches the page view by normal dispatch, with the
		// same down and event time.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A tap on the view at x, then time for the page-turn animations to end. */
	static void tap(Activity a, float x) {
		touch(a, MotionEvent.ACTION_DOWN, x, 200);
		touch(a, MotionEvent.ACTION_UP, x, 200);
		idle(500);
	}

	static void key(Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(500);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(500);
	}

	/** Opens the list popup with the menu button and picks the row at the position. */
	static void menu(Activity a, int position) {
		a.findViewById(R.id.menu_btn).performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.listview);
		// The row view is built by the list's own adapter, so the click carries the same view and
		// position a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// Picking a row must also close the popup.
		assertFalse(popup.isShowing());
		idle(100);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Whether drawing the page view goes through the inverting colour filter. */
	static boolean drawsInverted(Activity a) {
		Canvas canvas = new Canvas(Bitmap.createBitmap((int) W, (int) H, Bitmap.Config.ARGB_8888));
		a.findViewById(R.id.matrix_image_view).draw(canvas);
		// The shadow canvas records each draw with its paint, so the filter's class name appears
		// only when MatrixImageView takes its inverting branch.
		return shadowOf(canvas).getDescription().contains("ColorMatrixColorFilter");
	}

	/** Minute ticks, each delivered before the next. */
	static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			idle(10);
		}
	}

	static ReadFileInfo row(File dir, String file) {
		return ComicDBHelper.getRecentFileInfo(app(), dir.getPath(), file);
	}

	/** A RAR 4 archive with stored (method 0x30) entries in the map's order. */
	static File writeRar(File file, Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed seven-byte marker every RAR 4 archive begins with, then a main header whose
		// six-byte body is all zero.
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		out.write(rarBlock(0x73, 0, new byte[6], new byte[0]));
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			byte[] name = e.getKey().getBytes(StandardCharsets.US_ASCII);
			byte[] data = e.getValue();
			CRC32 crc = new CRC32();
			crc.update(data);
			// A file header body is 25 bytes before the name. It holds packed and unpacked size,
			// which are equal because the data is stored, then host system, the data's CRC32, file
			// time, version needed, method, name length and attributes.
			ByteBuffer b = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0)
					.put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
			// The entry's data follows its header inside the same block, so the header size that
			// rarBlock writes does not count it.
			out.write(rarBlock(0x74, 0x8000, b.array(), data));
		}
		// An end-of-archive block with no body closes the file.
		out.write(rarBlock(0x7B, 0x4000, new byte[0], new byte[0]));
		return write(file, out.toByteArray());
	}

	/** A block: CRC (low 16 bits of CRC32 from the type byte on), type, flags, size, body, then data. */
	static byte[] rarBlock(int type, int flags, byte[] body, byte[] data) {
		ByteBuffer b = ByteBuffer.allocate(7 + body.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
		// The size field counts only the 7 fixed bytes plus the body. The CRC slot stays zero
		// until it can be worked out from the rest.
		b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body).put(data);
		byte[] h = b.array();
		CRC32 crc = new CRC32();
		// The CRC covers the header from the type byte to the body's end, so the two CRC bytes and
		// the data are left out; for the main header that is 5 + 6 = 11 bytes.
		crc.update(h, 2, 5 + body.length);
		// Stored low byte first, keeping only the low 16 bits.
		h[0] = (byte) crc.getValue();
		h[1] = (byte) (crc.getValue() >> 8);
		return h;
	}

	// ---- an image folder ----

	@Test
	public void imageFolder_turnsPagesReadsSpreadByHalvesAndCrossesIntoNextFolder() throws IOException {
		File root = storageDir("comics");
		// p2 is 800x400, a two-page spread read in halves; vol2 is the folder the reader moves
		// into after the last page.
		File vol1 = folder(new File(root, "vol1"), 200, 300, 800, 400, 200, 300);
		folder(new File(root, "vol2"), 200, 300);
		Activity a = open(vol1, "p1.png").get();

		assertEquals("1(3)", page(a));
		assertEquals("vol1", toast());
		float[] m = matrix(a);
		// the whole page fitted: full height, centred across
		assertEquals(H / 300, m[Matrix.MSCALE_X], 0.001);
		assertEquals((W - 200 * m[Matrix.MSCALE_X]) / 2, m[Matrix.MTRANS_X], 0.5);
		// the volume keys turn pages only when set to
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("1(3)", page(a));
		prefs("pref_set_volume_button", true);

		// A tap right of the middle (160) goes forward in left-to-right reading.
		tap(a, 300);
		assertEquals("2-a(3)", page(a));
		// each half of the spread fitted whole: its width is the view's
		assertEquals(W / 400, matrix(a)[Matrix.MSCALE_X], 0.001);
		assertEquals(0, x(a), 0.5);
		tap(a, 300);
		assertEquals("2-b(3)", page(a));
		// The last half lines the page's right edge up with the view's: 320 - 800 * 0.8 = -320.
		assertEquals(-W, x(a), 1);
		// viewer_btn_4 goes to the next page, and viewer_btn_2 returns to the previous one, which
		// a spread enters on its last half.
		click(a, R.id.viewer_btn_4);
		assertEquals("3(3)", page(a));
		click(a, R.id.viewer_btn_2);
		assertEquals("2-b(3)", page(a));
		tap(a, 20);
		assertEquals("2-a(3)", page(a));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("1(3)", page(a));
		// A backward tap on the first page stays there and shows a toast.
		tap(a, 20);
		assertEquals("This is the first page.", toast());
		assertEquals("1(3)", page(a));

		// From page 1, the halves count as steps: 2-a, 2-b, then 3.
		for (int i = 0; i < 3; i++) key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("3(3)", page(a));
		// Past the last page, the reader opens the next folder on its first page.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("1(1)", page(a));
		assertEquals("vol2", toast());
		tap(a, 300);
		assertEquals("This is the last page.", toast());
		assertEquals("1(1)", page(a));
	}

	@Test
	public void crossingIntoTheNextFolder_dropsThePreviousFolderRowSavedAtAnEarlierPage() throws IOException {
		File root = storageDir("comics");
		File vol1 = folder(new File(root, "vol1"), 200, 300, 200, 300, 200, 300);
		File vol2 = folder(new File(root, "vol2"), 200, 300);
		// The first visit is closed on page 1, leaving a vol1 row saved at that page.
		open(vol1, "p1.png").pause().stop().destroy();
		ActivityController<ComicViewActivity> c = open(vol1, "p1.png");
		for (int i = 0; i < 3; i++) tap(c.get(), 300);
		assertEquals("vol2", toast());
		c.pause();
		List<ReadFileInfo> rows = ComicDBHelper.getAllRecentFileInfo(app());
		// After crossing, pausing leaves only vol2's row; the earlier vol1 row is removed, not
		// kept beside it.
		assertEquals(1, rows.size());
		assertEquals(vol2.getPath(), rows.get(0).getmPathName());
	}

	@Test
	public void positionAndInvertFlag_savedOnPause_restoredOnReopen() throws IOException {
		File vol = folder(storageDir("comics/vol"), 200, 300, 200, 300, 200, 300);
		ActivityController<ComicViewActivity> c = open(vol, "p1.png");
		tap(c.get(), 300);
		tap(c.get(), 300);
		// Row 5 of the menu popup turns colour inversion on.
		menu(c.get(), 5);
		assertTrue(drawsInverted(c.get()));
		c.pause().stop().destroy();

		// The row is found under p3.png, the file shown at pause, with zero-based position 2 of 3
		// pages.
		ReadFileInfo saved = row(vol, "p3.png");
		assertEquals("2", saved.getmPosition());
		assertEquals("3", saved.getmTotalCnt());
		assertEquals(1, saved.getmInvert_color());

		// reopened as the recent list opens its rows
		Activity a = open(vol, saved.getmFileName()).get();
		assertEquals("3(3)", page(a));
		assertTrue(drawsInverted(a));
		// The reopened page is a real place in the folder: going back shows page 2.
		tap(a, 20);
		assertEquals("2(3)", page(a));
	}

	@Test
	public void readingRightToLeft_swapsTapsKeysAndButtons_andStartsSpreadsOnTheRight() throws IOException {
		// Animation is off, so a half change moves the page at once rather than through the
		// sliding view.
		prefs("pref_read_direction", "1", "pref_set_animation", false, "pref_set_volume_button", true);
		File vol = folder(storageDir("comics/manga"), 400, 300, 400, 300);
		ActivityController<ComicViewActivity> c = open(vol, "p1.png");
		Activity a = c.get();
		// Each 400x300 page counts as a spread. Its 200-wide halves give a scale of min(1.6,
		// 1.567) = 470/300, so the page is about 627 wide and its right half sits at 320 - 627 ≈
		// -307.
		float right = W - 400 * H / 300;

		// In right-to-left reading, the label starts with left-pointing arrows and the first half
		// is the right one.
		assertTrue(((TextView) a.findViewById(R.id.page_idx)).getText().toString().startsWith("◁◁◁"));
		assertEquals("1-a(2)", page(a));
		assertEquals(right, x(a), 1);
		// A right tap now goes back, and from page 1's first half that runs past the first page.
		tap(a, 300);
		assertEquals("This is the first page.", toast());
		tap(a, 20);
		assertEquals("1-b(2)", page(a));
		assertEquals(0, x(a), 0.5);
		// Volume down still goes forward, and the next page again starts on its right half.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("2-a(2)", page(a));
		assertEquals(right, x(a), 1);
		// Going back enters the previous spread on its last half, the left one at x = 0.
		click(a, R.id.viewer_btn_2);
		assertEquals("1-b(2)", page(a));
		assertEquals(0, x(a), 0.5);
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("1-a(2)", page(a));
		assertEquals(right, x(a), 1);
		// the label keeps the half shown when the screen comes back
		c.pause().resume();
		assertEquals("1-a(2)", page(a));
	}

	@Test
	public void touch_tapSidesTurnPages_dragMovesLargePageWithinItsEdges() throws IOException {
		// With fit off, the width alone sets the scale, so a 200x600 page is 320x960 and y =
		// max((470 - 960) / 2, 0) = 0.
		prefs("pref_set_fit_screen", false);
		File vol = folder(storageDir("comics/tall"), 200, 600, 400, 300);
		Activity a = open(vol, "p1.png").get();
		// fit off: the view's width, top aligned
		float scale = W / 200;
		assertEquals(scale, matrix(a)[Matrix.MSCALE_X], 0.001);
		assertEquals(0, matrix(a)[Matrix.MTRANS_Y], 0.5);

		// The first move passes the touch slop and starts the drag. The second would move far past
		// the bottom edge, so the translation clamps at 470 - 960 = -490.
		touch(a, MotionEvent.ACTION_DOWN, 100, 300);
		touch(a, MotionEvent.ACTION_MOVE, 100, 200);
		touch(a, MotionEvent.ACTION_MOVE, 100, -2000);
		touch(a, MotionEvent.ACTION_UP, 100, -2000);
		assertEquals(H - 600 * scale, matrix(a)[Matrix.MTRANS_Y], 1);
		// The page is exactly the view's width, so it cannot move sideways.
		assertEquals(0, x(a), 0.5);
		// A drag never turns the page.
		assertEquals("1(2)", page(a));

		tap(a, 200);
		assertEquals("2-a(2)", page(a));
		// Page 2 is a spread at scale 1.6, so 640x480. A 50-pixel drag left moves it by 50, and a
		// drag far right stops with its left edge at 0.
		touch(a, MotionEvent.ACTION_DOWN, 200, 200);
		touch(a, MotionEvent.ACTION_MOVE, 150, 200);
		assertEquals(-50, x(a), 1);
		touch(a, MotionEvent.ACTION_MOVE, 2000, 200);
		touch(a, MotionEvent.ACTION_UP, 2000, 200);
		assertEquals(0, x(a), 0.5);
		assertEquals(0, matrix(a)[Matrix.MTRANS_Y], 0.5);
		assertEquals("2-a(2)", page(a));
		// Dragging does not change the half, so a left tap on the first half goes back a page.
		tap(a, 20);
		assertEquals("1(2)", page(a));
	}

	// ---- archives ----

	@Test
	public void archives_pagesInNameOrder_positionKept_crossIntoNextArchive() throws IOException {
		File dir = storageDir("archives");
		// Entries are written out of name order and include a text file. The pages are a.png then
		// b.png, and read.txt is not counted.
		Map<String, byte[]> zip = new LinkedHashMap<>();
		zip.put("b.png", png(200, 300));
		zip.put("read.txt", "x".getBytes());
		zip.put("a.png", png(400, 300));
		writeZip(new File(dir, "book1.zip"), zip);
		Map<String, byte[]> rar = new LinkedHashMap<>();
		rar.put("y.png", png(200, 300));
		rar.put("x.png", png(200, 250));
		writeRar(new File(dir, "book2.cbr"), rar);

		ActivityController<ComicViewActivity> c = open(dir, "book1.zip");
		Activity a = c.get();
		assertEquals("book1.zip", toast());
		// a.png, at 400x300, is a spread and opens on its first half.
		assertEquals("1-a(2)", page(a));
		tap(a, 300);
		assertEquals("1-b(2)", page(a));
		tap(a, 300);
		assertEquals("2(2)", page(a));
		assertEquals(H / 300, matrix(a)[Matrix.MSCALE_X], 0.001);
		c.pause().stop().destroy();
		// The saved position is zero-based, so the second page is 1.
		assertEquals("1", row(dir, "book1.zip").getmPosition());

		c = open(dir, "book1.zip");
		a = c.get();
		assertEquals("2(2)", page(a));
		tap(a, 300);
		// After the zip's last page, the next archive in the folder opens; here it is a RAR with
		// the .cbr extension.
		assertEquals("book2.cbr", toast());
		assertEquals("1(2)", page(a));
		// x.png comes first by name. At 200x250 the width limits the scale: min(320/200, 470/250)
		// = 1.6.
		assertEquals(W / 200, matrix(a)[Matrix.MSCALE_X], 0.001);
		// Moving on removes the finished archive's row.
		assertNull(row(dir, "book1.zip"));
		tap(a, 300);
		assertEquals("2(2)", page(a));
		assertEquals(H / 300, matrix(a)[Matrix.MSCALE_X], 0.001);
		tap(a, 300);
		assertEquals("This is the last page.", toast());
		tap(a, 20);
		tap(a, 20);
		assertEquals("This is the first page.", toast());
		assertEquals("1(2)", page(a));
		c.pause();
		// The RAR's row is saved at its first page.
		assertEquals("0", row(dir, "book2.cbr").getmPosition());
	}

	@Test
	public void aPageThatFailsToDecode_isPassedForItsNeighbourBothWays() throws IOException {
		// Bytes that are not an image now decode to no bitmap, so the ten-byte files make pages
		// that fail.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File vol = folder(storageDir("comics/bad"), 200, 300, 200, 300, 200, 300);
		write(new File(vol, "p2.png"), new byte[10]);
		Map<String, byte[]> zip = new LinkedHashMap<>();
		zip.put("a.png", png(200, 300));
		zip.put("b.png", new byte[10]);
		zip.put("c.png", png(200, 300));
		File book = writeZip(new File(storageDir("archives"), "book.zip"), zip);
		// The same walk runs on a folder and on a zip, each with the broken page in the middle.
		// Two taps each way reach the other end.
		for (Activity a : new Activity[] { open(vol, "p1.png").get(), open(book.getParentFile(), "book.zip").get() }) {
			tap(a, 300);
			tap(a, 300);
			assertEquals("3(3)", page(a));
			tap(a, 20);
			tap(a, 20);
			assertEquals("1(3)", page(a));
		}
	}

	// ---- app-wide exit ----

	@Test
	public void longIdle_sendsWholeAppEnd_closingListAndBrowser() throws IOException {
		// Builds the recent list and, through its find menu item, the folder browser, so three
		// activities are alive when the exit comes.
		Activity list = Robolectric.buildActivity(ReadFileListActivity.class, new Intent(app(), ReadFileListActivity.class)).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_find);
		Intent find = shadowOf(list).getNextStartedActivity();
		Activity browser = Robolectric.buildActivity(NewFolderOpenActivity.class, find).setup().get();
		File vol = folder(storageDir("comics/idle"), 200, 300);
		ActivityController<ComicViewActivity> c = open(vol, "p1.png");

		// ticks in the foreground do not count, and one there starts the count again
		ticks(25);
		c.pause();
		ticks(15);
		c.resume();
		ticks(1);
		c.pause();
		// Twenty ticks in a row in the background are not yet enough.
		ticks(20);
		assertFalse(c.get().isFinishing());
		assertFalse(list.isFinishing());
		assertFalse(browser.isFinishing());

		// The twenty-first ends the viewer, the list and the browser together.
		ticks(1);
		assertTrue(c.get().isFinishing());
		assertTrue(list.isFinishing());
		assertTrue(browser.isFinishing());
	}
}
