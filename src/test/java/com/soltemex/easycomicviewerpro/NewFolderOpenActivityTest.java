/*
 * Robolectric tests for the file browser, each started through open() with a caller name in the
 * "call_activity" extra. The browser opens at the folder of the newest recent read, or at the
 * storage root once that folder is gone. It lists folders and files with counts, sizes and kind
 * icons in natural order. A tapped book starts a reader when the caller is the file list, and is
 * returned as a result when the caller is a reader. Long-press deletes remove a child per step
 * under a stoppable progress dialog, and a zip of zips is offered for extraction.
 */
package com.soltemex.easycomicviewerpro;

import static com.soltemex.easycomicviewerpro.TestSupport.idle;
import static com.soltemex.easycomicviewerpro.TestSupport.png;
import static com.soltemex.easycomicviewerpro.TestSupport.storageDir;
import static com.soltemex.easycomicviewerpro.TestSupport.waitUntil;
import static com.soltemex.easycomicviewerpro.TestSupport.write;
import static com.soltemex.easycomicviewerpro.TestSupport.writeImage;
import static com.soltemex.easycomicviewerpro.TestSupport.writeZip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltemex.easycomicviewerpro.readfile.ReadFileInfo;
import com.soltemex.easycomicviewerpro.txt.TXTBookActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The file browser, its deletes and the nested-archive extraction. */
@RunWith(RobolectricTestRunner.class)
public class NewFolderOpenActivityTest {
	/**
	 * Root for each test's files; a recent-read entry under it decides where the browser opens.
	 */
	private File books;

	@Before
	public void setUp() {
		TestSupport.grantStoragePermission();
		books = storageDir("books");
	}

	// ---- helpers ----

	private static NewFolderOpenActivity open(String caller) {
		// setup() runs create, start and resume, and idle(0) then finishes work posted during
		// start-up before the list is read.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewFolderOpenActivity.class);
		intent.putExtra("call_activity", caller);
		NewFolderOpenActivity activity = Robolectric.buildActivity(NewFolderOpenActivity.class, intent).setup().get();
		idle(0);
		return activity;
	}

	/**
	 * Records a recent read in the app database. The browser's start folder comes from the entry
	 * with the newest date string, written here as "yyyy/MM/dd HH:mm:ss".
	 */
	private static void addRecent(File dir, String file, String date) {
		ComicDBHelper.addRecentRead(RuntimeEnvironment.getApplication(),
				new ReadFileInfo(dir.getPath(), file, "0", "1", date, 0));
	}

	/**
	 * Passing the label through File drops a trailing or doubled separator, so it compares equal
	 * to File.getPath().
	 */
	private static String shownPath(NewFolderOpenActivity a) {
		return new File(((TextView) a.findViewById(R.id.path)).getText().toString()).getPath();
	}

	/** Each row as the adapter draws it: the name, then the given view's text or icon name. */
	private static List<String> rows(NewFolderOpenActivity a, int detail) {
		ListView list = a.findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, not read from the list's children, so rows
			// off screen are included too.
			View row = list.getAdapter().getView(i, null, list);
			String text = ((TextView) row.findViewById(R.id.item_name)).getText().toString();
			// For View.NO_ID nothing is found and the row is just the name. An image detail
			// becomes its drawable's resource entry name, such as folder_icon.
			View view = row.findViewById(detail);
			if (view instanceof TextView) text += " " + ((TextView) view).getText();
			if (view instanceof ImageView) text += " " + a.getResources().getResourceEntryName(
					shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
			rows.add(text);
		}
		return rows;
	}

	private static List<String> rows(NewFolderOpenActivity a) {
		return rows(a, R.id.item_cnt);
	}

	private static List<String> names(NewFolderOpenActivity a) {
		return rows(a, View.NO_ID);
	}

	/**
	 * Fails with the missing name instead of clicking position -1.
	 */
	private static int indexOf(NewFolderOpenActivity a, String name) {
		int pos = names(a).indexOf(name);
		assertTrue(name + " not listed", pos >= 0);
		return pos;
	}

	private static void tap(NewFolderOpenActivity a, String name) {
		ListView list = a.findViewById(R.id.listView);
		shadowOf(list).performItemClick(indexOf(a, name));
		idle(0);
	}

	private static void longPress(NewFolderOpenActivity a, String name) {
		ListView list = a.findViewById(R.id.listView);
		int pos = indexOf(a, name);
		// Calls the registered long-click listener directly at the row's position; the confirm
		// dialog it shows is then read as the latest alert dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, 0);
		idle(0);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks a dialog button and runs only the next task, the button's listener: idling would run
	 * much further, as each frame a shown dialog asks for moves the clock on.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/**
	 * Bytes of a one-entry zip holding a 2x2 PNG, ready to nest inside outer archives. They are
	 * built through a temporary file that is deleted afterwards.
	 */
	private static byte[] zipBytes(String entry) throws IOException {
		File tmp = File.createTempFile("inner", ".zip");
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put(entry, png(2, 2));
		byte[] bytes = Files.readAllBytes(writeZip(tmp, entries).toPath());
		tmp.delete();
		return bytes;
	}

	/**
	 * Joins the path and file extras as "path|file", so one assertion checks both.
	 */
	private static String name(Intent intent) {
		return intent.getStringExtra("path_name") + "|" + intent.getStringExtra("file_name");
	}

	// ---- browse ----

	@Test
	public void browseFromListOpensNewestBookFolderEntersFoldersAndStartsViewer() throws IOException {
		// The recent read of page2.png makes the browser open at books. Folders come first,
		// ordered ignoring case (alpha before Zeta), then files in natural order, page2 before
		// page10. 1536 bytes shows as 1.50KB, and the PNG's size is read back because its encoding
		// decides it.
		writeImage(new File(books, "page10.png"), 4, 4);
		write(new File(books, "page2.png"), new byte[1536]);
		write(new File(books, "notes.doc"), new byte[500]);
		write(new File(books, "Zeta/a.png"), new byte[1]);
		write(new File(books, "Zeta/b.png"), new byte[1]);
		new File(books, "alpha").mkdir();
		addRecent(books, "page2.png", "2020/01/01 10:00:00");

		NewFolderOpenActivity browser = open("ReadFileListActivity");
		assertEquals(books.getPath(), shownPath(browser));
		assertEquals(List.of("alpha 0 Items", "Zeta 2 Items", "notes.doc 500B", "page2.png 1.50KB",
				"page10.png " + new File(books, "page10.png").length() + "B"), rows(browser));

		tap(browser, "Zeta");
		assertEquals(new File(books, "Zeta").getPath(), shownPath(browser));
		assertEquals(List.of("a.png 1B", "b.png 1B"), rows(browser));
		browser.findViewById(R.id.btn_back).performClick();
		assertEquals(books.getPath(), shownPath(browser));

		// An unsupported file only raises a toast; the browser stays open.
		tap(browser, "notes.doc");
		assertEquals(browser.getString(R.string.msg_not_support_file), ShadowToast.getTextOfLatestToast());
		assertFalse(browser.isFinishing());

		// Called from the file list, a picture starts the comic viewer with folder and file, and
		// the browser finishes.
		tap(browser, "page10.png");
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals(ComicViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(books.getPath() + "|page10.png", name(started));
		assertTrue(browser.isFinishing());
	}

	/**
	 * With a reader as caller, the choice returns as an OK result naming the reader to open, and
	 * no activity is started.
	 */
	@Test
	public void browseFromViewerReturnsTheChoiceAsResult() throws IOException {
		write(new File(books, "story.txt"), "text".getBytes());
		Map<String, byte[]> pages = new LinkedHashMap<>();
		pages.put("001.png", png(2, 2));
		writeZip(new File(books, "book.cbz"), pages);
		addRecent(books, "book.cbz", "2020/01/01 10:00:00");

		NewFolderOpenActivity fromText = open("TXTBookActivity");
		tap(fromText, "story.txt");
		Intent result = shadowOf(fromText).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(fromText).getResultCode());
		assertEquals(TXTBookActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(books.getPath() + "|story.txt", name(result));
		assertTrue(fromText.isFinishing());
		assertNull(shadowOf(fromText).getNextStartedActivity());

		NewFolderOpenActivity fromComic = open("ComicViewActivity");
		tap(fromComic, "book.cbz");
		result = shadowOf(fromComic).getResultIntent();
		assertEquals(ComicViewActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(books.getPath() + "|book.cbz", name(result));
		assertTrue(fromComic.isFinishing());
	}

	/**
	 * A file picked through the system picker opens as if tapped, with the URI's %20 decoded to a
	 * space in the file name.
	 */
	@Test
	public void fileFromSystemPickerOpensLikeATap() throws Exception {
		write(new File(books, "my book.txt"), "text".getBytes());
		// a picker on the device, as the menu item needs one
		ComponentName picker = new ComponentName("com.example.files", "com.example.files.Pick");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
		IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);

		NewFolderOpenActivity browser = open("ReadFileListActivity");
		Menu menu = new MenuBuilder(browser);
		browser.onCreateOptionsMenu(menu);
		browser.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_download).isVisible());
		browser.onOptionsItemSelected(menu.findItem(R.id.action_download));

		IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("file://" + books.getPath() + "/my%20book.txt")));
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals(TXTBookActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(books.getPath() + "|my book.txt", name(started));
	}

	/**
	 * The later date string wins by one second across the year boundary. Once that folder is
	 * deleted, the browser falls back to the external storage root, where the older folder is
	 * listed with its one file.
	 */
	@Test
	public void startsAtNewestRecentFolderOrStorageRoot() throws IOException {
		File older = storageDir("older");
		File newer = storageDir("newer");
		write(new File(older, "a.png"), new byte[1]);
		write(new File(newer, "b.png"), new byte[1]);
		addRecent(older, "a.png", "2021/12/31 23:59:59");
		addRecent(newer, "b.png", "2022/01/01 00:00:00");
		assertEquals(newer.getPath(), shownPath(open("ReadFileListActivity")));

		new File(newer, "b.png").delete();
		newer.delete();
		NewFolderOpenActivity browser = open("ReadFileListActivity");
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), shownPath(browser));
		assertTrue(rows(browser).contains("older 1 Items"));
	}

	/**
	 * With storage rooted deep inside books, the back button climbs one folder, from Comics/Vol1
	 * to Comics, not straight to the root.
	 */
	@Test
	public void bookDeepUnderTheEmulatedRootGoesUpFolderByFolder() throws IOException {
		File root = new File(books, "storage/emulated/0");
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		File vol = new File(root, "Comics/Vol1");
		write(new File(vol, "a.png"), new byte[1]);
		addRecent(vol, "a.png", "2020/01/01 10:00:00");
		NewFolderOpenActivity browser = open("ReadFileListActivity");
		assertEquals(vol.getPath(), shownPath(browser));

		browser.findViewById(R.id.btn_back).performClick();
		assertEquals(vol.getParent(), shownPath(browser));
		assertEquals(List.of("Vol1"), names(browser));
	}

	/**
	 * An upper-case CBR still gets the cbr icon, .log shares the text icon, and .gz, .doc and the
	 * bare ".png" get the unsupported icon. Natural order puts 007.txt before 7.zip and page01
	 * before page2 before page10. A.jpg and a.log tie on their first letter and are ordered by the
	 * letters after the dot.
	 */
	@Test
	public void rowsSortNaturallyAndShowTheirKind() throws IOException {
		new File(books, "Sub").mkdir();
		for (String file : new String[] {"page10.cbz", "page2.CBR", "page01.rar", "7.zip", "007.txt", "A.jpg",
				"a.log", "x.gz", "xy.doc", ".png"}) write(new File(books, file), new byte[1]);
		addRecent(books, "7.zip", "2020/01/01 10:00:00");
		NewFolderOpenActivity browser = open("ReadFileListActivity");

		assertEquals(List.of("Sub folder_icon", ".png ic_file_notsupport", "007.txt ic_file_txt", "7.zip ic_file_zip",
				"A.jpg image_icon", "a.log ic_file_txt", "page01.rar ic_file_rar", "page2.CBR cbr_icon",
				"page10.cbz cbz_icon", "x.gz ic_file_notsupport", "xy.doc ic_file_notsupport"), rows(browser, R.id.item_kind));
	}

	// ---- delete ----

	@Test
	public void longPressDeletesAFileAndAFolderChildByChild() throws IOException {
		// A file is deleted at once with a toast. A three-child folder goes one child per step
		// behind a progress dialog, and its row disappears when done.
		write(new File(books, "old.png"), new byte[1]);
		for (String child : new String[] {"1.png", "2.png", "3.png"}) write(new File(books, "vol/" + child), new byte[1]);
		addRecent(books, "old.png", "2020/01/01 10:00:00");
		NewFolderOpenActivity browser = open("ReadFileListActivity");

		longPress(browser, "old.png");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(books, "old.png").exists());
		assertEquals(browser.getString(R.string.msg_deleted_file), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("vol 3 Items"), rows(browser));

		longPress(browser, "vol");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) latestDialog();
		assertTrue(progress.isShowing());
		// After the single task press runs, one of three children is gone.
		assertEquals(2, new File(books, "vol").list().length);
		// Idling runs the remaining steps, closes the dialog and removes the folder.
		idle(200);
		assertFalse(progress.isShowing());
		assertFalse(new File(books, "vol").exists());
		assertEquals(browser.getString(R.string.dialog_folder_del_complete_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), rows(browser));
	}

	@Test
	public void folderDeleteKeepsSubfoldersDeletesEmptyFoldersAndStops() throws IOException {
		// The empty folder needs no further steps: it is gone right after confirming.
		write(new File(books, "mixed/sub/x.png"), new byte[1]);
		write(new File(books, "mixed/a.png"), new byte[1]);
		new File(books, "empty").mkdir();
		for (int i = 0; i < 5; i++) write(new File(books, "many/" + i + ".png"), new byte[1]);
		addRecent(books, "mixed", "2020/01/01 10:00:00");
		NewFolderOpenActivity browser = open("ReadFileListActivity");

		longPress(browser, "empty");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(books, "empty").exists());

		// a subfolder keeps its parent; the files beside it go
		longPress(browser, "mixed");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		idle(200);
		// Only sub survives in mixed and mixed/a.png is gone, so the failure toast appears and the
		// row count drops from 2 to 1.
		assertArrayEquals(new String[] {"sub"}, new File(books, "mixed").list());
		assertEquals(browser.getString(R.string.dialog_folder_del_fail_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("many 5 Items", "mixed 1 Items"), rows(browser));

		// the stop button ends it after the first child
		longPress(browser, "many");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) latestDialog();
		press(progress, DialogInterface.BUTTON_POSITIVE);
		idle(200);
		assertFalse(progress.isShowing());
		// Stopping after one of five children leaves four, and the refreshed list shows 4.
		assertEquals(4, new File(books, "many").list().length);
		assertEquals(List.of("many 4 Items", "mixed 1 Items"), rows(browser));

		// and a later delete starts afresh
		longPress(browser, "many");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		idle(200);
		assertFalse(new File(books, "many").exists());
	}

	/**
	 * A pause and resume during a folder delete still lets it finish and keeps the list on the
	 * folder being browsed. A confirm dialog opened before a pause still deletes its file. A later
	 * plain pause and resume reopens at the recent-read folder.
	 */
	@Test
	public void pauseDuringADeleteKeepsItOnItsFolder() throws IOException {
		for (String child : new String[] {"vol/1.png", "vol/2.png", "x.png", "y.png"}) write(new File(books, "sub/" + child), new byte[1]);
		write(new File(books, "a.png"), new byte[1]);
		addRecent(books, "a.png", "2020/01/01 10:00:00");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewFolderOpenActivity.class).putExtra("call_activity", "ReadFileListActivity");
		ActivityController<NewFolderOpenActivity> controller = Robolectric.buildActivity(NewFolderOpenActivity.class, intent).setup();
		NewFolderOpenActivity browser = controller.get();
		tap(browser, "sub");

		longPress(browser, "vol");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		controller.pause().resume();
		idle(200);
		assertFalse(new File(books, "sub/vol").exists());
		assertEquals(List.of("x.png", "y.png"), names(browser));

		longPress(browser, "y.png");
		controller.pause().resume();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(books, "sub/y.png").exists());
		// Only the long-pressed file is deleted; the recent-read file one level up is untouched.
		assertTrue(new File(books, "a.png").exists());

		controller.pause().resume();
		// With no delete running, resume returns to books, the folder of the recent read.
		assertEquals(books.getPath(), shownPath(browser));
	}

	// ---- nested archive ----

	private File nestedZip(String name, int archives) throws IOException {
		// Outer zip of the given number of inner zips, named v0000.zip, v0001.zip and so on, each
		// holding one p.png, followed by cover.png. That makes archives + 1 entries.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		byte[] inner = zipBytes("p.png");
		for (int i = 0; i < archives; i++) entries.put(String.format("v%04d.zip", i), inner);
		entries.put("cover.png", png(2, 2));
		return writeZip(new File(books, name), entries);
	}

	/**
	 * Tapping an archive of archives asks first. Confirming extracts it into a folder of the same
	 * name beside it, and the browser shows that folder instead of starting a viewer.
	 */
	@Test
	public void nestedArchiveIsExtractedAndOpened() throws IOException {
		nestedZip("double.zip", 2);
		addRecent(books, "other.zip", "2020/01/01 10:00:00");
		NewFolderOpenActivity browser = open("ReadFileListActivity");

		tap(browser, "double.zip");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(browser.getString(R.string.msg_double_compress_file), shadowOf(ask).getMessage());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) latestDialog();
		// The progress maximum is the outer entry count: two inner zips plus the cover.
		assertEquals(3, progress.getMax());
		// Extraction ends after the tap returns, so the test polls until the progress dialog
		// closes.
		waitUntil(() -> !progress.isShowing());

		File folder = new File(books, "double");
		assertEquals(folder.getPath(), ((TextView) browser.findViewById(R.id.path)).getText().toString());
		assertEquals(List.of("cover.png", "v0000.zip", "v0001.zip"), names(browser));
		assertNull(shadowOf(browser).getNextStartedActivity());
		assertFalse(browser.isFinishing());
	}

	/**
	 * The positive button of the progress dialog stops a 2000-archive extraction early. This
	 * leaves a partial folder and the browser on books. A later extraction still runs to its end.
	 */
	@Test
	public void stopEndsExtractionEarlyAndALaterOneStillOpens() throws IOException {
		nestedZip("big.zip", 2000);
		nestedZip("small.zip", 1);
		addRecent(books, "other.zip", "2020/01/01 10:00:00");
		NewFolderOpenActivity browser = open("ReadFileListActivity");
		// a whole extraction first, so the one stopped below meets a warm host
		tap(browser, "small.zip");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> !latestDialog().isShowing());
		browser.findViewById(R.id.btn_back).performClick();

		tap(browser, "big.zip");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) latestDialog();
		press(progress, DialogInterface.BUTTON_POSITIVE);
		// The partial big folder shows in the books listing once the stop has taken effect.
		waitUntil(() -> names(browser).contains("big"));
		assertFalse(progress.isShowing());
		assertEquals(books.getPath(), shownPath(browser));
		// A full extraction would hold 2001 entries: 2000 inner zips and the cover.
		assertTrue(new File(books, "big").list().length < 2001);

		// the next extraction is not taken for stopped, and goes to the next free name
		tap(browser, "small.zip");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> !latestDialog().isShowing());
		// The first run made small, so this run's folder is small_0.
		assertEquals(new File(books, "small_0").getPath(), shownPath(browser));
	}

	/**
	 * When the archive itself is the recent read, a tap starts the viewer directly with no
	 * extraction prompt.
	 */
	@Test
	public void nestedArchiveAlreadyReadOpensWithoutAsking() throws IOException {
		nestedZip("double.zip", 2);
		addRecent(books, "double.zip", "2020/01/01 10:00:00");
		NewFolderOpenActivity browser = open("ReadFileListActivity");

		tap(browser, "double.zip");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(books.getPath() + "|double.zip", name(shadowOf(browser).getNextStartedActivity()));
	}
}
