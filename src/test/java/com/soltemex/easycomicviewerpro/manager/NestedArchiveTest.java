/*
 * Checks two pieces of archive handling against ZIPs written under the external "books" folder.
 * The first is AcvFileMgr's nested-archive decision and its entry count. The second is
 * UnzipAcvFileThread's extraction into a new folder beside the ZIP. Each test builds its archives
 * through the zip helper and calls the code under test directly. It then reads the outcome from
 * the file system and from the Handler messages the thread posts to the main looper, which only
 * reach the list once idle(0) runs the queue.
 */
package com.soltemex.easycomicviewerpro.manager;

import static com.soltemex.easycomicviewerpro.TestSupport.idle;
import static com.soltemex.easycomicviewerpro.TestSupport.png;
import static com.soltemex.easycomicviewerpro.TestSupport.storageDir;
import static com.soltemex.easycomicviewerpro.TestSupport.write;
import static com.soltemex.easycomicviewerpro.TestSupport.writeZip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Nested archives: which ZIP counts as nested, and where UnzipAcvFileThread puts it. */
@RunWith(RobolectricTestRunner.class)
public class NestedArchiveTest {
	/**
	 * Folder that every archive of a test is written into and extracted beside.
	 */
	private File books;

	@Before
	public void setUp() {
		books = storageDir("books");
	}

	private String zip(String name, String... entries) throws IOException {
		Map<String, byte[]> map = new LinkedHashMap<>();
		// Names ending in "/" become empty folder entries, and every other name gets a 1 x 1 PNG.
		// The LinkedHashMap keeps the argument order, which the nested check depends on.
		for (String entry : entries) map.put(entry, entry.endsWith("/") ? new byte[0] : png(1, 1));
		writeZip(new File(books, name), map);
		return name;
	}

	private boolean nested(String name, String... entries) throws IOException {
		// The ZIP is written first, then checked by folder path and file name given separately.
		return AcvFileMgr.checkDoubleAchiceState(RuntimeEnvironment.getApplication(), books.getPath(), zip(name, entries));
	}

	@Test
	public void nestedMeansAZipWithAnArchiveBeforeAnyImage() throws IOException {
		// The expectation is that an archive entry seen before any image makes the file nested,
		// whatever comes after it. An image first, or no archive at all, means not nested. "e.rar"
		// holds ZIP content yet is expected to be false.
		assertTrue(nested("a.zip", "v1.zip", "v2.zip", "cover.png"));
		assertTrue(nested("b.CBZ", "readme.txt", "v1.cbr"));
		assertFalse(nested("c.zip", "cover.jpg", "v1.zip"));
		assertFalse(nested("d.cbz", "readme.txt", "p.png"));
		assertFalse(nested("e.rar", "v1.zip"));
		// the progress bar's maximum: every entry, folders too
		assertEquals(3, AcvFileMgr.getEntryCount(books.getPath(), zip("f.zip", "dir/", "dir/v1.zip", "p.png")));
	}

	@Test
	public void extractionTakesTheNextFreeFolderAndSkipsEntriesOutsideIt() throws IOException {
		// Both "vol" and "vol_0" already exist, so extraction is expected in "vol_1", even though
		// "vol" itself is empty.
		new File(books, "vol").mkdir();
		new File(books, "vol_0").mkdir();
		zip("vol.zip", "../escape.png", "sub/p.png", "q.png", "deep/er/r.png");
		List<Message> messages = new ArrayList<>();
		// Message.obtain(msg) copies each message, because the looper recycles the original once
		// the callback returns.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));

		// Calling run() rather than start() extracts on the test thread; the posted messages then
		// wait in the main queue until idle(0).
		new UnzipAcvFileThread(handler, books.getPath(), "vol.zip").run();
		idle(0);

		File folder = new File(books, "vol_1");
		assertTrue(new File(folder, "sub/p.png").isFile());
		assertTrue(new File(folder, "q.png").isFile());
		assertTrue(new File(folder, "deep/er/r.png").isFile());
		// The "../escape.png" entry must not be written outside the target folder, and the
		// existing "vol" folder must stay empty.
		assertFalse(new File(books, "escape.png").exists());
		assertArrayEquals(new String[0], new File(books, "vol").list());
		Message end = messages.get(messages.size() - 1);
		assertEquals(UnzipAcvFileThread.HANDLER_UNZIP_END, end.what);
		// arg1 counts the three entries extracted into the folder, leaving the skipped "../" entry
		// out.
		assertEquals(3, end.arg1);
		assertEquals(folder, new File((String) end.obj));
	}

	@Test
	public void aCorruptEntryStillEndsTheExtraction() throws IOException {
		// 100 zero bytes, deflated by writeZip, make an entry that is then broken on disk.
		File bad = writeZip(new File(books, "bad.zip"), Map.of("v1.zip", new byte[100]));
		byte[] bytes = Files.readAllBytes(bad.toPath());
		// the entry's first deflate block gets an invalid type
		bytes[30 + "v1.zip".length()] = (byte) 0xFF;
		write(bad, bytes);
		List<Message> messages = new ArrayList<>();
		new UnzipAcvFileThread(new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg))), books.getPath(), "bad.zip").run();
		idle(0);
		// Even when the entry cannot be inflated, the last message posted must still be the end
		// message.
		assertEquals(UnzipAcvFileThread.HANDLER_UNZIP_END, messages.get(messages.size() - 1).what);
	}
}
