/*
 * Shows a plain-text book as turnable pages. onCreate sizes two full-screen bitmaps, has
 * TXTBookPageFactory open the file and draw pages into their canvases, and hands both bitmaps to a
 * PageWidget that animates the flip. A touch, or a volume key when that setting is on, moves the
 * factory one page forward or back and paints the old and new pages; onAnimationStop then redraws
 * both and clears the isDownKeyPress guard. A bottom list menu opens search, bookmarks, and popups
 * for fast move, brightness, font and text size, and each change re-lays the current page with
 * setBeginPos, nextPage and onDraw. The read position is written to the recent-files database on
 * every pause and restored when a file is opened.
 */
package com.soltemex.easycomicviewerpro.txt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.ComicDBHelper;
import com.soltemex.easycomicviewerpro.ComicViewActivity;
import com.soltemex.easycomicviewerpro.NewFolderOpenActivity;
import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.readfile.ReadFileInfo;
import com.soltemex.easycomicviewerpro.settings.BackgroundColorActivity;
import com.soltemex.easycomicviewerpro.settings.EZViewerSettingActivity;
import com.soltemex.easycomicviewerpro.utils.Preference;
import com.soltemex.easycomicviewerpro.utils.Utilities;
import com.soltemex.easycomicviewerpro.widget.PageWidget;
import com.quavetra.listpopup.ListPopup;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for flip end, button clicks, seek bars, font-type changes and
 * page touches, so all of these callbacks share the fields below.
 */
public class TXTBookActivity extends Activity implements PageWidget.OnAnimationStopListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, FontType.FontTypeApplyListener, View.OnTouchListener {
	static final boolean mLog = false;
	private static final String TAG = "BookPageFactory";
	private PageWidget mPageWidget;
	/**
	 * Holds the page shown before a flip, and mNextPageBitmap the page after it;
	 * onConfigurationChanged replaces both, so always read them through these fields.
	 */
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private Context mContext;
	private Canvas mCurPageCanvas;
	private Canvas mNextPageCanvas;
	/**
	 * Set in onCreate only when the file exists and cleared in onDestroy; the menu, key and touch
	 * handlers all assume it is non-null.
	 */
	private TXTBookPageFactory pagefactory;
	private String mPathName;
	private String mFileName;
	private ReadFileInfo mReadFileInfo;
	private TextView mTimeTextView;
	private TextView mTVTextSizeView;
	private RelativeLayout mMenuBtnLayout;
	/**
	 * The size as the user sees it; setFontSize may add an offset before passing it on. The
	 * buttons step it down only while it is above 14 and up only while it is below 100, so an even
	 * start such as 16 stops at 14.
	 */
	private int mCurrentFontSize;
	private boolean isNight;
	private int mFontType;
	private Toast mToast;
	private PopupWindow mToolTextSize;
	private PopupWindow mToolBrightness;
	private PopupWindow mToolFastMove;
	private PopupWindow mToolFont;
	private SeekBar seekBarBrightness;
	private SeekBar seekBarFastMove;
	private TextView mTVMovePer;
	private RelativeLayout mTxtviewerLayout;

	/**
	 * Set by onPause so that onResume re-applies settings only when returning to this activity,
	 * not on the first resume after onCreate.
	 */
	private boolean mPause;

	/**
	 * Begin position captured when the fast-move popup opens; hideToolPopupwindow resets it to -1.
	 */
	private int mBackupBufPos;
	/**
	 * Gates three paths: a touch on the page only closes popups, Back closes them instead of
	 * leaving, and seek-bar changes are acted on only while this is true.
	 */
	private boolean mIsPopupWindowShowing;

	/**
	 * Subtracted from the display height for both bitmaps and the page factory; zero when the
	 * window runs full screen.
	 */
	private int mStatusBarHeight;


	/**
	 * Request codes that onActivityResult switches on.
	 */
	private static final int REQUEST_FILE_SEARCH = 0;
	private static final int REQUEST_BOOKMARK = 1;

	/**
	 * Points added or removed per tap of the text-size buttons.
	 */
	private static final int FONT_STEP = 2;

	private static final int SHOW_ADS_COUNT = 30;

	//animation 시 너무 빠른시간내 연속호출 되어서 잘못된 이미지가 세팅되어 오류발생
	//그래서 일단 해당 플럭그로 처리...
	private boolean isDownKeyPress;

	/**
	 * Refreshes the clock text on each ACTION_TIME_TICK, which the system sends once a minute; it
	 * is registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				mTimeTextView.setText(Utilities.getTextViewerCurrentTime());
			}
		}
	};	
	
	
	/**
	 * Needs "path_name" and "file_name" extras. A path with no "/" or a file that does not exist
	 * shows a message and finishes the activity before any page state is built.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.activity_txtviewer_main);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(mBroadcastReceiver, filter, null, null);

		// With the status bar kept, its height is reserved below it; otherwise the window goes
		// full screen and the whole display is used for the page.
		if(Preference.getTxtViewerStatusBar(mContext)) {
			mStatusBarHeight	= (int)getResources().getDimension(R.dimen.statusbar_height);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mStatusBarHeight	= 0;
		}

		// For example, a 1080 x 1920 display with a 50-pixel status bar gives 1080 x 1870 bitmaps,
		// and the page factory below gets the same size.
		int w = Utilities.getDisplayMatrixWidth(mContext);
		int h = Utilities.getDisplayMatrixHeight(mContext) - mStatusBarHeight;

		// Two buffers are needed because a flip shows the current page and the next one at the
		// same time.
		mCurPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);

		Intent intent = getIntent();

		Bundle myBundle = intent.getExtras();
		mPathName	= myBundle.getString("path_name");
		mFileName	= myBundle.getString("file_name");

		// A path with no slash is refused here before any File is built.
		int pos	= mPathName.lastIndexOf("/");
		if(pos < 0) {
			Toast.makeText(mContext, R.string.not_support_dir, Toast.LENGTH_LONG).show();
			finish();
		} else {
			File file = new File(mPathName, mFileName);
			if(file.exists()) {
				mTimeTextView = (TextView)findViewById(R.id.time_text);
				//시간 세팅
				mTimeTextView.setText(Utilities.getTextViewerCurrentTime());

				pagefactory = new TXTBookPageFactory(mContext, w, h);
				mCurrentFontSize = Preference.getFontSize(mContext);
				mFontType	= Preference.getFontType(mContext);
				// setFontSize reads mFontType, so the font type must be loaded first or the pen
				// and hand offset would be missed.
				setFontSize(mCurrentFontSize);

				isNight	= Preference.getIsNight(mContext);

				// This sets mTimeTextView's color, so it must come after the view is found above.
				setPagefactoryIsNight(isNight);

				FontType.getInstance().setPageFactoryFontType(mContext, pagefactory, Preference.getFontType(mContext));

				mPageWidget = new PageWidget(this, w, h, this);
				mTxtviewerLayout	= (RelativeLayout)findViewById(R.id.txtviewer_layout);
				mTxtviewerLayout.addView(mPageWidget);
				mPageWidget.setIsAnimation(Preference.getIsTxtViewerAnimation(mContext));

				mMenuBtnLayout = (RelativeLayout)findViewById(R.id.menu_btn_layout);
				mMenuBtnLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showListMenu();
					}
				});

				pagefactory.setFileName(mFileName);

				// The book must be open before any begin position is set or a page is drawn.
				pagefactory.openbook(mPathName + "/" + mFileName);

				//이어보기
				mReadFileInfo = ComicDBHelper.getRecentFileInfo(mContext, mPathName, mFileName);
				// Resumes from the position saveReadFileInfo stored as text. That value is
				// getCurPostion rather than the page begin, and prePage then steps from it. The
				// page is drawn into the next-page canvas and given as both bitmaps, so nothing
				// visible changes if a flip starts right away.
				if(mReadFileInfo != null) {
					pagefactory.setBeginPos(Integer.parseInt(mReadFileInfo.getmPosition()));
					try {
						pagefactory.prePage();
					} catch (IOException e) {
						e.printStackTrace();
					}
					pagefactory.onDraw(mNextPageCanvas);
					mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
					mPageWidget.postInvalidate();
				} else {
					pagefactory.onDraw(mCurPageCanvas);
					mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
				}
				// The touch listener is attached only after the bitmaps hold a page, so the first
				// touch flips a drawn page.
				mPageWidget.setOnTouchListener(this);
				
				// Must run after pagefactory exists, because FontType is handed the factory, and
				// before any call to hideToolPopupwindow, which reads all four popups.
				initToolPopupwindow();
				
				mToast	= Utilities.showToast(mContext, mToast, mFileName, true);
			} else {
				mToast	= Utilities.showToast(mContext, mToast, getString(R.string.not_exist_file, mPathName), false);
				finish();
			}
		}
	}

	/**
	 * Re-applies background, animation, orientation and layout after returning, for example from
	 * the settings screen opened by menu item 7.
	 */
	@Override
	protected void onResume() {
		if(mPause) {
			setPreferenceSettings();
			mPause = false;
		}
		super.onResume();
	}

	/**
	 * Saves the read position and closes any tool popup. Closing also stores the text size or font
	 * type if that popup was open.
	 */
	@Override
	protected void onPause() {
		//History
		saveReadFileInfo();
		mPause	= true;
		hideToolPopupwindow();
		super.onPause();
	}

	/**
	 * Releases in reverse order of setup. pagefactory is null-checked because onCreate can finish
	 * early, but the bitmaps are always created before that point.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		FontType.getInstance().release(this);
		
		if(pagefactory != null) {
			pagefactory.destroyPageFactory();
		}
		
		if(mCurPageBitmap != null) {
			Utilities.recycleBitmap(mCurPageBitmap);
		}
		if(mNextPageBitmap != null) {
			Utilities.recycleBitmap(mNextPageBitmap);
		}
		mCurPageCanvas = null;
		mNextPageCanvas = null;
		pagefactory = null;

		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first down event of the menu key opens the list; a NullPointerException from
		// the menu falls through to the default dispatch.
		if (event.getKeyCode() ==  KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
			hideToolPopupwindow();
			try {
				showListMenu();
				return true;
			} catch (NullPointerException e) {
			}
		} else if (event.getKeyCode() ==  KeyEvent.KEYCODE_BACK && mIsPopupWindowShowing) {
			// Back closes an open tool popup and is consumed, so it does not leave the viewer.
			hideToolPopupwindow();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Rebuilds the drawing surface at the new size: new bitmaps and canvases, a resized factory,
	 * the current page laid out again, and a fresh PageWidget. It reuses the status-bar height
	 * measured in onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int w = Utilities.getDisplayMatrixWidth(mContext);
		int h = Utilities.getDisplayMatrixHeight(mContext) - mStatusBarHeight;
		
		Log.e(TAG, "onConfigurationChanged - w: " + w + " , h : " + h);
		
		// Old bitmaps are recycled before new ones are made, so the previous canvases must not be
		// drawn into after this point.
		Utilities.recycleBitmap(mCurPageBitmap);
		Utilities.recycleBitmap(mNextPageBitmap);
		
		mCurPageBitmap = null;
		mNextPageBitmap = null;
		
		mCurPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);
		
		pagefactory.configurationChange(w, h);
		
		try {
			// Starting again from the current page's begin keeps the reader on the same text after
			// the layout width and height change.
			int beginPos = pagefactory.getCurPostionBeg();
			pagefactory.setBeginPos(beginPos);
			pagefactory.nextPage();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		pagefactory.onDraw(mNextPageCanvas);

		// The old widget is dropped, so the new one needs its animation setting and touch listener
		// set again.
		mTxtviewerLayout.removeAllViews();
	    mPageWidget = new PageWidget(this, w, h, this);
	    mPageWidget.setIsAnimation(Preference.getIsTxtViewerAnimation(mContext));
    	mTxtviewerLayout.addView(mPageWidget);
	    mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
		mPageWidget.setOnTouchListener(this);		
		mPageWidget.invalidate();

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Maps an hour to one of four six-hour bands: 0 to 5 gives 0, 6 to 11 gives 1, 12 to 17 gives
	 * 2, and anything else gives 3, including negative or over-23 input. For example, 13 gives 2.
	 */
	private int getAdsHourPriod(int hour) {
		if(hour >= 0 && hour < 6) {
			return 0;
		} else if(hour >= 6 && hour < 12) {
			return 1;
		} else if(hour >= 12 && hour < 18) {
			return 2;
		} else {
			return 3;
		}
	}

	/**
	 * Applies only in day mode; in night mode setPagefactoryIsNight owns the colors and this
	 * method changes nothing.
	 */
	public void setBackgroundImage() {
		if(!isNight) {
			int index	= Preference.getBackgroundIndex(mContext);
			int rsc	= BackgroundColorActivity.getBackgroundResouceValue(index);
			pagefactory.setBgColor(rsc);
			
			// Background index 3 gets #D5D5D5 text and every other index gets black. The clock
			// gets the same color so it matches the page.
			if(index == 3) {
				pagefactory.setTextColor("#D5D5D5");
				mTimeTextView.setTextColor(Color.parseColor("#D5D5D5"));
			} else {
				pagefactory.setTextColor("#000000");
				mTimeTextView.setTextColor(Color.parseColor("#000000"));
			}
		}
	}

	/**
	 * Called from onResume after a pause, so changes made on the settings screen take effect on
	 * return.
	 */
	public void setPreferenceSettings() {
		setBackgroundImage();

		mPageWidget.setIsAnimation(Preference.getIsTxtViewerAnimation(mContext));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Preference "1" locks portrait and "2" locks landscape; "0", the default, and any other
		// value follow the sensor.
		if(prefs.getString("pref_set_orientation", "0").equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(prefs.getString("pref_set_orientation", "0").equals("2")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		// Redraws from the beginning of the current page so changed colors or animation settings
		// show on the current page.
		try {
			pagefactory.setBeginPos(pagefactory.getCurPostionBeg());
			pagefactory.nextPage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		pagefactory.onDraw(mCurPageCanvas);
		pagefactory.onDraw(mNextPageCanvas);
		
		mPageWidget.invalidate();
	}

	/**
	 * Stores position and total length as strings in the recent-files table. It updates the row
	 * when one already exists for this path and name, otherwise it adds one, so each file keeps a
	 * single entry.
	 */
	private void saveReadFileInfo() {
		ReadFileInfo rrf = new ReadFileInfo();
		rrf.setmPathName(mPathName);
		rrf.setmFileName(mFileName);
		// getCurPostion is what onCreate and onActivityResult later parse back with
		// Integer.parseInt before calling prePage.
		rrf.setmPosition("" + pagefactory.getCurPostion());
		rrf.setmTotalCnt("" + pagefactory.getBufLen());
		rrf.setmReadDate(Utilities.getCurrentDate(true));
		if(ComicDBHelper.getCountZipTxtRecentFile(mContext, mPathName, mFileName) > 0) {
			ComicDBHelper.updateZipTxtFileRecentReadFile(mContext, rrf);
		} else {
			ComicDBHelper.addRecentRead(mContext, rrf);
		}
	}
	
	/**
	 * Called by PageWidget when a flip ends. Both canvases are redrawn from the factory's current
	 * state and set as the pair, then isDownKeyPress is cleared so the next touch or key can turn
	 * a page.
	 */
	public void onAnimationStop() {
		pagefactory.onDraw(mCurPageCanvas);
		pagefactory.onDraw(mNextPageCanvas);

		mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		mPageWidget.postInvalidate();
		
		isDownKeyPress = false;
	}
	
	/**
	 * Parallel to mTitleList: index n of each array is menu row n, and procSideMenuListItem
	 * switches on that same index, so reordering one means reordering all three.
	 */
	private final int[] mIconList = {
			R.drawable.ic_menu_search,
			R.drawable.ic_menu_bookmark,
			R.drawable.ic_menu_move_page,
			R.drawable.ic_menu_brightness,
			R.drawable.ic_menu_font,
			R.drawable.ic_menu_textsize,
			R.drawable.ic_menu_daynight,
			R.drawable.ic_menu_settings
	};

	private final int[] mTitleList  = {
			R.string.menu_search,
			R.string.menu_bookmark,
			R.string.menu_fast_move,
			R.string.menu_brightness,
			R.string.menu_font,
			R.string.menu_textsize,
			R.string.menu_daynight,
			R.string.menu_settings
	};

	/**
	 * Closes any tool popup first so only one overlay is open, then anchors the list on the page
	 * widget at the bottom.
	 */
	public void showListMenu() {
		hideToolPopupwindow();

		ListPopup popup = new ListPopup(mContext, mTitleList, mIconList, mPageWidget, ListPopup.THEME_DARK);
		popup.setPosition(ListPopup.POS_BY_BOTTOM);
		popup.setOnListPopupListener(new ListPopup.OnListPopupListener() {
			public void OnListPopupItemClick(AdapterView<?> parent, View v, int position, long id) {
				procSideMenuListItem(position);
			}
		});
		// The dismiss listener does nothing, so closing the list leaves mIsPopupWindowShowing as
		// it was.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
			}
		});
		popup.show();
	}

	/**
	 * Builds the four tool popups once, from onCreate. It also applies the saved screen brightness
	 * to the window before any popup is shown.
	 */
	private void initToolPopupwindow() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		int toolPopUpWindowHeigt	= getResources().getDimensionPixelSize(R.dimen.tool_popup_widow_height);

		//text size
		View tool_text_size	= getLayoutInflater().inflate(R.layout.tool_text_size, null);
		Button fontDiscreBtn	= (Button)tool_text_size.findViewById(R.id.iv_font_discre);
		Button fontIncreBtn	= (Button)tool_text_size.findViewById(R.id.iv_font_incre);
		mTVTextSizeView	= (TextView)tool_text_size.findViewById(R.id.tv_font_size);
		mTVTextSizeView.setText("" + mCurrentFontSize);
		fontDiscreBtn.setOnClickListener(this);
		fontIncreBtn.setOnClickListener(this);

		// Every popup uses the same height from resources; only the Korean font popup is taller.
		mToolTextSize = new PopupWindow(tool_text_size, ViewGroup.LayoutParams.WRAP_CONTENT, toolPopUpWindowHeigt);

		//brightness
		View tool_brightness	= getLayoutInflater().inflate(R.layout.tool_brightness, null);
		seekBarBrightness	= (SeekBar) tool_brightness.findViewById(R.id.bright_seekBar);
		seekBarBrightness.setOnSeekBarChangeListener(this);
		mToolBrightness = new PopupWindow(tool_brightness, ViewGroup.LayoutParams.WRAP_CONTENT, toolPopUpWindowHeigt);
		// Brightness is saved only when its popup closes, under the same key read below, so the
		// level survives a restart while dragging only changes the window.
		mToolBrightness.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putInt("textviewer_backlight_val", seekBarBrightness.getProgress());
				editor.commit();
			}
		});		
		
		int backlight	= prefs.getInt("textviewer_backlight_val", Utilities.BACKLIGHT_DEFAULT_VAL);
		float l_bright = Utilities.getBacklightVal(backlight);
		WindowManager.LayoutParams lparam = getWindow().getAttributes();
		lparam.screenBrightness = l_bright;
		getWindow().setAttributes(lparam);
		
		// The maximum is set before the saved 0 to 100 value is restored. onProgressChanged
		// ignores this setProgress because mIsPopupWindowShowing is still false.
		seekBarBrightness.setMax(100);
		seekBarBrightness.setProgress(backlight);

		//fast move
		View tool_fast_move	= getLayoutInflater().inflate(R.layout.tool_fast_move, null);
		seekBarFastMove	= (SeekBar) tool_fast_move.findViewById(R.id.move_seekBar);
		seekBarFastMove.setOnSeekBarChangeListener(this);
		// A range of 1000 lets the slider address positions in 0.1% steps of the buffer length.
		seekBarFastMove.setMax(1000);
		mTVMovePer	= (TextView) tool_fast_move.findViewById(R.id.tv_move_per);
		mToolFastMove = new PopupWindow(tool_fast_move, ViewGroup.LayoutParams.WRAP_CONTENT, toolPopUpWindowHeigt);

		//font
		FontType.getInstance().setTXTBookPageFactory(mContext, pagefactory, this);

		//한국어일경우 다른 팝업이 필요함
		if(Utilities.getNationCode(mContext).equals("kr")) {
			View tool_font	= getLayoutInflater().inflate(R.layout.tool_font_kr, null);
			FontType.getInstance().setLayoutView(tool_font);
			FontType.getInstance().setCheckRadioButton(mFontType);
			// The Korean layout gets 1.2 times the normal height, for example 200 pixels becomes
			// 240.
			int height	= (int)(toolPopUpWindowHeigt * 1.2f);
			mToolFont = new PopupWindow(tool_font, ViewGroup.LayoutParams.WRAP_CONTENT, height);
		} else {
			View tool_font	= getLayoutInflater().inflate(R.layout.tool_font, null);
			FontType.getInstance().setLayoutView(tool_font);
			FontType.getInstance().setCheckRadioButton(mFontType);
			mToolFont = new PopupWindow(tool_font, ViewGroup.LayoutParams.WRAP_CONTENT, toolPopUpWindowHeigt);
		}
	}

	/**
	 * Text size and font type reach the preferences only here, and only when their popup was open.
	 * Every call clears the popup flag and mBackupBufPos.
	 */
	private void hideToolPopupwindow() {
		if(mToolTextSize.isShowing()) {
			Preference.setFontSize(mContext, mCurrentFontSize);
			mToolTextSize.dismiss();
		}
		if(mToolBrightness.isShowing()) {
			mToolBrightness.dismiss();
		}
		if(mToolFastMove.isShowing()) {
			mToolFastMove.dismiss();
		}
		if(mToolFont.isShowing()) {
			Preference.setFontType(mContext, FontType.getInstance().getFontType());
			mToolFont.dismiss();
		}
		
		mIsPopupWindowShowing = false;
		mBackupBufPos	= -1;
	}

	/**
	 * Each position is the row index from mTitleList, 0 through 7; any other value does nothing.
	 */
	private void procSideMenuListItem(int position) {
		switch(position) {
		case 0:	//Search
			// The picker's choice comes back to onActivityResult under REQUEST_FILE_SEARCH.
			Intent search = new Intent(this, NewFolderOpenActivity.class);
			Bundle myDataAdd = new Bundle();
			myDataAdd.putString("call_activity", "TXTBookActivity");
			search.putExtras(myDataAdd);
			startActivityForResult(search, REQUEST_FILE_SEARCH);
			break;
		case 1: //Bookmark
			// Sends the current page's begin position, the total length and its trimmed first
			// line. BookmarkActivity replies with "begin_pos", handled in onActivityResult.
			BookmarkInfo info	= new BookmarkInfo();
			info.setPath_name(mPathName);
			info.setFile_name(mFileName);
			info.setPosition(pagefactory.getCurPostionBeg());
			info.setTotal_cnt(pagefactory.getBufLen());
			info.setLine_text(pagefactory.getCurrentPageFirstLine().trim());

			myDataAdd = new Bundle();
			myDataAdd.putParcelable("bookmark_info", info);

			Intent bookmarkIntent = new Intent(this, BookmarkActivity.class);
			bookmarkIntent.putExtras(myDataAdd);
			startActivityForResult(bookmarkIntent, REQUEST_BOOKMARK);
			break;
		case 2: //Fast move
			mBackupBufPos = pagefactory.getCurPostionBeg();
			
			// Example: begin 25000 of a 100000 buffer gives 0.25, so the slider is set to 250.
			// With an empty buffer, 0 / 0.0 is NaN and the int cast gives 0.
			float fPercent = (float)(mBackupBufPos * 1.0 / pagefactory.getBufLen());

			// Set while mIsPopupWindowShowing is still false, so this does not trigger a page move
			// in onProgressChanged.
			seekBarFastMove.setProgress((int)(fPercent * 1000.0f));
			mTVMovePer.setText(Utilities.getPercentStr(fPercent));
			
			mToolFastMove.showAtLocation(mPageWidget, Gravity.CENTER, 0 , 0);
			mIsPopupWindowShowing	= true;
			break;
		case 3: //Brightness
			mToolBrightness.showAtLocation(mPageWidget, Gravity.CENTER, 0 , 0);
			mIsPopupWindowShowing	= true;
			break;
		case 4: //Font
			mToolFont.showAtLocation(mPageWidget, Gravity.CENTER, 0 , 0);
			mIsPopupWindowShowing	= true;
			break;
		case 5: //Text size
			mToolTextSize.showAtLocation(mPageWidget, Gravity.CENTER, 0 , 0);
			mIsPopupWindowShowing	= true;
			break;
		case 6: //Day & Night
			// Flips the mode, saves it, stops any running flip, and redraws both canvases in the
			// new colors.
			isNight = !isNight;
			setPagefactoryIsNight(isNight);
			Preference.setIsNight(mContext, isNight);
			mPageWidget.abortAnimation();
			pagefactory.onDraw(mCurPageCanvas);
			pagefactory.onDraw(mNextPageCanvas);
			mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			mPageWidget.postInvalidate();
			break;
		case 7: //Settings
			// Setting changes are picked up on return through onResume and setPreferenceSettings.
			Intent settings = new Intent(this, EZViewerSettingActivity.class);
			startActivity(settings);
			break;
		}
	}

	/**
	 * For a search result, a text file opens in this activity unless it is the one already open;
	 * any other file type goes to ComicViewActivity, which replaces this screen. A bookmark result
	 * jumps to its begin position.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_FILE_SEARCH:
			if(resultCode == RESULT_OK) {
				Bundle myBundle = data.getExtras();
				String pathName = myBundle.getString("path_name");
				String fileName = myBundle.getString("file_name");

				// The previous file's position was already saved by onPause when the picker
				// opened.
				if(Utilities.isTXTFile(fileName)) {
					if(mPathName.equals(pathName) && mFileName.equals(fileName)) {
						//같은 파일이 이미 열려 있음
					} else {
						pagefactory.setFileName(fileName);
						pagefactory.openbook(pathName + "/" + fileName);

						//이어보기
						mReadFileInfo = ComicDBHelper.getRecentFileInfo(mContext, pathName, fileName);
						if(mReadFileInfo != null) {
							pagefactory.setBeginPos(Integer.parseInt(mReadFileInfo.getmPosition()));
						} else {
							pagefactory.setBeginPos(0);
						}
						try {
							pagefactory.prePage();
						} catch (IOException e) {
							e.printStackTrace();
						}
						pagefactory.onDraw(mNextPageCanvas);
						mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
						mPageWidget.postInvalidate();
					}
					// Updated after opening, so the next saveReadFileInfo records the new file.
					mPathName = pathName;
					mFileName = fileName;
				} else {
					Bundle myDataAdd = new Bundle();
					myDataAdd.putString("path_name", pathName);
					myDataAdd.putString("file_name", fileName);

					Intent goViewer = new Intent(this, ComicViewActivity.class);
					goViewer.putExtras(myDataAdd);
					startActivity(goViewer);
					finish();
				}
			}
			break;
		case REQUEST_BOOKMARK:
			if(resultCode == RESULT_OK) {
				// The bookmark screen returns the begin position it stored; the page is re-laid
				// from there and both canvases are redrawn.
				int beginPos = data.getExtras().getInt("begin_pos");
				try {
					pagefactory.setBeginPos(beginPos);
					pagefactory.nextPage();
				} catch (IOException e) {
					e.printStackTrace();
				}
				pagefactory.onDraw(mCurPageCanvas);
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.invalidate();
			}
			break;
		}
	}

	/**
	 * Night colors are fixed here; day mode takes the background and text color from
	 * setBackgroundImage.
	 */
	private void setPagefactoryIsNight(boolean val) {
		if(val) {
			pagefactory.setTextColor("#BDBDBD");
			pagefactory.setBgColor("#353535");
			mTimeTextView.setTextColor(Color.parseColor("#BDBDBD"));
		} else {
			setBackgroundImage();
		}
	}

	/**
	 * Pen and hand fonts get FONT_BRUSH_HAND_OFFSET added for the factory only. mCurrentFontSize,
	 * the size label and the saved preference keep the plain size.
	 */
	private void setFontSize(int size) {
		if(mFontType == FontType.FONT_PEN || mFontType == FontType.FONT_HAND) {
			pagefactory.setFontSize(size + FontType.FONT_BRUSH_HAND_OFFSET);
		} else {
			pagefactory.setFontSize(size);			
		}
	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.iv_font_discre:
			// Both buttons re-lay the page from its current begin, so the reader stays on the same
			// text as the size changes.
			if(mCurrentFontSize > 14) {
				mCurrentFontSize = mCurrentFontSize - FONT_STEP;
				mTVTextSizeView.setText("" + mCurrentFontSize);
				setFontSize(mCurrentFontSize);
				try {
					int beginPos = pagefactory.getCurPostionBeg();
					pagefactory.setBeginPos(beginPos);
					pagefactory.nextPage();
				} catch (IOException e) {
					e.printStackTrace();
				}
				pagefactory.onDraw(mCurPageCanvas);
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.invalidate();
			}
			break;
		case R.id.iv_font_incre:
			if(mCurrentFontSize < 100) {
				mCurrentFontSize = mCurrentFontSize + FONT_STEP;
				mTVTextSizeView.setText("" + mCurrentFontSize);
				setFontSize(mCurrentFontSize);
				try {
					int beginPos = pagefactory.getCurPostionBeg();
					pagefactory.setBeginPos(beginPos);
					pagefactory.nextPage();
				} catch (IOException e) {
					e.printStackTrace();
				}
				pagefactory.onDraw(mCurPageCanvas);
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.invalidate();
			}
			break;
		}
	}

	/**
	 * fromUser is not checked, so any progress change while a popup is open acts, including the
	 * one made by setProgress.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(mIsPopupWindowShowing) {
			switch(seekBar.getId()) {
			case R.id.bright_seekBar:
				Integer seek_val  = seekBarBrightness.getProgress();
				float l_bright = Utilities.getBacklightVal(seek_val);
				WindowManager.LayoutParams lparam = getWindow().getAttributes();
				lparam.screenBrightness  = l_bright;
				getWindow().setAttributes(lparam);
				break;
			case R.id.move_seekBar:
				int move_val	= seekBarFastMove.getProgress();
				// Fraction of the slider range. For example, 500 of 1000 on an 80000-character
				// buffer moves to 40000.
				float fPercent	= (float)(move_val * 1.0 / seekBarFastMove.getMax() * 1.0);

				// Progress 999 gives 99.9 and is skipped, while 998 gives exactly 99.8 and still
				// moves, so the last sliver of the slider never jumps to the very end.
				if((fPercent * 100.0) > 99.8) {
					//ignore
				} else {
					int buPos = (int)(fPercent * (pagefactory.getBufLen() * 1.0));

					mTVMovePer.setText(Utilities.getPercentStr(fPercent));
					pagefactory.setBeginPos(buPos);
					try {
						pagefactory.nextPage();
					} catch (IOException e) {
						e.printStackTrace();
					}
					pagefactory.onDraw(mCurPageCanvas);
					pagefactory.onDraw(mNextPageCanvas);
					mPageWidget.invalidate();
				}
				break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Called from FontType when a font is chosen. The font is saved to preferences only when the
	 * popup closes.
	 */
	@Override
	public void OnFontTypeApply(int fontType) {
		// Must be stored before setFontSize, which adds the pen and hand offset based on
		// mFontType.
		mFontType = fontType;

		setFontSize(mCurrentFontSize);
		try {
			int beginPos = pagefactory.getCurPostionBeg();
			pagefactory.setBeginPos(beginPos);
			pagefactory.nextPage();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		pagefactory.onDraw(mCurPageCanvas);
		pagefactory.onDraw(mNextPageCanvas);
		mPageWidget.invalidate();
	}

	/**
	 * With volume paging on, volume key downs are swallowed so the system volume does not change;
	 * the page turn itself happens in onKeyUp.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(prefs.getBoolean("pref_set_volume_button", false)) {
			if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Volume down turns forward and volume up turns back, with the same sequence as a touch: paint
	 * the current page, move the factory, and paint the new page as the flip target.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			if(prefs.getBoolean("pref_set_volume_button", false)) {
				//volume_down event 임의로 발생 시킴..
				// As with a touch, a key while a flip still runs is refused.
				if(isDownKeyPress) return true;
				isDownKeyPress = true;
				pagefactory.onDraw(mCurPageCanvas);
				try {
					pagefactory.nextPage();
				} catch (IOException e1) {
					e1.printStackTrace();
					isDownKeyPress = false;
				}
				// At the end there is no next page to show, so the guard is cleared and the event
				// is not consumed.
				if(pagefactory.islastPage()){
					mToast	= Utilities.showToast(mContext, mToast, getString(R.string.msg_last_page), false);
					isDownKeyPress = false;
		            return false;
				}
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				// PageWidget gets the key so it can run the flip with the pair set above.
				mPageWidget.keyEvent(mContext, keyCode, event);
				return true;
			}
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			if(prefs.getBoolean("pref_set_volume_button", false)) {
				//volume_up event 임의로 발생 시킴..
				// As with a touch, a key while a flip still runs is refused.
				if(isDownKeyPress) return true;
				isDownKeyPress = true;
				pagefactory.onDraw(mCurPageCanvas);
				try {
					pagefactory.prePage();
				} catch (IOException e1) {
					e1.printStackTrace();
					isDownKeyPress = false;
				}
				if(pagefactory.isfirstPage()){
					mToast	= Utilities.showToast(mContext, mToast, getString(R.string.msg_first_page), false);
					isDownKeyPress = false;
				    return false;				
				}
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				mPageWidget.keyEvent(mContext, keyCode, event);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Touches on the page either close open popups or start a flip; events from any other view
	 * return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean ret = true;
		
		if(v == mPageWidget) {
			// While a popup is open, a touch on the page only closes it on release, and the page
			// does not move.
			if(mIsPopupWindowShowing) {
				if(e.getAction() == MotionEvent.ACTION_UP) {
					hideToolPopupwindow();
				}
			} else {
				if(e.getAction() == MotionEvent.ACTION_DOWN) {
					// isDownKeyPress is set on ACTION_DOWN or a page-turning key, and cleared only
					// in onAnimationStop or on the early-return paths. A second press before the
					// running flip ends is refused, so the shared page bitmaps are not redrawn
					// mid-animation.
					if(isDownKeyPress) return false;
					
					isDownKeyPress = true;
					
					// Called before DragToRight, which is read right after it to choose the
					// direction for this touch.
					mPageWidget.calcCornerXY(e.getX(), e.getY());
					// The current page is painted before the factory moves, so the widget has the
					// old page to flip away from.
					pagefactory.onDraw(mCurPageCanvas);
					if(mPageWidget.DragToRight()) {
						try {
							pagefactory.prePage();
						} catch (IOException e1) {
							e1.printStackTrace();
							isDownKeyPress = false;
						}
						if(pagefactory.isfirstPage()){
							mToast	= Utilities.showToast(mContext, mToast, getString(R.string.msg_first_page), false);
							isDownKeyPress = false;
							return false;
						}
						pagefactory.onDraw(mNextPageCanvas);
					} else {
						try {
							pagefactory.nextPage();
						} catch (IOException e1) {
							e1.printStackTrace();
							isDownKeyPress = false;
						}
						if(pagefactory.islastPage()){
							mToast	= Utilities.showToast(mContext, mToast, getString(R.string.msg_last_page), false);
							isDownKeyPress = false;
							return false;
						}
						pagefactory.onDraw(mNextPageCanvas);
					}
					// The pair is set only on ACTION_DOWN; move and up events reuse it while
					// doTouchEvent drives the flip.
					mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				}
				// Every event reaches doTouchEvent here, except the ones refused earlier in this
				// method.
				ret = mPageWidget.doTouchEvent(e);
			}
		} else {
			ret = false;
		}
		
		return ret;
	}

}
