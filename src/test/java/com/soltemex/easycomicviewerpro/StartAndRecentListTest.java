/*
 * Robolectric tests that drive the app's start screen, its recent-reads list, the list's delete
 * actions and the handling of view intents from other apps. Each test seeds state through
 * ComicDBHelper rows, shared preferences, files in a storage directory or a version server. It
 * then builds activities with Robolectric and reads the started intents, dialogs and toasts
 * through shadows. The version check is answered either by a separate Java process serving a
 * version file on port 80, or by a ServerSocket the test holds so it can time the reply itself.
 * Loading and the check finish asynchronously, so helpers wait with waitUntil before asserting.
 */
package com.soltemex.easycomicviewerpro;

import static com.soltemex.easycomicviewerpro.TestSupport.grantStoragePermission;
import static com.soltemex.easycomicviewerpro.TestSupport.idle;
import static com.soltemex.easycomicviewerpro.TestSupport.storageDir;
import static com.soltemex.easycomicviewerpro.TestSupport.waitUntil;
import static com.soltemex.easycomicviewerpro.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltemex.easycomicviewerpro.readfile.ReadFileInfo;
import com.soltemex.easycomicviewerpro.readfile.ReadFileListActivity;
import com.soltemex.easycomicviewerpro.settings.EZViewerSettingActivity;
import com.soltemex.easycomicviewerpro.txt.TXTBookActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (IntroActivity), the recent list, its deletes and the opening from other apps. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRecentListTest {
	/**
	 * Both storage permissions the start screen is expected to request; WRITE alone is the one
	 * whose rationale flag triggers the explanation dialog.
	 */
	private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
	private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * Robolectric's application, used for strings, shared preferences, the package manager and as
	 * the context ComicDBHelper works on.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// ---- start ----

	@Test
	public void startWithoutServerReachesRecentListAfterOneSecond() throws Exception {
		// Permission is granted up front so the start screen goes straight to the version check;
		// this test starts no version server.
		grantStoragePermission();
		IntroActivity intro = launch();
		// At 900 ms plus a real 300 ms sleep nothing may have been started yet: the start screen
		// must hold for a full second before moving on, whatever the check returns.
		idle(900);
		Thread.sleep(300); // time a version check would need to answer
		idle(0);
		assertNull("the check waits a second", shadowOf(intro).peekNextStartedActivity());
		// Once the second has passed, the next started activity must be the recent list and the
		// start screen must finish itself.
		Intent next = waitStarted(intro);
		assertEquals(ReadFileListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void newerVersionDialogCancelGoesOnAndOkOpensStore() throws Exception {
		grantStoragePermission();
		// The served 1.0.1 must count as newer than the installed version, so each launch shows
		// the update dialog.
		Process server = server("1.0.1\n");
		try {
			IntroActivity intro = launch();
			AlertDialog dialog = waitDialog();
			assertEquals("New Version", shadowOf(dialog).getTitle().toString());
			// Negative button: the start carries on to the recent list as if no update existed.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle(0);
			assertEquals(ReadFileListActivity.class.getName(), waitStarted(intro).getComponent().getClassName());

			// A second launch is needed because the first start screen has already moved on; its
			// positive button must open a market: URI with ACTION_VIEW and close the start screen.
			intro = launch();
			dialog = waitDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(0);
			Intent store = shadowOf(intro).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market", store.getData().getScheme());
			assertTrue(intro.isFinishing());
		} finally {
			server.destroy();
		}
	}

	@Test
	public void versionCompareUsesLastLineAndNeedsHigherVersion() throws Exception {
		grantStoragePermission();
		// One temp file is served for both launches, so rewriting it between them changes what the
		// second check reads without restarting the server.
		Path file = Files.createTempFile("version", ".txt");
		Process server = server(file, "1.0.0\n");
		try {
			IntroActivity intro = launch();
			// Serving the same version must show no dialog, and the start goes straight to the
			// list.
			assertEquals(ReadFileListActivity.class.getName(), waitStarted(intro).getComponent().getClassName());
			assertNull("same version: no dialog", ShadowAlertDialog.getLatestAlertDialog());

			// Three lines with 1.1.0 last: only the last line is compared, so the text line and
			// the 1.0.0 above it are ignored and the dialog appears.
			Files.write(file, "Release notes\n1.0.0\n1.1.0\n".getBytes(StandardCharsets.US_ASCII));
			launch();
			assertEquals("New Version", shadowOf(waitDialog()).getTitle().toString());
		} finally {
			server.destroy();
		}
	}

	@Test
	public void answerAfterTheTimeoutIsDropped() throws Exception {
		grantStoragePermission();
		// Backlog 1 on loopback port 80: the test accepts the app's version request itself and
		// holds it unanswered, to decide when the reply arrives.
		try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
			IntroActivity intro = launch();
			// After one second the request has been sent; accept blocks until it arrives.
			idle(1000);
			Socket request = server.accept();
			// Five more seconds without an answer: the start must give up waiting and open the
			// recent list by itself.
			idle(5000);
			assertEquals(ReadFileListActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
			// A 1.0.1 reply would otherwise trigger the update dialog; arriving this late, it must
			// bring neither a dialog nor a second start of the list.
			answer(request, "1.0.1");
			assertNull("no dialog", ShadowAlertDialog.getLatestAlertDialog());
			assertNull("no second start", shadowOf(intro).getNextStartedActivity());
		}
	}

	@Test
	public void leavingDuringTheCheckStartsNothing() throws Exception {
		grantStoragePermission();
		try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
			// setup runs create, start and resume, so the check begins as in a real launch, and
			// the controller is kept to take the activity down later.
			ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, launchIntent()).setup();
			idle(1000);
			Socket request = server.accept();
			// The start screen is destroyed while the request is still held, so neither the
			// timeout nor the later answer may start anything afterwards.
			controller.pause().stop().destroy();
			idle(5000);
			answer(request, "1.0.0");
			assertNull(shadowOf(controller.get()).getNextStartedActivity());
		}
	}

	@Test
	public void withoutPermissionRequestDenialToastAndGrant() {
		// Without grantStoragePermission the start screen must ask for both storage permissions,
		// and with no rationale flag it shows no dialog first.
		IntroActivity intro = launch();
		waitUntil(() -> shadowOf(intro).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
		assertTrue(List.of(request.requestedPermissions).containsAll(List.of(READ, WRITE)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(intro).getNextStartedActivity(); // the system's permission screen

		// Both denied: the toast must show the second permission message and nothing is started.
		intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.msg_dialog_permission_msg_2), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(intro).getNextStartedActivity());

		// The result is delivered again to the same activity, now granted, and must start the
		// recent list, so a denial does not end the start flow.
		intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(ReadFileListActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rationaleDialogRequestsOnOk() {
		// With the rationale flag on for WRITE, the start screen must first show its permission
		// dialog and request nothing until OK is pressed.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		IntroActivity intro = launch();
		AlertDialog dialog = waitDialog();
		assertEquals(app.getString(R.string.msg_dialog_permission_title), shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(intro).getLastRequestedPermission());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(List.of(shadowOf(intro).getLastRequestedPermission().requestedPermissions).contains(WRITE));
	}

	// ---- recent list ----

	@Test
	public void recentListShowsRowsWithIconsAndCountsAndOpensViewer() throws Exception {
		// Six rows, newest first, one for each extension the list maps to its own icon; each file
		// holds one byte so the row passes the existence check that prunes missing files.
		File dir = storageDir("books");
		addRow(write(new File(dir, "a.cbz"), new byte[1]), "4", "20", "2024/01/03 10:00:00", 0);
		addRow(write(new File(dir, "b.txt"), new byte[1]), "250", "1000", "2024/01/02 10:00:00", 0);
		addRow(write(new File(dir, "c.png"), new byte[1]), "0", "3", "2024/01/01 10:00:00", 0);
		addRow(write(new File(dir, "d.cbr"), new byte[1]), "0", "3", "2023/12/03 10:00:00", 0);
		addRow(write(new File(dir, "e.rar"), new byte[1]), "0", "3", "2023/12/02 10:00:00", 0);
		addRow(write(new File(dir, "f.zip"), new byte[1]), "0", "3", "2023/12/01 10:00:00", 0);
		ReadFileListActivity list = openList(new Intent(app, ReadFileListActivity.class));

		assertEquals(6, rowCount(list));
		assertEquals("a.cbz", text(row(list, 0), R.id.file_name));
		assertEquals(dir.getPath(), text(row(list, 0), R.id.path_name));
		// Stored position 4 of 20 is shown as 5 / 20, so comic positions are zero-based and
		// displayed one higher.
		assertEquals("5 / 20", text(row(list, 0), R.id.file_cnt));
		// The text row shows a percentage instead: position 250 of total 1000 gives 250 / 1000 ×
		// 100 = 25.0%.
		assertEquals("25.0%", text(row(list, 1), R.id.file_cnt));
		assertEquals(R.drawable.cbz_icon, icon(row(list, 0)));
		assertEquals(R.drawable.ic_file_txt, icon(row(list, 1)));
		assertEquals(R.drawable.image_icon, icon(row(list, 2)));
		assertEquals(R.drawable.cbr_icon, icon(row(list, 3)));
		assertEquals(R.drawable.ic_file_rar, icon(row(list, 4)));
		assertEquals(R.drawable.ic_file_zip, icon(row(list, 5)));
		assertEquals(View.GONE, list.findViewById(R.id.empty_layout).getVisibility());

		// Tapping a text row opens the text reader and a comic row the comic viewer; both receive
		// folder and file name as separate extras.
		Intent text = tap(list, 1);
		assertEquals(TXTBookActivity.class.getName(), text.getComponent().getClassName());
		assertEquals(dir.getPath(), text.getStringExtra("path_name"));
		assertEquals("b.txt", text.getStringExtra("file_name"));
		Intent comic = tap(list, 0);
		assertEquals(ComicViewActivity.class.getName(), comic.getComponent().getClassName());
		assertEquals("a.cbz", comic.getStringExtra("file_name"));
	}

	@Test
	public void rowsOfMissingFilesArePrunedAndEmptyListShowsEmptyLayout() throws Exception {
		File dir = storageDir("gone");
		File kept = write(new File(dir, "kept.zip"), new byte[1]);
		addRow(kept, "0", "5", "2024/01/02 10:00:00", 0);
		// This row has no file on disk and is the newest, so it would be first if it were not
		// pruned.
		addRow(new File(dir, "missing.zip"), "0", "5", "2024/01/03 10:00:00", 0);
		ReadFileListActivity list = openList(new Intent(app, ReadFileListActivity.class));
		assertEquals(1, rowCount(list));
		assertEquals("kept.zip", text(row(list, 0), R.id.file_name));
		// Pruning also deletes the row from the database, not only from the adapter.
		assertEquals(0, ComicDBHelper.getCountZipTxtRecentFile(app, dir.getPath(), "missing.zip"));
		assertEquals(1, ComicDBHelper.getCountZipTxtRecentFile(app, dir.getPath(), "kept.zip"));

		// With the last file deleted, the next load finds nothing: the empty layout must show and
		// the table must end up empty.
		assertTrue(kept.delete());
		ReadFileListActivity empty = openList(new Intent(app, ReadFileListActivity.class));
		assertEquals(0, rowCount(empty));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_layout).getVisibility());
		assertEquals(0, ComicDBHelper.getAllRecentFileInfo(app).size());
	}

	@Test
	public void afterStartNewestBookOpensByItselfOnlyOnce() throws Exception {
		File dir = storageDir("auto");
		addRow(write(new File(dir, "old.txt"), new byte[1]), "0", "10", "2024/01/01 10:00:00", 0);
		// The newest row has invert 1; the viewer must receive it as invert_color so the book
		// reopens as it was read.
		addRow(write(new File(dir, "new.zip"), new byte[1]), "2", "10", "2024/01/09 10:00:00", 1);
		grantStoragePermission();
		IntroActivity intro = launch();
		// The list is built from the intent the start screen sent, as a real launch would.
		Intent toList = waitStarted(intro);

		ActivityController<ReadFileListActivity> controller = Robolectric.buildActivity(ReadFileListActivity.class, toList);
		ReadFileListActivity list = controller.setup().get();
		// The book opens only after the list has loaded, so the test waits for the started intent
		// rather than asserting at once.
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(ComicViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(dir.getPath(), viewer.getStringExtra("path_name"));
		assertEquals("new.zip", viewer.getStringExtra("file_name"));
		assertEquals(1, viewer.getIntExtra("invert_color", 0));

		// Pause and resume may reload the list, so the test waits for loading to end; the
		// auto-open must not fire a second time.
		controller.pause().resume();
		waitLoaded(list);
		idle(100);
		assertNull("only once", shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void autoOpenNeedsStartFlagAndSettingAndUsesUpFlag() throws Exception {
		File dir = storageDir("flag");
		addRow(write(new File(dir, "a.zip"), new byte[1]), "0", "10", "2024/01/01 10:00:00", 0);
		// The list is opened without the start screen first: no auto-open, whatever the setting.
		ReadFileListActivity plain = openList(new Intent(app, ReadFileListActivity.class));
		assertNull("no start, no auto-open", shadowOf(plain).getNextStartedActivity());

		// Setting off: creating the start screen arms the auto-open, but the list must not open
		// the book.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_set_load_last_comic", false).commit();
		Robolectric.buildActivity(IntroActivity.class, launchIntent()).create();
		ReadFileListActivity off = openList(new Intent(app, ReadFileListActivity.class));
		assertNull("setting off", shadowOf(off).getNextStartedActivity());

		// Setting back on without a new start: the previous list used up the armed state, so still
		// nothing opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_set_load_last_comic", true).commit();
		ReadFileListActivity later = openList(new Intent(app, ReadFileListActivity.class));
		assertNull("flag used up", shadowOf(later).getNextStartedActivity());

		// With the table emptied, the armed state is used up by the list that loads empty;
		// re-adding the row afterwards must not bring the auto-open back.
		ComicDBHelper.deleteRecentReadFileAll(app);
		Robolectric.buildActivity(IntroActivity.class, launchIntent()).create();
		openList(new Intent(app, ReadFileListActivity.class));
		addRow(new File(dir, "a.zip"), "0", "10", "2024/01/01 10:00:00", 0);
		ReadFileListActivity afterEmpty = openList(new Intent(app, ReadFileListActivity.class));
		assertNull("flag used up by the empty list", shadowOf(afterEmpty).getNextStartedActivity());
	}

	// ---- deletes ----

	@Test
	public void longPressOkRemovesOneRow() throws Exception {
		File dir = storageDir("del");
		addRow(write(new File(dir, "a.zip"), new byte[1]), "0", "5", "2024/01/02 10:00:00", 0);
		addRow(write(new File(dir, "b.zip"), new byte[1]), "0", "5", "2024/01/01 10:00:00", 0);
		ReadFileListActivity list = openList(new Intent(app, ReadFileListActivity.class));
		ListView listView = list.findViewById(R.id.listview);
		// The listener is called directly for position 1, so the dialog must name b.zip, the
		// second row by date.
		listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(1), 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("b.zip"));
		// OK removes only that row, from both the adapter and the database.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(1, rowCount(list));
		assertEquals("a.zip", text(row(list, 0), R.id.file_name));
		assertEquals(0, ComicDBHelper.getCountZipTxtRecentFile(app, dir.getPath(), "b.zip"));
		assertEquals(1, ComicDBHelper.getCountZipTxtRecentFile(app, dir.getPath(), "a.zip"));
	}

	@Test
	public void deleteModeButtonsDeleteAllAndBackKeys() throws Exception {
		File dir = storageDir("mode");
		addRow(write(new File(dir, "a.zip"), new byte[1]), "0", "5", "2024/01/03 10:00:00", 0);
		addRow(write(new File(dir, "b.zip"), new byte[1]), "0", "5", "2024/01/02 10:00:00", 0);
		addRow(write(new File(dir, "c.zip"), new byte[1]), "0", "5", "2024/01/01 10:00:00", 0);
		ReadFileListActivity list = openList(new Intent(app, ReadFileListActivity.class));
		// Outside delete mode the per-row delete button is hidden.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.list_delete).getVisibility());

		// The delete menu item turns on delete mode; the third row's button then shows and removes
		// c.zip at once, without a confirmation dialog.
		shadowOf(list).clickMenuItem(R.id.action_delete);
		idle(0);
		View button = row(list, 2).findViewById(R.id.list_delete);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		idle(0);
		assertEquals(2, rowCount(list));
		assertEquals(0, ComicDBHelper.getCountZipTxtRecentFile(app, dir.getPath(), "c.zip"));

		// Back in delete mode only leaves the mode: the buttons hide again and the activity stays
		// open.
		list.onBackPressed();
		idle(0);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.list_delete).getVisibility());
		assertFalse(list.isFinishing());

		// Delete all asks first; OK clears the table and shows the empty layout.
		shadowOf(list).clickMenuItem(R.id.action_delete_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(0, rowCount(list));
		assertEquals(0, ComicDBHelper.getAllRecentFileInfo(app).size());
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty_layout).getVisibility());

		// Closing needs two back presses within two seconds. The first shows the close toast;
		// after 2100 ms the next press no longer counts as the second, and a press 500 ms after
		// that finishes.
		list.onBackPressed();
		assertEquals(app.getString(R.string.msg_app_close), ShadowToast.getTextOfLatestToast());
		idle(2100);
		list.onBackPressed();
		assertFalse("two seconds passed", list.isFinishing());
		idle(500);
		list.onBackPressed();
		assertTrue(list.isFinishing());
	}

	// ---- open from another app, settings ----

	@Test
	public void viewIntentsFromOtherAppsReachTheViewers() throws Exception {
		// A folder name with a space checks that the path survives the file URI.
		File dir = storageDir("shared dir");
		File txt = write(new File(dir, "story.txt"), new byte[1]);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(txt), "text/plain");
		// The intent is resolved through the manifest first, so the list receives it and passes
		// text files to the text reader and images to the comic viewer.
		Intent viewer = shadowOf(openList(resolved(view))).getNextStartedActivity();
		assertEquals(TXTBookActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(dir.getPath(), viewer.getStringExtra("path_name"));
		assertEquals("story.txt", viewer.getStringExtra("file_name"));

		File png = write(new File(dir, "page.png"), new byte[1]);
		view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png");
		viewer = shadowOf(openList(resolved(view))).getNextStartedActivity();
		assertEquals(ComicViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(dir.getPath(), viewer.getStringExtra("path_name"));
		assertEquals("page.png", viewer.getStringExtra("file_name"));
	}

	@Test
	public void contentUriFromAnotherAppOpensTheFileBehindIt() throws Exception {
		File txt = write(new File(storageDir("shared"), "story.txt"), new byte[1]);
		// The path is static because Robolectric creates the provider instance itself; it must be
		// set before the provider is set up.
		SharedFiles.path = txt.getPath();
		Robolectric.setupContentProvider(SharedFiles.class, "com.example.files");
		// The content URI carries no file path; the list must ask the provider and split the
		// returned path into folder and file name.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.example.files/document/7"), "text/plain");
		Intent viewer = shadowOf(openList(resolved(view))).getNextStartedActivity();
		assertEquals(TXTBookActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(txt.getParent(), viewer.getStringExtra("path_name"));
		assertEquals("story.txt", viewer.getStringExtra("file_name"));
	}

	@Test
	public void menuSettingsOpensTopLevelSettings() {
		ReadFileListActivity list = openList(new Intent(app, ReadFileListActivity.class));
		// The settings menu item must open the top-level settings screen.
		shadowOf(list).clickMenuItem(R.id.action_setting);
		assertEquals(EZViewerSettingActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers ----

	private Intent launchIntent() {
		// The package's launcher intent, so the start screen is built as a launcher tap would
		// start it.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private IntroActivity launch() {
		// setup runs create, start, resume and makes the activity visible, so the start flow
		// begins right away.
		return Robolectric.buildActivity(IntroActivity.class, launchIntent()).setup().get();
	}

	private static Intent waitStarted(Activity activity) {
		// Peeking first leaves the intent queued until it exists; the get then takes it off the
		// queue.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static AlertDialog waitDialog() {
		// Requires a dialog that is showing, not only one that was created.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The intent as the system hands it over: resolved through the manifest's filters. */
	private Intent resolved(Intent intent) {
		// resolveActivity matches the intent against the manifest's filters; a null result means
		// no activity takes this type, which fails the test.
		android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		assertNotNull(info);
		// The copy keeps action, data and type and only adds the resolved component.
		return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	private ReadFileListActivity openList(Intent intent) {
		// Builds and resumes the list, then waits until its load has finished.
		ReadFileListActivity list = Robolectric.buildActivity(ReadFileListActivity.class, intent).setup().get();
		waitLoaded(list);
		return list;
	}

	private static void waitLoaded(ReadFileListActivity list) {
		// The progress bar goes GONE when loading ends; the short idle then runs work posted after
		// that.
		waitUntil(() -> list.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		idle(100);
	}

	private void addRow(File file, String position, String total, String date, int invert) {
		// Parent folder and file name go into separate fields, matching the path_name and
		// file_name extras the viewers receive.
		ComicDBHelper.addRecentRead(app, new ReadFileInfo(file.getParent(), file.getName(), position, total, date, invert));
	}

	private static int rowCount(ReadFileListActivity list) {
		return ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount();
	}

	private static View row(ReadFileListActivity list, int position) {
		ListView listView = list.findViewById(R.id.listview);
		// Each call asks the adapter for a fresh view with no recycled one, so rows can be read
		// without layout and always reflect the adapter's current data.
		return listView.getAdapter().getView(position, null, listView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// Reads which drawable resource the row's icon was created from, so icons compare as
		// resource ids.
		return shadowOf(((android.widget.ImageView) row.findViewById(R.id.image_icon)).getDrawable()).getCreatedFromResId();
	}

	private static Intent tap(ReadFileListActivity list, int position) {
		// The click goes through the list's item click listener; the started intent is then taken
		// off the queue.
		shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(position);
		return shadowOf(list).getNextStartedActivity();
	}

	/** Answers a held version request, then waits until the app has read it and closed. */
	private static void answer(Socket request, String version) throws Exception {
		// try-with-resources on the already open socket closes it once the exchange is done.
		try (request) {
			// A minimal HTTP/1.0 reply: status line, blank line, then the version as the body.
			request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + version + "\n").getBytes(StandardCharsets.US_ASCII));
			// Shutting down output marks the end of the body; reading to the end then blocks until
			// the app closes its side.
			request.shutdownOutput();
			request.getInputStream().readAllBytes();
		}
		// The real sleep and the idle give the app time to handle the reply and to run anything it
		// posts to the main thread.
		Thread.sleep(300);
		idle(0);
	}

	private static Process server(String version) throws Exception {
		// Uses a fresh temp file when the test never needs to change it.
		return server(Files.createTempFile("version", ".txt"), version);
	}

	/** Starts stubs/update-server serving the file on port 80 and waits for its "serving" line. */
	private static Process server(Path file, String version) throws Exception {
		Files.write(file, version.getBytes(StandardCharsets.US_ASCII));
		file.toFile().deleteOnExit();
		// Runs the server source with the same JDK as the tests, on port 80, with stderr merged so
		// the wait loop sees all output.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/update-server/UpdateServer.java", file.toString(), "80").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// Reads output until a line starts with serving; earlier lines are skipped.
		while ((line = out.readLine()) != null && !line.startsWith("serving")) {
		}
		// Output ended before that line: the process is ended and the test fails rather than
		// running without a server.
		if (line == null) {
			process.destroy();
			throw new AssertionError("update server stand-in did not start");
		}
		return process;
	}

	/** Another app's provider, which gives the file path of what it shares. */
	public static class SharedFiles extends ContentProvider {
		/**
		 * Set by the test before the provider is set up; returned as the only value of every
		 * query.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The column name comes from the caller's projection and the row has one value, so a
			// query works only when it asks for exactly one column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Always text/plain, matching the type of the intents the test sends.
			return "text/plain";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The tests never write through this provider, so writes change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
