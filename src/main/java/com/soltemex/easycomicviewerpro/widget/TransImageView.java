/*
 * Slides two page bitmaps across the view side by side by one view width, so the incoming page
 * ends centered where the outgoing one was. startTransImage centers both bitmaps, puts one a view
 * width off screen and runs the first step. Each step moves both by the trans speed, clamped to
 * one width of travel, then redraws and queues the next step on the handler, which picks the
 * direction from the click area. When the travel is done, both bitmaps are recycled and the
 * ComicViewMgr is told the animation has ended.
 */
package com.soltemex.easycomicviewerpro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.soltemex.easycomicviewerpro.manager.ComicViewMgr;
import com.soltemex.easycomicviewerpro.utils.Utilities;

public class TransImageView extends ImageView {
	static final String TAG = "TransImageView";
	static final boolean mLog = false;

	Context	mContext;
	ComicViewMgr	mComicViewMgr	= null;
	int mDispWidth  = 0;
	
	/**
	 * Current and starting x of each bitmap; the start values fix where the one-width travel
	 * stops.
	 */
	private int		mFirstDrawXPos;
	private int 	mFirstDrawYPos;
	private int 	mSecondDrawXPos;
	private int 	mSecondDrawYPos;
	private int 	mFirstStartXPos;
	private int 	mSecondStartXPos;
	private int 	mClickArea;
	private int		mWidth;
	private int 	page_offset = 0;
	
	private int		mTransSpeed 	= 0;
	private Bitmap 	mFirstBmp;
	private Bitmap 	mSecondBmp;
	private TranseAnimationHandler 		mAnimationHandler;
	int 	mUpdateRate;

	public TransImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context; 
		mAnimationHandler	= new TranseAnimationHandler();
		mUpdateRate	= Utilities.ANI_UPDATE_TIME;
		setVisibility(View.INVISIBLE);	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if(mFirstBmp != null && !mFirstBmp.isRecycled()) {
			canvas.drawBitmap(mFirstBmp, mFirstDrawXPos, mFirstDrawYPos, null);
			
		}
		if(mSecondBmp != null && !mSecondBmp.isRecycled()) {
			canvas.drawBitmap(mSecondBmp, mSecondDrawXPos, mSecondDrawYPos, null);			
		}
		super.onDraw(canvas);	
	}

	public void setComicViewMgr(ComicViewMgr pcomicviewmgr) {
		this.mComicViewMgr	=	pcomicviewmgr;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Image draw position method
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private int calImageXPosition(Bitmap drawable) {
		int target_xpoint = 0;
		int width = getWidth();
		// Centers the bitmap: in a 1080 wide view an 800 wide bitmap gets 540 - 400 = 140, and a
		// bitmap wider than the view gets a negative x.
		target_xpoint = width/2 - drawable.getWidth()/2;
		return target_xpoint;
	}

	private int calImageYPosition(Bitmap drawable) {
		int target_ypoint = 0;
		int height = getHeight();
		int draw_height = height;
		target_ypoint = draw_height/2 - drawable.getHeight()/2;
		return target_ypoint;
	}
	

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Trans animation method
	//////////////////////////////////////////////////////////////////////////////////////////////

	public void startTransImage( Bitmap a, Bitmap b, int click_area, int trans_speed ) {
		
		setVisibility(View.VISIBLE);
		mTransSpeed = trans_speed;
		// Width is read here, so the view must already be laid out; with width 0 the first step
		// meets the end test at once and recycles both bitmaps.
		mWidth 		= getWidth();
		mClickArea  = click_area;
		
		// CLICK_RIGHT puts the second bitmap one width to the right and slides both left; any other
		// area puts b one width to the left and slides both right, so b always enters the screen.
		if ( mClickArea == ComicViewMgr.CLICK_RIGHT ) {
			mFirstBmp				= a;
			mSecondBmp			= b;				
			mFirstStartXPos		= mFirstDrawXPos	= calImageXPosition(mFirstBmp);
			mFirstDrawYPos		= calImageYPosition(mFirstBmp);
			// Example with width 1080 and both bitmaps 800 wide: first starts at 140 and second at
			// 1220, since page_offset is never changed in this class and adds 0. At speed 300 the
			// second goes 920, 620, 320, then clamps to 140, and the next step ends.
			mSecondStartXPos	= mSecondDrawXPos	= mWidth + calImageXPosition(mSecondBmp) + page_offset;
			mSecondDrawYPos		= calImageYPosition(mSecondBmp);		
			rightTransAnimationStep();
		} else {
			mFirstBmp				= b;		// reversed order
			mSecondBmp				= a;
			// Mirror case: with the same sizes b starts at -940 and a stays centered at 140; the
			// run ends once b reaches 140.
			mFirstStartXPos		= mFirstDrawXPos	= (mWidth * -1) + calImageXPosition(mFirstBmp) - page_offset;
			mFirstDrawYPos		= calImageYPosition(mFirstBmp);
			mSecondStartXPos	= mSecondDrawXPos	= calImageXPosition(mSecondBmp);
			mSecondDrawYPos		= calImageYPosition(mSecondBmp);		
			leftTransAnimationStep();
		}
		
	}
	
	public void stopTransImage() {
		// Hands both bitmaps to Utilities.recycleBitmap; onDraw skips any bitmap that is null or
		// recycled.
		Utilities.recycleBitmap(mFirstBmp);
		Utilities.recycleBitmap(mSecondBmp);
	}


	private void rightTransAnimationStep() {
		if ( mSecondDrawXPos <= (mSecondStartXPos - mWidth) ) {
			// The bitmaps given to startTransImage are recycled here, so the caller must not draw
			// them afterwards; the fields are cleared so onDraw skips them.
			mFirstBmp.recycle();
			mSecondBmp.recycle();
			mFirstBmp = null;
			mSecondBmp = null;
			mComicViewMgr.endFlipAndTransAnimation();
		} else {
			int xPos = mFirstDrawXPos - mTransSpeed;
			mFirstDrawXPos = xPos;
			// Clamping stops each bitmap exactly one width from its start, so the end test is met
			// on the following step.
			if( mFirstDrawXPos < mFirstStartXPos - mWidth ) mFirstDrawXPos = mFirstStartXPos - mWidth;
			
			xPos = mSecondDrawXPos - mTransSpeed;
			mSecondDrawXPos = xPos;
			if( mSecondDrawXPos < mSecondStartXPos - mWidth ) mSecondDrawXPos = mSecondStartXPos - mWidth;
			mAnimationHandler.sleep(mUpdateRate);
			this.invalidate();
		}		
	}
	
	private void leftTransAnimationStep() {
		if ( mFirstDrawXPos >= (mFirstStartXPos + mWidth) ) {
			mFirstBmp.recycle();
			mSecondBmp.recycle();
			mFirstBmp = null;
			mSecondBmp = null;
			mComicViewMgr.endFlipAndTransAnimation();
		} else {
			int xPos = mFirstDrawXPos + mTransSpeed;
			mFirstDrawXPos = xPos;
			if( mFirstDrawXPos > mFirstStartXPos + mWidth ) mFirstDrawXPos = mFirstStartXPos + mWidth;
			
			xPos = mSecondDrawXPos + mTransSpeed;
			mSecondDrawXPos = xPos;
			if( mSecondDrawXPos > mSecondStartXPos + mWidth ) mSecondDrawXPos = mSecondStartXPos + mWidth;
			
			mAnimationHandler.sleep(mUpdateRate);
			this.invalidate();
		}		
	}




	class TranseAnimationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Direction follows mClickArea as set by the latest startTransImage call.
			if( mClickArea == ComicViewMgr.CLICK_RIGHT) {
				rightTransAnimationStep();
			} else {
				leftTransAnimationStep();
			}
		}

		public void sleep(long delayMillis) {
			// Removing the pending message keeps a single step queued.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}	

}
