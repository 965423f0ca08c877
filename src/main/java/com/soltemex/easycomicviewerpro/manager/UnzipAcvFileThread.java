/*
 * Extracts a ZIP into a new folder beside it, named from the file name, and reports progress
 * through a Handler. The constructor picks and creates the folder. run copies entries one by one,
 * sending an update with the running file count after each file and a final end message that
 * carries the count and the destination path. stopUnzip can end the work between entries or buffer
 * reads.
 */
package com.soltemex.easycomicviewerpro.manager;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class UnzipAcvFileThread extends Thread {

	private File fileName;
	private Handler handler;
	private int unzipCnt = 0;
	private String currentFolderName, newFolderName;
	private String currentFileName;
	private String mUnzipNewPath;
	private volatile boolean mStopUnzip;

	public static final int HANDLER_UNZIP_UPDATE = 0;
	public static final int HANDLER_UNZIP_END = 1;

	public UnzipAcvFileThread (Handler handler, String current_folder, String current_file) {
		this.handler = handler;

		mStopUnzip = false;
		currentFolderName = current_folder;
		currentFileName = current_file;
		fileName = new File(currentFolderName + File.separator + currentFileName);

		// The folder name is the text before the first dot, so "vol.1.zip" gives "vol"; the file
		// name must contain a dot, or substring throws.
		int dotPos = currentFileName.indexOf(".");
		newFolderName = currentFileName.substring(0, dotPos);

		File newfolder = new File(currentFolderName + File.separator + newFolderName);
		if (newfolder.exists() && newfolder.isDirectory()) {
			// If "vol" already exists, tries "vol_0", "vol_1" and so on up to "vol_99", and
			// creates the first free one. If all 100 exist, the name stays "vol".
			for (int i = 0; i < 100; i++) {
				File tempfolder = new File(currentFolderName + File.separator + newFolderName + "_" + i);
				if (!tempfolder.exists() || !tempfolder.isDirectory()) {
					tempfolder.mkdir();
					newFolderName += "_" + i;
					return;
				}
			}
		} else {
			newfolder.mkdir();
		}
	}

	@Override
	public void run() {
		ZipFile zipFile = null;

		try {
			// The first update reports 0 before the archive is opened.
			sendHandlerMsg(HANDLER_UNZIP_UPDATE, unzipCnt);

			zipFile = new ZipFile(fileName, "EUC-KR");

			Enumeration entries = zipFile.getEntries();

			// destination folder
			String orgDirName = fileName.getParent() + File.separator + newFolderName + File.separator;
			mUnzipNewPath = orgDirName;
			File orgDir = new File(orgDirName);

			while (entries.hasMoreElements() && !mStopUnzip) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String entryFileName = entry.getName();

				// Compares canonical paths, so an entry such as "../x.jpg" that would land outside
				// the destination is skipped.
				if (!isInsideFolder(orgDir, new File(orgDirName + entryFileName))) {
					System.err.println("Skipping entry outside destination: " + entryFileName);
					continue;
				}

				if (entry.isDirectory()) {
					System.err.println("Extracting directory: " + entryFileName);
					new File(orgDirName + entryFileName).mkdir();
					continue;
				}
				String[] tmpSplit;
				try {
					// split takes a regex; where File.separator is a backslash the pattern is
					// invalid and throws, so the fallback splits on an escaped backslash instead.
					tmpSplit = entryFileName.split(File.separator);
				} catch (Exception e) {
					tmpSplit = entryFileName.split("\\\\");
				}

				// For "a/b/c.jpg" every part except the last is joined, giving "a/b/", and that
				// folder is created under the destination.
				if (tmpSplit.length > 1) {
					String tmpDir = "";
					for (int i = 0; i < tmpSplit.length - 1; i++) {
						tmpDir += tmpSplit[i] + File.separator;
					}
					tmpDir = orgDirName + tmpDir;
					File tmpFile = new File(tmpDir);
					if (!tmpFile.exists()) {
						// every missing level, as an archive need not list its folders
						tmpFile.mkdirs();
					}
				}

				System.out.println("Extracting File: " + entryFileName);
				copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(orgDirName + entryFileName)));

				/*
				 * 압축 해제 중지 시 
				 * 압축 해제하다 만 파일은 삭제한다
				 */
				if (mStopUnzip) {
					File zFile = new File(orgDirName + entryFileName);
					if (zFile.exists()) {
						zFile.delete();
					}
					break;
				}

				// Counts only files that were copied completely; directories and skipped entries
				// are not counted.
				unzipCnt++;
				sendHandlerMsg(HANDLER_UNZIP_UPDATE, unzipCnt);
			}

		} catch (ZipException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			// every failure still reports the end below

		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Sent after every outcome, including failures. obj is set only if run got far enough to
		// record the destination path.
		sendHandlerMsg(HANDLER_UNZIP_END, unzipCnt);
	}

	private boolean isInsideFolder(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	private void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len = 0;

		// Copying stops at end of stream or when the stop flag is set; both streams are closed
		// either way.
		try {
			while ((len = in.read(buffer)) >= 0 && !mStopUnzip ) out.write(buffer, 0, len);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * arg1 always carries the file count; only the end message can carry the destination path in
	 * obj.
	 */
	private void sendHandlerMsg(int what, int cnt) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = cnt;

		if (what == HANDLER_UNZIP_END) {
			if (mUnzipNewPath != null && mUnzipNewPath.length() > 0) {
				msg.obj = mUnzipNewPath;
			}
		}
		handler.sendMessage(msg);
	}

	/**
	 * The flag is volatile, so the worker sees the stop at its next entry or buffer.
	 */
	public void stopUnzip() {
		mStopUnzip = true;
	}
}
