/*
 * Tests BookmarkActivity in two ways: as the text viewer's menu starts it, and directly from an
 * intent carrying a BookmarkInfo. The viewer helpers of TXTBookActivityTest are reused to write
 * books, open them and turn pages. The screen loads and changes its list in the background and
 * hides progressBar1 when done, so every step waits on that or on the adapter count before reading
 * rows. Stored bookmarks are checked through ComicDBHelper next to the shown list. Results from
 * the screen are handed back to the viewer by hand with receiveResult.
 */
package com.soltemex.easycomicviewerpro.txt;

import static com.soltemex.easycomicviewerpro.txt.TXTBookActivityTest.book;
import static com.soltemex.easycomicviewerpro.txt.TXTBookActivityTest.factory;
import static com.soltemex.easycomicviewerpro.txt.TXTBookActivityTest.firstLine;
import static com.soltemex.easycomicviewerpro.txt.TXTBookActivityTest.menu;
import static com.soltemex.easycomicviewerpro.txt.TXTBookActivityTest.open;
import static com.soltemex.easycomicviewerpro.txt.TXTBookActivityTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltemex.easycomicviewerpro.ComicDBHelper;
import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks: BookmarkActivity started from the text viewer's menu item "bookmark". */
@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

	/** The bookmark screen as the viewer's menu starts it, with its list loaded. */
	private static BookmarkActivity bookmarks(Intent intent) {
		BookmarkActivity screen = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
		// progressBar1 going GONE marks the end of the background list load; rows read earlier may
		// be stale.
		TestSupport.waitUntil(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return screen;
	}

	private static Intent bookmarkIntent(Activity viewer) {
		// Menu position 1 is the bookmark item, which starts the screen for a result.
		menu(viewer, 1);
		Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(BookmarkActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static ListView list(Activity screen) {
		return screen.findViewById(R.id.listview);
	}

	private static View row(Activity screen, int position) {
		ListView list = list(screen);
		// A null convertView makes the adapter build a fresh row, filled from its current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean empty(Activity screen) {
		return screen.findViewById(R.id.empty_msg).getVisibility() == View.VISIBLE;
	}

	private static void add(BookmarkActivity screen) {
		screen.findViewById(R.id.btn_add).performClick();
		// The add runs in the background and hides the progress bar again when it is done.
		TestSupport.waitUntil(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
	}

	/** The screen's intent for a bookmark at the given place of a book of 240 characters. */
	private static Intent spot(File book, int position) {
		// Total 240 matches a 30-line "Line" book of 8 characters per line. The line text only
		// labels the row.
		BookmarkInfo info = new BookmarkInfo();
		info.setPath_name(book.getParent());
		info.setFile_name(book.getName());
		info.setTotal_cnt(240);
		info.setPosition(position);
		info.setLine_text("Line at " + position);
		return new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class).putExtra("bookmark_info", info);
	}

	@Test
	public void aBookmarkedPageIsListedAndATapReturnsTheViewerToIt() throws Exception {
		ActivityController<TXTBookActivity> controller = open(book("a.txt", "Line", 30, StandardCharsets.UTF_8));
		TXTBookActivity viewer = controller.get();
		turn(viewer, 260);
		TXTBookPageFactory pages = factory(viewer);
		// The percentage shown is the page begin over the buffer length, to one decimal. For
		// example, begin 64 of 240 gives 26.7%.
		String percent = String.format("%.1f%%", 100.0 * pages.getCurPostionBeg() / pages.getBufLen());

		BookmarkActivity screen = bookmarks(bookmarkIntent(viewer));
		assertTrue(empty(screen));
		add(screen);
		assertFalse(empty(screen));
		assertEquals(1, list(screen).getAdapter().getCount());
		View row = row(screen, 0);
		assertEquals("Line 09", text(row, R.id.line));
		assertEquals(percent, text(row, R.id.position));
		assertTrue(text(row, R.id.add_date).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Outside delete mode, back finishes the screen.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());

		turn(viewer, 260);
		assertEquals("Line 17", firstLine(viewer));
		Intent again = bookmarkIntent(viewer);
		// The viewer is paused as if covered by the bookmark screen. resume() after receiveResult
		// lets it apply the chosen place.
		controller.pause();
		screen = bookmarks(again);
		assertEquals(1, list(screen).getAdapter().getCount());
		list(screen).performItemClick(row(screen, 0), 0, 0);
		assertTrue(screen.isFinishing());
		shadowOf(viewer).receiveResult(again, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		controller.resume();
		assertEquals("Line 09", firstLine(viewer));
	}

	@Test
	public void aPageIsBookmarkedOnceAndDeleteModeRemovesRows() throws Exception {
		File book = book("a.txt", "Line", 30, StandardCharsets.UTF_8);
		// Each place is bookmarked through its own screen, so positions 64 and 128 are stored
		// first.
		for (int position : new int[] { 64, 128 }) add(bookmarks(spot(book, position)));
		Intent intent = spot(book, 128);
		BookmarkInfo info = intent.getParcelableExtra("bookmark_info");
		BookmarkActivity screen = bookmarks(intent);
		add(screen);
		// A second add at 128 is refused, and both the list and the database still hold 2 rows.
		assertEquals("This page is already bookmarked.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(screen).getAdapter().getCount());
		assertEquals(2, ComicDBHelper.getBookmarkInfoList(screen, info).size());

		// Delete mode shows each row's delete icon.
		shadowOf(screen).clickMenuItem(R.id.action_delete);
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.del_icon).getVisibility());
		String kept = text(row(screen, 1), R.id.line);
		row(screen, 0).findViewById(R.id.del_icon).performClick();
		TestSupport.waitUntil(() -> list(screen).getAdapter().getCount() == 1);
		assertEquals(kept, text(row(screen, 0), R.id.line));
		assertEquals(1, ComicDBHelper.getBookmarkInfoList(screen, info).size());

		// In delete mode, the first back only leaves the mode and hides the icons; a second back
		// is needed to finish.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		assertEquals(View.GONE, row(screen, 0).findViewById(R.id.del_icon).getVisibility());

		shadowOf(screen).clickMenuItem(R.id.action_delete);
		row(screen, 0).findViewById(R.id.del_icon).performClick();
		TestSupport.waitUntil(() -> empty(screen));
		assertEquals(0, list(screen).getAdapter().getCount());
		assertEquals(0, ComicDBHelper.getBookmarkInfoList(screen, info).size());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anAddBesideShownRowsAndTwoQuickDeletesKeepListAndBookInStep() throws Exception {
		File book = book("a.txt", "Line", 30, StandardCharsets.UTF_8);
		// Positions 64, 128 and 192 make the list grow to position / 64, that is 1, 2 and then 3
		// rows.
		for (int position : new int[] { 64, 128, 192 }) {
			BookmarkActivity screen = bookmarks(spot(book, position));
			screen.findViewById(R.id.btn_add).performClick();
			// the add's query is done and its result not yet on the main thread: the shown list
			// still reads the rows it was told of (a list view that lays out meanwhile throws)
			CountDownLatch queried = new CountDownLatch(1);
			// AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order. This countdown
			// therefore runs only after the add's background work queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(queried::countDown);
			assertTrue(queried.await(10, TimeUnit.SECONDS));
			ListView list = list(screen);
			// The ListView's own count must still match its adapter while the add's result is
			// pending.
			assertEquals(list.getCount(), list.getAdapter().getCount());
			TestSupport.waitUntil(() -> list.getAdapter().getCount() == position / 64);
		}

		Intent intent = spot(book, 192);
		BookmarkActivity screen = bookmarks(intent);
		shadowOf(screen).clickMenuItem(R.id.action_delete);
		String kept = text(row(screen, 2), R.id.line);
		View first = row(screen, 0).findViewById(R.id.del_icon);
		View second = row(screen, 1).findViewById(R.id.del_icon);
		// Two deletes are clicked before either finishes. Both rows must go, leaving only the
		// third.
		first.performClick();
		second.performClick();
		TestSupport.waitUntil(() -> list(screen).getAdapter().getCount() == 1);
		assertEquals(kept, text(row(screen, 0), R.id.line));
		BookmarkInfo info = intent.getParcelableExtra("bookmark_info");
		// The database must agree with the screen about which bookmark is left.
		assertEquals(kept, ComicDBHelper.getBookmarkInfoList(screen, info).get(0).getLine_text());
	}

	@Test
	public void withoutABookItShowsItsMessageAndCloses() {
		// The intent has no "bookmark_info" extra.
		Activity screen = Robolectric.buildActivity(BookmarkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class)).setup().get();
		assertEquals("No book to bookmark.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
