/*
 * Shows the books read most recently as a list and lets the user reopen, delete or clear them.
 * Each onResume starts a SQLQueryThread that loads rows from ComicDBHelper into tempRrfList and
 * posts message 1 or 2 to mHandler. On the main thread, message 1 copies only rows whose file
 * still exists into rrfList, deleting stale rows from the database, then refreshes the
 * ListViewAdapter, which reads rrfList directly. Message 2 empties rrfList and shows the empty
 * layout. rrfList is the one list that the adapter, click handlers and delete paths share, so
 * every position they pass indexes into it. An ACTION_VIEW intent from another app is forwarded
 * straight to a viewer.
 */
package com.soltemex.easycomicviewerpro.readfile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.ComicDBHelper;
import com.soltemex.easycomicviewerpro.ComicViewActivity;
import com.soltemex.easycomicviewerpro.NewFolderOpenActivity;
import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.base.BaseAdsActivity;
import com.soltemex.easycomicviewerpro.settings.EZViewerSettingActivity;
import com.soltemex.easycomicviewerpro.txt.TXTBookActivity;
import com.soltemex.easycomicviewerpro.utils.Preference;
import com.soltemex.easycomicviewerpro.utils.Utilities;
import com.soltemex.easycomicviewerpro.widget.CircleImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ReadFileListActivity extends BaseAdsActivity implements AdapterView.OnItemClickListener {

    final static String TAG = "funviewer";
    final static String SUB_TAG = "ReadFileList";
    final static boolean mLog = false;

    private Context mContext;
    private boolean mPause         = false;
    /**
     * Replaced by a new thread in every startThread call; mHandler interrupts it and drops the
     * reference once the results arrive.
     */
    private SQLQueryThread mQueryThread       = new SQLQueryThread();
    private ProgressBar mProgressBar;
    private ListViewAdapter mListAdapter;
    /**
     * Rows actually shown, limited to entries whose file exists on disk. The adapter, clicks and
     * deletions all index into it, and only main-thread code changes it.
     */
    private ArrayList<ReadFileInfo> rrfList      = new ArrayList<ReadFileInfo>();
    /**
     * Raw query result. SQLQueryThread reassigns it, and arrangeRecentFileList consumes it and
     * then empties it when message 1 arrives.
     */
    private ArrayList<ReadFileInfo> tempRrfList  = new ArrayList<ReadFileInfo>();
    private ListView mListView;
    private LinearLayout mEmptyLayout; //No Contents
    /**
     * When true, getView shows each row's delete button. It is cleared on resume, on back press,
     * after delete-all and when the last row is deleted.
     */
    private boolean mDelMode = false;
    /**
     * Row index captured on long-press and read by the dialog in askDeleteListRow; it is set to -1
     * after a confirmed delete.
     */
    private int mDeleteIdx = 0;
    private Toast mToast;
    /**
     * True during the 2-second window after the first back press; a second press inside that
     * window closes the activity.
     */
    private boolean mBackPress;
    /**
     * Set when the launching intent was forwarded to a viewer, so that goDirectComicViewerActivity
     * does not also open the last book; onPause resets it.
     */
    private boolean mFromExternalApp;

    /**
     * Finishes this activity when the app-wide end broadcast arrives, the same action that
     * askFinishAppDialog sends.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( Utilities.WHOLE_APP_END.equals(action) ) finish();
        }
    };

    /**
     * Message 0 is posted 2000 ms after the first back press. It cancels the exit toast and closes
     * the back-press window, so the next press starts over.
     */
    private Handler mKillHandle = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            if ( msg.what == 0 ) {
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
                mBackPress = false;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View createBodyView() {
        return getLayoutInflater().inflate(R.layout.activity_read_file_main, null);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Kept for the thread, the handler and the dialogs, which need a Context outside this
        // method.
        mContext = this;

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.title_recent_read_file));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utilities.WHOLE_APP_END);
        // Registered here and unregistered in onDestroy, so the receiver lasts for the activity's
        // whole life.
        registerReceiver(mBroadcastReceiver, intentFilter, null, null );

        mEmptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        mListView    = (ListView) findViewById(R.id.listview);
        mListAdapter = new ListViewAdapter(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        // A long press vibrates for 60 ms, remembers the row and asks for confirmation. Returning
        // true consumes the event, so onItemClick does not also fire.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(60);

                mDeleteIdx = pos;
                askDeleteListRow();

                return true;
            }
        });

        //Intent Filter 처리...
        Intent intent = getIntent();

        if( intent != null ) {
            String action = intent.getAction();
            String type = intent.getType();

            // Only VIEW intents that carry a MIME type are handled; any other launch just shows
            // the list.
            if (Intent.ACTION_VIEW.equals(action) && type != null) {
                Uri uri = intent.getData();
                String pathfile = "";
                try {
                    // Percent-decodes the URI so that escapes such as %20 become real characters
                    // in the path. If decoding fails, pathfile stays empty and nothing is opened.
                    pathfile = URLDecoder.decode(uri.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A content URI names no file: its provider's file path stands in for it, and
                // without one pathfile is left empty.
                if ("content".equals(uri.getScheme())) {
                    pathfile = "";
                    Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
                    if (cursor != null) {
                        int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) pathfile = cursor.getString(column);
                        cursor.close();
                    }
                }
                Log.e(TAG, "pathfile : " + pathfile);

                if( pathfile.length() > 0) {
                    Intent goViewer;
                    Bundle myDataAdd = new Bundle();

					if(pathfile.contains("file://")){
						pathfile = pathfile.substring(("file://").length(), pathfile.length());
					}

                    // Splits at the last slash: /sdcard/comics/a.zip gives path /sdcard/comics and
                    // file a.zip, the two extras that every viewer launch here passes.
                    int slash = pathfile.lastIndexOf("/");
                    String path = pathfile.substring(0, slash);
                    String file = pathfile.substring(slash + 1, pathfile.length());

                    Log.e(TAG, "path : " + path + " , file :" + file);

                    myDataAdd.putString("path_name", path);
                    myDataAdd.putString("file_name", file);

                    if ("text/plain".equals(type)) {
                        goViewer = new Intent(this, TXTBookActivity.class);
                        goViewer.putExtras(myDataAdd);
                        startActivity(goViewer);
                        mFromExternalApp = true;
                    } else if (type.startsWith("image/")) {
                        goViewer = new Intent(this, ComicViewActivity.class);
                        goViewer.putExtras(myDataAdd);
                        startActivity(goViewer);
                        mFromExternalApp = true;
                    }
                }
            }
        } //Intent Filter 처리 끝...
    }

    /**
     * Opens the book at index 0 of rrfList once the list has loaded, but only if the one-shot flag
     * in Preference is set and the load-last-comic setting allows it.
     */
    private void goDirectComicViewerActivity() {
        Intent intent;
        // Skipped when this launch has already forwarded an external file to a viewer.
        if(mFromExternalApp) return;

        if (Preference.getGoDirectComicViewerFlag(mContext)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

            // The setting defaults to true, so auto-open stays on unless the user turns it off.
            if (sp.getBoolean("pref_set_load_last_comic", true)) {
                if( rrfList.size() > 0 ) {
                    Bundle myDataAdd = new Bundle();

                    myDataAdd.putString("path_name", rrfList.get(0).getmPathName());
                    myDataAdd.putString("file_name", rrfList.get(0).getmFileName());

                    // Text books get only the path and file; the comic viewer also receives the
                    // stored invert_color flag.
                    if (Utilities.isTXTFile(rrfList.get(0).getmFileName())) {
                        intent = new Intent(this, TXTBookActivity.class);
                    } else {
                        intent = new Intent(this, ComicViewActivity.class);
                        myDataAdd.putInt("invert_color", rrfList.get(0).getmInvert_color());
                    }

                    intent.putExtras(myDataAdd);
                    startActivity(intent);
                }
            }
            // The flag is cleared even when the setting is off or the list is empty, so this jump
            // happens at most once each time the flag is set.
            Preference.setGoDirectComicViewerFlag(mContext, false);
        }
    }

    @Override
    protected void onResume() {
        //Screen Orientation Setting
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Orientation setting: "1" means portrait, "2" means landscape, and anything else follows
        // the sensor. It is applied on every resume, so a change made in settings takes effect on
        // return.
        if ( sp.getString("pref_set_orientation", "0").equals("1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if ( sp.getString("pref_set_orientation", "0").equals("2")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // A new query on every resume reloads the list, so rows added or deleted elsewhere, for
        // example by a viewer, show up on return.
        startThread();
        // Delete mode never survives leaving the screen.
        mDelMode = false;

        if( mPause ) {
            mPause = false;
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        mPause = true;

        // Reset on every pause; only initialize sets it.
        mFromExternalApp = false;

        super.onPause();
    }

    @Override
    protected void onDestroy () {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Back first leaves delete mode. Otherwise the first press shows a toast and sets
        // mBackPress, and only a second press within 2000 ms, before mKillHandle clears it, lets
        // the activity close.
        if(mDelMode) {
            mDelMode = false;
            mListAdapter.refreshList();
        }
        else {
            if (mBackPress) {
                // do finish
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
                super.onBackPressed();
            } else {
                mToast = Utilities.showToast(mContext, mToast, getString(R.string.msg_app_close), false);
                mBackPress = true;
                mKillHandle.sendEmptyMessageDelayed(0, 2000);
            }
        }
    }

    /**
     * Runs on the main thread and receives the result from SQLQueryThread: 1 means rows were found
     * and 2 means the history table is empty.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    // Must run before refreshList, because it fills rrfList from tempRrfList and
                    // the adapter counts rrfList.
                    arrangeRecentFileList(); //삭제파일 정리.

                    mEmptyLayout.setVisibility(rrfList.size() > 0 ? View.GONE : View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mListAdapter.refreshList();

                    // After posting, the thread has no work left; dropping the reference lets the
                    // next startThread create a fresh one.
                    if (mQueryThread != null) {
                        mQueryThread.interrupt();
                        mQueryThread = null;
                    }

                    // Called only after rrfList is filled, because it reads rrfList.get(0).
                    goDirectComicViewerActivity();
                    break;

                case 2:
                    rrfList.removeAll(rrfList);
                    mListAdapter.refreshList();
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    if (mQueryThread != null) {
                        mQueryThread.interrupt();
                        mQueryThread = null;
                    }
                    // With no history, the one-shot auto-open flag is used up here instead of in
                    // goDirectComicViewerActivity.
                    Preference.setGoDirectComicViewerFlag(mContext, false);
                    break;
            }
        }
    };

    private void startThread() {
        mQueryThread = new SQLQueryThread();
        mQueryThread.start(); //Thread 구동
    }

    /**
     * Loads history off the main thread. It only writes tempRrfList and posts a message, leaving
     * every change to views and rrfList to mHandler.
     */
    class SQLQueryThread extends Thread {
        // Class 정의를 보면, Runnable 을 구현하고 있으므로, run Method 를 구현해준다.
        @Override
        public void run() {
            try {
                tempRrfList = ComicDBHelper.getAllRecentFileInfo(mContext);

                // Posts message 2 when there are no rows and 1 otherwise. If the query throws, no
                // message is sent and the screen stays as it was.
                if( tempRrfList.size() == 0 ) {
                    mHandler.sendMessage(Message.obtain(mHandler,2));
                }
                else {
                    mHandler.sendMessage(Message.obtain(mHandler,1));
                }
            } catch (Exception e) {	}
        }
    } //SQLQueryThread end

    /**
     * Keeps only entries whose file still exists at path_name/file_name and deletes the rest from
     * the database, so stale history is pruned on every load. Example: of three rows where one
     * file was removed, rrfList gets two entries and one database delete runs.
     */
    private void arrangeRecentFileList(){ //SQLite의 파일정리...
        // Empties rrfList before refilling it, so entries from the previous load are not
        // duplicated.
        rrfList.removeAll(rrfList);

        for ( int i=0; i<tempRrfList.size(); i++ ){
            String path_name= tempRrfList.get(i).getmPathName();
            String file_name= tempRrfList.get(i).getmFileName();

            File file = new File(path_name + "/" + file_name);

            if( !file.exists() ) {
                ComicDBHelper.deleteRecentReadFile(mContext, path_name, file_name);
            }
            else {
                rrfList.add(tempRrfList.get(i));
            }
        }
        // Emptied once copied, so each load starts from a fresh query result.
        tempRrfList.removeAll(tempRrfList);

        return;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.read_book_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent addNew;

        switch( item.getItemId() ) {
            case R.id.action_delete:
                // Delete mode and delete-all are offered only when there is something to delete.
                if(rrfList.size() > 0) {
                    mDelMode = true;
                    mListAdapter.refreshList();
                }
                break;

            case R.id.action_find:
                addNew = new Intent(this, NewFolderOpenActivity.class);
                Bundle myDataAdd = new Bundle();
                // Tells the folder browser which activity opened it.
                myDataAdd.putString("call_activity", "ReadFileListActivity");
                addNew.putExtras(myDataAdd);
                startActivity(addNew);

                break;

            case R.id.action_delete_all:
                if ( rrfList.size() > 0 ) {
                    askDelAllReadListDialog();
                }
                break;

            case R.id.action_setting:
                addNew = new Intent(this, EZViewerSettingActivity.class);
                startActivity(addNew);
                break;
        }
        return true;
    }

    private void askDelAllReadListDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        ab.setMessage(getString(R.string.msg_delete_all_read_list));
        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the database first and then the in-memory list, so both agree before the
                // adapter redraws.
                ComicDBHelper.deleteRecentReadFileAll(mContext);

                rrfList.removeAll(rrfList);
                mEmptyLayout.setVisibility(View.VISIBLE);
                mDelMode = false;
                mListAdapter.refreshList();

                dialog.dismiss();
            }
        });
        ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ab.show();
    }

    /**
     * position indexes rrfList, because getCount returns its size. Text files open the text reader
     * and everything else opens the comic viewer, here without the invert_color extra.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent goViewer;
        Bundle myDataAdd = new Bundle();
        myDataAdd.putString("path_name", rrfList.get(position).getmPathName());
        myDataAdd.putString("file_name", rrfList.get(position).getmFileName());

        if (Utilities.isTXTFile(rrfList.get(position).getmFileName())) {
            goViewer = new Intent(this, TXTBookActivity.class);
        } else {
            goViewer = new Intent(this, ComicViewActivity.class);
        }

        goViewer.putExtras(myDataAdd);
        startActivity(goViewer);
    }

    /**
     * Reads rrfList directly instead of a copy, so every change to rrfList must be followed by
     * refreshList for the view to match.
     */
    public class ListViewAdapter extends BaseAdapter {
        private Context mContext;

        ListViewAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return rrfList.size();
        }

        /**
         * Rows are looked up by position in rrfList, so the handlers in this activity never use
         * the item or id.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ListItemContainer i;

            // View-holder pattern: a new row view is inflated once and its child views are cached
            // in its tag, and recycled views reuse the cached holder.
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.activity_read_file_list_item, null);
                i = new ListItemContainer();

                i.TVFileName = (TextView) convertView.findViewById(R.id.file_name);
                i.TVPathName = (TextView) convertView.findViewById(R.id.path_name);
                i.TVFileCnt  = (TextView) convertView.findViewById(R.id.file_cnt);
                i.TVReadDate  = (TextView) convertView.findViewById(R.id.read_date);
                i.IVImageIcon  = (CircleImageView) convertView.findViewById(R.id.image_icon);
                i.BTListDel  = (ImageButton) convertView.findViewById(R.id.list_delete);

                convertView.setTag(i);
            } else {
                i = (ListItemContainer)convertView.getTag();
            }

            i.TVFileName.setText(rrfList.get(position).getmFileName());
            i.TVFileName.setSelected(true);

            i.TVPathName.setText(rrfList.get(position).getmPathName());
            i.TVPathName.setSelected(true);

            // The stored position is zero-based, so position 4 is displayed as page 5.
            Integer read_idx = Integer.parseInt(rrfList.get(position).getmPosition()) + 1;

            i.TVReadDate.setText(rrfList.get(position).getmReadDate());

            //TXT Book일때의 처리..파일 카운터는 퍼센테이지로...
            if (Utilities.isTXTFile(rrfList.get(position).getmFileName())) {
                int begin = Integer.parseInt(rrfList.get(position).getmPosition());
                int total = Integer.parseInt(rrfList.get(position).getmTotalCnt());
                // Fraction of the text read: position 250 of a total of 1000 gives 0.25, which is
                // shown as 25.0%.
                float fPercent = (float) ( begin * 1.0 / total );
                DecimalFormat df = new DecimalFormat("#0.0");
                String strPercent = df.format(fPercent * 100) + "%";
                i.TVFileCnt.setText(strPercent);
            } else {
                i.TVFileCnt.setText(read_idx + " / " + rrfList.get(position).getmTotalCnt());
            }

            // Archive icons are chosen by type, checked in the order CBR, CBZ, RAR, then a generic
            // zip icon; text files and everything else get their own icons.
            if (Utilities.isAchiveFile(rrfList.get(position).getmFileName())) {
                if (Utilities.isCbrFile(rrfList.get(position).getmFileName())) {
                    i.IVImageIcon.setImageResource(R.drawable.cbr_icon);
                }
                else if(Utilities.isCbzFile(rrfList.get(position).getmFileName())) {
                    i.IVImageIcon.setImageResource(R.drawable.cbz_icon);
                }
                else if(Utilities.isRarFile(rrfList.get(position).getmFileName())) {
                    i.IVImageIcon.setImageResource(R.drawable.ic_file_rar);
                }
                else {
                    i.IVImageIcon.setImageResource(R.drawable.ic_file_zip);
                }
            } else if (Utilities.isTXTFile(rrfList.get(position).getmFileName())) {
                i.IVImageIcon.setImageResource(R.drawable.ic_file_txt);
            } else {
                i.IVImageIcon.setImageResource(R.drawable.image_icon);
            }

            //List삭제버튼...
            i.BTListDel.setTag(position);
            // The row position is put in the button's tag and read back when clicked, because a
            // recycled row view reuses the same button for other positions.
            i.BTListDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int position = (Integer)v.getTag();
                    deleteListRow(position);
                }
            });

            // Delete buttons show only in delete mode; changing mDelMode and calling refreshList
            // redraws every visible row.
            if(mDelMode) {
                i.BTListDel.setVisibility(View.VISIBLE);
            }
            else {
                i.BTListDel.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Same as refreshList: redraws all rows.
         */
        public void toggle(int position) {
            refreshList();
        }
        public void refreshList() {
            notifyDataSetChanged();
        }
    }
    /**
     * Removes one history entry from both the database and rrfList. The bounds check ignores a
     * position past the end of the list. When the last row goes, the empty layout shows and delete
     * mode ends, and the toast appears only if the database reported a deleted row.
     */
    public void deleteListRow(final int pos) {
        if(pos < rrfList.size()) {
            // The file name is read before the remove so the toast can still name it.
            String filename = rrfList.get(pos).getmFileName();
            int delCnt = ComicDBHelper.deleteRecentReadFile(mContext, rrfList.get(pos).getmPathName(), rrfList.get(pos).getmFileName());

            rrfList.remove(pos);
            if (rrfList.size() == 0) {
                mEmptyLayout.setVisibility(View.VISIBLE);
                mDelMode = false;
            }
            mListAdapter.refreshList();

            if(delCnt > 0)
                mToast = Utilities.showToast(mContext, mToast, getString(R.string.msg_deleted_read_list, filename), false );
        }
    }

    /**
     * Holder cached in each row view's tag, so getView does not call findViewById on recycled
     * rows.
     */
    private static class ListItemContainer {
        TextView TVFileName;
        TextView TVPathName;
        TextView TVFileCnt;
        TextView TVReadDate;
        CircleImageView IVImageIcon;
        ImageButton BTListDel;
    }

    /**
     * Sends the app-wide end broadcast, which this activity's own receiver also answers with
     * finish(), and then finishes.
     */
    private void askFinishAppDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage( "\n" + getResources().getString(R.string.app_close_msg) + "\n");
        ab.setPositiveButton(
                getResources().getString(R.string.app_close_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Utilities.WHOLE_APP_END);
                        sendBroadcast(intent);

                        finish();
                    }
                });

        ab.setNegativeButton(
                getResources().getString(R.string.app_close_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        ab.setIcon(R.mipmap.ic_launcher);
        ab.setTitle(getString(R.string.app_exit));
        ab.show();
    }

    /**
     * Confirms removal of the row picked by long-press, naming its file in the message. OK deletes
     * it through deleteListRow, which also updates the empty state.
     */
    private void askDeleteListRow() {
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        ab.setMessage(getString(R.string.msg_delete_read_list, rrfList.get(mDeleteIdx).getmFileName()));
        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteListRow(mDeleteIdx);
                Toast.makeText(mContext, R.string.msg_deleted_recent_list, Toast.LENGTH_LONG).show();
                mListAdapter.refreshList();
                dialog.dismiss();
                // -1 marks that no row is waiting to be deleted.
                mDeleteIdx = -1;
            }
        });
        ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ab.show();
    }
}
