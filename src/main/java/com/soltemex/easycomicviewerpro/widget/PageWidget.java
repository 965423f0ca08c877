package com.soltemex.easycomicviewerpro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The text viewer's page view. It shows the current page bitmap and turns to the next one: with
 * the animation on, the leaving page (or, going back, the returning page) slides with the finger
 * and then finishes by itself; with it off, the next page shows at once. Every turn ends in
 * OnAnimationStopListener.onAnimationStop().
 */
public class PageWidget extends View {
	static final String TAG = "PageWidget";

	public interface OnAnimationStopListener {
		void onAnimationStop();
	}

	private int mWidth;
	private int mHeight;
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private boolean mIsAnimation = true;
	private OnAnimationStopListener mListener;

	/** True when the turn goes back: the touch started on the left part or volume up was pressed. */
	private boolean mDragToRight;
	private boolean mTurning;
	private float mTouchStartX;
	/** How far the sliding page has moved, 0 to mWidth. */
	private float mOffset;
	private int mUpdateRate = 10;
	private SlideHandler mSlideHandler = new SlideHandler();

	public PageWidget(Context context, int w, int h, OnAnimationStopListener listener) {
		super(context);
		mWidth = w;
		mHeight = h;
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		mCurPageBitmap = current;
		mNextPageBitmap = next;
	}

	public void setIsAnimation(boolean isAnimation) {
		mIsAnimation = isAnimation;
	}

	public void calcCornerXY(float x, float y) {
		mTouchStartX = x;
		mDragToRight = x < mWidth / 2f;
	}

	public boolean DragToRight() {
		return mDragToRight;
	}

	public boolean doTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTurn();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTurning && mIsAnimation) {
				float moved = mDragToRight ? event.getX() - mTouchStartX : mTouchStartX - event.getX();
				mOffset = Math.max(0, Math.min(mWidth, moved));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			finishTurn();
			break;
		}
		return true;
	}

	/** Turns the page for a volume key: down goes forward, up goes back. */
	public boolean keyEvent(Context context, int keyCode, KeyEvent event) {
		mDragToRight = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
		startTurn();
		finishTurn();
		return true;
	}

	/** Ends a running turn at once on the next page. */
	public void abortAnimation() {
		mSlideHandler.removeMessages(0);
		if (mTurning) endTurn();
	}

	private void startTurn() {
		mSlideHandler.removeMessages(0);
		mTurning = true;
		mOffset = 0;
	}

	private void finishTurn() {
		if (!mTurning) return;
		if (mIsAnimation) {
			slideStep();
		} else {
			endTurn();
		}
	}

	private void slideStep() {
		mOffset = Math.min(mWidth, mOffset + Math.max(1, mWidth / 8));
		invalidate();
		if (mOffset >= mWidth) endTurn();
		else mSlideHandler.sleep(mUpdateRate);
	}

	private void endTurn() {
		mTurning = false;
		mOffset = 0;
		mCurPageBitmap = mNextPageBitmap;
		invalidate();
		mListener.onAnimationStop();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null || mCurPageBitmap.isRecycled()) return;
		if (!mTurning || mNextPageBitmap == null || mNextPageBitmap.isRecycled()) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		} else if (mDragToRight) {
			// the previous page slides in from the left over the current one
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
			canvas.drawBitmap(mNextPageBitmap, mOffset - mWidth, 0, null);
		} else {
			// the current page slides out to the left and uncovers the next one
			canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
			canvas.drawBitmap(mCurPageBitmap, -mOffset, 0, null);
		}
	}

	class SlideHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			slideStep();
		}

		public void sleep(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
