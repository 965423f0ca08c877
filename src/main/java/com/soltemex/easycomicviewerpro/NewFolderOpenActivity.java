/*
 * Runs a file browser that opens at the folder of the newest recent-file entry (or the external
 * storage root), lists its folders and files, and hands a chosen supported file to the comic or
 * text viewer. mFolderList holds every path prefix from the top level down to the shown folder,
 * and current_folder_idx points at the shown one. getFolderItems fills mItems from that folder,
 * and DirViewAdapter draws mItems, so every move must update the index, refill mItems, then call
 * refreshList. A long press deletes an item: a non-empty folder is emptied one child per handler
 * tick through startFolderDelete while a progress dialog shows. Archives that AcvFileMgr flags are
 * extracted on UnzipAcvFileThread, which reports back through mProgressHandler.
 */
package com.soltemex.easycomicviewerpro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.base.BaseAdsActivity;
import com.soltemex.easycomicviewerpro.manager.AcvFileMgr;
import com.soltemex.easycomicviewerpro.manager.UnzipAcvFileThread;
import com.soltemex.easycomicviewerpro.readfile.ReadFileInfo;
import com.soltemex.easycomicviewerpro.txt.TXTBookActivity;
import com.soltemex.easycomicviewerpro.utils.Utilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The anonymous Handler fields below hold an implicit reference to the activity, and the lint
 * warning about that is suppressed for the whole class.
 */
@SuppressLint("HandlerLeak")
public class NewFolderOpenActivity extends BaseAdsActivity implements AdapterView.OnItemClickListener {
	static final String TAG = "NewFolderOpenActivity";
	static final boolean mLog = true;
	
	private Context mContext;
	private String call_activiy;
	private TextView title_path;
	private Button btn_exit;
	/**
	 * Path prefixes from the top level down to the shown folder, for example "/storage",
	 * "/storage/emulated/0", "/storage/emulated/0/Comics"; going down appends, and the back button
	 * removes the last entry, so current_folder_idx is kept at its last index.
	 */
	private ArrayList<String> mFolderList = new ArrayList<String>();
	/**
	 * Bare names, not paths, of the entries in the shown folder, in row order; list positions and
	 * mDelFileIndex index into it.
	 */
	private ArrayList<String> mItems = new ArrayList<String>();
	private DirViewAdapter mListAdapter;
	private ListView mListView;
	private int current_folder_idx = 0;
	/**
	 * Set in onPause so that onResume reloads the start folder only after a real pause, not on
	 * first start.
	 */
	private boolean mPause = false;

	private static final int DIALOG_DEL_FOLDER = 0;
	private ProgressDialog mDelProgDialog;
	private ArrayList<String> mDelItemList = new ArrayList<String>();
	/**
	 * Becomes true once a child turns out to be a subdirectory or fails to delete; the parent
	 * folder is then kept.
	 */
	private boolean mExistFolderDelItem = false;
	/**
	 * Index in mDelItemList of the next child to handle; equal to its size when every child is
	 * done.
	 */
	private int mDelProgCnt = 0;
	/**
	 * Row in mItems being deleted, or -1 when none; it must stay valid until startFolderDelete
	 * finishes, because the final step reads it again.
	 */
	private int mDelFileIndex = -1;
	/**
	 * Set by the progress dialog's stop button and checked on the next delete step, which then
	 * abandons the rest.
	 */
	private boolean mForceStopDel = false;
	
	private static final int DIALOG_UNZIP_DOUBLE_COMPRESS = 1;
	private UnzipAcvFileThread mUnzipAcvFileThread;
	private ProgressDialog mUnzipProgDialog;
	private String mDubleZipFilePath;
	private String mDubleZipFileName;
	private String mUnzipNewPath;
	/**
	 * Set by the extract dialog's stop button; the completion message then reloads the current
	 * folder instead of moving down.
	 */
	private boolean mStopUnzip = false;
	
	/**
	 * Request code for the external file picker, matched in onActivityResult.
	 */
	static final int SEARCH_FILE = 1;

	@Override
	public View createBodyView() {
		return getLayoutInflater().inflate(R.layout.activity_new_folder_main, null);
	}

	/**
	 * initView must run before getFolderItems: it calls readPathSaveFile, which builds mFolderList
	 * and sets current_folder_idx, and getFolderItems reads both and writes to title_path.
	 */
	@Override
	public void initialize(Bundle savedInstanceState) {

		mContext = this;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.title_newfile_list));
		
		Intent intent = getIntent();
		// The starting intent must carry extras; this value later decides whether a viewer is
		// started directly or returned to the caller as a result.
		call_activiy = intent.getExtras().getString("call_activity");
		
        // Registered here and unregistered in onDestroy; the receiver closes this screen when the
        // app-wide end action is broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Utilities.WHOLE_APP_END);
        registerReceiver(mBroadcastReceiver, filter, null, null);
        
		if (mLog) Log.e(TAG, "ReadFileActivity - onCreate:" + call_activiy);
		
		initView();
		getFolderItems();
		mListView = (ListView) findViewById(R.id.listView);

		mListAdapter = new DirViewAdapter(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Returning true keeps the normal click from also firing after the long press, so the
			// row is not opened while the delete prompt shows.
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				if (mLog) Log.e(TAG, "setOnItemLongClickListener - pos : " + pos);
				
				Vibrator mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				mVibrator.vibrate(60);
				
				String path = mFolderList.get(current_folder_idx) + "/" + mItems.get(pos);
				if (mLog) Log.e(TAG, "setOnItemLongClickListener - path : " + path);
				
				// Stored so that the confirm button of the delete prompt knows which row to act
				// on.
				mDelFileIndex = pos;
				dialogDeleteFolderFile(mItems.get(pos));
				
				//LongClick이 종료되면 Click이 실행되므로 여기서 true를 하면 Click은 동작하지 않는다.
				return true;
			}
		});
	}

	/**
	 * A preference value of "1" locks portrait, "2" locks landscape, and anything else, including
	 * the default "0", follows the sensor.
	 */
	@Override
	protected void onResume() {
		final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(mPref.getString("pref_set_orientation", "0").equals("1")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(mPref.getString("pref_set_orientation", "0").equals("2")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// After a pause the browser jumps back to the folder of the newest recent-file entry,
		// dropping wherever the user had navigated; while a delete is pending at mDelFileIndex the
		// jump waits for the next resume.
		if (mPause && mDelFileIndex < 0) {
			mPause = false;
			String path = readPathSaveFile();
			title_path.setText(path);
			title_path.setSelected(true);
			getFolderItems();
			mListAdapter.refreshList();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	private void initView() {
		title_path = (TextView) findViewById(R.id.path);
		btn_exit = (Button) findViewById(R.id.btn_back);
		btn_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes up one level by dropping the last prefix; at index 0 nothing happens, so
				// the top level cannot be left this way.
				if (current_folder_idx > 0) {
					mFolderList.remove(current_folder_idx);
					current_folder_idx = current_folder_idx - 1;
					getFolderItems();
					mListAdapter.refreshList();
				}
			}
		});

		String path = readPathSaveFile();

		title_path.setText(path);
		title_path.setSelected(true);
	}
	
	/**
	 * Handles the picker result: strips the scheme, splits off the file name, URL-decodes it and
	 * runs the same checks as a tap in the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SEARCH_FILE:
				String srcPath = data.getDataString();
				if ((srcPath != null) && (srcPath.contains("file://"))) srcPath = srcPath.substring("file://".length(), srcPath.length());
				
				int slashPos = srcPath.lastIndexOf("/");
				// A slash at position 0, as in "/a.cbz", is not accepted, so files directly under
				// the root are ignored.
				if (slashPos > 0) {
					String path = srcPath.substring(0, slashPos);
					String file = srcPath.substring(slashPos + 1, srcPath.length());
					
					String newfile = null;
					try {
						// Only the name part is decoded, so "my%20book.cbz" becomes "my book.cbz"
						// while the directory part stays as returned; if decoding throws, newfile
						// stays null.
						newfile = URLDecoder.decode(file, "utf-8"); // It deals with '+'
						} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					checkSelectFile(path, newfile);
				}
				break;
			default:
				
				break;
			} // switch
		} // if
	}

	/**
	 * Starts from the external storage root and switches to the newest recent entry's path only
	 * when that path still exists and shares its first four characters with the storage root. It
	 * also rebuilds mFolderList as a side effect.
	 */
	private String readPathSaveFile() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (mLog) Log.e(TAG, "readPathSaveFile  path: " + path);
		ArrayList<ReadFileInfo> tempRrfList = ComicDBHelper.getAllRecentFileInfo(mContext);
		if (tempRrfList != null) {
			if (tempRrfList.size() > 0) {
				String filepath = tempRrfList.get(0).getmPathName();
				if (mLog) Log.e(TAG, "readPathSaveFile  filepath: " + filepath);

				// The stored path must be at least four characters long for this comparison.
				String parStr = filepath.substring(0, 4);
				String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath().substring(0, 4);
				if (parStr.equals(sdPath)) {
					File file = new File(filepath);
					if (file.exists()) path = filepath; 
				}
			}
		}

		makeFileArrayList(path);
		return path;
	}

	/**
	 * Refills mItems from the folder at current_folder_idx; the top level and deeper levels use
	 * different rules.
	 */
	private void getFolderItems() {
		final File launcherDir;
		String[] dirList;
		
		// When list() returns null (unreadable or missing folder), both branches below leave
		// mItems empty.
		launcherDir = new File(mFolderList.get(current_folder_idx) + "/");
		dirList = launcherDir.list();
		int i;
		
		for (i = 0 ; i < mItems.size() ; i++) {
			mItems.removeAll(mItems);
		}
		
		title_path.setText(mFolderList.get(current_folder_idx));
		
		// At the top level only non-empty readable subfolders are shown, and any name containing
		// "emulated" becomes "emulated/0". For example, "/storage" yields the row "emulated/0", so
		// a tap opens "/storage/emulated/0" directly. This matches makeFileArrayList, which never
		// creates a "/storage/emulated" level.
		if (current_folder_idx == 0) {
			for (i = 0 ; dirList != null && i < dirList.length ; i++) {
				String dir_name = dirList[i];
				if (dir_name.contains("emulated")) {
					dir_name = "emulated/0";
				}
				String file_path = mFolderList.get(current_folder_idx) + "/" + dir_name;
				if (mLog) Log.e(TAG, "getFolderItems : " + file_path);
				
				File item_file = new File(file_path);
				String[] itemDirList = item_file.list();
				if (itemDirList != null && itemDirList.length > 0) {
					mItems.add(dir_name);
				}
			}
		}
		else if (dirList != null) { 
			ArrayList<String> backup_file = new ArrayList<String>();
			ArrayList<String> backup_dir = new ArrayList<String>();
			
			ArrayList<String> dir_list = new ArrayList<String>();
			ArrayList<String> file_list = new ArrayList<String>();
			
			Arrays.sort(dirList);
			
			for (i = 0 ; i < dirList.length ; i++) {
				String file_path = mFolderList.get(current_folder_idx) + "/" + dirList[i];
				File item_file = new File(file_path);
				if (item_file.isDirectory() && !item_file.isHidden()){
					backup_dir.add(dirList[i]); 
				}
				else if (item_file.isFile()){
					backup_file.add(dirList[i]);
				}
			}
			
			if (backup_dir.size() > 0) {
				Utilities.quickSort(backup_dir, 0, backup_dir.size() - 1);
				dir_list = backup_dir;
			}
			
			if (backup_file.size() > 0) {
				Utilities.quickSort(backup_file, 0, backup_file.size() - 1);
				file_list = backup_file;
			}
			
			for (i = 0 ; i < backup_dir.size() ; i++) {
				mItems.add(dir_list.get(i));
			}
			for (i = 0 ; i < backup_file.size() ; i++) {
				mItems.add(file_list.get(i));
			}
		}
	}
	
	/**
	 * Splits a path into cumulative prefixes, one at each slash plus the full path. Tracing
	 * "/storage/emulated/0/Comics": the slash at 8 adds "/storage"; the slash at 17 sees
	 * "/storage/emulated/0" in the two characters ahead, adds that, and jumps past "/0"; the last
	 * character adds the full path. The index ends at 2.
	 */
	private void makeFileArrayList(String path) {
		String parStr;
		int folder_idx = 0;
		mFolderList.clear();

		for (int i = 0 ; i < path.length() ; i++) {
			// Skipping the leading slash avoids an empty first prefix.
			if (i == 0 && path.charAt(0) == '/') continue;
			
			if (path.charAt(i) == '/') {
				boolean check = false;
				parStr = path.substring(0, i);
				
				if (mLog) Log.e(TAG, "makeFileArrayList - parStr : " + parStr);
				
				String checkStr = "";
				if (i + 2 <= path.length()) {					
					checkStr = path.substring(0, i + 2);
				
					if (mLog) Log.e(TAG, "makeFileArrayList - checkStr : " + checkStr);
					
					if (checkStr.endsWith("emulated/0")) {
						check = true;
					}
				}

				if (check) {
					mFolderList.add(folder_idx, checkStr);
					i += 2;
				} else mFolderList.add(folder_idx, parStr);
				
				folder_idx++;
			} else if (i + 1 == path.length()) {
				mFolderList.add(folder_idx, path.substring(0, path.length()));
				folder_idx++;
			}
		}
		// The shown folder is the deepest prefix, which keeps the index on the last entry.
		current_folder_idx = folder_idx - 1;
	}

	/**
	 * Back closes the screen rather than going up; going up is done only with the on-screen
	 * button.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * A readable folder is pushed as a new level; an unreadable folder is ignored; anything else
	 * goes through checkSelectFile.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		String path = mFolderList.get(current_folder_idx) + "/" + mItems.get(position);
		File file = new File(path);
		if (file.isDirectory()) {
			if (file.canRead()) {
				mFolderList.add(path);
				current_folder_idx++;
				getFolderItems();

				// update listview
				mListAdapter.refreshList();
			}
		} else {
			if (mLog) Log.e(TAG, mFolderList.get(current_folder_idx));
			if (mLog) Log.e(TAG, mItems.get(position));
			
			checkSelectFile(mFolderList.get(current_folder_idx), mItems.get(position));
		} // if
	} // onItemClick
	
	/**
	 * A text file goes straight to the text viewer. Any other supported file opens directly when
	 * ComicDBHelper already counts it for this path. Otherwise AcvFileMgr decides whether to offer
	 * extraction first. The screen finishes only after a viewer is launched, never while the
	 * extraction prompt is waiting; unsupported files only get a toast.
	 */
	private void checkSelectFile(String path, String file) {
		if (Utilities.supportFileKind(file)) {
			if (Utilities.isTXTFile(file)) {
				startTXTViewerActiviey(path, file);
				finish();
			} else {
				int cnt = ComicDBHelper.getCountZipTxtRecentFile(mContext, path, file);
				if (cnt > 0) {
					startComicViewerActiviey(path, file);
					finish();
				} else {
					// compress file인지 확인
					boolean checkDoubleAchive = AcvFileMgr.checkDoubleAchiceState(mContext, path, file);
					if (checkDoubleAchive) {
						mDubleZipFilePath = path;
						mDubleZipFileName = file;
						askUnzipDoubleAcvFileDialog();
					} else {
						startComicViewerActiviey(path, file);
						finish();
					}
				}
			}
		} else {
			String totalstring;
			totalstring = getString(R.string.msg_not_support_file);

			Toast.makeText(mContext, totalstring, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * When opened from "ReadFileListActivity", this starts the viewer itself; otherwise it hands
	 * the intent back as the result, and the caller launches it. Either way checkSelectFile then
	 * finishes this screen.
	 */
	private void startComicViewerActiviey(String path, String file) {
		Intent goViewer = new Intent(NewFolderOpenActivity.this, ComicViewActivity.class);
		Bundle myDataAdd = new Bundle();
		myDataAdd.putString("path_name", path);
		myDataAdd.putString("file_name", file);
		myDataAdd.putInt("invert_color", 0);
		goViewer.putExtras(myDataAdd);

		if (call_activiy.equals("ReadFileListActivity")) {
			if (mLog) Log.e(TAG, "onListItemClick - startActivity");
			startActivity(goViewer);
		} else {
			if (mLog) Log.e(TAG, "onListItemClick - setResult");
			setResult(RESULT_OK, goViewer);
		}
	}
	
	private void startTXTViewerActiviey(String path, String file) {
		Intent goViewer = new Intent(NewFolderOpenActivity.this, TXTBookActivity.class);
		Bundle myDataAdd = new Bundle();
		myDataAdd.putString("path_name", path);
		myDataAdd.putString("file_name", file);
		goViewer.putExtras(myDataAdd);

		if (call_activiy.equals("ReadFileListActivity")) {
			if (mLog) Log.e(TAG, "onListItemClick - startActivity");
			startActivity(goViewer);
		} else {
			if (mLog) Log.e(TAG, "onListItemClick - setResult");
			setResult(RESULT_OK, goViewer);
		}
	}
	
	// MENU 설정 --------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.file_search, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PackageManager manager = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT); // file search 관련 업무
		intent.setType("file/*");
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
		if(infos.size() == 0) {
			// 디바이스에서 지원하지 않으므로 관련 메뉴를 안보이도록 한다.
			menu.getItem(0).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // 액션바의 메뉴 버튼 클릭 이벤트 처리
		switch(item.getItemId()) {
		case android.R.id.home:
		    finish();
		    break;
		case R.id.action_download:
			// The picked file arrives in onActivityResult under SEARCH_FILE.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT); // file search 관련 업무
			intent.setType("file/*.*"); // All files 
			startActivityForResult(intent, SEARCH_FILE);
			break;
		default:
		}
		return true;
	}

	/**
	 * Reads mItems, mFolderList and current_folder_idx straight from the activity, so refreshList
	 * must follow every change to them.
	 */
	public class DirViewAdapter extends BaseAdapter {

		private Context mContext;

		DirViewAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ListItemContainer i;

			// Rows are recycled; the holder is created once per inflated view and found again
			// through the view's tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_new_folder_list_item, null);

				i = new ListItemContainer();

				i.item_name = (TextView) convertView.findViewById(R.id.item_name);
				i.item_cnt = (TextView) convertView.findViewById(R.id.item_cnt);
				i.item_kind = (ImageView) convertView.findViewById(R.id.item_kind);

				convertView.setTag(i);
			} else {
				i = (ListItemContainer) convertView.getTag();
			}

			// Icon order: folder first, then, for supported names, cbr, cbz, rar, any other
			// archive, text, and otherwise image; unsupported names get their own icon.
			File itemKind = new File(mFolderList.get(current_folder_idx) + "/" + mItems.get(position));
			if (itemKind.isDirectory()) { // folder
				i.item_kind.setImageResource(R.drawable.folder_icon);
			} else { // file
				if (Utilities.supportFileKind(mItems.get(position))) {
					if (Utilities.isAchiveFile(mItems.get(position))) {
						if (Utilities.isCbrFile(mItems.get(position))) { // cbr icon
							i.item_kind.setImageResource(R.drawable.cbr_icon);
						} else if (Utilities.isCbzFile(mItems.get(position))) { // cbz icon
							i.item_kind.setImageResource(R.drawable.cbz_icon);
						} else if (Utilities.isRarFile(mItems.get(position))) { // rar icon
							i.item_kind.setImageResource(R.drawable.ic_file_rar);
						} else {
							i.item_kind.setImageResource(R.drawable.ic_file_zip);
						}
					} else {
						if (Utilities.isTXTFile(mItems.get(position))) { // txt icon
							i.item_kind.setImageResource(R.drawable.ic_file_txt);
						} else {
							i.item_kind.setImageResource(R.drawable.image_icon);
						}
					}
				} else {
					i.item_kind.setImageResource(R.drawable.ic_file_notsupport);
				}
			}
			i.item_name.setText(mItems.get(position));
			i.item_name.setSelected(true);
			
			// A folder shows its direct entry count, hidden ones included, or 0 when it cannot be
			// read or listed; a file shows its byte length formatted by Utilities.calItemSize.
			if (itemKind.isDirectory()) { // folder
				if (itemKind.canRead()) {
					if (itemKind.list() != null) {
						int itemcnt = itemKind.list().length;
						i.item_cnt.setText(itemcnt + " Items");
					} else {
						i.item_cnt.setText(0 + " Items");
					}
				}else {
					i.item_cnt.setText(0 + " Items");
				}
			} else {
				long itemsize = itemKind.length();
				i.item_cnt.setText(Utilities.calItemSize(itemsize));
			} 

			return convertView;
		}
		
		public void toggle(){
			refreshList() ;
		}
	
		public void refreshList() {
			notifyDataSetChanged();
		}
	}

	/**
	 * View holder kept in each row's tag so that findViewById runs only when a row is first
	 * inflated.
	 */
	private static class ListItemContainer {
		TextView item_cnt;
		TextView item_name;
		ImageView item_kind;
	}
	
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override 
        public void onReceive(Context context, Intent intent) { 
        	String action = intent.getAction();
        	if (mLog) Log.e(TAG, "0.mBroadcastReceiver : " + action);
            
        	if(Utilities.WHOLE_APP_END.equals(action)) finish();
        }
    };
    
    // Progress Dialog -----------------------------------------
	private Handler mProgressHandler = new Handler() {
		// Runs on the main thread and receives messages from UnzipAcvFileThread. what 0 carries
		// the progress in arg1, on the same scale as the maximum set in onPrepareDialog. what 1
		// means the extraction ended.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UnzipAcvFileThread.HANDLER_UNZIP_UPDATE:
					if (mLog) Log.e(TAG, "mProgressHandler - HANDLER_UNZIP_UPDATE");
					
					if (mUnzipProgDialog != null) {
						if (mUnzipProgDialog.isShowing()) {
							if (mLog) Log.e(TAG, "mProgressHandler - HANDLER_UNZIP_UPDATE - msg.arg1 : " + msg.arg1);
							mUnzipProgDialog.setProgress(msg.arg1);
						}
					}
					break;
					
				case UnzipAcvFileThread.HANDLER_UNZIP_END:
					if (mUnzipProgDialog != null) {
						if (mUnzipProgDialog.isShowing()) mUnzipProgDialog.dismiss();
					}
						
					// Unless stopped, the list moves one level down into the new folder's path
					// (without the thread's trailing slash) when msg.obj is a non-empty path; the
					// reload and the clearing of the pending archive happen even after a stop.
					if (!mStopUnzip) {
						String total_path = (String)msg.obj;
						
						if (total_path != null && total_path.length() > 0) {
							mFolderList.add(new File(total_path).getPath());
							current_folder_idx = current_folder_idx + 1;
						}
					}
					getFolderItems();

					// update listview
					mListAdapter.refreshList();
					
					mDubleZipFilePath = null;
					mDubleZipFileName = null;
					break;
			}
		}
	};
	
	/**
	 * Each message runs one step of startFolderDelete, so a large folder is emptied across many
	 * main-thread messages instead of in one blocking loop.
	 */
	class DelFolderHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		startFolderDelete();
    	}

    	/**
    	 * Any pending step is removed before a new one is queued, so at most one step is ever
    	 * waiting.
    	 */
    	public void sleep(long delayMillis) {
    		this.removeMessages(0);
    		sendMessageDelayed(obtainMessage(0), delayMillis);
    	}
    };
    
    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog resets their message and
     * progress on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	switch(id) {
    	case DIALOG_DEL_FOLDER :
	    	mDelProgDialog = new ProgressDialog(this);
	    	mDelProgDialog.setTitle(getResources().getString(R.string.dialog_file_del_title));
	    	mDelProgDialog.setMessage("Delete file");
	    	mDelProgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	mDelProgDialog.setCancelable(false);
	    	mDelProgDialog.setButton(getString(R.string.dialog_unzip_stop_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mForceStopDel = true;
					dialog.dismiss();
				}
			});
	    	dialog = mDelProgDialog;
	    	break;
	    	
    	case DIALOG_UNZIP_DOUBLE_COMPRESS :
    		mUnzipProgDialog = new ProgressDialog(this);
    		mUnzipProgDialog.setTitle(getString(R.string.dialog_double_comp_unzip_title));
    		mUnzipProgDialog.setMessage("Extracting...");
    		mUnzipProgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		mUnzipProgDialog.setCancelable(false);
    		mUnzipProgDialog.setButton(getString(R.string.dialog_unzip_stop_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mStopUnzip = true;
					mUnzipAcvFileThread.stopUnzip();
					dialog.dismiss();
				}
			});
    		dialog = mUnzipProgDialog;
    		break;
    		
    	default :
            dialog = null;
    	}
    	
		return dialog;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
    	case DIALOG_DEL_FOLDER :
    		// mDelFileIndex must already point at a valid row when showDialog is called.
    		mDelProgDialog.setMessage("Deleting...\n" + mItems.get(mDelFileIndex));
    		mDelProgDialog.setMax(100);
    		mDelProgDialog.setProgress(0);
    		break;
    		
    	case DIALOG_UNZIP_DOUBLE_COMPRESS :
    		// Without a pending archive name the dialog keeps whatever it showed last.
    		if (mDubleZipFileName == null) return;
    		
    		mUnzipProgDialog.setMessage("Extracting...\n" + mDubleZipFileName);
    		// The maximum is the archive's entry count, so the progress values in arg1 fill the
    		// bar exactly.
    		mUnzipProgDialog.setMax(AcvFileMgr.getEntryCount(mDubleZipFilePath, mDubleZipFileName));
    		mUnzipProgDialog.setProgress(0);
    		break;
    	}
    	
		super.onPrepareDialog(id, dialog);
	}
    
    private void dialogDeleteFolderFile(String item_name) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);

		String msg;
		// Korean-locale devices get a localized prompt; all others get the English one.
		if (getResources().getConfiguration().locale.equals(Locale.KOREA)) msg = item_name + " \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03fd\u00f0\u06bd\ufffd\ufffd\u03f1\ufffd?";
		else msg = "Delete " + item_name + "?";
		
		ab.setTitle(getResources().getString(R.string.dialog_file_del_title));
		ab.setMessage(msg);
		
		ab.setPositiveButton(getResources().getString(R.string.app_close_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// -1 means no row is pending, so the confirm button does nothing.
						if (mDelFileIndex >= 0) {
							mDelFolderHandler = new DelFolderHandler();
							
							String path = mFolderList.get(current_folder_idx) + "/" + mItems.get(mDelFileIndex);
							File file = new File(path);
							boolean bFileDel;

							if (file.isDirectory()) {
								File local_file = new File(path);
								String[] local_item = local_file.list();

								// A folder whose listing is null or empty is deleted in one call,
								// without the progress dialog; its row goes only if that succeeds.
								if (local_item == null) {
									if (local_file.delete()) mItems.remove(mDelFileIndex);
									mDelFileIndex = -1;
									mListAdapter.refreshList();
								} else if (local_item.length == 0) {
									if (local_file.delete()) mItems.remove(mDelFileIndex);
									mDelFileIndex = -1;
									mListAdapter.refreshList();
								} else {
									// For a non-empty folder, its direct children are collected,
									// the progress dialog is shown and the counters are reset. The
									// first step runs now and the rest follow every 10 ms.
									// showDialog comes first because the steps update
									// mDelProgDialog.
									mDelItemList.removeAll(mDelItemList);

									for (int i = 0; i < local_item.length; i++) {
										mDelItemList.add(i, local_item[i]);
									}
									
									showDialog(DIALOG_DEL_FOLDER);
									mDelProgCnt = 0;
									mExistFolderDelItem = false;
									startFolderDelete();
								}
							} else {
								// A plain file is removed from the list only when delete reports
								// success; the index is cleared either way.
								bFileDel = file.delete();
								
								if (mLog) Log.e(TAG, "setOnItemLongClickListener - delete : " + bFileDel);
								
								if (bFileDel) {
									mItems.remove(mDelFileIndex);
									Toast.makeText(mContext, R.string.msg_deleted_file, Toast.LENGTH_SHORT).show();
									mListAdapter.refreshList();
								} else {
									Toast.makeText(mContext, R.string.msg_fail_deleted_file, Toast.LENGTH_SHORT).show();
								}
								mDelFileIndex = -1;
							}
						}
					}
				});
		
		ab.setNegativeButton(getResources().getString(R.string.app_close_cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDelFileIndex = -1;
						dialog.dismiss();
					}
				});
		ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mDelFileIndex = -1;
			}
		});
		
		ab.show();
	}
    
    /**
     * Replaced on every confirmed delete and used by startFolderDelete to queue its next step.
     */
    private DelFolderHandler mDelFolderHandler;
    
    /**
     * Handles one child of the folder at mDelFileIndex, then reschedules itself until all children
     * are done, a stop is requested, or the list is exhausted. Subfolders are never entered: the
     * first one only sets mExistFolderDelItem, and later ones go through a plain delete, which can
     * succeed only for empty folders.
     */
    private void startFolderDelete() {
    	// After a stop, the folder, its remaining children and its row are left in place, and all
    	// delete state is reset for the next attempt.
    	if (mForceStopDel) {
    		mDelItemList.removeAll(mDelItemList);
    		mDelProgCnt = 0;
    		dismissDialog(DIALOG_DEL_FOLDER);

    		mDelFileIndex = -1;
    		mExistFolderDelItem = false;
    		
    		mForceStopDel = false;
    	} else {
    		boolean del_ok = false;
    		
    		if (mLog) Log.e(TAG, "startFolderDelete - mDelProgIndex : " + mDelProgCnt + " , " + mDelItemList.size());
    		
    		// All children are handled, so the dialog closes, and the parent folder is deleted
    		// only if no child was a subfolder and none failed.
    		if (mDelProgCnt == mDelItemList.size()) {
    			mDelItemList.removeAll(mDelItemList);
    			mDelProgCnt = 0;
    			dismissDialog(DIALOG_DEL_FOLDER);
    			
    			if (mLog) Log.e(TAG, "startFolderDelete - mExistFolderDelItem : " + mExistFolderDelItem);
    			
    			if (!mExistFolderDelItem) { // 폴더를 삭제해도될때만 폴더 삭제
    				String path = mFolderList.get(current_folder_idx) + "/" + mItems.get(mDelFileIndex);
    				File file = new File(path);
    				file.delete();
    				mItems.remove(mDelFileIndex);
    				mListAdapter.refreshList();
    				Toast.makeText(mContext, R.string.dialog_folder_del_complete_msg, Toast.LENGTH_LONG).show();
    			} else {
    				Toast.makeText(mContext, R.string.dialog_folder_del_fail_msg, Toast.LENGTH_LONG).show();
    			}
    			
    			mDelFileIndex = -1;
    		} else {
    			String path = mFolderList.get(current_folder_idx) + "/" + mItems.get(mDelFileIndex) + "/" + mDelItemList.get(mDelProgCnt);
    			if (mLog) Log.e(TAG, "startFolderDelete - path : " + path);

    			File file = new File(path);
    			
    			if (file.isDirectory() && !mExistFolderDelItem) { // 서브 폴더가 있다면 최초 한번만 세팅
					mExistFolderDelItem = true;
				} else {
	    			del_ok = file.delete();
	    			
	    			if (!del_ok && !mExistFolderDelItem) {
	    				mExistFolderDelItem = true;
	    			}
				}
    			
				mDelProgCnt++;
    			// Integer percent of children handled: with 3 children the bar reads 33, 66, then
    			// 100.
    			int diff = (mDelProgCnt * 100) / mDelItemList.size();

    			if (mDelProgDialog != null) { 
    				if (mDelProgDialog.isShowing()) {
    					mDelProgDialog.setProgress(diff);
    				}
    			}
				
				if (mLog) Log.e(TAG, "startFolderDelete - diff : " + diff);
    			
				// The next step is queued instead of called directly, so the dialog can redraw
				// between deletions.
				mDelFolderHandler.sleep(10); // 0.01초후 다시 삭제 
    		}
    	}
	}
    
    /**
     * Offers to extract the archive in mDubleZipFilePath and mDubleZipFileName before it is
     * opened.
     */
    private void askUnzipDoubleAcvFileDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		
		ab.setTitle(getResources().getString(R.string.dialog_double_comp_unzip_title));
		ab.setMessage(getResources().getString(R.string.msg_double_compress_file));
		
		ab.setPositiveButton(getResources().getString(R.string.app_close_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is shown before the thread starts so that the max and the
						// progress bar exist when the first update arrives.
						mStopUnzip = false;
						showDialog(DIALOG_UNZIP_DOUBLE_COMPRESS);
						
						mUnzipAcvFileThread = new UnzipAcvFileThread(mProgressHandler, mDubleZipFilePath, mDubleZipFileName);
						mUnzipAcvFileThread.start();
					}
				});
		
		ab.setNegativeButton(getResources().getString(R.string.app_close_cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining clears the pending archive and leaves this screen open on the
						// same folder.
						mDubleZipFilePath = null;
						mDubleZipFileName = null;
						
						dialog.dismiss();
					}
				});
		
		ab.show();
	}
}
