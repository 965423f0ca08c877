/*
 * Shows a splash screen that checks a server text file for a newer app version, then either offers
 * the store page or goes on to the storage permission check and the file list. onResume posts
 * startThread after one second. VersionLoadThread fetches and compares the versions, then posts
 * message 1 or 2 to mHandler. A five-second timeout posts 2 if no answer has come, and mEndThread
 * makes the first result the only one handled. Any later resume after a pause finishes the screen
 * instead of checking again.
 */
package com.soltemex.easycomicviewerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.readfile.ReadFileListActivity;
import com.soltemex.easycomicviewerpro.utils.Preference;
import com.soltemex.easycomicviewerpro.utils.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class IntroActivity extends Activity {
	static final String TAG = "IntroActivity";
	static final boolean mLog = false;

	/**
	 * Request code echoed back in onRequestPermissionsResult to identify this request.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	}; 
	
	private Context mContext;
	/**
	 * Filled from the package manager in onCreate; it stays null if the lookup fails.
	 */
	private String version;
	/**
	 * Written on the worker thread; the UI thread does not read it.
	 */
	private String serverVersion;
	
	private VersionLoadThread mVersionLoadThread;
	/**
	 * Set once the version result is handled or the screen is destroyed, so the timeout runnable
	 * does not send a second "current version" message and a late message is dropped.
	 */
	private boolean mEndThread = false;
	/**
	 * Main-thread handler that holds both the one-second delayed start and the five-second
	 * timeout; onDestroy clears both.
	 */
	private Handler mForceStopThreadHandler = new Handler();
	/**
	 * Set by onPause. On the next onResume it makes the activity finish rather than run the
	 * version check again.
	 */
	private boolean mPause = false;
	
	
	/**
	 * Runs on the main thread; what 1 means a newer version, what 2 means continue. Both cancel
	 * the pending timeout first; only the first message after startThread is handled.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mEndThread) return;
			switch (msg.what) {
			case 1://ver up
				mEndThread = true;
				
				try {
					mForceStopThreadHandler.removeCallbacks(mForceStopThreadRunnable);
				} catch (Exception e) {}
				
				askVersionUpDialog();
				break;
			case 2://current version
				mEndThread = true;
				
				try {
					mForceStopThreadHandler.removeCallbacks(mForceStopThreadRunnable);
				} catch (Exception e) {}
				
				checkPermission();
				break;
			}
		}
	};
	
	
	/**
	 * Fires five seconds after startThread. If no result has been handled by then, the thread is
	 * abandoned and the flow continues as if the version were current.
	 */
	private Runnable mForceStopThreadRunnable = new Runnable() {
		public void run() {
			try {
				if (!mEndThread) {
					if (mVersionLoadThread != null) {
						// interrupt does not stop a blocking network read, so the thread may still
						// post a message later, which mHandler then drops.
						mVersionLoadThread.interrupt();
						mVersionLoadThread = null;
					}

					// Routing through mHandler means checkPermission runs on the main thread and
					// goes through the same single-result guard.
					mHandler.sendMessage(Message.obtain(mHandler, 2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Set resource layout.
        setContentView(R.layout.activity_intro_main);
        
        mContext = this;
        
        try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			this.version =  packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
        
        Preference.setGoDirectComicViewerFlag(mContext, true);
        
    }//onCreate
    
    
    @Override
    protected void onResume() {
    	if (mPause) {
    		finish();
    	} else {
    		// A fresh runnable is posted on each resume without a pause. If the activity is
    		// destroyed first, onDestroy removes it.
    		mForceStopThreadHandler.postDelayed(new Runnable() {
    			public void run() {
    				startThread();
    			}
    		}, 1000);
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
        // Leaving drops the pending check and timeout, and a version thread's late message.
        mEndThread = true;
        mForceStopThreadHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

	private void startThread() {
        // check the server version, give up after 5 seconds
		mEndThread = false;
		// A new thread is created for each check; it cannot be restarted.
		mVersionLoadThread = new VersionLoadThread();
		mVersionLoadThread.start();
		mForceStopThreadHandler.postDelayed(mForceStopThreadRunnable, 5000);
	}
    
    
    //version load thread
	class VersionLoadThread extends Thread { 
		public void run() {
			try {
				serverVersion = getTextFromServer("http://updates.example/app/version.txt");
				
				// Only a strictly greater server number leads to message 1. Equal, lower or null
				// results lead to 2. If the conversion throws, the catch also posts 2, so every
				// path ends in exactly one message.
				int server_num = Utilities.getNumVerion(serverVersion);
				int app_num = Utilities.getNumVerion(version);
				
				if (serverVersion != null && server_num > app_num) {
					mHandler.sendMessage(Message.obtain(mHandler, 1));
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, 2));
				}
			} catch (Exception e) {
				mHandler.sendMessage(Message.obtain(mHandler, 2));
			}
		}
	} 
	
	//입력받은 URL로부터  텍스트 추출
	public static String getTextFromServer(String urlString)
	{
	    String version = null;
	    HttpURLConnection conn = null;
	    try {
	      URL url = new URL(urlString);
	 
	      conn = (HttpURLConnection) url.openConnection();
	 
	      if (conn != null){
	        // This bounds only the connect step. A slow read is covered only by the activity's
	        // five-second timeout.
	        conn.setConnectTimeout(1000);
	 
	        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
	        {
	          //InputStream 으로부터  텍스트 한줄씩 읽어오기
	          BufferedReader br = new BufferedReader (new InputStreamReader(conn.getInputStream(), "euc-kr"));
	 
	          // Each line overwrites the previous one, so the last line wins: a body of "1.0" then
	          // "1.1" yields "1.1".
	          while (true){
	            String line = br.readLine();
	            if (line == null)
	              break;
	            version = line;
	          }
	 
	          br.close();
	        }
	    }
	  } catch (Exception e) {
	  } finally {
	    if (conn != null) conn.disconnect();
	  }
	  return version;
	}
	
	
	/**
	 * Both read and write access must be granted before the file list opens. The rationale
	 * decision looks at the write permission only.
	 */
	private void checkPermission(){
		int read_permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		int write_permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(write_permission == PackageManager.PERMISSION_GRANTED && read_permission == PackageManager.PERMISSION_GRANTED){
			goReadFileList();
			return;
		}
		
		// True after an earlier denial that did not choose "don't ask again". In that case the
		// dialog explains the need before requesting again.
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			PermissionAlertDialog();
		}else{
			ActivityCompat.requestPermissions(this,
					PERMISSIONS_STORAGE,
					MY_PERMISSIONS_REQUEST_READ_STORAGE);			
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // Only the first result, for read access, decides. On denial the toast is shown
                // and the screen stays open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	goReadFileList();
                }else{                    
                	Toast.makeText(this, getString(R.string.msg_dialog_permission_msg_2), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
    
    //permission warning dialog
  	private void PermissionAlertDialog(){
  		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);

  		String msg = getString(R.string.msg_dialog_permission_msg_1)+"\n\n"+getString(R.string.msg_dialog_permission_msg_2);
  		
  		ab.setMessage(msg);
  		ab.setTitle(getString(R.string.msg_dialog_permission_title));

  		ab.setPositiveButton(getResources().getString(R.string.app_close_ok), new android.content.DialogInterface.OnClickListener(){
  			public void onClick(DialogInterface dialog, int i){
  				ActivityCompat.requestPermissions(IntroActivity.this,PERMISSIONS_STORAGE, MY_PERMISSIONS_REQUEST_READ_STORAGE);
  				dialog.dismiss();
  			}
  		});
  		// With cancel disabled, the only way out of the dialog is OK, which requests the
  		// permissions again.
  		ab.setCancelable(false);
  		ab.show();
  	}
    
	private void goReadFileList(){
		Intent startView = new Intent(this, ReadFileListActivity.class);
		startActivity(startView);
		// Finishing removes the intro from the back stack, so Back does not return to it.
		finish();    	
	}
	
	//version up dialog
	private void askVersionUpDialog() {
    	AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
    	
    	ab.setMessage(getString(R.string.new_version_msg));
    	// OK opens the store listing and ends this screen. Cancel or Back continue to the
    	// permission check as if no update were offered.
    	ab.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				Intent recomm_intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.soltemex.easycomicviewer"));
				startActivity(recomm_intent);
				finish();
	    		dialog.dismiss();

			}
		});
        
    	ab.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				checkPermission();
	    		dialog.dismiss();
			}
		});
        
    	ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				checkPermission();
			}
		});
    	
        ab.setTitle("New Version");
        ab.show();
    }
}//end IntroActivity
