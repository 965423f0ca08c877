/*
 * Tracks which comic page is on screen and decodes it into a bitmap, reading either loose image
 * files in a folder tree or the entries of an archive through AcvFileMgr, chosen by mIsAchive. The
 * constructor or LoadNewImageFile sets the source, builds the sorted folder and file lists and
 * decodes the first page. goNextPage and goPrevPage move the indices, decode through
 * getDecodeBitmap and pass the result to the MatrixImageView with setNewImageBMP. When animation
 * is on, they also cut page-curl slices of the old and new page for the TransImageView. Reading
 * position goes to ComicDBHelper on pause, and a Handler repeats page clicks for auto flip. The
 * view setters must run before any move, because most methods use the views without null checks.
 */
package com.soltemex.easycomicviewerpro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soltemex.easycomicviewerpro.ComicDBHelper;
import com.soltemex.easycomicviewerpro.ComicViewActivity;
import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.readfile.ReadFileInfo;
import com.soltemex.easycomicviewerpro.utils.Preference;
import com.soltemex.easycomicviewerpro.utils.Utilities;
import com.soltemex.easycomicviewerpro.widget.FlowImageView;
import com.soltemex.easycomicviewerpro.widget.MatrixImageView;
import com.soltemex.easycomicviewerpro.widget.TransImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ComicViewMgr {
	final static String TAG = "ComicViewMgr";
	final static boolean mLog = false;
	/**
	 * Direction codes passed to the curl slice builders and to startFlipAnimation.
	 */
	public final static int GO_NEXT	= 0;
	public final static int GO_PREV	= 1;
	/**
	 * Edge the curl animation starts from; startFlipAnimation chooses it from the direction and
	 * mRightToLeft.
	 */
	public final static int CLICK_LEFT = 0;
	public final static int CLICK_RIGHT= 1;

	private Context mContext;
    private MatrixImageView mMatrixImage;
    private FlowImageView 	mFlowImage;
    private TransImageView  mTransImageView;
    private TextView mPageIndex;
    private TextView mResolutionText;
    private TextView mNoImageMsg_1;
    private TextView mNoImageMsg_2;
    
    /**
     * Current decoded page. In folder mode getDecodeBitmap recycles the old one only after a new
     * decode succeeds; in archive mode it is assigned straight from the archive manager.
     */
    private Bitmap mOriginBitmap = null;
    /**
     * Curl slices: the front is cut from the page being left, the back from the page arriving;
     * both are recycled in endFlipAndTransAnimation.
     */
    private Bitmap mPCFrontBitmap = null;
    private Bitmap mPCBackBitmap = null;  
    
    /**
     * Created by the constructor only in folder mode; getDecodeBitmap recreates it when null.
     */
    private BitmapFactory.Options bmpOptions;
    private String mPathName;
    private String mFileName;
    /**
     * 1 decodes at full size and 2 at half width and height. Only the constructor and
     * LoadNewImageFile reset it to 1, so once raised it stays 2 for later pages of the same
     * source.
     */
    private int    mSampleSize;
    /**
     * 2 when the page is wider than tall (a two-page spread), otherwise 1; set by calCartoonPage.
     */
    private int    mPageCnt = 1;

    /**
     * Full paths of the sibling folders of mPathName, sorted; current_dir_idx is the current
     * folder's position. Built only in folder mode.
     */
    private ArrayList<String> mDirList = new ArrayList<String>();
    private Integer current_dir_idx = 0;
    
    /**
     * Bare names of supported files directly in mPathName. In archive mode these are the
     * neighbouring files, which goNextPage walks to open the next archive.
     */
    private ArrayList<String> mFileList = new ArrayList<String>();
    private Integer current_file_idx = 0;

    private boolean mRightToLeft = false;
    /**
     * Enables both the flow slide and the page curl.
     */
    private boolean mTransAni = false;
    
    // side of a two-page spread shown: "a" or "b"
    private String mPageSide = ComicViewActivity.PAGE_SIDE_A;
    
    /**
     * When 1, makePageCurlFrontBitmap refuses to build a slice, so no curl runs; the value is also
     * saved with the reading record.
     */
    private int mInvertColor=0;
    
    private boolean mIsAchive = false;    
    private AcvFileMgr mAchiveMgr;    
    
    /**
     * Passed to and replaced by Utilities.showToast, so one toast object is reused.
     */
    private Toast mToast=null;    
    
    
    
    /**
     * The views are not attached yet, so a failed first decode can only report through toasts. In
     * archive mode a saved record resumes at its stored position and count, parsed from the
     * strings written by procDBRecentReadFile.
     */
    public ComicViewMgr(Context context, String pathName, String fileName) {    	
        mContext = context;
    	mPathName = pathName;
    	mFileName = fileName;    	
    	mSampleSize = 1;
    	
        if( Utilities.isAchiveFile(fileName) ) {
        	mIsAchive = true;
    		
        	if( ComicDBHelper.getCountZipTxtRecentFile(mContext, mPathName, mFileName) > 0) {
        		ReadFileInfo rrf = ComicDBHelper.getRecentFileInfo(mContext, mPathName, mFileName);
        		mAchiveMgr = new AcvFileMgr(mContext, mPathName, mFileName, Integer.parseInt(rrf.getmPosition()), Integer.parseInt(rrf.getmTotalCnt()));        		
        	}
        	else {
        		mAchiveMgr = new AcvFileMgr(mContext, mPathName, mFileName, 0, 0);        		
        	}
        	
        	// Archive mode lists only the archive's own folder, so mDirList stays empty and moving
        	// across folders is not possible.
        	makeCurrentDirFileList();
        }
        else {
        	bmpOptions = new BitmapFactory.Options();        
        
        	// This must run first: for a path without a slash it prepends "/" to mPathName, and
        	// makeCurrentDirFileList then lists that corrected path.
        	makeUpperDirList();
        	makeCurrentDirFileList();    
        }

        // Decoding is skipped for an empty source; mOriginBitmap stays null and the no-image views
        // are shown once they are set.
        if( getImageTotalCount() > 0 )
        	getDecodeBitmap();        
    }    
    
    
    /**
     * Saves the current position so the constructor can resume it next time.
     */
    public void statusPause() {
    	procDBRecentReadFile();
    }
    
    
    /**
     * Releases every bitmap this class holds or has handed to the views, plus the archive manager.
     * bmpOptions is nulled; getDecodeBitmap recreates it if it is called again.
     */
    public void finishApp() {
    	Utilities.recycleBitmap(mOriginBitmap);
        Utilities.recycleBitmap(mPCFrontBitmap);
        Utilities.recycleBitmap(mPCBackBitmap);

    	if( mAchiveMgr != null ) 
    		mAchiveMgr.DestroyAcvFileMgr();
    	
    	Utilities.recycleBitmap(mMatrixImage);
        Utilities.recycleBitmap(mFlowImage);
        Utilities.recycleBitmap(mTransImageView);
        
        bmpOptions = null;
    	
    	System.gc();
    }
    
    
    /**
     * Fills mDirList with the subfolders of mPathName's parent and finds the current folder among
     * them. Example: "/sdcard/comics/vol2" gives dirPos 14, parent "/sdcard/comics" and name
     * "vol2"; a parent holding vol1, vol2 and vol3 yields three full paths and current_dir_idx 1.
     */
    private void makeUpperDirList() {
        int pushIdx = 0;
        int dirPos = mPathName.lastIndexOf("/");
        ArrayList<String> local_dirList = new ArrayList<String>();
         
        // path without any slash: treat it as located under the root
        if( dirPos == -1 ) {
        	// Example: "comics" becomes "/comics", so the parent is "" (listed as "/") and the
        	// name is "comics".
        	dirPos=0;
        	mPathName = "/" + mPathName;
        }

        current_dir_idx = 0;
        String upperDirPath = mPathName.substring(0, dirPos);
        String currDirName = mPathName.substring(dirPos+1, mPathName.length());
        
        File directory = new File(upperDirPath+"/");
        String dirList[] = directory.list();
        
        // An unreadable or empty parent returns early and leaves mDirList as it was.
        if(dirList == null || dirList.length == 0) {
        	return;
        }
        else {
            Arrays.sort(dirList); 
            
            for(int i=0; i<dirList.length; i++) {
                File file = new File(upperDirPath+"/" +dirList[i]);
                
                if(file.isDirectory()) {
                	local_dirList.add(pushIdx, dirList[i]);
                	pushIdx++;
                }
            }
            
            // mDirList is replaced only when the parent holds at least one folder.
            if(local_dirList.size()>0) {
            	mDirList.removeAll(mDirList);

                // The final order is whatever Utilities.quickSort produces; its index bounds are
                // inclusive, hence size-1.
                Utilities.quickSort(local_dirList, 0, local_dirList.size()-1);
                
                for(int i=0; i<local_dirList.size(); i++) {
                	mDirList.add(upperDirPath+"/"+local_dirList.get(i));
		            
			        // If no sibling matches, current_dir_idx stays 0.
			        if( local_dirList.get(i).equals(currDirName) ) {
			        	current_dir_idx = i;
			        }
                }                
            }
        }   
    }    
    
    
    /**
     * Fills mFileList with the non-folder names in mPathName that Utilities.supportFileKind
     * accepts, sorted. It sets current_file_idx to the position of mFileName, or 0 if that name is
     * missing or null.
     */
    private void makeCurrentDirFileList() {
        int pushIdx = 0;
        ArrayList<String> local_fileList = new ArrayList<String>();
        
        File directory = new File(mPathName+"/");
        String dirList[] = directory.list();
        
    	// Reset before the early return, so an empty folder leaves the index at 0 while mFileList
    	// keeps its old contents.
    	current_file_idx = 0;
        if(dirList == null || dirList.length == 0) {
        	return;
        }
        else {
            Arrays.sort(dirList); 
            
            for(int i=0; i<dirList.length; i++) {
                File file = new File(mPathName+"/" +dirList[i]);
                
                if(file.isDirectory() == false)  {
                    	if(Utilities.supportFileKind(dirList[i])) {                    	
                    		local_fileList.add(pushIdx, dirList[i]); 
                    		pushIdx++;
                    	}
    
                }
            }
            
            if(local_fileList.size()>0) {
                mFileList.removeAll(mFileList);
            	
                Utilities.quickSort(local_fileList, 0, local_fileList.size()-1);
                // mFileList now refers to the new list; the removeAll above only empties the old
                // list object.
                mFileList = local_fileList;

                for(int i=0; i<mFileList.size(); i++) {			        
			        if( mFileList.get(i).equals(mFileName) ) {
			        	current_file_idx = i;
			        }
                }
            }
            
            // A null name comes from goNextPage entering a new folder; the first file is taken.
            // mFileList.get throws here if the list is empty.
            if( mFileName == null ) {
            	mFileName = mFileList.get(current_file_idx);
            }
        }
    }

    
    /**
     * Example: 1600x1200 gives 2 and 800x1200 gives 1; a square page counts as a single page.
     */
    private int calCartoonPage(int width, int height) {
    	if( width > height )
    		mPageCnt = 2;
    	else
    		mPageCnt = 1;
    	
    	return mPageCnt;
    }
    
    
    public int getCurrentPageCnt() {
    	return mPageCnt;
    }
    
    
    /**
     * Loads the current page into mOriginBitmap and returns true only when a bitmap is present
     * afterwards. Archive mode asks AcvFileMgr for the bitmap. Folder mode first reads only the
     * image bounds to choose a sample size, then decodes the file mPathName/mFileName.
     */
    public boolean getDecodeBitmap() {    	
    	boolean ret = false;

    	if( mIsAchive ) {
    		mOriginBitmap = mAchiveMgr.getAchiveBitmap();    		    		    		
    		if( mOriginBitmap == null ) {
    			if( mAchiveMgr.getCurrntIndex() + 1 < mAchiveMgr.getTotalCount()) {
    				// not out of memory, the image itself is damaged
	    			Toast.makeText(mContext, R.string.msg_last_page, Toast.LENGTH_SHORT).show();
	    			return ret;
    			}
    			else if(mNoImageMsg_1 == null){
    				Toast.makeText(mContext, R.string.msg_outofmemory, Toast.LENGTH_SHORT).show();
    				return ret;
    			}else {
        			mNoImageMsg_1.setText(mContext.getString(R.string.msg_outofmemory));
        			mNoImageMsg_1.setVisibility(View.VISIBLE);    				
    			}
    			
    		}    		
    	}
    	else {
    		Bitmap tempBmp=null;
    		
    	    // Needed after finishApp nulled it, or when LoadNewImageFile switched from an archive
    	    // to a folder and no options were ever created.
    	    if( bmpOptions == null )
    	    	bmpOptions = new BitmapFactory.Options();
    	    
    		// set JustBounds true for getting image file size without memory allocation    		
    	    bmpOptions.inJustDecodeBounds = true;
    	    BitmapFactory.decodeFile(mPathName+"/"+mFileName, bmpOptions);
    	    
	    	// Either dimension over the Utilities limits, or a file larger than
	    	// MAX_IMAGE_SIZE_2MB, selects half-size decoding. Example: a 3000x4000 page decodes to
	    	// about 1500x2000. Otherwise the previous mSampleSize is kept, not reset.
	    	if( bmpOptions.outWidth > Utilities.MAX_IMAGE_WIDTH || bmpOptions.outHeight > Utilities.MAX_IMAGE_HEIGHT )
	    		mSampleSize = 2;
	    	else {
			    File file = new File(mPathName+"/"+mFileName);
			    if(file.length() > Utilities.MAX_IMAGE_SIZE_2MB)
			    	mSampleSize = 2;
	    	}
	    	
	    	bmpOptions.inSampleSize = mSampleSize;
	    	bmpOptions.inJustDecodeBounds = false;
	    	bmpOptions.inPurgeable = true;
	    	bmpOptions.inDither = true;
    	    
    	    // The body runs once: every path either returns or reaches the break.
    	    while(true) {
		    	try {
		    		tempBmp = BitmapFactory.decodeFile(mPathName+"/"+mFileName, bmpOptions);
		    		// A file that cannot be decoded leaves current_file_idx on it and returns false,
		    		// so the next move goes on to the file beside it.
		    		if( tempBmp == null ) {
		    			Utilities.recycleBitmap(tempBmp);
		    			tempBmp = null;
		    			return ret;
		    		}
		    		else {
		    			// The old page is released only after the new one decoded, so a failed
		    			// decode leaves the previous bitmap in place.
		    			Utilities.recycleBitmap(mOriginBitmap);
		    			mOriginBitmap = tempBmp;
		    		}
			    	    
		    	} 
		    	catch (OutOfMemoryError e) {	
		    		if( tempBmp != null )
		    			Utilities.recycleBitmap(tempBmp);
		    		
		    		// lower the quality first, then move to the next img file if out of memory
		    		if( mSampleSize == 1 ) {
		    			mSampleSize = 2;
		    		}
		    		else {
		    			current_file_idx++;
		    		}
		    		return ret;
		    	}    	
    	    	break;
    	    }	    
    	}

	    // mPageCnt is refreshed only when a bitmap exists, so it keeps describing the last decoded
	    // page.
	    if( mOriginBitmap != null ) {
	    	calCartoonPage(mOriginBitmap.getWidth(), mOriginBitmap.getHeight());
	    	ret = true;
	    }   
    	
    	return ret;
    }
    
    
    /**
     * Same bitmap as getOriginalBitmap.
     */
    public Bitmap getOriginDisplayBitmap() {
    	return mOriginBitmap;
    }
    
    
    /**
     * Moves forward one page and returns true when the new page was decoded and shown. At the end
     * of an archive it opens the next file in mFileList. At the end of a folder it enters the next
     * sibling folder, but only if that folder holds a supported image. Otherwise it steps one
     * entry or file.
     */
    public boolean goNextPage() {
    	boolean bGetbmpOK = false;
    	
    	if( mIsAchive )  {
    		// mNoImageMsg_1 must already be set; archive mode dereferences it unguarded.
    		if( mNoImageMsg_1.getVisibility() == View.VISIBLE )
    			mNoImageMsg_1.setVisibility(View.GONE);

        	// Last Page!!!
    		if( mAchiveMgr.getCurrntIndex() + 1 == mAchiveMgr.getTotalCount() ) {
        		// All files finished!!
    			if( current_file_idx + 1 == mFileList.size() ) {
    				mToast = Utilities.showToast(mContext, mToast, 
    							mContext.getString(R.string.msg_last_page), false);
    				return false;
    			}
        		else {
        			// The front slice must be cut before getDecodeBitmap replaces mOriginBitmap,
        			// since it shows the page being left.
        			bGetbmpOK = makePageCurlFrontBitmap(GO_NEXT);
        			
    				// The archive manager switches first; the index and mFileName follow so they
    				// name the newly opened archive.
    				mAchiveMgr.goNextAchiveFile(mFileList.get(current_file_idx + 1));    					
    		        current_file_idx++;
    		        
    		        // set mFileName to next zip, rar file
    		        mFileName = mFileList.get(current_file_idx);
    		        
    		        // for no image files 
    		        if( getImageTotalCount() <= 0 ) {
    					mMatrixImage.setVisibility(View.INVISIBLE);
    					mFlowImage.setVisibility(View.INVISIBLE);
    					mPageIndex.setVisibility(View.INVISIBLE);    						        	

    					mNoImageMsg_2.setText(mFileName);
    					mNoImageMsg_2.setSelected(true);
    					mNoImageMsg_1.setVisibility(View.VISIBLE);
    					mNoImageMsg_2.setVisibility(View.VISIBLE);
    	        		
    					return false;
    		        }    		        	

        			if( getDecodeBitmap() == false) 
        				return false;
        			else {
    					// The view's previous image is released through Utilities.recycleBitmap
    					// before setNewImageBMP; every successful move uses this same pair.
    					Utilities.recycleBitmap(mMatrixImage);
        				mMatrixImage.setNewImageBMP();
        			}
        			
        			// The curl runs only if both slices exist. When the back slice fails, the
        			// front one is recycled so no slice is kept.
        			if( bGetbmpOK == true ) {
        				boolean ret_cul = makePageCurlBackBitmap(GO_NEXT);
        				if( ret_cul == true ) {
        					startFlipAnimation(GO_NEXT);
        				}
        				else {
    	    				Utilities.recycleBitmap(mPCFrontBitmap);
        				}
        			}    			
        			
        			// delete db row for the previous archive file
        			ComicDBHelper.deleteRecentReadFile(mContext, mPathName, mFileList.get(current_file_idx-1));
        			// Example: moving from "a.zip" to "b.zip" removes the record of "a.zip" and
        			// toasts "b.zip".
        			Toast.makeText(mContext, mFileName, Toast.LENGTH_LONG).show();
        		}
    		}
        	else {
    			bGetbmpOK = makePageCurlFrontBitmap(GO_NEXT);
        		if( mAchiveMgr.getNextBitmap() == false ) 
        			return false;
        		else {
        			if( getDecodeBitmap() == false )
        				return false;
        			else {
    					Utilities.recycleBitmap(mMatrixImage);
        				mMatrixImage.setNewImageBMP();
        			}

        			if( bGetbmpOK == true ) {
        				boolean ret_cul = makePageCurlBackBitmap(GO_NEXT);
        				if( ret_cul == true )
        					startFlipAnimation(GO_NEXT);
        				else {
        					Utilities.recycleBitmap(mPCFrontBitmap);
        				}
        			}
        		}        		
        	}
    	}
    	else {    
    		
	    	if( current_file_idx + 1 == mFileList.size() ) {
	    		if( current_dir_idx + 1 == mDirList.size() ) {
	    			mToast = Utilities.showToast(mContext, mToast, 
	    							mContext.getString(R.string.msg_last_page), false);
	    			return false;
	    		}
	    		else {
	    			// check if there is at least one image file in next directory
	    	        File directory = new File(mDirList.get(current_dir_idx + 1));
	        	    String dirList[] = directory.list();
	        	    boolean flag = false;
	        	    
	        	    if( dirList!=null) {
	            	    for(int i=0; i<dirList.length; i++) {
	            	        if(Utilities.supportImageType(dirList[i])) {
	            	        	flag = true;
	            	        	break;
	            	        }
	            	    }
	            	    	
	        	    }
	    	    
	        	    if( flag == false ) {
		    			mToast = Utilities.showToast(mContext, mToast, 
								mContext.getString(R.string.msg_last_page), false);
	        	    	return false;
	        	    }
	        	    
	        	    
	        	    // delete db row for previous folder before go next folder; it is kept by path alone
        			ComicDBHelper.deleteRecentReadFile(mContext, mPathName, null);
	    			
	    			// A null mFileName makes makeCurrentDirFileList pick the first file of the new
	    			// folder.
	    			mPathName = mDirList.get(current_dir_idx + 1);	
			        current_dir_idx++;
			        mFileName = null;
			        
			        makeCurrentDirFileList();
			        // makeCurrentDirFileList does not touch mOriginBitmap, so the front slice
			        // still comes from the last page of the previous folder.
			        bGetbmpOK = makePageCurlFrontBitmap(GO_NEXT);

	        		if( getDecodeBitmap() == false ) 
	        			return false;
	        		else {
    					Utilities.recycleBitmap(mMatrixImage);
	        			mMatrixImage.setNewImageBMP();
	        		}
	        		
	    			ComicDBHelper.deleteRecentReadFile(mContext, mPathName, mFileName);
        			
        			if( bGetbmpOK == true ) {
        				boolean ret_cul = makePageCurlBackBitmap(GO_NEXT);
        				if( ret_cul == true )
        					startFlipAnimation(GO_NEXT);
        				else {
        					Utilities.recycleBitmap(mPCFrontBitmap);
        				}
        			}
	        		
			    		// Toasts the last path segment; for example "/sdcard/comics/vol3" shows
			    		// "vol3".
			    		int dirPos = mDirList.get(current_dir_idx).lastIndexOf("/");
		    	        if( dirPos != -1 ) {
		    	        	String dirname = mDirList.get(current_dir_idx);
		    	        	dirname = dirname.substring(dirPos+1, dirname.length());
		    	        	Toast.makeText(mContext, dirname, Toast.LENGTH_LONG).show();
		    	        }	        		
	    		}
    		}
	    	else {
	    			mFileName = mFileList.get(current_file_idx + 1);
			        current_file_idx++;
			        bGetbmpOK = makePageCurlFrontBitmap(GO_NEXT);

	        		if( getDecodeBitmap() == false )
	        			return false;
	        		else {
    					Utilities.recycleBitmap(mMatrixImage);
	        			mMatrixImage.setNewImageBMP();	        			
	        		}
	        		
	        		// make curl animation here
	        		if( bGetbmpOK == true ) {
	        			boolean ret_cul = makePageCurlBackBitmap(GO_NEXT);
	        			if( ret_cul ==true )
	        				startFlipAnimation(GO_NEXT);
	        			else {
	        				Utilities.recycleBitmap(mPCFrontBitmap);
	    				}
	        		}        		
	    	}        	
    	}
    	
    	// A forward move always starts on side a of a spread.
    	mPageSide = ComicViewActivity.PAGE_SIDE_A;
		setPageIndexString(mPageSide);
    	
    	return true;
    }


    /**
     * Moves back one entry or file and returns true on success. Unlike goNextPage it never crosses
     * into a previous archive or folder; at index 0 it shows the first-page toast.
     */
    public boolean goPrevPage() {
    	boolean bGetbmpOK = false;
    	
    	if( mIsAchive ) {
    	
	    	if( mAchiveMgr.getCurrntIndex() == 0 ) {        		
    			mToast = Utilities.showToast(mContext, mToast,
    							mContext.getString(R.string.msg_first_page), false);
    			return false;
        	}
	    	else {
    			bGetbmpOK = makePageCurlFrontBitmap(GO_PREV);
    			
	    		if( mAchiveMgr.getPrevBitmap() == false )
	    			return false;
	    		else {
	    			if( getDecodeBitmap() == false )
	    				return false;
	    			else {
    					Utilities.recycleBitmap(mMatrixImage);
	    				mMatrixImage.setNewImageBMP();
	    			}
	    				
        			if( bGetbmpOK == true ) {
        				boolean ret_cul = makePageCurlBackBitmap(GO_PREV);
        				if( ret_cul == true )
        					startFlipAnimation(GO_PREV);
        				else {
	    					Utilities.recycleBitmap(mPCFrontBitmap);
	    				}
        			}	    		
	    		}
        	}      		
    	}
    	else {
    		if( current_file_idx == 0 ) {
    			mToast = Utilities.showToast(mContext, mToast,
    							mContext.getString(R.string.msg_first_page), false);
    			return false;
    		}
    		else {
		        mFileName = mFileList.get(current_file_idx - 1);
		        current_file_idx--;
		        bGetbmpOK = makePageCurlFrontBitmap(GO_PREV);
	        	
        		if( getDecodeBitmap() == false ) 
        			return false;
        		else {
    					Utilities.recycleBitmap(mMatrixImage);
	        			mMatrixImage.setNewImageBMP();
        		}
        		
        		if( bGetbmpOK == true ) {
        			boolean ret_cul = makePageCurlBackBitmap(GO_PREV);
        			if( ret_cul == true )
        				startFlipAnimation(GO_PREV);
        			else {
    					Utilities.recycleBitmap(mPCFrontBitmap);
    				}
        		}
    		}
    	}
    	
    	// A backward move starts on side b, the second half of a spread reached from its far end.
    	mPageSide = ComicViewActivity.PAGE_SIDE_B;
    	setPageIndexString(mPageSide);
    	
    	return true;
    }
    
    
    /**
     * Hidden at once when the source has no images.
     */
    public void setMatrixImageView(MatrixImageView view) {
    	mMatrixImage = view;
    	if( getImageTotalCount() == 0 )
			mMatrixImage.setVisibility(View.INVISIBLE);
    }
    
    
    /**
     * The flow and curl views start hidden and are shown only while their animations run.
     */
    public void setFlowImageView(FlowImageView view) {
    	mFlowImage = view;
    	mFlowImage.setVisibility(View.INVISIBLE);
    }
    
    
    public void setTransImageView(TransImageView view) {
    	mTransImageView = view;    	
    	mTransImageView.setVisibility(View.INVISIBLE);
    }

    
    public void setPageIndexTextView(TextView view) {
    	mPageIndex = view;    
    	
    	if( getImageTotalCount() == 0 ) 
    		mPageIndex.setVisibility(View.INVISIBLE);    	
    	
    }

    
    /**
     * Archive mode sets the quality label at once from the archive manager's sample size; folder
     * mode gets it from setPageIndexString.
     */
    public void setResolutionTextView(TextView view) {
    	mResolutionText = view;
    	if( mIsAchive )
    	{
    		if( mAchiveMgr.getSampleSize() == 1 )
    			mResolutionText.setText("Quality:High");
    		else
    			mResolutionText.setText("Quality:Low");
    	}
    }
    

    /**
     * For an empty source, the file name goes into the second view and both become visible.
     */
    public void setNoImageTextView(TextView view_1, TextView view_2) {
    	mNoImageMsg_1 = view_1;
    	mNoImageMsg_2 = view_2;
    	
    	if( getImageTotalCount() == 0 ) {
			mNoImageMsg_2.setText(mFileName);
			mNoImageMsg_2.setSelected(true);
			mNoImageMsg_1.setVisibility(View.VISIBLE);
			mNoImageMsg_2.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * Slides the current page in the FlowImageView towards moveTargetPos, with a speed derived
     * from the page view's width; it does nothing unless mTransAni is on. Target 0 selects side a
     * when reading left to right and side b when right to left, and the other target swaps them.
     */
    public void flowNextPageMove(int moveTargetPos, float[] value) {
    	if(mTransAni == true) {
	    	if( mOriginBitmap == null) {
	    		Toast.makeText(mContext, R.string.msg_not_load_next_page, Toast.LENGTH_SHORT).show();    		
	    	}
	    	else if( mOriginBitmap.isRecycled() == true ) {
	    		Toast.makeText(mContext, R.string.msg_not_load_next_page, Toast.LENGTH_SHORT).show();
	    	}
	    	else {
	    		mFlowImage.setImageBitmap(mOriginBitmap);
				
	    		int culSpeed = Utilities.getAniSpeed(mMatrixImage.getWidth());
	    		mFlowImage.openFlowImageView(value, moveTargetPos, culSpeed);            		
	    		mMatrixImage.setVisibility(View.INVISIBLE);
	    		
	    		if(moveTargetPos == 0) {
	    			if(mRightToLeft == true)  mPageSide = ComicViewActivity.PAGE_SIDE_B;
	    			else                     mPageSide = ComicViewActivity.PAGE_SIDE_A;
	    		}
	    		else {
	    			if(mRightToLeft == true)  mPageSide = ComicViewActivity.PAGE_SIDE_A;
	    			else                     mPageSide = ComicViewActivity.PAGE_SIDE_B;
	    		}
	    		
				setPageIndexString(mPageSide);
	    	}
    	}
    }
    
    
    /**
     * Undoes the visibility swap made by flowNextPageMove.
     */
    public void flowImageViewMoveEnd() {
		mMatrixImage.setVisibility(View.VISIBLE);
		mFlowImage.setVisibility(View.INVISIBLE);	    	
    }
    
    
    /**
     * Writes the current position, total, colour mode and date to the recent-files table. Folder
     * records are looked up by path alone, archive records by path and file name, so there is one
     * record per folder or per archive.
     */
    private void procDBRecentReadFile() {
		ReadFileInfo rrf = new ReadFileInfo();                          							
		rrf.setmPathName(mPathName);
		rrf.setmFileName(mFileName);
		rrf.setmInvert_color(mInvertColor);
		Log.e(TAG, "procDBRecentReadFile - mInvertColor : " + mInvertColor);
		if( mIsAchive ) {
			Integer current_idx = mAchiveMgr.getCurrntIndex();
			rrf.setmPosition(current_idx.toString());            				
			Integer total_cnt = mAchiveMgr.getTotalCount();
			rrf.setmTotalCnt(total_cnt.toString());
		}
		else {
			// Positions are stored as strings; the constructor reads them back with
			// Integer.parseInt.
			rrf.setmPosition(current_file_idx.toString());  
			Integer totalCnt = mFileList.size();
			rrf.setmTotalCnt(totalCnt.toString());
		}

		rrf.setmReadDate(Utilities.getCurrentDate(true));
		
		int rowCnt;
		if( mIsAchive )
			rowCnt = ComicDBHelper.getCountZipTxtRecentFile(mContext, mPathName, mFileName);
		else
			rowCnt = ComicDBHelper.getCountImgRecentFile(mContext, mPathName);
		
		// Updates the existing record, otherwise inserts a new one.
		if( rowCnt > 0 ) {
			if( mIsAchive )
				ComicDBHelper.updateZipTxtFileRecentReadFile(mContext, rrf);
			else
				ComicDBHelper.updateImgFileRecentReadFile(mContext, rrf);
		}
		else {
			ComicDBHelper.addRecentRead(mContext, rrf);                    			
		}
    }
    
    
    /**
     * Requires mMatrixImage and mPageIndex to be set; the label is rebuilt because its arrows
     * depend on the direction.
     */
    public void setReadRightToLeft(boolean val) {
    	mRightToLeft = val;
    	mMatrixImage.setReadRightToLeft(mRightToLeft);
	    	
		setPageIndexString(mPageSide);
    }
    
    
    public void setTransAnimation(boolean val) {
    	mTransAni = val;
    }
    
    
    /**
     * Builds the page label. Example: left to right, folder index 4 of 20 and side "a" of a spread
     * gives " 5-a(20)  ▷▷▷ ". A single page read right to left gives "◁◁◁  5(20) ". The label also
     * shows the quality from the active sample size.
     */
    public void setPageIndexString(String ab_str) {
		mPageSide = ab_str;
		String page_div="-"+ab_str;
		if( mPageCnt==1 )
			page_div="";
		
		String page_index_str="";
		if( mRightToLeft == true )
			page_index_str="◁◁◁  ";
		else
			page_index_str=" ";

		if( mIsAchive ) {
			page_index_str += (mAchiveMgr.getCurrntIndex() + 1);
		}
		else { 
			page_index_str += (current_file_idx + 1);
		}
		
		page_index_str += page_div+"("+getImageTotalCount()+")";
		
		if( mRightToLeft == false )
			page_index_str += "  ▷▷▷";
		
		page_index_str+=" ";

		mPageIndex.setText(page_index_str);

		if( mResolutionText != null ) {
			int resol;
			
			if( mIsAchive )
				resol = mAchiveMgr.getSampleSize();
			else
				resol = mSampleSize;
			
			if( resol == 1 )
				mResolutionText.setText("Quality:High");
			else
				mResolutionText.setText("Quality:Low");
		}

    }


    /**
     * Archive mode counts the archive's entries; folder mode counts the files accepted by
     * supportFileKind.
     */
    public Integer getImageTotalCount() {
    	return (mIsAchive ? mAchiveMgr.getTotalCount() : mFileList.size());
    }
    
    
    /**
     * Jumps straight to a page. In folder mode index must lie in 0..size-1 or mFileList.get
     * throws. The view is refreshed even if decoding fails, because the result is ignored.
     */
    public void setMovePageIndex(Integer index) {
		if( mIsAchive ) {			
			mAchiveMgr.setNewAchiveFileIndex(index);							
		}
		else {		
			current_file_idx = index;
			mFileName = mFileList.get(current_file_idx);
		}
		
		getDecodeBitmap();	    		    	
		// recycle previous bitmap and set new bitmap
		Utilities.recycleBitmap(mMatrixImage);
	    mMatrixImage.setNewImageBMP();
	    // request to refresh canvas
	    mMatrixImage.invalidate();
	    setPageIndexString(mPageSide);
    }
    
    
    /**
     * Switches to a new path and file, mirroring the constructor, and releases the previous
     * archive manager first. Returns false when the source has no images or the first decode
     * fails. mMatrixImage may be null here, so it is checked.
     */
    public boolean LoadNewImageFile(String path, String file) {
    	// set new file path    	
    	mPathName = path;
    	mFileName = file;
    	mSampleSize = 1;
    	// release previous archive manager
    	if( mAchiveMgr != null ) {
    		mAchiveMgr.DestroyAcvFileMgr();
    		mAchiveMgr = null;
		}
    	// check file type
        if( Utilities.isAchiveFile(file) ) {
            // *** make Acheive file browsing instance if file is achive type ***
        	mIsAchive = true;
    		
        	if( ComicDBHelper.getCountZipTxtRecentFile(mContext, mPathName, mFileName) > 0) {
        		ReadFileInfo rrf = ComicDBHelper.getRecentFileInfo(mContext, mPathName, mFileName);
        		mAchiveMgr = new AcvFileMgr(mContext, mPathName, mFileName, Integer.parseInt(rrf.getmPosition()), Integer.parseInt(rrf.getmTotalCnt()));        		
        	}
        	else {
        		mAchiveMgr = new AcvFileMgr(mContext, mPathName, mFileName, 0, 0);        		
        	}
        	
        	makeCurrentDirFileList();
        }
        else {
            // *** make current directory instance if folder browsing type ***
        	mIsAchive = false;
    		
        	makeUpperDirList();
        	makeCurrentDirFileList();    
        }
        
        boolean ret = true;        

        if( getImageTotalCount() > 0 ) {        
	        if( getDecodeBitmap() == false ) 
	        	ret = false;
	        else {
		        if( mMatrixImage != null ) {
					// recycle previous bitmap and set new bitmap
					Utilities.recycleBitmap(mMatrixImage);
				    mMatrixImage.setNewImageBMP();
				    // request to refresh canvas
				    mMatrixImage.invalidate();
		        }    
	        }
        }
        else {
        	ret = false;
        }
        
        return ret;        
    }
    
    
    public Bitmap getOriginalBitmap() {
    	return mOriginBitmap;
    }
    
    
    public String getCurrentFileName() {
    	return mFileName;
    }
    
    
    /**
     * Returns the last path segment, for example "vol2" from "/sdcard/comics/vol2"; with no slash,
     * the whole path.
     */
    public String getCurrentFolderName() {
		int index = mPathName.lastIndexOf("/");		
		String folderName = mPathName.substring(index + 1, mPathName.length());
		
		return folderName;
    }
    
    
    ////////////////////////////////// In case of Page Curl Animation effect /////////////////////////////////////////////

    private boolean makePageCurlFrontBitmap(int nextORprev) {
    	// Builds the front curl slice from the current page and returns true when one exists. It
    	// gives up when animation is off, colours are inverted, Preference.getHardwareAccelator is
    	// false, the page is missing or recycled, the view is landscape, or the scaled page is
    	// taller than the view minus the ads area. A spread uses only the half being left: for
    	// next, the right half when reading left to right; for previous, the mirror.
    	boolean ret=false;

    	if( mTransAni == false )
    		return ret;

    	if( mInvertColor == 1 )
    		return ret;
    	
    	if( !Preference.getHardwareAccelator(mContext) )
    		return ret;
    	
    	if( mOriginBitmap == null )
			return ret;
		else if( mOriginBitmap.isRecycled() == true )
			return ret;
		
		int view_width = mMatrixImage.getWidth();
		int view_height = mMatrixImage.getHeight();
		int drawHeight = view_height-(int)mContext.getResources().getDimension(R.dimen.ads_area_height);
		
		// landscape view: no page curl effect 
		if( view_width > view_height ) 
			return ret;
		
		float[] value = mMatrixImage.getValueOfMatrix();
		int matrixHeight = (int)(value[Matrix.MSCALE_Y] * mOriginBitmap.getHeight());
		// scaled image taller than the drawing area: no page curl effect
		if( matrixHeight > drawHeight )
			return ret;
		 
		int img_height = (int)(mOriginBitmap.getHeight() * value[Matrix.MSCALE_Y]);
		
		Matrix matrix = new Matrix();				        		
		matrix.setValues(value);
			    
		// The previous front slice is released before a new one is made.
		Utilities.recycleBitmap(mPCFrontBitmap);
		
		if( img_height <= view_height ) {
	    	try {
	    		if( mPageCnt == 1 )
	    			mPCFrontBitmap = Bitmap.createBitmap(mOriginBitmap, 0, 0, mOriginBitmap.getWidth(), mOriginBitmap.getHeight(), matrix, false);
				else if( nextORprev == GO_NEXT ) {
					// Example: a 1600-wide spread gives halves starting at x 0 and x 800, each 800
					// wide.
					if( mRightToLeft == true ) 					
						mPCFrontBitmap = Bitmap.createBitmap(mOriginBitmap, 0, 0, mOriginBitmap.getWidth()/2, mOriginBitmap.getHeight(), matrix, false);
					else
						mPCFrontBitmap = Bitmap.createBitmap(mOriginBitmap, mOriginBitmap.getWidth()/2, 0, mOriginBitmap.getWidth()/2, mOriginBitmap.getHeight(), matrix, false);
				}
				else {
					if( mRightToLeft == true )
						mPCFrontBitmap = Bitmap.createBitmap(mOriginBitmap, mOriginBitmap.getWidth()/2, 0, mOriginBitmap.getWidth()/2, mOriginBitmap.getHeight(), matrix, false);
					else
						mPCFrontBitmap = Bitmap.createBitmap(mOriginBitmap, 0, 0, mOriginBitmap.getWidth()/2, mOriginBitmap.getHeight(), matrix, false);
						
				}
			} 
	    	catch (OutOfMemoryError e) {
				Log.e(TAG, "makePageCurlFrontBitmap - OutOfMemoryError");
	    		Utilities.recycleBitmap(mPCFrontBitmap);
	    		return ret;
			}
		}

		if( mPCFrontBitmap != null )
			ret = true;

		return ret;
    }
    

    /**
     * Builds the back curl slice from the newly decoded page and returns true when one exists. The
     * halves are mirrored from the front slice: going next left to right shows the left half of a
     * new spread. It skips the animation, colour and hardware gates, which the front slice already
     * applied, since the curl needs both.
     */
    private boolean makePageCurlBackBitmap(int nextORprev) {
    	boolean ret=false;

		if( mOriginBitmap == null )
			return ret;
		else if( mOriginBitmap.isRecycled() == true )
			return ret;
		
		int view_width = mMatrixImage.getWidth();
		int view_height = mMatrixImage.getHeight();
		int drawHeight = view_height-(int)mContext.getResources().getDimension(R.dimen.ads_area_height);
		
		// landscape view: no page curl effect 
		if( view_width > view_height ) 
			return ret;
		
		float[] value = mMatrixImage.getValueOfMatrix();			
				 
		int img_height = (int)(mOriginBitmap.getHeight() * value[Matrix.MSCALE_Y]);
		
		Utilities.recycleBitmap(mPCBackBitmap);
		mPCBackBitmap = null;
		Matrix matrix = new Matrix();		
		matrix.setValues(value);
			    
		if( img_height <= view_height ) {
	    	
			try {
				if( mPageCnt == 1 )
	    			mPCBackBitmap = Bitmap.createBitmap(mOriginBitmap, 0, 0, mOriginBitmap.getWidth(), mOriginBitmap.getHeight(), matrix, false);
				else if( nextORprev == GO_NEXT ) {
					if( mRightToLeft == true ) 					
						mPCBackBitmap = Bitmap.createBitmap(mOriginBitmap, mOriginBitmap.getWidth()/2, 0, mOriginBitmap.getWidth()/2, mOriginBitmap.getHeight(), matrix, false);
					else
						mPCBackBitmap = Bitmap.createBitmap(mOriginBitmap, 0, 0, mOriginBitmap.getWidth()/2, mOriginBitmap.getHeight(), matrix, false);
					
				}
				else {
					if( mRightToLeft == true )
						mPCBackBitmap = Bitmap.createBitmap(mOriginBitmap, 0, 0, mOriginBitmap.getWidth()/2, mOriginBitmap.getHeight(), matrix, false);
					else
						mPCBackBitmap = Bitmap.createBitmap(mOriginBitmap, mOriginBitmap.getWidth()/2, 0, mOriginBitmap.getWidth()/2, mOriginBitmap.getHeight(), matrix, false);
				}
				
			} 
			catch (OutOfMemoryError e) {
				Log.e(TAG, "makePageCurlBackBitmap - OutOfMemoryError");
				Utilities.recycleBitmap(mPCBackBitmap);
				return ret;
			}
			
			
		}

		if( mPCBackBitmap != null )
			ret = true;

		return ret;
    }
    
    
    /**
     * Starts the curl only when both slices exist. Reading left to right, next pages curl from the
     * right edge and previous pages from the left; right to left reverses this.
     */
    private void startFlipAnimation(int nextORprev) {
    	int click_area;
		
    	if( mPCFrontBitmap == null || mPCBackBitmap == null )
			return;
    	
		if( mRightToLeft == true ) {
			if( nextORprev == GO_NEXT )
				click_area=CLICK_LEFT;
			else
				click_area=CLICK_RIGHT;
		}
		else {
			if( nextORprev == GO_NEXT )
				click_area=CLICK_RIGHT;
			else
				click_area=CLICK_LEFT;
		}

		int culSpeed = Utilities.getAniSpeed(mMatrixImage.getWidth());
		
		mTransImageView.startTransImage(mPCFrontBitmap, mPCBackBitmap, click_area, culSpeed);
		mTransImageView.setVisibility(View.VISIBLE);
		mMatrixImage.setVisibility(View.INVISIBLE);
    }
    
    
    /**
     * Ends a curl by restoring the page view and releasing both slices.
     */
    public void endFlipAndTransAnimation() {
    	mMatrixImage.setVisibility(View.VISIBLE);
    	
    	mTransImageView.setVisibility(View.INVISIBLE);    	
    	mTransImageView.stopTransImage();
    	
    	Utilities.recycleBitmap(mPCFrontBitmap);
    	Utilities.recycleBitmap(mPCBackBitmap);
    }
    
    
    /**
     * Reads the "auto_flip" setting, false when unset.
     */
    public boolean isNowAutoFlip() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
    	boolean bAutoFlip = prefs.getBoolean("auto_flip", false);
    	
		return bAutoFlip;    	
    }
    
    
    /**
     * Schedules one automatic page turn after "auto_flip_sec" seconds; for example 5 gives 5000
     * ms. The seconds are kept in mAutoFilpSec so the runnable can reschedule itself.
     */
    public void StartAutoFlip() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	boolean bAutoFlip = prefs.getBoolean("auto_flip", false);
    	
    	if( bAutoFlip ) {
    		mAutoFilpSec = prefs.getInt("auto_flip_sec", Utilities.AUTOFLIP_DEFAULT_SEC);
    		mAutoFlipHandler.postDelayed(mAutoFlipRunnable, mAutoFilpSec * 1000);
    	}    	
    }
    
    
    /**
     * Cancels any pending automatic page turn; exceptions are swallowed.
     */
    public void removeCallbackAutoFlipHandler() {
		try {
			mAutoFlipHandler.removeCallbacks(mAutoFlipRunnable);
		}
		catch(Exception ex) {}
    }
    
    
    /**
     * Restarts the countdown from now, but only while auto flip is enabled.
     */
    public void resetAutoFlipHandler() {
    	if( isNowAutoFlip() ) {
    		removeCallbackAutoFlipHandler();
    		StartAutoFlip();
    	}    	
    }

    
    /**
     * Field initialisers run before the constructor body whatever their position; new Handler()
     * binds to the Looper of the thread that builds this object.
     */
    private int mAutoFilpSec = 0;
    private Handler mAutoFlipHandler = new Handler();
    
    /**
     * Turns one page through the view's click handler: right when "pref_read_direction" is "0",
     * left otherwise. It then reschedules itself, so it repeats until the callbacks are removed.
     * An exception from the click skips the reschedule and stops the chain.
     */
    private Runnable mAutoFlipRunnable = new Runnable() {		
		@Override
		public void run() {
			try {
				if( PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_read_direction", "0").equals("0") )
					mMatrixImage.clickRightButtonProc();
				else
					mMatrixImage.clickLeftButtonProc();
								
				mAutoFlipHandler.postDelayed(mAutoFlipRunnable, mAutoFilpSec * 1000);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Colour mode read by makePageCurlFrontBitmap and saved by procDBRecentReadFile.
	 */
	public int getmInvertColor() {
		return mInvertColor;
	}


	public void setmInvertColor(int mInvertColor) {
		this.mInvertColor = mInvertColor;
	}
	
	
}
