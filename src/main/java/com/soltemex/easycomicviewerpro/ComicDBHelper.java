/*
 * Keeps reading history and bookmarks in a local SQLite database with two tables: recent_read (one
 * reading position per comic or file) and bookmark (saved positions inside a file). Every public
 * method is static: it builds its own helper, opens the database, runs one query or one write
 * inside a transaction, then closes both. Callers therefore hold no instance and no shared
 * connection. Because addRecentRead never checks for an existing row, the count methods are what
 * let a caller decide between inserting and updating. Image folders are matched by path alone,
 * while zip and text files are matched by path plus file name.
 */
package com.soltemex.easycomicviewerpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltemex.easycomicviewerpro.readfile.ReadFileInfo;
import com.soltemex.easycomicviewerpro.txt.BookmarkInfo;
import com.soltemex.easycomicviewerpro.utils.Utilities;

import java.util.ArrayList;

public class ComicDBHelper extends SQLiteOpenHelper {
	static final String TAG = "ComicDBHelper";
	static final boolean mLog = false;
	private static final String DBNAME = "comicviewer.db";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each
	 * schema change needs a matching guarded step there.
	 */
	private static final int DATABASE_VERSION = 3;
	
	
	private static final String TABLE_RECENT_READ = "recent_read";
	private static final String TABLE_BOOKMARK = "bookmark";


	// SQL Statement to create a new database.
	private static final String CREATE_TABLE_RECENT_READ = "CREATE TABLE  IF NOT EXISTS " + TABLE_RECENT_READ
			+ " (_id INTEGER PRIMARY KEY," 
			+ "path_name TEXT," 
			+ "file_name TEXT," 
			+ "position TEXT," 
			+ "total_cnt TEXT," 
			+ "read_date TEXT,"
			+ "invert_color INTEGER DEFAULT 0);";
	
	
	/**
	 * Unlike recent_read, position and total_cnt are INTEGER. AUTOINCREMENT keeps a deleted
	 * bookmark's _id from being handed out again, which matters because deleteBookmark targets
	 * rows by _id.
	 */
	private static final String CREATE_TABLE_BOOKMARK = "CREATE TABLE  IF NOT EXISTS " + TABLE_BOOKMARK
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ "path_name TEXT," 
			+ "file_name TEXT," 
			+ "position INTEGER," 
			+ "total_cnt INTEGER," 
			+ "line_text TEXT," 
			+ "add_date TEXT);";
	
	

	/**
	 * Runs only when the database file does not exist yet and builds both tables at the current
	 * schema, so onUpgrade is not needed for a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_RECENT_READ);
		db.execSQL(CREATE_TABLE_BOOKMARK);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE recent_read ADD COLUMN invert_color INTEGER DEFAULT 0;");
		}
		
		if (oldVersion < 3) {
			db.execSQL(CREATE_TABLE_BOOKMARK);
		}
		
	}
	
	/**
	 * A null cursor factory gives default cursors. The file is only opened when
	 * getReadableDatabase or getWritableDatabase is called.
	 */
	public ComicDBHelper(Context context) {
		super(context, DBNAME, null, DATABASE_VERSION);
	}
	
	
	/**
	 * Always inserts a new row, invert_color included.
	 */
	public static void addRecentRead(Context context, ReadFileInfo recnet_file) {
		
		ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        ContentValues values = new ContentValues();
        values.put("path_name", recnet_file.getmPathName());
        values.put("file_name", recnet_file.getmFileName());
        values.put("position", recnet_file.getmPosition());
        values.put("total_cnt", recnet_file.getmTotalCnt());
        values.put("read_date", recnet_file.getmReadDate());
        values.put("invert_color", recnet_file.getmInvert_color());
        
        db.beginTransaction();
		try {
	        db.insert(TABLE_RECENT_READ, null, values);
	        db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
        
        // Each call opens its own connection, so it is closed here rather than kept for later
        // calls.
        db.close();
        dbHelper.close();
	}
	
	/**
	 * Matches on path_name only, so every row for that path is rewritten, including its file_name.
	 * For example, a folder row at image a.jpg becomes b.jpg. total_cnt is kept. If no row
	 * matches, nothing changes and no error is raised.
	 */
	public static void updateImgFileRecentReadFile(Context context, ReadFileInfo recnet_file) {
        ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
		values.put("file_name", recnet_file.getmFileName());
		values.put("position", recnet_file.getmPosition());
		values.put("read_date", recnet_file.getmReadDate());
		values.put("invert_color", recnet_file.getmInvert_color());
		

		db.beginTransaction();
		try {
	        db.update(TABLE_RECENT_READ, values,
	                "path_name=?", new String[] {recnet_file.getmPathName()});
	        db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		
		
		db.close();
		dbHelper.close();
	}
	
	/**
	 * Matches on both path and file name and changes only position, date and colour flag. The file
	 * name and total_cnt stay as they are.
	 */
	public static void updateZipTxtFileRecentReadFile(Context context, ReadFileInfo recnet_file) {
        ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
		values.put("position", recnet_file.getmPosition());
		values.put("read_date", recnet_file.getmReadDate());
		values.put("invert_color", recnet_file.getmInvert_color());

		db.beginTransaction();
		try {
	        db.update(TABLE_RECENT_READ, values,
	                "path_name=? and file_name=?", new String[] {recnet_file.getmPathName(), recnet_file.getmFileName()});
	        db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		
		
		db.close();
		dbHelper.close();
	}
	
	/**
	 * Returns the number of matching rows; 0 means the caller must insert rather than update.
	 */
	public static int getCountZipTxtRecentFile(Context context, String path_name, String file_name) {
        ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_RECENT_READ, null,
                "path_name=? and file_name=?", new String[] {path_name, file_name}, null, null, null);
        int rowCnt = cursor.getCount();
		
		cursor.close();
		db.close();
		dbHelper.close();
		
		return rowCnt;
	}
	
	/**
	 * Counts by path alone, matching the key that updateImgFileRecentReadFile uses.
	 */
	public static int getCountImgRecentFile(Context context, String path_name) {
        ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_RECENT_READ, null,
                "path_name=?", new String[] {path_name}, null, null, null);
        int rowCnt = cursor.getCount();
        
		cursor.close();
		db.close();
		dbHelper.close();
		
		return rowCnt;
	}
	
	/**
	 * Returns null when no row matches. If several match, the first row of the unordered query is
	 * used. position and total_cnt come back as the strings they were stored as.
	 */
	public static ReadFileInfo getRecentFileInfo(Context context, String path_name, String file_name) {
		ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_RECENT_READ, null,
                "path_name=? and file_name=?", new String[] {path_name, file_name}, null, null, null);
        ReadFileInfo rrf = null;
        
        if ( cursor.getCount() > 0 ){
        	cursor.moveToFirst();
			rrf = new ReadFileInfo();
			rrf.setmPathName(cursor.getString(cursor.getColumnIndex("path_name")));
			rrf.setmFileName(cursor.getString(cursor.getColumnIndex("file_name")));
			rrf.setmPosition(cursor.getString(cursor.getColumnIndex("position")));
			rrf.setmTotalCnt(cursor.getString(cursor.getColumnIndex("total_cnt")));
			rrf.setmReadDate(cursor.getString(cursor.getColumnIndex("read_date")));
			rrf.setmInvert_color(cursor.getInt(cursor.getColumnIndex("invert_color")));
        }
		
		cursor.close();

		db.close();
		dbHelper.close();
		
		return rrf;
	}
	
	/**
	 * Returns every row, newest read_date first by string order. An empty table gives an empty
	 * list, never null.
	 */
	public static ArrayList<ReadFileInfo> getAllRecentFileInfo(Context context) {
		ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<ReadFileInfo> rrfList = new ArrayList<ReadFileInfo>();
        
        Cursor cursor = db.query(TABLE_RECENT_READ, null, null, null, null, null,
        		"read_date DESC");
        
        if ( cursor.getCount() > 0 ){
	        cursor.moveToFirst();

			// The loop runs getCount times and advances with moveToNext, so each row is read
			// exactly once.
			for ( int cnt = 0; cnt < cursor.getCount(); cnt++) {
				ReadFileInfo rrf = new ReadFileInfo();
				rrf.setmPathName(cursor.getString(cursor.getColumnIndex("path_name")));
				rrf.setmFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				rrf.setmPosition(cursor.getString(cursor.getColumnIndex("position")));
				rrf.setmTotalCnt(cursor.getString(cursor.getColumnIndex("total_cnt")));
				rrf.setmReadDate(cursor.getString(cursor.getColumnIndex("read_date")));
				rrf.setmInvert_color(cursor.getInt(cursor.getColumnIndex("invert_color")));
				
				rrfList.add(rrf);
				cursor.moveToNext();
	        }
        }
		
        cursor.close();
        db.close();
        dbHelper.close();
        
		return rrfList;
    }
	
	

	/** A null file_name deletes every row of path_name, as an image folder's row is kept by path alone. */
	public static int deleteRecentReadFile(Context context, String path_name, String file_name) {
		ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int delCnt;
        
        db.beginTransaction();
		try {
			// Both branches return the number of rows removed, so 0 means nothing matched.
			if (file_name == null)
				delCnt = db.delete(TABLE_RECENT_READ, "path_name=?" , new String[] { path_name } );
			else
				delCnt = db.delete(TABLE_RECENT_READ, "path_name=? and file_name=?" , new String[] { path_name, file_name } );
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		dbHelper.close();
		db.close();
		
		return delCnt;
	}
	
	/**
	 * A null where clause removes every row of recent_read; bookmarks are left untouched.
	 */
	public static void deleteRecentReadFileAll(Context context) {
		ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        db.beginTransaction();
		try {
	        db.delete(TABLE_RECENT_READ, null, null);
	        db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
        
        dbHelper.close();
		db.close();
	}
	
	
    
    
    /**
     * Only the path and file name of info are used as the filter. Results are sorted newest first
     * by add_date text. Each entry carries its _id so it can later be passed to deleteBookmark.
     */
    public static ArrayList<BookmarkInfo> getBookmarkInfoList(Context context, BookmarkInfo info) {
		ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<BookmarkInfo> bookmarkList = new ArrayList<BookmarkInfo>();
        
        Cursor cursor = db.query(TABLE_BOOKMARK, null,
        				"path_name=? and file_name=?", new String[] {info.getPath_name(), info.getFile_name()},
        				null, null,
        				"add_date DESC");
        
        if ( cursor.getCount() > 0 ){
	        cursor.moveToFirst();

			for ( int cnt = 0; cnt < cursor.getCount(); cnt++) {
				BookmarkInfo bookmark = new BookmarkInfo();
				
				bookmark.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				bookmark.setPath_name(cursor.getString(cursor.getColumnIndex("path_name")));
				bookmark.setFile_name(cursor.getString(cursor.getColumnIndex("file_name")));
				bookmark.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
				bookmark.setTotal_cnt(cursor.getInt(cursor.getColumnIndex("total_cnt")));
				bookmark.setLine_text(cursor.getString(cursor.getColumnIndex("line_text")));
				bookmark.setAdd_date(cursor.getString(cursor.getColumnIndex("add_date")));
				
				bookmarkList.add(bookmark);
				cursor.moveToNext();
	        }
        }
		
        cursor.close();
        db.close();
        dbHelper.close();
        
		return bookmarkList;
    }
	
    public static int getCountBookmarkInfo(Context context, BookmarkInfo info) {
        ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // The position is bound as text, but the column's INTEGER affinity converts it, so "12"
        // matches a stored 12. A nonzero count means that spot is already bookmarked.
        Cursor cursor = db.query(TABLE_BOOKMARK, null,
						"path_name=? and file_name=? and position=?", new String[] {info.getPath_name(), info.getFile_name(), String.valueOf(info.getPosition())},
						null, null,
						null);
        int rowCnt = cursor.getCount();
		
		cursor.close();
		db.close();
		dbHelper.close();
		
		return rowCnt;
	}
	
	public static long addBookmark(Context context, BookmarkInfo bookmark) {
        ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long rowid;

        ContentValues values = new ContentValues();
        values.put("path_name", bookmark.getPath_name());
        values.put("file_name", bookmark.getFile_name());
        values.put("position", bookmark.getPosition());
        values.put("total_cnt", bookmark.getTotal_cnt());
        values.put("line_text", bookmark.getLine_text());
        // The add date is always stamped here from the current time, whatever the passed bookmark
        // holds.
        values.put("add_date", Utilities.getCurrentDate(true));
        
        db.beginTransaction();
		try {
	        // insert returns the new _id, or -1 on failure, and that value is what the caller
	        // receives.
	        rowid = db.insert(TABLE_BOOKMARK, null, values);
	        db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
        
        db.close();
        dbHelper.close();
        
        return rowid;
	}

	
	
	
	/**
	 * Removes every bookmark of one file and returns how many rows went.
	 */
	public static int deleteBookmarkAll(Context context, String path_name, String file_name) {
        ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int delCnt;
        db.beginTransaction();
		try {
			delCnt = db.delete(TABLE_BOOKMARK, "path_name=? and file_name=?" , new String[] { path_name, file_name } );
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
        
        dbHelper.close();
		db.close();
		
		return delCnt;
	}
	
	/**
	 * Returns 1 when the id existed, else 0.
	 */
	public static int deleteBookmark(Context context, int id) {
        ComicDBHelper dbHelper = new ComicDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int delCnt;
        db.beginTransaction();
		try {
			delCnt = db.delete(TABLE_BOOKMARK, "_id=?" , new String[] { String.valueOf(id) } );
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
        
        dbHelper.close();
		db.close();
		
		return delCnt;
	}
}
