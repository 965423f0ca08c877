/*
 * Serves the pages of one comic archive as bitmaps, one page at a time. Any file that Utilities
 * does not mark as ZIP or CBZ is read as RAR. Opening an archive lists its supported image entries
 * into a name array whose positions are page indexes, then decodes the requested page.
 * getPrevBitmap and getNextBitmap move that index and decode the neighbouring page. Each
 * successful decode recycles the bitmap it replaces, and an out-of-memory failure raises the
 * shared sample size to 2 until goNextAchiveFile resets it. A ZIP stays open between calls, a RAR
 * is reopened for every page, and static helpers count entries or detect nested archives without
 * an instance.
 */
package com.soltemex.easycomicviewerpro.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.soltemex.easycomicviewerpro.utils.Utilities;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class AcvFileMgr {

	static final String TAG = "AcvFileMgr";
	static final boolean mLog = false;
	private static int ACHIVE_TYPE_ZIP_CBZ = 0;
	private static int ACHIVE_TYPE_RAR_CBR = 1;

	/**
	 * Results of the two entry readers; getPrevBitmap and getNextBitmap turn them into index
	 * moves.
	 */
	static final int DECODE_OK = 0;
	static final int DECODE_ERROR = 1;
	static final int DECODE_OUTOFMEMORY = 2;
	static final int DECODE_ENTRY_ERROR = 3;

	public static final String BACKUP_IMAGE_FILE = "backup.img";

	private ArrayList<String> strFileNameList = new ArrayList<String>();
	/**
	 * Page table: element i is the entry name shown as page i. Each listing rebuilds it, and both
	 * readers find their entry by comparing names against it.
	 */
	private String[] strFileName;

	private Context mContext;
	private String mPathName;
	private String mFileName;
	private int mTotalCnt;
	private int mCurrentIndex;
	private Bitmap mAchiveBitmap;
	private int mAchiveType = ACHIVE_TYPE_ZIP_CBZ;

	/**
	 * Lower bound for every decode's sample size, either 1 or 2; at 2 the decoder halves both
	 * dimensions, leaving a quarter of the pixels.
	 */
	private int mSampleSize;

	/**
	 * One options object serves both the bounds probe and the real decode. The probe sets
	 * inJustDecodeBounds, so each reader must clear it after choosing the sample size.
	 */
	private BitmapFactory.Options bmpOptions;

	private ZipFile mZipFile = null;


	/**
	 * total_cnt is kept only if listing does not finish; a completed listing replaces it with the
	 * number of image entries. index selects the first page to decode.
	 */
	public AcvFileMgr(Context context, String path, String file, Integer index, Integer total_cnt) {
		mContext = context;
		mPathName = path;
		mFileName = file;
		mTotalCnt = total_cnt;
		mCurrentIndex = index;
		mAchiveBitmap = null;
		mSampleSize = 1;

		bmpOptions = new BitmapFactory.Options();

		if (!Utilities.isZipFile(mFileName) && !Utilities.isCbzFile(mFileName)) {
			mAchiveType = ACHIVE_TYPE_RAR_CBR;

			makeRarFileList();
			// The decode status is discarded, so getAchiveBitmap can still return null after
			// construction.
			if (mTotalCnt > 0) getEntryRarFile(index);
		} else {
			mAchiveType = ACHIVE_TYPE_ZIP_CBZ;

			try {
				mZipFile = new ZipFile(mPathName + "/" + mFileName);
			} catch(Exception e) {
				e.printStackTrace();
			}

			if (mZipFile != null) makeZipFileList();
			if (mTotalCnt > 0) getEntryZipFile(index);
		}
	}

	/**
	 * After this call bmpOptions is null and the ZIP is closed, so the instance must not decode
	 * again.
	 */
	public void DestroyAcvFileMgr() {
		Utilities.recycleBitmap(mAchiveBitmap);

		bmpOptions = null;
		ZipFile.closeQuietly(mZipFile);
		mZipFile = null;
	}

	// make ZIP File List
	private void makeZipFileList() {
		int item_cnt = 0;

		Enumeration entries = null;

		try {
			entries = mZipFile.getEntries();
		} catch(Exception e){
			e.printStackTrace();
			return;
		}

		if (entries != null && strFileNameList != null) {
			// Removing the list from itself empties it, so a second listing does not append to the
			// first.
			strFileNameList.removeAll(strFileNameList);

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();

				// Only names that Utilities accepts as images become pages; folders and other
				// files are dropped.
				if (Utilities.supportImageType(entry.getName())) {
					strFileNameList.add(item_cnt, entry.getName());
					item_cnt++;
				}
			}

			if (strFileNameList.size() > 0) {
				// Page order is the order Utilities.quickSort leaves the names in, not the order
				// of entries in the archive.
				Utilities.quickSort(strFileNameList, 0, strFileNameList.size() - 1);
			}

			mTotalCnt = item_cnt;
			strFileName = new String[item_cnt];

			for (int i = 0; i < item_cnt; i++) {
				strFileName[i] = strFileNameList.get(i);
			}
		}
	}

	// read ZIP File
	private int getEntryZipFile(int index) {
		// Scans entries in archive order for the one named strFileName[index]. The entry stream is
		// opened twice, once by getZipSampleSize to read bounds and once here to decode, because a
		// decode consumes the stream.
		Bitmap tempBmp = null;
		int decodeStatus = DECODE_OK;

		Enumeration entries = null;

		try {
			entries = mZipFile.getEntries();

			if (entries == null) {
				return DECODE_ENTRY_ERROR;
			}
		} catch(Exception e){
			e.printStackTrace();
			return DECODE_ENTRY_ERROR;
		}

		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry)entries.nextElement();
			String entry_name = entry.getName();

			// An index out of range, or an entry without a name, stops the scan at the first entry
			// with an entry error; for example, index 5 when there are 5 pages.
			if (entry_name != null && index >= 0 && strFileName.length > index) {
				if (entry_name.equals(strFileName[index])) {
					try {
						InputStream instream = mZipFile.getInputStream(entry);
						// The sample size must be probed before the next line, because the probe
						// sets inJustDecodeBounds to true; left that way, decodeStream would
						// return only dimensions.
						bmpOptions.inSampleSize = getZipSampleSize(entry);
						bmpOptions.inJustDecodeBounds = false;
						bmpOptions.inPurgeable = true;
						bmpOptions.inDither = true;

						try {
							tempBmp = BitmapFactory.decodeStream(instream, null, bmpOptions);

							if (tempBmp != null) {
								// The old page is recycled only once a new bitmap exists, so a
								// failed decode leaves the previous page in place.
								Utilities.recycleBitmap(mAchiveBitmap);
								mAchiveBitmap = tempBmp;
								decodeStatus = DECODE_OK;

							} else {
								Utilities.recycleBitmap(tempBmp);
								decodeStatus = DECODE_ERROR;

							}

							instream.close();

						} catch (OutOfMemoryError ex){
							instream.close();

							Utilities.recycleBitmap(tempBmp);
							// After running out of memory, later decodes start from half
							// resolution; callers skip this page only when it failed at a sample
							// size that was already 2.
							mSampleSize = 2;

							decodeStatus = DECODE_OUTOFMEMORY;
						}

					} catch (Exception e) {
						e.printStackTrace();
						decodeStatus = DECODE_ERROR;
					}

					break;
				}
			} else {
				decodeStatus = DECODE_ENTRY_ERROR;
				break;
			}
		}

		return decodeStatus;
	}

	// make RAR File List
	private void makeRarFileList() {
		// Builds the page table the same way as the ZIP listing, but from RAR headers, skipping
		// directories. If the archive cannot be opened, the previous list and count are left
		// unchanged.
		int item_cnt = 0;

		Archive arch = null;

		try {
			File archive = new File(mPathName + "/" + mFileName);
			arch = new Archive(archive);

		} catch(RarException e) {
			return;

		} catch(IOException e) {
			return;

		} catch(Exception e){
			e.printStackTrace();

			return;
		}

		if (strFileNameList != null) {
			strFileNameList.removeAll(strFileNameList);

			if (arch != null) {
				while (true) {
					FileHeader fh = arch.nextFileHeader();

					if (fh == null) {
						break;
					}
					if (!fh.isDirectory()) {
						if (Utilities.supportImageType(fh.getFileNameString())) {
							strFileNameList.add(item_cnt, fh.getFileNameString());
							item_cnt++;
						}
					}
				}

				if (strFileNameList.size() > 0) {
					Utilities.quickSort(strFileNameList, 0, strFileNameList.size() - 1);
				}

				mTotalCnt = item_cnt;
				strFileName = new String[item_cnt];

				for (int i = 0; i < item_cnt; i++) {
					strFileName[i] = strFileNameList.get(i);
				}

				try {
					arch.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// read RAR File
	private int getEntryRarFile(int index) {
		Bitmap tempBmp = null;
		// stays an entry error when no entry matches or the extraction fails
		int decodeStatus = DECODE_ENTRY_ERROR;

		// Each page is extracted to backup.img in the app's files folder, which is overwritten by
		// every read, and is then decoded from disk.
		String dirPath = mContext.getFilesDir().getAbsolutePath();

		Archive arch = null;

		try {
			File archive = new File(mPathName + "/" + mFileName);
			arch = new Archive(archive);

		} catch(RarException e) {
			return DECODE_ENTRY_ERROR;

		} catch(IOException e) {
			return DECODE_ENTRY_ERROR;

		} catch(Exception e){
			e.printStackTrace();

			return DECODE_ENTRY_ERROR;
		}

		while (true) {
			FileHeader fh = arch.nextFileHeader();
			if (fh == null) {
				break;
			}
			// index must lie inside strFileName; the first header with a matching name ends the
			// scan.
			if (fh.getFileNameString().equals(strFileName[index])) {
				try {
					if (!fh.isDirectory()) {
						// extract the entry into a temporary image file
						File file = new File(dirPath, BACKUP_IMAGE_FILE);
						if (!file.exists()) file.createNewFile();

						OutputStream outstream = new FileOutputStream(file);
						try {
							arch.extractFile(fh, outstream);
						} finally {
							outstream.close();
						}

						// Probes the extracted file, so the bounds and the size check both
						// describe this page.
						bmpOptions.inSampleSize = getRaRSampleSize(dirPath + "/" + BACKUP_IMAGE_FILE);
						bmpOptions.inJustDecodeBounds = false;
						bmpOptions.inPurgeable = true;
						bmpOptions.inDither = true;

						try {
							tempBmp = BitmapFactory.decodeFile(dirPath + "/" + BACKUP_IMAGE_FILE, bmpOptions);

							if (tempBmp != null) {
								Utilities.recycleBitmap(mAchiveBitmap);
								mAchiveBitmap = tempBmp;
								decodeStatus = DECODE_OK;

							} else {
								Utilities.recycleBitmap(tempBmp);
								decodeStatus = DECODE_ERROR;

							}

						} catch (OutOfMemoryError ex){
							Utilities.recycleBitmap(tempBmp);
							mSampleSize = 2;

							decodeStatus = DECODE_OUTOFMEMORY;
						}
					}

				} catch (IOException e) {
					// A failure during extraction leaves the status as DECODE_ENTRY_ERROR and
					// falls through to closing the archive.
					break;
				} catch (RarException e) {
					break;
				}

				break;
			}
		}

		try {
			// Runs on every path after the archive opened, whether or not an entry matched.
			arch.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return decodeStatus;
	}

	public int getCurrntIndex() {
		return mCurrentIndex;
	}

	public int getTotalCount() {
		return mTotalCnt;
	}

	public Bitmap getAchiveBitmap() {
		return mAchiveBitmap;
	}

	/**
	 * Moves back one page. On any failure other than the first out-of-memory, the index moves onto
	 * the page that failed, so the next call tries the page before it. Returns true only when a
	 * bitmap was decoded.
	 */
	public boolean getPrevBitmap() {
		boolean bGetBmp = false;

		if (mCurrentIndex - 1 >= 0) {
			int idx = mCurrentIndex - 1;
			// read before the decode, which sets it to 2 on running out of memory
			int sampleSize = mSampleSize;
			int retStatus;

			if (mAchiveType == ACHIVE_TYPE_ZIP_CBZ) {
				retStatus = getEntryZipFile(idx);
			} else {
				retStatus = getEntryRarFile(idx);
			}

			switch (retStatus) {
				case DECODE_OK:
					mCurrentIndex = idx;
					bGetBmp = true;
					break;
				case DECODE_ERROR:
					mCurrentIndex = idx;
					break;
				case DECODE_OUTOFMEMORY:
					if (sampleSize == 2) {
						mCurrentIndex = idx;
					}
					break;
				case DECODE_ENTRY_ERROR:
					mCurrentIndex = idx;
					break;
			}
		}
		return bGetBmp;
	}

	/**
	 * Forward mirror of getPrevBitmap. Example: on page 3 of 10, page 4 runs out of memory at
	 * sample size 1; the index stays 3, mSampleSize becomes 2, and the next call retries page 4 at
	 * half size. If that also runs out of memory, the index moves to 4 and the following call
	 * tries page 5.
	 */
	public boolean getNextBitmap() {
		boolean bGetBmp = false;

		// The last page is mTotalCnt - 1, so on the last page this returns false without decoding.
		if (mCurrentIndex + 1 < mTotalCnt) {
			int idx = mCurrentIndex + 1;
			int sampleSize = mSampleSize;
			int retStatus;

			if (mAchiveType == ACHIVE_TYPE_ZIP_CBZ) {
				retStatus = getEntryZipFile(idx);
			} else {
				retStatus = getEntryRarFile(idx);
			}

			switch (retStatus) {
				case DECODE_OK:
					mCurrentIndex = idx;
					bGetBmp = true;
					break;
				case DECODE_ERROR:
					mCurrentIndex = idx;
					break;
				case DECODE_OUTOFMEMORY:
					if (sampleSize == 2) {
						mCurrentIndex = idx;
					}
					break;
				case DECODE_ENTRY_ERROR:
					mCurrentIndex = idx;
					break;
			}
		}

		return bGetBmp;
	}

	/**
	 * Sets the index whatever the decode returns; the status is ignored, and the old bitmap stays
	 * if the decode fails.
	 */
	public void setNewAchiveFileIndex(Integer index) {
		mCurrentIndex = index;

		if (mAchiveType == ACHIVE_TYPE_ZIP_CBZ) {
			getEntryZipFile(index);
		} else {
			getEntryRarFile(index);
		}
	}

	/**
	 * Switches to another file in the same folder. It resets count, page, bitmap and sample size
	 * and closes any open ZIP, then lists the new file and decodes page 0, picking ZIP or RAR by
	 * name as the constructor does.
	 */
	public void goNextAchiveFile(String file) {
		mFileName = file;
		mTotalCnt = 0;
		mCurrentIndex = 0;
		mAchiveBitmap = null;
		mSampleSize = 1;
		ZipFile.closeQuietly(mZipFile);
		mZipFile = null;

		if (!Utilities.isZipFile(mFileName) && !Utilities.isCbzFile(mFileName)) {
			mAchiveType = ACHIVE_TYPE_RAR_CBR;

			makeRarFileList();
			if (mTotalCnt > 0) getEntryRarFile(0);
		} else {
			mAchiveType = ACHIVE_TYPE_ZIP_CBZ;

			try {
				mZipFile = new ZipFile(mPathName + "/" + mFileName);
			} catch(Exception e) {
				e.printStackTrace();
			}

			if (mZipFile != null) makeZipFileList();
			if (mTotalCnt > 0) getEntryZipFile(0);
		}
	}

	/**
	 * Frees the current page; getAchiveBitmap returns null until the next successful decode.
	 */
	public void clearMemory() {
		if (mAchiveBitmap != null) {
			mAchiveBitmap.recycle();
			mAchiveBitmap = null;
		}
	}

	/**
	 * True only when a ZIP/CBZ holds a nested archive and no image comes before it in entry order.
	 * The first image found ends the search.
	 */
	public static boolean checkDoubleAchiceState(Context context, String path, String file) {
		boolean result = false;
		boolean isAcv = false;

		ZipFile zipFile = null;

		if (Utilities.isZipFile(file) || Utilities.isCbzFile(file)) {
			try {
				// Entry names are read as EUC-KR here, while the instance reader opens its ZipFile
				// without naming an encoding.
				zipFile = new ZipFile(path + "/" + file, "EUC-KR");
			} catch(Exception e) {
				e.printStackTrace();
			}

			if (zipFile != null) {
				Enumeration entries = null;
				try {
					entries = zipFile.getEntries();

					if (entries == null) {
						return result;
					}
				} catch(Exception e){
					e.printStackTrace();
					return result;
				}

				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();

					if (Utilities.supportImageType(entry.getName())) {
						break;
					} else {
						// Non-image entries only count when Utilities marks them as archives;
						// other files are passed over.
						if (Utilities.isAchiveFile(entry.getName()) && !isAcv) {
							isAcv = true;
						}
					}
				}
				ZipFile.closeQuietly(zipFile);
			}

			if (isAcv) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * For a ZIP, counts every entry, folders and non-images included. For a RAR, counts
	 * non-directory headers of any type. The result can therefore exceed the page count an
	 * instance builds.
	 */
	public static int getEntryCount(String path, String file) {
		int itemcnt = 0;
		Archive arch = null;

		ZipFile zipFile = null;

		if (Utilities.isZipFile(file) || Utilities.isCbzFile(file)) {
			try {
				zipFile = new ZipFile(path + "/" + file, "EUC-KR");
			} catch(Exception e) {
				e.printStackTrace();
			}

			if (zipFile != null) {
				Enumeration entries = null;
				try {
					entries = zipFile.getEntries();

					if (entries == null) {
						return 0;
					}
				} catch(Exception e){
					e.printStackTrace();
					return 0;
				}

				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();

					itemcnt++;
				}
				ZipFile.closeQuietly(zipFile);
			}
		} else {
			try {
				File archive = new File(path + "/" + file);
				arch = new Archive(archive);
				if (arch == null) {
					return itemcnt;
				}

			} catch(RarException e) {
				return itemcnt;

			} catch(IOException e) {
				return itemcnt;

			} catch(Exception e){
				e.printStackTrace();

				return itemcnt;
			}

			while (true) {
				FileHeader fh = arch.nextFileHeader();
				if (fh == null) {
					break;
				}
				if (!fh.isDirectory()) {
					itemcnt++;
				}
			}

			try {
				arch.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return itemcnt;
	}

	/**
	 * Returns 2 when the image is wider or taller than the Utilities limits, or when the entry
	 * size exceeds MAX_IMAGE_SIZE_2MB. Otherwise it returns mSampleSize, so after an out-of-memory
	 * every page uses 2. A failed probe also falls back to mSampleSize.
	 */
	private int getZipSampleSize(ZipEntry entry) {
		int size = mSampleSize;

		try {
			bmpOptions.inJustDecodeBounds = true;
			InputStream temp_instream = mZipFile.getInputStream(entry);
			BitmapFactory.decodeStream(temp_instream, null, bmpOptions);
			temp_instream.close();

			if (bmpOptions.outWidth > Utilities.MAX_IMAGE_WIDTH || 
					bmpOptions.outHeight > Utilities.MAX_IMAGE_HEIGHT) {
				size = 2;
			} else {
				if (entry.getSize() > Utilities.MAX_IMAGE_SIZE_2MB) {	// 2Mb 이상만 리사이징
					size = 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * Applies the same rule as getZipSampleSize to the extracted file at filePath.
	 */
	private int getRaRSampleSize(String filePath) {
		int size = mSampleSize;

		try {
			bmpOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, bmpOptions);

			if (bmpOptions.outWidth > Utilities.MAX_IMAGE_WIDTH || 
					bmpOptions.outHeight > Utilities.MAX_IMAGE_HEIGHT) {
				size = 2;
			} else {
				// RAR의 경우 Size를 구할수 없으므로 File Size 로 대체한다.
				File rarFile = new File(filePath);
				if (rarFile.length() > Utilities.MAX_IMAGE_SIZE_2MB) {	// 2Mb 이상만 리사이징
					size = 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return size;
	}

	public int getSampleSize() {
		return mSampleSize;
	}
}
