/*
 * Displays a comic from a folder or archive named by the launching intent's path_name and
 * file_name extras, handing page loading, turning and drawing to ComicViewMgr and three custom
 * image views. Startup runs a short background thread that posts two messages to mHandler: the
 * first links the views and the manager to each other, and the second, 500 ms later, applies
 * preferences, closes the progress dialog and marks the start complete. Six on-screen move
 * buttons, the volume keys and a popup menu turn pages and open dialogs for page jump, brightness,
 * reading direction, auto-off, colour inversion and auto-flip. A broadcast receiver for time ticks
 * and battery changes updates the clock and battery display and drives the auto-off countdown.
 * Settings in the default SharedPreferences are applied again on resume once startup is complete,
 * so changes made in the settings screens take effect on return.
 */
package com.soltemex.easycomicviewerpro;

import android.app.Activity;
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
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.manager.AcvFileMgr;
import com.soltemex.easycomicviewerpro.manager.ComicViewMgr;
import com.soltemex.easycomicviewerpro.readfile.ReadFileInfo;
import com.soltemex.easycomicviewerpro.settings.ButtonSettingsActivity;
import com.soltemex.easycomicviewerpro.settings.EZViewerSettingActivity;
import com.soltemex.easycomicviewerpro.txt.TXTBookActivity;
import com.soltemex.easycomicviewerpro.utils.Preference;
import com.soltemex.easycomicviewerpro.utils.Utilities;
import com.soltemex.easycomicviewerpro.widget.FlowImageView;
import com.soltemex.easycomicviewerpro.widget.MatrixImageView;
import com.soltemex.easycomicviewerpro.widget.TransImageView;
import com.quavetra.listpopup.ListPopup;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The activity is its own editor-action and seek-bar listener, so the page-move field and the
 * brightness bar both report back here.
 */
public class ComicViewActivity extends Activity implements TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener {
    static final String TAG = "ComicViewActivity";
    static final boolean mLog = false;
    private Context mContext;
    private String mPathName;
    private String mFileName;
    private ReadFileInfo mReadFileInfo;

    /**
     * Request code for the file picker opened from menu item 0; onActivityResult matches on it.
     */
    private static final int REQUEST_SEARCH_FILE = 0;
    private static final int DIALOG_MOVE_PAGE = 2;
    private static final int DIALOG_AUTO_FLIP = 3;
    private static final int DIALOG_BRIGHTNESS = 4;

    /**
     * Passed to setPageIndexString when the views are linked in message 1.
     */
    public static final String PAGE_SIDE_A = "a";
    public static final String PAGE_SIDE_B = "b";
    /**
     * Set in onPause and cleared in onResume. The receiver also reads it to count idle minutes
     * while the viewer is in the background.
     */
    private boolean mPause = false;
    /**
     * Becomes true only in message 2. onResume checks it so preferences are not applied, nor the
     * image fitted, before the views are linked to the manager.
     */
    private boolean mStartComplete = false;
    private ProgressDialog mProgDialog = null;
    /**
     * startThread replaces this instance with a new thread before starting, and message 2 sets the
     * field to null once startup is done.
     */
    LoadImageThread mLoadImageThread = new LoadImageThread();
    private ComicViewMgr mComicViewMgr;
    private MatrixImageView mMatrixImage;
    private FlowImageView mFlowImage;
    private TextView mPageIndex;
    private TextView mNoImage_1;
    private TextView mNoImage_2;
    private TransImageView mTransImageView;
    private Button mMove1Btn;
    private Button mMove2Btn;
    private Button mMove3Btn;
    private Button mMove4Btn;
    private Button mMove5Btn;
    private Button mMove6Btn;
    private FrameLayout m1BtnFrameLayout;
    private FrameLayout m2BtnFrameLayout;
    private FrameLayout m3BtnFrameLayout;
    private FrameLayout m4BtnFrameLayout;
    private FrameLayout m5BtnFrameLayout;
    private FrameLayout m6BtnFrameLayout;
    private ImageView mMove1BtnImage;
    private ImageView mMove2BtnImage;
    private ImageView mMove3BtnImage;
    private ImageView mMove4BtnImage;
    private ImageView mMove5BtnImage;
    private ImageView mMove6BtnImage;
    private LinearLayout mBtnGroupLayout;
    private FrameLayout mViewerHelpLayout;
    private LinearLayout mHelpTopBtnLayout;
    private LinearLayout mHelpBottomBtnLayout;
    private ImageView mHelpCloseBtn;
    private TextView mCurrentTimeView;
    private LinearLayout mBatteryLayout;
    private ImageView mBatteryLevelIcon;
    private TextView mBatteryLevelTextView;
    private TextView mResolutionView;
    private LinearLayout mSleepTimeLayout;
    private TextView mSleepTimeTextView;
    private ImageView mMenuBtn;

    /**
     * Colour-inversion flag, 0 or 1. It is loaded from the recent-file record, toggled by menu
     * item 5 and handed to the manager each time it changes.
     */
    private int mInvertColor;

    //Toast
    private Toast mToast;

    //Dialog
    private Dialog mDialogMovePage;
    private Dialog mDialogBrightness;
    private Dialog mDialogAutoFlip;
    private EditText mAutoFlipTime;
    private ShowKeypadHandler mShowKeypadHandler;

    /**
     * Icons for the popup menu, in the same order as mTitleList. A row's position is the case
     * number in procSideMenuListItem, so the two arrays and that switch must keep the same order
     * and length.
     */
    private final int[] mIconList = { 
            R.drawable.ic_menu_search,
            R.drawable.ic_menu_move_page,
            R.drawable.ic_menu_brightness,
            R.drawable.ic_menu_direction,
            R.drawable.ic_menu_sleep,
            R.drawable.ic_menu_invert_color_cancel,
            R.drawable.ic_menu_auto_flip,
            R.drawable.ic_menu_move_btn,
            R.drawable.ic_menu_settings,
            };

    /**
     * Titles for the popup menu rows, index for index with mIconList.
     */
    private final int[] mTitleList = { 
            R.string.menu_search,
            R.string.menu_move_page,
            R.string.menu_brightness,
            R.string.pref_read_direction,
            R.string.menu_auto_off,
            R.string.menu_invert_color,
            R.string.menu_auto_flip,
            R.string.menu_move_button_settings,
            R.string.menu_settings,
            };

    //Brightness
    private SeekBar mBrightSeekBar;
    private TextView mBrightEditText;
    private CheckBox mBrightSystem;
    private ImageView mBrightImage;
    private Button mBrightOkBtn;
    private Button mBrightCancelBtn;

    //PageMove
    TextView mTotalCnt;
    TextView mCurrentBook;
    EditText mMoveIndex;
    
    //Sleep Time
    private int mAutoOffMin = 0;
    /**
     * Selected row of R.array.auto_off. Row 0 means auto-off is off: the countdown display is
     * hidden and the receiver switches to idle counting instead.
     */
    private int mSleepListIdx = 0;

  //Sleep Time
    private int mTimeTickCount = 0;

  //Buttons
    private Button mAutoFlipBtn;
    
    /**
     * Posts mMoveBtnTextInvisibleRunnable 3000 ms after startup and after each resume, so the
     * button icons show briefly and then hide.
     */
    private Handler mMoveBtnTextInvisibleHandler = new Handler();


    //Handler
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            // Links each view to the manager and the manager to each view, in both directions. The
            // matrix view also receives the first bitmap and fits it to the screen, so this must
            // run before any page turn or preference call uses these views.
            case 1:
                mMatrixImage.setComicViewMgr(mComicViewMgr);
                mMatrixImage.setImageBitmap(mComicViewMgr.getOriginDisplayBitmap());
                mMatrixImage.fitScreenSize();
                mComicViewMgr.setMatrixImageView(mMatrixImage);
                mFlowImage.setComicViewMgr(mComicViewMgr);
                mComicViewMgr.setFlowImageView(mFlowImage);
                mTransImageView.setComicViewMgr(mComicViewMgr);
                mComicViewMgr.setTransImageView(mTransImageView);
                mComicViewMgr.setPageIndexTextView(mPageIndex);
                mComicViewMgr.setPageIndexString(PAGE_SIDE_A);
                mComicViewMgr.setNoImageTextView(mNoImage_1, mNoImage_2);
                mComicViewMgr.setResolutionTextView(mResolutionView);
                break;
            case 2:
                // Settings are applied first, then the progress dialog is closed.
                // IllegalArgumentException is swallowed because dismiss throws it when the
                // dialog's window is no longer attached.
                setPrefSettings();
                try {
                    if (mProgDialog.isShowing()) {
                        mProgDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                }

                // Sending this message is the thread's last act, so the thread is finished here
                // and the reference can be dropped.
                mLoadImageThread.interrupt();
                mLoadImageThread = null;
                // An archive shows its file name. A folder shows the last segment of its path,
                // e.g. "/sdcard/Comics/Vol1" gives "Vol1". A path without "/" shows no toast.
                if (Utilities.isAchiveFile(mFileName)) {
                    mToast = Utilities.showToast(mContext, mToast, mFileName, true);
                } else {
                    int slashPos = mPathName.lastIndexOf("/");
                    if (slashPos != -1) {
                        String dirname = mPathName.substring(slashPos + 1, mPathName.length());
                        mToast = Utilities.showToast(mContext, mToast, dirname, true);
                    }
                }
                // From here on, onResume applies preferences again and refits the image.
                mStartComplete = true;
                mMoveBtnTextInvisibleHandler.postDelayed(mMoveBtnTextInvisibleRunnable, 3000);
                break;
                
            // Only the icon images are hidden; the buttons under them stay clickable.
            case 3:
                mMove1BtnImage.setVisibility(View.INVISIBLE);
                mMove2BtnImage.setVisibility(View.INVISIBLE);
                mMove3BtnImage.setVisibility(View.INVISIBLE);
                mMove4BtnImage.setVisibility(View.INVISIBLE);
                mMove5BtnImage.setVisibility(View.INVISIBLE);
                mMove6BtnImage.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
            }
        }
    };
    
    /**
     * Sends message 3 instead of hiding the icons directly, so all the hiding logic stays in
     * mHandler.
     */
    private Runnable mMoveBtnTextInvisibleRunnable = new Runnable() {
        public void run() {
            try {
                mHandler.sendMessage(Message.obtain(mHandler, 3));
            }catch (Exception e) {
                e.printStackTrace();
            }         
        }
    };
    
    /**
     * Sends message 1, waits 500 ms, then sends message 2. If interrupted during the wait,
     * InterruptedException is swallowed and message 2 is never sent, so startup does not complete.
     */
    class LoadImageThread extends Thread {
        public void run() {
            try {
                mHandler.sendMessage(Message.obtain(mHandler, 1));
                sleep(500);
                mHandler.sendMessage(Message.obtain(mHandler, 2));
            } catch (Exception e) {
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_set_display_statusbar", false)) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Both path_name and file_name extras are expected; every later step builds on these two
        // strings.
        Intent intent = getIntent();
        Bundle myBundle = intent.getExtras();
        mPathName = myBundle.getString("path_name");
        mFileName = myBundle.getString("file_name");

        // A path with no "/" is refused with a toast and finish().
        int pos = mPathName.lastIndexOf("/");
        if (pos < 0) {
            Toast.makeText(mContext, R.string.not_support_dir, Toast.LENGTH_LONG).show();
            finish();
        }

        setContentView(R.layout.activity_cartoon_main);
        // Everything below, including registering the receiver and creating the manager, happens
        // only when the file or folder exists. Otherwise a toast names the path and the activity
        // closes with mComicViewMgr still null.
        File file = new File(mPathName, mFileName);
        if (file.exists()) {
            // A stored record supplies the saved inversion flag. With no record, mInvertColor
            // stays at its default of 0.
            mReadFileInfo = ComicDBHelper.getRecentFileInfo(mContext, mPathName, mFileName);
            if (mReadFileInfo != null) {
                mInvertColor = mReadFileInfo.getmInvert_color();
            }
            mMatrixImage = (MatrixImageView)findViewById(R.id.matrix_image_view);
            mFlowImage = (FlowImageView)findViewById(R.id.flow_image_view);
            mPageIndex = (TextView)findViewById(R.id.page_idx);
            mNoImage_1 = (TextView)findViewById(R.id.no_image_1);
            mNoImage_2 = (TextView)findViewById(R.id.no_image_2);
            mTransImageView = (TransImageView)findViewById(R.id.trans_image_view);

            // The group layout is looked up before setMoveButtonFrameLayoutStatus runs, because
            // that method reads and changes its layout params.
            mBtnGroupLayout = (LinearLayout) findViewById(R.id.btn_group_layout);
            m1BtnFrameLayout = (FrameLayout) findViewById(R.id.move_btn_1_layout);
            m2BtnFrameLayout = (FrameLayout) findViewById(R.id.move_btn_2_layout);
            m3BtnFrameLayout = (FrameLayout) findViewById(R.id.move_btn_3_layout);
            m4BtnFrameLayout = (FrameLayout) findViewById(R.id.move_btn_4_layout);
            m5BtnFrameLayout = (FrameLayout) findViewById(R.id.move_btn_5_layout);
            m6BtnFrameLayout = (FrameLayout) findViewById(R.id.move_btn_6_layout);
            setMoveButtonFrameLayoutStatus();
            
            // Each button passes its own slot constant. The action is looked up when the button is
            // clicked, so changes made in ButtonSettingsActivity apply without recreating the
            // activity.
            mMove1Btn = (Button) findViewById(R.id.viewer_btn_1);
            mMove1Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionMoveBtn(Preference.MOVE_BTN_1);
                }
            });
            mMove2Btn = (Button) findViewById(R.id.viewer_btn_2);
            mMove2Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionMoveBtn(Preference.MOVE_BTN_2);
                }
            });
            mMove3Btn = (Button) findViewById(R.id.viewer_btn_3);
            mMove3Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionMoveBtn(Preference.MOVE_BTN_3);
                }
            });
            mMove4Btn = (Button) findViewById(R.id.viewer_btn_4);
            mMove4Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionMoveBtn(Preference.MOVE_BTN_4);
                }
            });
            mMove5Btn = (Button) findViewById(R.id.viewer_btn_5);
            mMove5Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionMoveBtn(Preference.MOVE_BTN_5);
                }
            });
            mMove6Btn = (Button) findViewById(R.id.viewer_btn_6);
            mMove6Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionMoveBtn(Preference.MOVE_BTN_6);
                }
            });

            // The on-screen menu button opens the same popup as the hardware menu key in
            // dispatchKeyEvent.
            mMenuBtn = (ImageView) findViewById(R.id.menu_btn);
            mMenuBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showListMenu();
                }
            });

            mMove1BtnImage = (ImageView) findViewById(R.id.viewer_btn_image_1);
            mMove2BtnImage = (ImageView) findViewById(R.id.viewer_btn_image_2);
            mMove3BtnImage = (ImageView) findViewById(R.id.viewer_btn_image_3);
            mMove4BtnImage = (ImageView) findViewById(R.id.viewer_btn_image_4);
            mMove5BtnImage = (ImageView) findViewById(R.id.viewer_btn_image_5);
            mMove6BtnImage = (ImageView) findViewById(R.id.viewer_btn_image_6);
            // Chooses a next or previous arrow for each button from its stored action. onResume
            // runs this again in case the actions were changed.
            setMoveButtonActionImage();

            mViewerHelpLayout = (FrameLayout) findViewById(R.id.comicview_help_layout);
            mHelpTopBtnLayout = (LinearLayout) findViewById(R.id.help_btn_top_layout);
            mHelpBottomBtnLayout = (LinearLayout) findViewById(R.id.help_btn_bottom_layout);
            mHelpCloseBtn = (ImageView)findViewById(R.id.help_close_btn);
            // Closing the help overlay also stores a flag, so the overlay is not shown on later
            // launches. onBackPressed does the same.
            mHelpCloseBtn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mViewerHelpLayout.setVisibility(View.GONE);
                    Preference.setHelpLayoutStatus(mContext, true);
                }
            });
            // The help overlay is shown only if it has never been closed and the device runs API
            // 14 or higher.
            if (!Preference.getHelpLayoutStatus(mContext)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mViewerHelpLayout.setVisibility(View.VISIBLE);
                }
            }

            mCurrentTimeView = (TextView)findViewById(R.id.time_text);
            mCurrentTimeView.setText(Utilities.getCurrentTimeTitle(mContext));

            mBatteryLayout = (LinearLayout)findViewById(R.id.battery_layout);
            mBatteryLevelIcon = (ImageView)findViewById(R.id.battery_icon);
            mBatteryLevelTextView = (TextView)findViewById(R.id.battery_level_text);
            
            mResolutionView = (TextView)findViewById(R.id.resolution_text);
            mSleepTimeLayout = (LinearLayout) findViewById(R.id.sleep_time_layout);
            mSleepTimeTextView = (TextView)findViewById(R.id.sleep_time_text);
    
            ////Register broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // With no permission and no handler given, broadcasts arrive on the main thread, so
            // the receiver can update views directly. ACTION_BATTERY_CHANGED is sticky, so the
            // current level arrives right after registering.
            registerReceiver(mBroadcastReceiver, filter, null, null);
                        
            // The inversion flag is set before startThread, so the first page is drawn with it.
            mComicViewMgr = new ComicViewMgr(mContext, mPathName, mFileName);
            mComicViewMgr.setmInvertColor(mInvertColor);
            startThread();
        } else {
            mToast = Utilities.showToast(mContext, mToast, getString(R.string.not_exist_file, mPathName), false);
            finish();
        }
    }

    /**
     * The progress dialog is indeterminate and cancelable. A fresh thread is created on each call,
     * because a Thread can be started only once.
     */
    private void startThread() {
        mProgDialog = ProgressDialog.show(mContext, "", getString(R.string.dialog_load_image), true, true);
        mLoadImageThread = new LoadImageThread();
        mLoadImageThread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // mPause is true only after a real pause. The icons are refreshed and shown again, then
        // hidden after 3000 ms, as on first start.
        if (mPause) {
            setMoveButtonActionImage();
            mMove1BtnImage.setVisibility(View.VISIBLE);
            mMove2BtnImage.setVisibility(View.VISIBLE);
            mMove3BtnImage.setVisibility(View.VISIBLE);
            mMove4BtnImage.setVisibility(View.VISIBLE);
            mMove5BtnImage.setVisibility(View.VISIBLE);
            mMove6BtnImage.setVisibility(View.VISIBLE);
            mMoveBtnTextInvisibleHandler.postDelayed(mMoveBtnTextInvisibleRunnable, 3000);
            mPause = false;
        }
        // Settings may have changed in another screen, so they are applied again and the image is
        // refitted to match any new orientation or visibility.
        if (mStartComplete) {
            setPrefSettings();
            mMatrixImage.fitScreenSize();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the manager and its auto-flip callbacks so no pages turn in the background. mPause
        // lets the receiver count idle minutes.
        mPause = true;
        mComicViewMgr.statusPause();
        mComicViewMgr.removeCallbackAutoFlipHandler();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the backup image file in the app's files directory on every destroy, whether or
        // not this session created it.
        String systemPath = mContext.getFilesDir().getAbsolutePath();
        File file = new File(systemPath + "/" + AcvFileMgr.BACKUP_IMAGE_FILE);
        if (file.exists()) {
            file.delete();
        }
        // The manager is null when onCreate found no file, hence the check.
        if (mComicViewMgr != null) {
            mComicViewMgr.finishApp();
        }
        // Recycles the bitmaps held by the three image views once the manager has finished.
        Utilities.recycleBitmap(mMatrixImage);
        Utilities.recycleBitmap(mFlowImage);
        Utilities.recycleBitmap(mTransImageView);
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
        } catch (IllegalArgumentException e) {}
        
        try {
            // Cancels any pending icon-hiding post, so it does not run after the activity is gone.
            mMoveBtnTextInvisibleHandler.removeCallbacks(mMoveBtnTextInvisibleRunnable);
        }catch(Exception e) {
            
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the help overlay and records that it was seen; only a later
        // press leaves the viewer.
        if (mViewerHelpLayout.getVisibility() == View.VISIBLE) {
            mViewerHelpLayout.setVisibility(View.GONE);
            Preference.setHelpLayoutStatus(mContext, true);
        } else {
            super.onBackPressed();
        }
    }

    //receive broadcast message
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action)) {
                mCurrentTimeView.setText(Utilities.getCurrentTimeTitle(mContext));
                // With auto-off off, minutes spent paused are counted. Once the count exceeds
                // Utilities.VIEWER_FORCE_FINISH_SEC, WHOLE_APP_END is broadcast and this activity
                // finishes.
                if (mSleepListIdx == 0) {
                    if (mPause) {
                        mTimeTickCount++;
                        if (mTimeTickCount > Utilities.VIEWER_FORCE_FINISH_SEC) {
                            Intent appEnd = new Intent(Utilities.WHOLE_APP_END);
                            sendBroadcast(appEnd);
                            finish();
                        }
                    } else {
                        mTimeTickCount = 0;
                    }
                } else {
                    // Auto-off countdown. For example, with mAutoOffMin at 30, the 30th tick
                    // reaches 0, shows the exit toast and finishes; the tick before that shows
                    // "00:01".
                    mTimeTickCount = 0;
                    mAutoOffMin--;
                    if (mAutoOffMin == 0) {
                        Toast.makeText(mContext, R.string.msg_auto_exit, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        displaySleepTimeText();
                    }
                }
            } else if (Intent.ACTION_BATTERY_CHANGED .equals(intent.getAction())){
                // The percent is level × 100 / scale. For example, level 45 with scale 50 gives
                // 90. If either extra is missing (-1), 0% is shown.
                int batteryLvl = 0;
                int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (rawlevel >= 0 && scale >= 0) {
                    batteryLvl = (rawlevel * 100) / scale;
                }
                mBatteryLevelIcon.setImageResource(getBatteryResId(batteryLvl));
                mBatteryLevelTextView.setText(batteryLvl + "%");
            } else if (Utilities.WHOLE_APP_END.equals(action)) {
                finish();
            }
        }
    };

    /**
     * Maps a percent to one of six icons by lower bound: 80, 60, 40, 20, 10, else empty. For
     * example, 59 gives battery_40, 9 gives battery_0, and negative values also give battery_0.
     */
    private int getBatteryResId(int level) {
        return (level >= 80) ? R.drawable.stat_sys_battery_80 :
               ((level >= 60) && (level < 80)) ? R.drawable.stat_sys_battery_60 :
               ((level >= 40) && (level < 60)) ? R.drawable.stat_sys_battery_40 :
            	   ((level >= 20) && (level < 40)) ? R.drawable.stat_sys_battery_20 :
            		   ((level >= 10) && (level < 20)) ? R.drawable.stat_sys_battery_10 : R.drawable.stat_sys_battery_0;
    }
    
    /**
     * Applies every viewer preference: reading direction ("0" is left to right), page-turn
     * animation, orientation ("1" portrait, "2" landscape, anything else follows the sensor),
     * page-number display, move buttons, brightness, battery display and menu button.
     */
    public void setPrefSettings() {
        int width = Utilities.getDisplayMatrixWidth(mContext);
        int height = Utilities.getDisplayMatrixHeight(mContext);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getString("pref_read_direction", "0").equals("0")) {
            mComicViewMgr.setReadRightToLeft(false);
        } else {
            mComicViewMgr.setReadRightToLeft(true);
        }
        mComicViewMgr.setTransAnimation(prefs.getBoolean("pref_set_animation", true));
        if (prefs.getString("pref_set_orientation", "0").equals("1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (prefs.getString("pref_set_orientation", "0").equals("2")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if (!prefs.getBoolean("pref_set_screen_number", true)) {
            mPageIndex.setVisibility(View.INVISIBLE);
        } else {
            mPageIndex.setVisibility(View.VISIBLE);
        }
        
        // The move buttons and their help hints are hidden when turned off or when the display is
        // wider than it is tall, e.g. 1920×1080. Otherwise they are shown and each slot's
        // visibility and side are applied again.
        if (!prefs.getBoolean("pref_set_move_button", true) || width > height) {
            mBtnGroupLayout.setVisibility(View.INVISIBLE);
            mHelpTopBtnLayout.setVisibility(View.INVISIBLE);
            mHelpBottomBtnLayout.setVisibility(View.INVISIBLE);
        } else {
            mBtnGroupLayout.setVisibility(View.VISIBLE);
            mHelpTopBtnLayout.setVisibility(View.VISIBLE);
            mHelpBottomBtnLayout.setVisibility(View.VISIBLE);
            setMoveButtonFrameLayoutStatus();
        }

        // The stored backlight percent is converted by Utilities.getBacklightVal to a window
        // brightness value. It affects only this window, not the system setting.
        int backlight = Preference.getViewerBacklightVal(mContext);
        float l_bright = Utilities.getBacklightVal(backlight);
        WindowManager.LayoutParams lparam = getWindow().getAttributes();
        lparam.screenBrightness = l_bright;
        getWindow().setAttributes(lparam);

        // The battery display appears only when the system status bar is hidden and the battery
        // preference is on.
        if (!prefs.getBoolean("pref_set_display_statusbar", false)) {
            if (prefs.getBoolean("pref_set_display_battery", true)) {
                mBatteryLayout.setVisibility(View.VISIBLE);
            } else {
                mBatteryLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            mBatteryLayout.setVisibility(View.INVISIBLE);
        }
        
        // GONE, not INVISIBLE, so a hidden menu button takes up no space.
        if (Preference.getDisplayMenuBtn(mContext)) {
            mMenuBtn.setVisibility(View.VISIBLE);
        } else {
            mMenuBtn.setVisibility(View.GONE);
        }

        mPageIndex.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus (a dialog or the popup opening) stops auto-flip callbacks, and regaining it
        // restarts them if the manager is still in auto-flip mode, so pages do not turn behind a
        // dialog.
        if (hasFocus) {
            if (mComicViewMgr.isNowAutoFlip()) {
                mComicViewMgr.StartAutoFlip();
            }
        } else {
            if (mComicViewMgr.isNowAutoFlip()) {
                mComicViewMgr.removeCallbackAutoFlipHandler();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the display size after the change, so width > height means the new layout is
        // landscape. The button rule is the same as in setPrefSettings.
        DisplayMetrics disp  = getApplicationContext().getResources().getDisplayMetrics();
        int width  = disp.widthPixels;
        int height = disp.heightPixels;
        
        if (width > height) {
            mBtnGroupLayout.setVisibility(View.INVISIBLE);
            mHelpTopBtnLayout.setVisibility(View.INVISIBLE);
            mHelpBottomBtnLayout.setVisibility(View.INVISIBLE);
        } else {
            if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_set_move_button", true)) {
                mBtnGroupLayout.setVisibility(View.INVISIBLE);
                mHelpTopBtnLayout.setVisibility(View.INVISIBLE);
                mHelpBottomBtnLayout.setVisibility(View.INVISIBLE);
            } else {
                mBtnGroupLayout.setVisibility(View.VISIBLE);
                mHelpTopBtnLayout.setVisibility(View.VISIBLE);
                mHelpBottomBtnLayout.setVisibility(View.VISIBLE);
                setMoveButtonFrameLayoutStatus();
            }
        }
        // Resets the horizontal image position before refitting, so a page is not left scrolled
        // for the old screen size.
        mMatrixImage.setInitImageXPos();
        mMatrixImage.fitScreenSize();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an RESULT_OK result from the file picker is handled. The picked path and name
        // replace the current ones.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_SEARCH_FILE:
                Bundle myBundle = data.getExtras();
                mPathName = myBundle.getString("path_name");
                mFileName = myBundle.getString("file_name");
                // A text file opens in TXTBookActivity and this viewer closes. Any other file is
                // loaded into the existing manager.
                if (Utilities.isTXTFile(mFileName)) {
                    Bundle myDataAdd = new Bundle();
                    myDataAdd.putString("path_name", mPathName);
                    myDataAdd.putString("file_name", mFileName);
                    Intent goViewer = new Intent(this, TXTBookActivity.class);
                    goViewer.putExtras(myDataAdd);
                    startActivity(goViewer);
                    finish();
                } else {
                    // If the new folder or archive holds no image, a message matching its kind is
                    // shown and the viewer closes.
                    if (!mComicViewMgr.LoadNewImageFile(mPathName, mFileName)) {
                        if (Utilities.isAchiveFile(mFileName)) {
                            Toast.makeText(mContext, R.string.msg_no_file_in_archive, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.msg_no_file_in_folder, Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    } else {
                        // With no stored record for the new file, mInvertColor keeps its current
                        // value, and that value is applied to the new file.
                        mReadFileInfo = ComicDBHelper.getRecentFileInfo(mContext, mPathName, mFileName);
                        if (mReadFileInfo != null) {
                            mInvertColor = mReadFileInfo.getmInvert_color();
                        }
                        mComicViewMgr.setmInvertColor(mInvertColor);
                    }
                }
                break;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The positive button stores direction "0" and the negative button "1". Each applies the
     * choice to the manager at once, without waiting for the next setPrefSettings. The message
     * shows the current setting after the summary.
     */
    private void setDirectionDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        String msg = getResources().getString(R.string.pref_read_direction_summary) + "\n\n";
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_read_direction", "0").equals("0")) {
            msg += " Now : " + getResources().getString(R.string.pref_read_direction_val_0);
        } else {
            msg += " Now : " + getResources().getString(R.string.pref_read_direction_val_1);
        }
        ab.setMessage(msg);
        ab.setPositiveButton(getResources().getString(R.string.pref_read_direction_val_0),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("pref_read_direction", "0");
                        editor.commit();
                        mComicViewMgr.setReadRightToLeft(false);
                        dialog.dismiss();
                    }
                }
        );
        ab.setNegativeButton(getResources().getString(R.string.pref_read_direction_val_1),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("pref_read_direction", "1");
                        editor.commit();
                        mComicViewMgr.setReadRightToLeft(true);
                        dialog.dismiss();
                    }
                }
        );
        ab.setTitle(R.string.pref_read_direction);
        ab.show();
    }

    /**
     * R.array.auto_off holds the labels and R.array.auto_off_value the minutes, index for index.
     * The list opens on the current mSleepListIdx, and the checked row is read only when Set is
     * pressed, so Cancel changes nothing.
     */
    private void setAutoOffDialog() {
        ArrayList< String > autoOffArray =
                new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.auto_off)));
        ArrayAdapter< String > aadpt =
                new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, autoOffArray);
        AlertDialog.Builder listDialog =
                new AlertDialog.Builder(this);
        listDialog.setSingleChoiceItems(aadpt, mSleepListIdx, null);
        listDialog.setPositiveButton(getResources().getString(R.string.menu_set),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,  int which) {
                    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    // Row 0 hides the countdown display. Any other row shows it, starting from
                    // that row's minute value.
                    if (selectedPosition == 0) {
                        mSleepTimeLayout.setVisibility(View.INVISIBLE);
                    } else {
                        mSleepTimeLayout.setVisibility(View.VISIBLE);
                    }
                    mSleepListIdx = selectedPosition;
                    int[] offValues = getResources().getIntArray(R.array.auto_off_value);
                    mAutoOffMin = offValues[selectedPosition];
                    displaySleepTimeText();
                    dialog.dismiss();
                }
            }
        );
        listDialog.setNegativeButton(getResources().getString(R.string.menu_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        listDialog.setTitle(R.string.menu_auto_off);
        listDialog.setCancelable(true);
        listDialog.show();
    }

    /**
     * Checks in this order: empty, then zero (any number of zeros), then above the page count
     * (however long the number). Pages are numbered from 1. A valid value is from 1 to
     * getImageTotalCount().
     */
    private boolean checkDialogInputVal(String str_val) {
        boolean valid = false;
        if (str_val.equals("")) {
            Toast.makeText(mContext, R.string.dialog_msg_input_page_num, Toast.LENGTH_SHORT).show();
        } else if (new BigInteger(str_val).signum() == 0) {
            Toast.makeText(mContext, R.string.dialog_msg_start_zero, Toast.LENGTH_SHORT).show();
        } else if (new BigInteger(str_val).compareTo(BigInteger.valueOf(mComicViewMgr.getImageTotalCount())) > 0) {
            String msgStr = getResources().getString(R.string.dialog_msg_end_over);
            String message = String.format(msgStr , mComicViewMgr.getImageTotalCount());
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }


    /**
     * Builds the page-jump dialog: an empty number field, the range "( 1 ~ total )" and the
     * current archive or folder name. The field's done or enter key is handled in onEditorAction,
     * and the Move button runs the same check.
     */
    private void PageMoveAlertDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        View view = android.view.View.inflate(this, R.layout.dialog_page_move, null);
        mMoveIndex = (EditText)view.findViewById(R.id.move_index);
        mMoveIndex.setOnEditorActionListener(this);
        mMoveIndex.setText("");
        mTotalCnt = (TextView)view.findViewById(R.id.total_count);
        String totalText = "( 1 ~ " + mComicViewMgr.getImageTotalCount().toString() + " )";
        mTotalCnt.setText(totalText);
        mCurrentBook = (TextView)view.findViewById(R.id.current_book);
        // A TextView only scrolls its marquee while selected.
        mCurrentBook.setSelected(true); // for Marquee
        if (Utilities.isAchiveFile(mComicViewMgr.getCurrentFileName())) {
            mCurrentBook.setText(mComicViewMgr.getCurrentFileName());
        } else {
            mCurrentBook.setText(mComicViewMgr.getCurrentFolderName());
        }

        ab.setTitle(getString(R.string.dialog_move_page_title));
        ab.setPositiveButton(getResources().getString(R.string.dialog_move_page_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String pageNum = mMoveIndex.getText().toString();
                        if (checkDialogInputVal(pageNum)) {
                            // Pages are 1-based in the field and 0-based in the manager, so "12"
                            // goes to index 11. checkDialogInputVal has already bounded the value
                            // by the page count, so parseInt fits in an int.
                            Integer idx = Integer.parseInt(pageNum) - 1;
                            mComicViewMgr.setMovePageIndex(idx);
                            dialog.dismiss();
                        }
                    }
                }
        );
        ab.setNegativeButton(getResources().getString(R.string.menu_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        ab.setView(view);
        ab.setCancelable(true);
        mDialogMovePage = ab.show();
    }

    /**
     * Locks portrait while the dialog is open. Both OK and the dismiss listener restore the
     * orientation from preferences afterwards.
     */
    private void BrightnessAlertDialog() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        View view = android.view.View.inflate(this, R.layout.dialog_brightness, null);

        mBrightImage = (ImageView)view.findViewById(R.id.bright_image);
        // The current page is shown inside the dialog so the brightness change can be seen on it.
        mBrightImage.setImageBitmap(mComicViewMgr.getOriginalBitmap());
        //Seek bar
        mBrightSeekBar = (SeekBar)view.findViewById(R.id.seekBar1);
        mBrightSeekBar.setOnSeekBarChangeListener(this);
        // The bar runs 0 to 100, the same percent scale as the stored backlight value.
        mBrightSeekBar.setMax(100);
        mBrightEditText = (TextView)view.findViewById(R.id.eidt_val);
        Integer l_backlight = Preference.getViewerBacklightVal(mContext);
        mBrightEditText.setText(l_backlight.toString() + "%");
        mBrightSeekBar.setProgress(l_backlight);
        mBrightSystem = (CheckBox)view.findViewById(R.id.system_bright);
        // Checking the box copies the system brightness into the preview. That value cannot be
        // read while the system uses automatic brightness, so the box is unchecked again with a
        // message. Unchecking puts the saved viewer value back.
        mBrightSystem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        if (Utilities.getSystemAutoBrightness(mContext)) {
                            Toast.makeText(mContext, getString(R.string.msg_set_auto_backlight_not_get_val), Toast.LENGTH_LONG).show();
                            buttonView.setChecked(false);
                        } else {
                            int bright = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                            // System brightness runs 0 to 255 and is scaled to percent. For
                            // example, 128 gives 12800 / 255 = 50.
                            Integer seek_val = (bright * 100) / 255;
                            float l_bright = Utilities.getBacklightVal(seek_val);
                            WindowManager.LayoutParams lparam = getWindow().getAttributes();
                            lparam.screenBrightness = l_bright;
                            getWindow().setAttributes(lparam);
                            mBrightEditText.setText(seek_val.toString() + "%");
                            mBrightSeekBar.setProgress(seek_val);
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    int backlight = Preference.getViewerBacklightVal(mContext);
                    float l_bright = Utilities.getBacklightVal(backlight);
                    WindowManager.LayoutParams lparam = getWindow().getAttributes();
                    lparam.screenBrightness = l_bright;
                    getWindow().setAttributes(lparam);
                    mBrightEditText.setText(backlight + "%");
                    mBrightSeekBar.setProgress(backlight);
                }
            }
        });

        // OK stores the bar's value under backlight_val, then restores the orientation preference.
        ab.setPositiveButton(getResources().getString(R.string.app_close_ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("backlight_val", mBrightSeekBar.getProgress());
                    editor.commit();
                    if (prefs.getString("pref_set_orientation", "0").equals("1")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (prefs.getString("pref_set_orientation", "0").equals("2")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    dialog.dismiss();
                }
            }
        );
        ab.setNegativeButton(getResources().getString(R.string.app_close_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        ab.setTitle(getString(R.string.dialog_brightness_title));
        ab.setView(view);
        ab.setCancelable(true);
        // Runs after every close, OK or cancel, and applies the saved brightness again. After a
        // cancel this undoes the preview; after OK the new value has already been saved, so it
        // stays.
        ab.setOnDismissListener (new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                int backlight = Preference.getViewerBacklightVal(mContext);
                float l_bright = Utilities.getBacklightVal(backlight);
                WindowManager.LayoutParams lparam = getWindow().getAttributes();
                lparam.screenBrightness = l_bright;
                getWindow().setAttributes(lparam);
                if (prefs.getString("pref_set_orientation", "0").equals("1")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (prefs.getString("pref_set_orientation", "0").equals("2")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });
        ab.show();
    }

    /**
     * Shows a start button with an editable interval when auto-flip is off, and a stop button with
     * the field disabled when it is on. The dialog only writes the auto_flip flag and the
     * interval; it makes no call on the manager.
     */
    private void AutoFlipDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        View view = android.view.View.inflate(this, R.layout.dialog_auto_flip, null);
        mAutoFlipTime = (EditText)view.findViewById(R.id.auto_flip_time);
        // The interval is in seconds, defaulting to Utilities.AUTOFLIP_DEFAULT_SEC.
        Integer auto_flip_sec = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("auto_flip_sec", Utilities.AUTOFLIP_DEFAULT_SEC);
        mAutoFlipTime.setText(auto_flip_sec.toString());

        ab.setTitle(getString(R.string.menu_auto_flip));
        String btnStr;
        if (mComicViewMgr.isNowAutoFlip()) {
            btnStr = getResources().getString(R.string.dialog_auto_flip_stop);
            mAutoFlipTime.setEnabled(false);
        } else {
            btnStr = getResources().getString(R.string.dialog_auto_flip_start);
            mAutoFlipTime.setEnabled(true);
        }
        ab.setPositiveButton(btnStr,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                String auto_flip_sec = mAutoFlipTime.getText().toString();
                if (mComicViewMgr.isNowAutoFlip()) {
                    editor.putBoolean("auto_flip", false);
                } else {
                    editor.putBoolean("auto_flip", true);
                    // A cleared field keeps the saved interval.
                    if (!auto_flip_sec.equals("")) {
                        editor.putInt("auto_flip_sec", Integer.parseInt(auto_flip_sec));
                    }
                }
                editor.commit();
                dialog.dismiss();
            }
        });
        ab.setNegativeButton(getResources().getString(R.string.menu_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        ab.setView(view);
        ab.setCancelable(true);
        ab.show();
    }

    /**
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     * Moves to the entered page when the done or enter key is pressed.
     */
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Invalid input returns true, consuming the action so the field and keyboard stay up after
        // the toast. Valid input jumps to the page, closes the dialog and hides the keyboard, then
        // returns false.
        boolean consumed = false;
        if (actionId == EditorInfo.IME_ACTION_DONE
            || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String pageNum = mMoveIndex.getText().toString();
            if (!checkDialogInputVal(pageNum)) {
                consumed = true;
            } else {
                Integer idx = Integer.parseInt(pageNum) - 1;
                mComicViewMgr.setMovePageIndex(idx);
                mDialogMovePage.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMoveIndex.getWindowToken(), 0);
            }
        }
        return consumed;
    }


    /**
     * sleep(delay) removes any pending message 0 before queueing a new one, so only the latest
     * request shows the keypad for mMoveIndex.
     */
    class ShowKeypadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mMoveIndex, 0);
        }
        public void sleep(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // When volume keys turn pages, their key-down events are consumed so the system volume
        // does not change. The page turn itself happens in onKeyUp.
        if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_set_volume_button", false)) {
            return super.onKeyDown(keycode, event);
        } else if(keycode == KeyEvent.KEYCODE_VOLUME_DOWN
                ||keycode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else {
            return super.onKeyDown(keycode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent event) {
        // With volume paging on, volume down means next page and volume up means previous. The
        // left and right actions swap when the reading direction is "1".
        if(keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (prefs.getBoolean("pref_set_volume_button", false)) {
                if (prefs.getString("pref_read_direction", "0").equals("0")) {
                    mMatrixImage.clickRightButtonProc();
                } else {
                    mMatrixImage.clickLeftButtonProc();
                }
                return true;
            } else {
                return super.onKeyUp(keycode, event);
            }
        } else if(keycode == KeyEvent.KEYCODE_VOLUME_UP) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (prefs.getBoolean("pref_set_volume_button", false)) {
                if (prefs.getString("pref_read_direction", "0").equals("0")) {
                    mMatrixImage.clickLeftButtonProc();
                } else {
                    mMatrixImage.clickRightButtonProc();
                }
                return true;
            }
        }
        return super.onKeyUp(keycode, event);
    }

    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
     */
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Previews the bar's value on the window only when the finger lifts. It also unchecks the
        // "system" box, because the value is now the user's own; that is done first, as unchecking
        // puts the saved value back on the bar.
        Integer seek_val = mBrightSeekBar.getProgress();
        mBrightSystem.setChecked(false);
        mBrightSeekBar.setProgress(seek_val);
        float l_bright = Utilities.getBacklightVal(seek_val);
        WindowManager.LayoutParams lparam = getWindow().getAttributes();
        lparam.screenBrightness = l_bright;
        getWindow().setAttributes(lparam);
        mBrightEditText.setText(seek_val.toString() + "%");
    }

    /**
     * Converts a button's stored next or previous action into a left or right click for the
     * reading direction. For example, direction "1" with next gives a left click. The auto-flip
     * timer is then reset so it counts again from this manual turn.
     */
    private void actionMoveBtn(int btnType) {
        int action = Preference.getMoveBtnAction(mContext, btnType);
        if (action == Preference.MOVE_ACTION_NEXT) {
            if (PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_read_direction", "0").equals("0")) {
                mMatrixImage.clickRightButtonProc();
            } else {
                mMatrixImage.clickLeftButtonProc();
            }
        } else {
          if (PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_read_direction", "0").equals("0")) {
              mMatrixImage.clickLeftButtonProc();
          } else {
              mMatrixImage.clickRightButtonProc();
          }
        }
        mComicViewMgr.resetAutoFlipHandler();
    }

    /**
     * Draws a next or previous arrow on each button to match its stored action.
     */
    private void setMoveButtonActionImage() {
        if (Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_1) == Preference.MOVE_ACTION_NEXT) {
            mMove1BtnImage.setImageResource(R.drawable.ic_btn_next);
        } else {
            mMove1BtnImage.setImageResource(R.drawable.ic_btn_prev);
        }
        if (Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_2) == Preference.MOVE_ACTION_NEXT) {
            mMove2BtnImage.setImageResource(R.drawable.ic_btn_next);
        } else {
            mMove2BtnImage.setImageResource(R.drawable.ic_btn_prev);
        }
        if (Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_3) == Preference.MOVE_ACTION_NEXT) {
            mMove3BtnImage.setImageResource(R.drawable.ic_btn_next);
        } else {
            mMove3BtnImage.setImageResource(R.drawable.ic_btn_prev);
        }
        if (Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_4) == Preference.MOVE_ACTION_NEXT) {
            mMove4BtnImage.setImageResource(R.drawable.ic_btn_next);
        } else {
            mMove4BtnImage.setImageResource(R.drawable.ic_btn_prev);
        }
        if (Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_5) == Preference.MOVE_ACTION_NEXT) {
            mMove5BtnImage.setImageResource(R.drawable.ic_btn_next);
        } else {
            mMove5BtnImage.setImageResource(R.drawable.ic_btn_prev);
        }
        if (Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_6) == Preference.MOVE_ACTION_NEXT) {
            mMove6BtnImage.setImageResource(R.drawable.ic_btn_next);
        } else {
            mMove6BtnImage.setImageResource(R.drawable.ic_btn_prev);
        }
    }

    /**
     * Hidden slots use INVISIBLE rather than GONE, so the remaining buttons keep their places. The
     * whole group is then placed on the right or left edge according to the right-hand preference.
     */
    private void setMoveButtonFrameLayoutStatus() {
        if (Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_1)) {
            m1BtnFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m1BtnFrameLayout.setVisibility(View.INVISIBLE);
        }
        if (Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_2)) {
            m2BtnFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m2BtnFrameLayout.setVisibility(View.INVISIBLE);
        }
        if (Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_3)) {
            m3BtnFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m3BtnFrameLayout.setVisibility(View.INVISIBLE);
        }
        if (Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_4)) {
            m4BtnFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m4BtnFrameLayout.setVisibility(View.INVISIBLE);
        }
        if (Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_5)) {
            m5BtnFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m5BtnFrameLayout.setVisibility(View.INVISIBLE);
        }
        if (Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_6)) {
            m6BtnFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m6BtnFrameLayout.setVisibility(View.INVISIBLE);
        }
        FrameLayout.LayoutParams mBtnGroupparams = (FrameLayout.LayoutParams)mBtnGroupLayout.getLayoutParams();
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_set_move_button_right_hand", true)) {
            mBtnGroupparams.gravity  = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        } else {
            mBtnGroupparams.gravity  = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }
        mBtnGroupLayout.setLayoutParams(mBtnGroupparams);
    }
    
    /**
     * Formats the remaining minutes as hours:minutes with two-digit fields. For example, 90 gives
     * "01:30" and 125 gives "02:05"; hours of 100 or more use three digits.
     */
    private void displaySleepTimeText() {
        String hourTxt = String.valueOf(mAutoOffMin / 60);
        String minTxt = String.valueOf(mAutoOffMin % 60);
        if (hourTxt.length() < 2) {
            hourTxt = "0" + hourTxt;
        }
        if (minTxt.length() < 2) {
            minTxt = "0" + minTxt;
        }
        mSleepTimeTextView.setText(hourTxt + ":" + minTxt);
    }

    /**
     * Positions match the order of mTitleList and mIconList. The search case tags the picker with
     * this caller's name and waits for its result in onActivityResult.
     */
    private void procSideMenuListItem(int position) {
        switch (position) {
        case 0:
            Intent search = new Intent(this, NewFolderOpenActivity.class);
            Bundle myDataAdd = new Bundle();
            myDataAdd.putString("call_activity", "ComicViewActivity");
            search.putExtras(myDataAdd);
            startActivityForResult(search, REQUEST_SEARCH_FILE);
            break;
        case 1:
            PageMoveAlertDialog();
            break;
        case 2:
            BrightnessAlertDialog();
            break;
        case 3:
            setDirectionDialog();
            break;
        case 4:
            setAutoOffDialog();
            break;
        case 5:
            // Toggles between 0 and 1, hands the flag to the manager and redraws the matrix view.
            if (mInvertColor == 0) {
                mInvertColor = 1;
            } else {
                mInvertColor = 0;
            }
            mComicViewMgr.setmInvertColor(mInvertColor);
            mMatrixImage.invalidate();
            break;
        case 6:
            AutoFlipDialog();
            break;
        case 7:
            Intent btnsettings = new Intent(this, ButtonSettingsActivity.class);
            startActivity(btnsettings);
            break;
        case 8:
            Intent settings = new Intent(this, EZViewerSettingActivity.class);
            startActivity(settings);
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only the first down event of the menu key opens the popup and is consumed, so holding
        // the key does not open it again. Other keys get normal dispatch.
        if ( (event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN) )
        {
            try
            {
                showListMenu();
                return true;
            }
            catch (NullPointerException e)
            {
                Log.e("oobs!","NullPointerException");
            }
        }

        return super.dispatchKeyEvent(event);

    }

    public void showListMenu() {
        // The popup is anchored to the page index view and positioned at the bottom. Each
        // row position goes to procSideMenuListItem.
        ListPopup popup = new ListPopup(mContext, mTitleList, mIconList, mPageIndex, ListPopup.THEME_DARK);
        popup.setPosition(ListPopup.POS_BY_BOTTOM);
        popup.setOnListPopupListener(new ListPopup.OnListPopupListener() {
            public void OnListPopupItemClick(AdapterView<?> parent, View v, int position, long id) {
                procSideMenuListItem(position);
            }
        });
        popup.show();
    }


}
