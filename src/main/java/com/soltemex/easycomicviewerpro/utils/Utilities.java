/*
 * Static helpers for a comic viewer, with no shared state and no required call order. File-type
 * checks take the text after the last dot of a name, lowercase it, and compare it with the
 * SUPPORT_* constants. Other helpers format dates, times, byte sizes, percentages and RAM totals
 * as display strings, read image bounds without decoding pixels, sort file names in place with a
 * recursive quicksort, and read or write the system brightness settings. MAX_IMAGE_SIZE_2MB is the
 * only non-final static and can be reassigned by any caller.
 */
package com.soltemex.easycomicviewerpro.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {
	
	private static final String TAG = "Utilities";
	
	public static final String DOMAIN_URL = "http://comics-host.example/ezcomicpro/";
	
	final static boolean mLog = false;
	
	public static final boolean SUPPORT_ADS = false;
	
	// Supported file types
	public static final String SUPPORT_JPG 		= "jpg";
	public static final String SUPPORT_JPEG 	= "jpeg";
	public static final String SUPPORT_PNG 		= "png";
	public static final String SUPPORT_GIF 		= "gif";
	public static final String SUPPORT_BMP 		= "bmp";
	public static final String SUPPORT_ZIP 		= "zip";
	public static final String SUPPORT_RAR 		= "rar";
	public static final String SUPPORT_CBZ 		= "cbz";
	public static final String SUPPORT_CBR 		= "cbr";
	
	public static final String SUPPORT_TXT 		= "txt";
	public static final String SUPPORT_LOG 		= "log";
	
	public static final int 		MAX_IMAGE_WIDTH 	= 2000;
	public static final int 		MAX_IMAGE_HEIGHT 	= 1350;
	/**
	 * 2*1024*1024 = 2,097,152 bytes; not final, so other code can change it at run time.
	 */
	public static long MAX_IMAGE_SIZE_2MB 	= 2*1024*1024;
	
	public static final int ADVER_BAR_HEIGHT						= 72;
	public static final int STATUS_BAR_HEIGHT						= 25;
	public static final int AUTOFLIP_DEFAULT_SEC					= 5;
	
	public static final int VIEWER_FORCE_FINISH_SEC 				= 20;
	
	public static final int BACKLIGHT_DEFAULT_VAL = 70;
	
	public static final String WHOLE_APP_END = "com.soltemex.easycomicviewerpro.WHOLE_APP_END";
	
	// Animation
	
	// for mid update value
	public static final int ANI_UPDATE_TIME = 10;
	/**
	 * Fraction of a view's width that getAniSpeed turns into an animation speed.
	 */
	public static final double ANI_MODE_MID = 0.358;
	
	
	/**
	 * Returns true only for jpg, jpeg, png, gif or bmp, compared case-insensitively, so
	 * "PAGE01.JPG" passes; a name with no dot or ending in a dot yields false.
	 */
	public static boolean supportImageType(String fileName){
		boolean result = false;
    	int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	if(kind.toLowerCase().equals(SUPPORT_JPG) || 
        			kind.toLowerCase().equals(SUPPORT_JPEG) || 
        			kind.toLowerCase().equals(SUPPORT_PNG) ||
        			kind.toLowerCase().equals(SUPPORT_GIF) || 
        			kind.toLowerCase().equals(SUPPORT_BMP)){
        		result = true;
        	}
        }
    	return result;
	}
	
	public static boolean supportFileKind(String fileName){
		boolean result = false;
		
		// Names shorter than five characters are rejected before any extension check: "a.jpg"
		// passes, but ".png" does not.
		if(fileName.length() >= 5){
			int dot_pos = fileName.lastIndexOf(".");
	        if(dot_pos != -1){
	        	// Only the last extension counts, so "book.tar.zip" is treated as zip.
	        	String kind = fileName.substring(dot_pos+1, fileName.length());
	        	if(kind.toLowerCase().equals(SUPPORT_JPG) 	|| 
	        			kind.toLowerCase().equals(SUPPORT_JPEG) ||
	        			kind.toLowerCase().equals(SUPPORT_PNG) 	||
	        			kind.toLowerCase().equals(SUPPORT_GIF) 	||
	        			kind.toLowerCase().equals(SUPPORT_BMP) 	||
	        			
		        		kind.toLowerCase().equals(SUPPORT_ZIP) 	||
		        		kind.toLowerCase().equals(SUPPORT_RAR) 	||
		        		kind.toLowerCase().equals(SUPPORT_CBZ) 	||
		        		kind.toLowerCase().equals(SUPPORT_CBR) 	||
		        		kind.toLowerCase().equals(SUPPORT_TXT) 	||
						kind.toLowerCase().equals(SUPPORT_LOG)){
	        		result = true;
	        	}
	        }
		}
		return result;
	}
	
	/**
	 * Matches the four archive extensions only; image and text names return false.
	 */
	public static boolean isAchiveFile(String fileName){
		boolean result = false;
		int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	if( 	kind.toLowerCase().equals(SUPPORT_ZIP) 	||
	        		kind.toLowerCase().equals(SUPPORT_RAR) 	||
	        		kind.toLowerCase().equals(SUPPORT_CBZ) 	||
	        		kind.toLowerCase().equals(SUPPORT_CBR)){
        		result = true;
        	}
        }
    	return result;
	}
	
	public static boolean isZipFile(String fileName){
		boolean result = false;
		int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	if(kind.toLowerCase().equals(SUPPORT_ZIP)){
        		result = true;
        	}
        }
    	return result;
	}
	
	public static boolean isRarFile(String fileName){
		boolean result = false;
		int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	if(kind.toLowerCase().equals(SUPPORT_RAR)){
        		result = true;
        	}
        }
    	return result;
	}
	
	public static boolean isCbzFile(String fileName){
		boolean result = false;
		int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	if(kind.toLowerCase().equals(SUPPORT_CBZ)){
        		result = true;
        	}
        }
    	return result;
	}
	
	public static boolean isCbrFile(String fileName){
		boolean result = false;
		int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	if(kind.toLowerCase().equals(SUPPORT_CBR)){
        		result = true;
        	}
        }
    	return result;
	}
	
	public static boolean isJpgFile(String fileName){
		boolean result = false;
		int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	if(kind.toLowerCase().equals(SUPPORT_JPG) || 
        			kind.toLowerCase().equals(SUPPORT_JPEG) ){
        		result = true;
        	}
        }
    	return result;
	}
	
	public static boolean isPngFile(String fileName){
		boolean result = false;
		int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	if(kind.toLowerCase().equals(SUPPORT_PNG) ){
        		result = true;
        	}
        }
    	return result;
	}
	
	public static boolean isTXTFile(String fileName){
		boolean result = false;
		int dot_pos = fileName.lastIndexOf(".");
        if(dot_pos != -1){
        	String kind = fileName.substring(dot_pos+1, fileName.length());
        	// Files ending in .log are treated as text too, matching the text types accepted by
        	// supportFileKind.
        	if(kind.toLowerCase().equals(SUPPORT_TXT) || 
        			kind.toLowerCase().equals(SUPPORT_LOG)){
        		result = true;
        	}
        }
    	return result;
	}
	
	/**
	 * Builds "yyyy/MM/dd" from the current local time, plus " HH:mm:ss" on a 24-hour clock when
	 * isTime is true.
	 */
	public static String	getCurrentDate(boolean isTime){
    	Calendar mCalendar = new GregorianCalendar();
    	Integer year 	= Integer.valueOf(mCalendar.get(Calendar.YEAR));
    	Integer month 	= Integer.valueOf(mCalendar.get(Calendar.MONTH) + 1);	// java 에서는 (월 + 1) 이다.
    	Integer day 	= Integer.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH));
    	Integer hour 	= Integer.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY));
    	Integer min 	= Integer.valueOf(mCalendar.get(Calendar.MINUTE));
    	Integer sec 	= Integer.valueOf(mCalendar.get(Calendar.SECOND));
    	
    	String strYear 	= year.toString();
    	String strMonth;
    	String strDay;
    	String strHour;
    	String strMin;
    	String strSec;
    	
    	// Values below ten get a leading zero, so day 7 becomes "07" and keeps every field two
    	// digits wide.
    	if(month <= 9) 	strMonth = "0" + month;	else strMonth = String.valueOf(month);
    	if(day <= 9) 	strDay 	= "0" + day;	else strDay = String.valueOf(day);
    	if(hour <= 9) 	strHour = "0" + hour;	else strHour = String.valueOf(hour);
    	if(min <= 9) 	strMin 	= "0" + min;	else strMin = String.valueOf(min);
    	if(sec <= 9) 	strSec 	= "0" + sec;	else strSec = String.valueOf(sec);
    	
    	String currentTime = strYear + "/" + strMonth + "/" + strDay;
    	
    	if(isTime) {
    		currentTime += " " + strHour + ":" + strMin + ":" + strSec;
    	}
    	
    	return currentTime;
	}
	
	/**
	 * HOUR_OF_DAY gives 0 to 23.
	 */
	public static Integer getCurrentHour(){
		Calendar mCalendar = new GregorianCalendar();
    	return Integer.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY));
	}
	
	public static String getTextViewerCurrentTime(){
		// 24-hour "HH:mm" in the device's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
		Date curDate = new Date(System.currentTimeMillis()) ;
		String str = formatter.format(curDate);
		
		return str;
	}
	
	/**
	 * Divides by 1024 until the value drops below 1, then undoes the last division, so the unit is
	 * the largest one the size reaches. For 500, the first division gives 0.49, so the result is
	 * "500B". For 1536, the second pass gives 0.0015, which is scaled back to 1.5, so the result
	 * is "1.50KB". Sizes of 1024^4 or more never break out of the loop and return null.
	 */
	public static String calItemSize(long size){
		String str = null;
		Float cal_val = (float) size;
		
		for(int i=0; i<4; i++ ){
			cal_val = cal_val/1024;
			if(cal_val <1){
				if(i == 0)	str = size + getByteString(i);
				else{
					cal_val*=1024;
					// String.format uses the default locale, so the decimal separator can be a
					// comma.
					str = String.format("%.2f", cal_val) + getByteString(i);
				}
				break;
			}
		}
		return str;
	}
	
	public static String getByteString(int idx){
		String pivot = null;
		switch(idx){
			case 0:		pivot = "B"; 	break;
			case 1:		pivot = "KB";	break;
			case 2:		pivot = "MB";	break;
			case 3:		pivot = "GB";	break;
		}
		return pivot;
	}
	
	public static int getBitmapWidth(String fileName){
		int width = 0;
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // inJustDecodeBounds reads only the image header and fills outWidth/outHeight, with no
	        // pixel memory allocated.
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(fileName, options);
	        width = options.outWidth;
	    } catch (Exception e) {
	        width = 0;
	    }
	    return width;
	}
	
	public static int getBitmapHeight(String fileName){
		int height = 0;
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(fileName, options);
	        height = options.outHeight;
	    } catch (Exception e) {
	        height = 0;
	    }
	    return height;
	}
	
	public static int getAniSpeed(int viewWidth){
		// For a 1000 px view, 1000 * 0.358 gives a speed of 358.
		int speed = (int) ((float)viewWidth*ANI_MODE_MID);
		return speed;
	}
	
	/**
	 * Picks the characters at indexes 0, 2 and 4 and parses them as one number: "1.2.3" gives 123.
	 * The string needs at least five characters, and each part must be one digit.
	 */
	public static int getNumVerion(String str){
		char[] chNum = new char[3];
		chNum[0] = str.charAt(0);
		chNum[1] = str.charAt(2);
		chNum[2] = str.charAt(4);
		String strNum = new String(chNum);
		
		return Integer.parseInt(strNum); 
	}
	
	/**
	 * Sorts buff[left..right] in place, using the middle element as pivot and WEStringComparator
	 * to decide order. left and right must be valid indexes of a non-empty range.
	 */
	public static void quickSort(ArrayList<String> buff, int left, int right) {
	    int i = left, j = right;

	    //obtain pivot
	    String pivotStr = buff.get((left + right) / 2);

	    //partition
	    WEStringComparator weCompare = new WEStringComparator();
	    // Moves i right past smaller items and j left past larger ones, then swaps the pair and
	    // steps past it. The loop ends once the indexes meet or cross, which leaves left..j and
	    // i..right to sort.
	    while (true) {
	        while (weCompare.compare(buff.get(i), pivotStr) < 0) {
	            i++;
	        }
	        while (weCompare.compare(buff.get(j), pivotStr) > 0) {
	            j--;
	        }
	        if (i <= j) {
	        	String leftStr = buff.get(i);
	        	String rightStr = buff.get(j);
	            buff.set(i, rightStr);
	            buff.set(j, leftStr);
	            i++;
	            j--;
	        }
	        if (i >= j) {
	        	break;
	        }
	    }
	    //check boundary
	    if (left < j) quickSort(buff, left, j);
	    if (right > i) quickSort(buff, i, right);
	}
	
	/**
	 * Returns the major number of the release string: "4.4.2" gives 4.
	 */
	public static int getAndroidOSVersion(){
		String version = Build.VERSION.RELEASE;
		int dotPos = version.indexOf('.');
		// releases such as "11" carry no minor part
		int mainVersion = Integer.parseInt(dotPos == -1 ? version : version.substring(0, dotPos));
		
		return mainVersion;
	}
	
	public static void recycleBitmap(Bitmap bmp){
		if(bmp != null && !bmp.isRecycled())
			bmp.recycle();
	}

	/**
	 * Recycles the bitmap behind the view's drawable, but the drawable itself is left set on the
	 * view.
	 */
	public static void recycleBitmap(ImageView iv){
		if(iv != null){
			Drawable d = iv.getDrawable();
			if( d != null ){
				// Only a BitmapDrawable exposes a Bitmap to recycle; other drawables just lose
				// their callback.
				if( d instanceof BitmapDrawable ){
					Bitmap b = ((BitmapDrawable)d).getBitmap();
					if(b != null)   b.recycle();
				}
				d.setCallback(null);   // Drawable 에 설정된 콜백을 해지.
			}
		}
	}
	
	/**
	 * Gives the localized AM/PM label followed by a 12-hour "hh:mm", for example the PM label plus
	 * "01:05" at 13:05.
	 */
	public static String getCurrentTimeTitle(Context context){
		Calendar mCalendar = new GregorianCalendar();		
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		
		int ampm = mCalendar.get(Calendar.AM_PM);
		String ampmText;
		if(ampm == Calendar.AM){
			ampmText = context.getResources().getString(R.string.time_am);
		}
		else{
			ampmText = context.getResources().getString(R.string.time_pm);
		}
		
		DecimalFormat def = new DecimalFormat("00");
		String strHour = def.format(mCalendar.get(Calendar.HOUR));
		String strMin = def.format(mCalendar.get(Calendar.MINUTE));
		// Calendar.HOUR runs 0 to 11, so noon reads as "00" and is shown as "12". Midnight stays
		// "00" under the AM label.
		if(ampm == Calendar.PM && strHour.endsWith("00")){
			strHour = "12";
		}
		
		String time = ampmText + " " + strHour + ":" + strMin;
		
		return time;
	}
	
	/**
	 * Returns the SIM's ISO country code from TelephonyManager.
	 */
	public static String getNationCode(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String nationCode = tm.getSimCountryIso();
		return nationCode;
	}
	
	/**
	 * Cancels the toast passed in so messages replace each other instead of queuing. Callers keep
	 * the returned Toast and pass it back on the next call.
	 */
	public static Toast showToast(Context context, Toast toast, String msg, boolean isCenter){
		if(toast != null){
			toast.cancel();
		}
		Toast toast1 = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		if(isCenter)	toast1.setGravity(Gravity.CENTER, 0, 0);
		toast1.show();
		return toast1;
	}
	
	/**
	 * Integer division drops the last digit of val, so each step of ten adds 0.09. For example, 70
	 * gives level 7 and (10+63)/100 = 0.73, 0 gives 0.10, and 100 gives 1.00.
	 */
	public static float getBacklightVal(int val){
		int level = val / 10;
		return (10 + (level*9)) / 100.0f;
	}
	
	public static String getPercentStr(float fPer){
		// 0.1234 is formatted as "12.3%"; at least one integer digit and exactly one decimal are
		// shown.
		DecimalFormat df = new DecimalFormat("#0.0");
		String per_str = df.format(fPer * 100);
		per_str += "%";
		return per_str;
	}
	
	public static int getDisplayMatrixWidth(Context context){
		DisplayMetrics disp = context.getResources().getDisplayMetrics();
		return disp.widthPixels;
	}
	
	public static int getDisplayMatrixHeight(Context context){
		DisplayMetrics disp = context.getResources().getDisplayMetrics();
		return disp.heightPixels;
	}
	
	// return RAM Size to MB, GB, TB
	public static String getTotalRAM() {

		// Stays "" if /proc/meminfo cannot be read.
		String lastValue = "";
		RandomAccessFile reader = null;
		DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			// Only the first line is read. Its last run of digits is taken as the total memory in
			// kB.
			String load = reader.readLine();
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			String value = "";
			while (m.find()) {
				value = m.group(1);
			}
			reader.close();

			// The unit is chosen from the largest quotient above 1: 3,900,000 kB gives gb = 3.72,
			// so the result is "3.72 GB".
			double totRam = Double.parseDouble(value);
			double mb = totRam / 1024.0;
			double gb = totRam / 1048576.0;
			double tb = totRam / 1073741824.0;

			if (tb > 1) {
				lastValue = twoDecimalForm.format(tb).concat(" TB");
			} else if (gb > 1) {
				lastValue = twoDecimalForm.format(gb).concat(" GB");
			} else if (mb > 1) {
				lastValue = twoDecimalForm.format(mb).concat(" MB");
			} else {
				lastValue = twoDecimalForm.format(totRam).concat(" KB");
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return lastValue;

	}
	
	/**
	 * Only logs the available memory and the low-memory flag; it returns nothing.
	 */
	public static void getMemoryResource(Context context){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		Log.e(TAG, "Memory status : "+memoryInfo.availMem+" , "+memoryInfo.lowMemory);
	}
	
	public static boolean getSystemAutoBrightness(Context context){
		boolean result = false;
		try {
			int auto_b = android.provider.Settings.System.getInt
					(context.getContentResolver(), 
                     android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
			// Any non-zero mode is taken as automatic brightness. A missing setting leaves the
			// result false.
			if ( auto_b != 0){
				result = true;
			}
			else{
				result = false;
			}
		} 
		catch (Settings.SettingNotFoundException e) {   }
		return result;
	}
	
	/**
	 * Writing system settings needs the app to hold the WRITE_SETTINGS permission.
	 */
	public static void setSystemAutoBrightness(Context context, int val){
		android.provider.Settings.System.putInt(context.getContentResolver(), 
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, val);
	}
	
	/**
	 * Returns 0 when the setting is missing; otherwise returns the stored system brightness value.
	 */
	public static int getSystemBrightnessVal(Context context){
		int bright = 0;
		try {
			bright = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException	e) {	e.printStackTrace();}	
		return bright;
	}
	
}
