/*
 * Lists the bookmarks for the book described by the "bookmark_info" extra. The user can add the
 * current spot, delete entries, or pick one to return to the viewer. Loading, adding and deleting
 * each run in an AsyncTask that calls ComicDBHelper in doInBackground and then updates the
 * progress bar, empty message and adapter in onPostExecute. mItems is the shared list: the tasks
 * replace or shrink it, and the adapter reads the field on every call, so a reassigned list shows
 * up after refreshList. isDelMode decides whether each row shows its delete icon, and flipping it
 * then rebinding the rows is how the mode starts and ends.
 */
package com.soltemex.easycomicviewerpro.txt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.ComicDBHelper;
import com.soltemex.easycomicviewerpro.ComicViewActivity;
import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.base.BaseAdsActivity;
import com.soltemex.easycomicviewerpro.utils.Utilities;

import java.util.ArrayList;

public class BookmarkActivity extends BaseAdsActivity implements AdapterView.OnItemClickListener {

	static final String TAG = "BookmarkActivity";
	static final boolean mLog = false;

	private BookmarkInfo mBookmarkInfo;
	private boolean isDelMode;
	private Context mContext;
	private Button mAddBtn;
	private ProgressBar mProgress;
	private TextView mEmptyTV;
	private ArrayList<BookmarkInfo> mItems;
	private ListViewAdapter mListViewAdapter;
	private ListView mListView;

	@Override
	public View createBodyView ( ) {
		return getLayoutInflater( ).inflate( R.layout.activity_bookmark_main, null );
	}

	@Override
	public void initialize ( Bundle savedInstanceState ) {
		mContext = this;

		// Set custom actionbar
		final ActionBar actionBar = getSupportActionBar( );
		actionBar.setDisplayShowTitleEnabled( true );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setTitle( getString( R.string.menu_bookmark ) );
		actionBar.setIcon( R.drawable.ic_menu_bookmark );

		Intent intent = getIntent( );
		Bundle myBundle = intent.getExtras( );
		// Without the extra there is nothing to list or add, so the screen shows a message and
		// closes. The views, listeners and load task are only set up in this branch.
		if ( myBundle != null ) {
			mBookmarkInfo = myBundle.getParcelable( "bookmark_info" );

			// Starts empty so the adapter reports zero rows until BookmarkLoadAsyn assigns the
			// loaded list.
			mItems = new ArrayList<BookmarkInfo>( );
			mListViewAdapter = new ListViewAdapter( mContext );

			mAddBtn = (Button)findViewById( R.id.btn_add );
			mAddBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddBookmarkAsyn abma = new AddBookmarkAsyn();
					abma.execute("");
				}
			});

			mProgress = (ProgressBar)findViewById( R.id.progressBar1 );
			mEmptyTV = (TextView)findViewById( R.id.empty_msg );

			mListView = (ListView)findViewById( R.id.listview );
			mListView.setAdapter( mListViewAdapter );
			mListView.setOnItemClickListener( this );

			BookmarkLoadAsyn bmla = new BookmarkLoadAsyn();
			bmla.execute("");

		}	
		else {
			Toast.makeText( mContext, getString( R.string.no_bookmark_info ), Toast.LENGTH_LONG ).show( );
			finish( );
		}
	}

	@Override
	protected void onResume ( ) {
		super.onResume( );

	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy( );

	}

	@Override
	protected void onPause ( ) {
		super.onPause( );

	}

	@Override
	public void onBackPressed ( ) {
		// Back first leaves delete mode and hides the icons. It closes the screen only when the
		// mode is already off.
		if(isDelMode) {
			isDelMode = false;
			mListViewAdapter.refreshList();
		} else {
			super.onBackPressed( );
		}
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {
		Intent goViewer = new Intent( this, ComicViewActivity.class );
		Bundle myDataAdd = new Bundle( );
		myDataAdd.putString("path_name", mItems.get( position ).getPath_name( ) );
		myDataAdd.putString("file_name", mItems.get( position ).getFile_name( ) );
		myDataAdd.putInt( "begin_pos", mItems.get( position ).getPosition( ) );
		goViewer.putExtras( myDataAdd );
		
		// The Intent names ComicViewActivity but is only handed back through setResult. The caller
		// receives path_name, file_name and begin_pos for the tapped row.
		setResult(Activity.RESULT_OK, goViewer);
		finish( );
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bookmark, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu m){
		return super.onPrepareOptionsMenu(m);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_delete:
			// Delete mode can only be switched when there is something to delete. A second press
			// turns it off again.
			if(mItems.size() > 0) {
				isDelMode = !isDelMode;
				mListViewAdapter.refreshList();				
			}
			break;
		}
		return true;
	}

	/**
	 * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	private static class ListItemContainer {
		public TextView item_title;
		public TextView item_percent;
		public TextView item_date;
		public ImageView item_del;
	}

	public class ListViewAdapter extends BaseAdapter {

		private Context mContext = null;
		ListViewAdapter(Context mContext) {
			super( );
			this.mContext = mContext;
		}

		@Override
		public int getCount ( ) {
			return mItems.size( );
		}

		@Override
		public Object getItem( int position ) {
			return null;
		}

		@Override
		public long getItemId ( int position ) {
			return 0;
		}

		@Override
		public View getView ( int position, View convertView, ViewGroup parent ) {

			ListItemContainer holder;

			if ( convertView == null ) {
				convertView = getLayoutInflater( ).inflate(R.layout.activity_bookmark_list_item, null);
				holder = new ListItemContainer( );
				holder.item_title = (TextView)convertView.findViewById( R.id.line );
				holder.item_percent = (TextView)convertView.findViewById( R.id.position );
				holder.item_date = (TextView)convertView.findViewById( R.id.add_date );
				holder.item_del = (ImageView)convertView.findViewById( R.id.del_icon );
				convertView.setTag( holder );

			} else {
				holder = (ListItemContainer)convertView.getTag( );
			}

			// Set title 
			holder.item_title.setText( mItems.get( position ).getLine_text( ) );
			// Reading progress as a fraction of the book: position 250 of total_cnt 1000 gives
			// 0.25, which Utilities.getPercentStr then formats. The division is done in double, so
			// a total of zero gives an infinite or NaN value rather than an exception.
			float fPercent = (float)( 1.0 * mItems.get( position ).getPosition( ) / mItems.get( position ).getTotal_cnt( ) );
			String strPercent = Utilities.getPercentStr(fPercent);
			holder.item_percent.setText( strPercent );

			holder.item_date.setText( mItems.get( position ).getAdd_date( ) );

			if(isDelMode) holder.item_del.setVisibility(View.VISIBLE);
			else holder.item_del.setVisibility(View.GONE);

			// The tag is rewritten on every bind because rows are recycled. The click handler
			// reads it back, so it acts on the row currently shown, not the one the view was first
			// built for.
			holder.item_del.setTag( position );
			holder.item_del.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {

					int pos = (Integer)v.getTag( );

					DelBookmarkAsyn dbma = new DelBookmarkAsyn();
					dbma.execute(mItems.get( pos ));
				}
			});
			return convertView;
		}
		
		public void refreshList() {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Delete bookmark
	 */
	private class DelBookmarkAsyn extends AsyncTask<BookmarkInfo, Integer, Long> {

		/**
		 * Results are kept in fields rather than returned, so onPostExecute reads the delCnt and
		 * item that doInBackground set.
		 */
		int delCnt = 0;
		BookmarkInfo item = null;

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(BookmarkInfo... params) {
			item = params[0];

			delCnt = ComicDBHelper.deleteBookmark( mContext, item.getId( ) );

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			mProgress.setVisibility(View.GONE);

			// The row leaves the list only when the database reports at least one deleted row.
			// Removing the last row shows the empty message and turns delete mode off.
			if(delCnt > 0){
				mItems.remove( item );
				mListViewAdapter.refreshList();

				if(mItems.size( ) == 0)	{
					mEmptyTV.setVisibility(View.VISIBLE);
					isDelMode = false;
				}
			}else{
				Toast.makeText( mContext, getString(R.string.delete_error), Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Add bookmark
	 */
	private class AddBookmarkAsyn extends AsyncTask<String, Integer, Long> {

		private boolean same_bookmark = false;
		private ArrayList<BookmarkInfo> items = null;

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... params) {

			// A bookmark the database already counts is not added again. The flag makes
			// onPostExecute show a notice instead of touching the list.
			if ( ComicDBHelper.getCountBookmarkInfo( mContext, mBookmarkInfo ) > 0 ) {  
				same_bookmark = true;
			}
			else {
				if ( ( ComicDBHelper.addBookmark( mContext, mBookmarkInfo ) ) >= 0) {
					// After an insert with a non-negative result, a fresh query that includes the
					// new entry is kept; onPostExecute clears and replaces the list with it.
					items = ComicDBHelper.getBookmarkInfoList( mContext, mBookmarkInfo );
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {

			mProgress.setVisibility( View.GONE );

			if ( same_bookmark ) {
				Toast.makeText( mContext, getString( R.string.same_bookmark ), Toast.LENGTH_LONG ).show( );
			}else{
				// A failed insert leaves mItems unchanged, so the empty message depends only on
				// the current size.
				if ( items != null ) {
					mItems.removeAll( mItems );
					mItems = items;
				}
				if ( mItems.size( ) > 0 ) {
					mProgress.setVisibility( View.GONE );
					mEmptyTV.setVisibility(View.GONE);
					mListViewAdapter.refreshList();
				}
				else if ( mItems.size( ) == 0 ){
					mEmptyTV.setVisibility(View.VISIBLE);
				}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Load bookmark
	 */
	private class BookmarkLoadAsyn extends AsyncTask<String, Integer, Long> {

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			mEmptyTV.setVisibility(View.GONE);

			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... params) {

			// Replaces the whole list. The adapter sees the new object because it reads the mItems
			// field each time.
			mItems = ComicDBHelper.getBookmarkInfoList( mContext, mBookmarkInfo );

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {

			mProgress.setVisibility( View.GONE );

			// With no rows, the empty message that onPreExecute hid is shown again and the list
			// stays blank.
			if ( mItems.size( ) > 0 ) {

				mProgress.setVisibility( View.GONE );
				mListViewAdapter.refreshList();
			}
			else 
				mEmptyTV.setVisibility( View.VISIBLE );	


			super.onPostExecute(result);
		}
	}
}
