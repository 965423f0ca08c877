package com.soltemex.easycomicviewerpro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.soltemex.easycomicviewerpro.ComicViewActivity;
import com.soltemex.easycomicviewerpro.manager.ComicViewMgr;
import com.soltemex.easycomicviewerpro.utils.Preference;

/**
 * The comic page view. It fits the manager's page bitmap to the view with an image matrix, reads
 * a two-page spread one half at a time, turns taps and the move buttons into page moves, and lets
 * a page larger than the view be dragged inside its edges.
 */
public class MatrixImageView extends ImageView {
	static final String TAG = "MatrixImageView";

	private ComicViewMgr mComicViewMgr = null;
	private Matrix mMatrix = new Matrix();
	private boolean mRightToLeft = false;
	/**
	 * True while the half of a spread that comes last in the reading direction is shown ("b");
	 * false for the first half ("a") and for single pages.
	 */
	private boolean mOnLastHalf = false;
	/** Set before goPrevPage so the page it brings in starts on its last half. */
	private boolean mEnterFromEnd = false;

	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragged;
	private final int mTouchSlop;

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setComicViewMgr(ComicViewMgr mgr) {
		mComicViewMgr = mgr;
	}

	public void setReadRightToLeft(boolean val) {
		if (mRightToLeft == val) return;
		mRightToLeft = val;
		fitScreenSize();
	}

	/**
	 * Shows the manager's new page, on its first half after a forward move or a jump and on its
	 * last half after a backward move, and labels that half.
	 */
	public void setNewImageBMP() {
		setImageBitmap(mComicViewMgr.getOriginDisplayBitmap());
		mOnLastHalf = mEnterFromEnd;
		mEnterFromEnd = false;
		fitScreenSize();
		mComicViewMgr.setPageIndexString(mOnLastHalf ? ComicViewActivity.PAGE_SIDE_B : ComicViewActivity.PAGE_SIDE_A);
	}

	/** Puts the page back on the side where reading starts. */
	public void setInitImageXPos() {
		mOnLastHalf = false;
		placeHalf();
	}

	public float[] getValueOfMatrix() {
		float[] value = new float[9];
		mMatrix.getValues(value);
		return value;
	}

	private Bitmap getPageBitmap() {
		Drawable d = getDrawable();
		if (!(d instanceof BitmapDrawable)) return null;
		Bitmap bmp = ((BitmapDrawable) d).getBitmap();
		return (bmp == null || bmp.isRecycled()) ? null : bmp;
	}

	private boolean isSpread() {
		Bitmap bmp = getPageBitmap();
		return bmp != null && mComicViewMgr != null && mComicViewMgr.getCurrentPageCnt() == 2
				&& bmp.getWidth() * getScale() > getWidth();
	}

	private float getScale() {
		float[] value = getValueOfMatrix();
		return value[Matrix.MSCALE_X];
	}

	/**
	 * Scales and places the page: the whole page (for a spread, the whole half) when
	 * pref_set_fit_screen is on, or its width to the view's width when it is off. A spread is then
	 * placed on its current half.
	 */
	public void fitScreenSize() {
		Bitmap bmp = getPageBitmap();
		int vw = getWidth();
		int vh = getHeight();
		if (bmp == null || vw == 0 || vh == 0) return;

		float bw = bmp.getWidth();
		float bh = bmp.getHeight();
		float scale;
		float fitW = (mComicViewMgr != null && mComicViewMgr.getCurrentPageCnt() == 2) ? bw / 2 : bw;
		if (Preference.getPrefFitScreen(getContext())) {
			scale = Math.min(vw / fitW, vh / bh);
		} else {
			scale = vw / fitW;
		}
		mMatrix.reset();
		mMatrix.setScale(scale, scale);
		float x = (vw - bw * scale) / 2;
		float y = Math.max((vh - bh * scale) / 2, 0);
		mMatrix.postTranslate(x, y);
		setImageMatrix(mMatrix);
		placeHalf();
	}

	/** Moves a spread sideways to the half that mOnLastHalf names. */
	private void placeHalf() {
		if (!isSpread()) return;
		boolean leftHalf = (mOnLastHalf == mRightToLeft);
		setTransX(leftHalf ? 0 : getRightEdgeX());
	}

	private int getRightEdgeX() {
		return (int) (getWidth() - getPageBitmap().getWidth() * getScale());
	}

	private void setTransX(float x) {
		float[] value = getValueOfMatrix();
		value[Matrix.MTRANS_X] = x;
		mMatrix.setValues(value);
		setImageMatrix(mMatrix);
		invalidate();
	}

	/** A right tap: forward in left-to-right reading, back in right-to-left reading. */
	public void clickRightButtonProc() {
		if (mRightToLeft) goBackward();
		else goForward();
	}

	/** A left tap: back in left-to-right reading, forward in right-to-left reading. */
	public void clickLeftButtonProc() {
		if (mRightToLeft) goForward();
		else goBackward();
	}

	private void goForward() {
		if (isSpread() && !mOnLastHalf) {
			moveToHalf(true);
		} else {
			mEnterFromEnd = false;
			mComicViewMgr.goNextPage();
		}
	}

	private void goBackward() {
		if (isSpread() && mOnLastHalf) {
			moveToHalf(false);
		} else {
			mEnterFromEnd = true;
			mComicViewMgr.goPrevPage();
			mEnterFromEnd = false;
		}
	}

	/**
	 * Shows the other half of a spread: slid by the manager's FlowImageView when the animation is
	 * on, at once otherwise. Target 0 is the left edge, the other target the right edge.
	 */
	private void moveToHalf(boolean lastHalf) {
		boolean leftHalf = (lastHalf == mRightToLeft);
		int targetX = leftHalf ? 0 : getRightEdgeX();
		float[] value = getValueOfMatrix();
		mOnLastHalf = lastHalf;
		setTransX(targetX);
		if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_set_animation", true)) {
			mComicViewMgr.flowNextPageMove(targetX, value);
		} else {
			mComicViewMgr.setPageIndexString(lastHalf ? ComicViewActivity.PAGE_SIDE_B : ComicViewActivity.PAGE_SIDE_A);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitScreenSize();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mComicViewMgr == null) return super.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mDragged = true;
			}
			if (mDragged) {
				dragBy(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragged) {
				if (event.getX() < getWidth() / 2f) clickLeftButtonProc();
				else clickRightButtonProc();
			}
			break;
		}
		return true;
	}

	/** Moves a page that is larger than the view, keeping its edges outside the view's. */
	private void dragBy(float dx, float dy) {
		Bitmap bmp = getPageBitmap();
		if (bmp == null) return;
		float[] value = getValueOfMatrix();
		float sw = bmp.getWidth() * value[Matrix.MSCALE_X];
		float sh = bmp.getHeight() * value[Matrix.MSCALE_Y];
		if (sw > getWidth()) {
			value[Matrix.MTRANS_X] = Math.min(0, Math.max(getWidth() - sw, value[Matrix.MTRANS_X] + dx));
		}
		if (sh > getHeight()) {
			value[Matrix.MTRANS_Y] = Math.min(0, Math.max(getHeight() - sh, value[Matrix.MTRANS_Y] + dy));
		}
		mMatrix.setValues(value);
		setImageMatrix(mMatrix);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmp = getPageBitmap();
		if (bmp == null) return;
		if (mComicViewMgr != null && mComicViewMgr.getmInvertColor() == 1) {
			// each colour channel becomes 255 minus its value, alpha is kept
			ColorMatrix colorMatrix = new ColorMatrix(new float[] { -1.0f, 0, 0, 0, 255,
					0, -1.0f, 0, 0, 255,
					0, 0, -1.0f, 0, 255,
					0, 0, 0, 1.0f, 0 });
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			canvas.drawBitmap(bmp, mMatrix, paint);
		} else {
			super.onDraw(canvas);
		}
	}
}
