/*
 * Slides a comic page bitmap horizontally into place. The caller wires in a ComicViewMgr.
 * openFlowImageView then loads a full image matrix, shows the view and runs the first step. Each
 * step moves only the matrix x translation by the flow speed toward the target, redraws and queues
 * the next step on the handler. When the target is reached, the manager is told the move has
 * ended. onDraw fetches the manager's current bitmap on every frame and draws it either normally
 * or color-inverted.
 */
package com.soltemex.easycomicviewerpro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.soltemex.easycomicviewerpro.manager.ComicViewMgr;
import com.soltemex.easycomicviewerpro.utils.Utilities;

public class FlowImageView extends ImageView {
	static final String TAG = "FlowImageView";
	
	
	ComicViewMgr	mComicViewMgr	= null;

	private Matrix 	mMatrix		= new Matrix();
	int 			mDispWidth		= 0;
	private int		mFlowSpeed 		= 0;
	private FlipAnimationHandler 	mAnimationHandler = new FlipAnimationHandler();
	int					mUpdateRate 	= Utilities.ANI_UPDATE_TIME; //move rate(ms)
	int		mAniTargetPos	= 0;
	int 	mDrawXPos 		= 0;
	int 	mDrawYPos 		= 0;
	
	public FlowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// MATRIX scale type makes ImageView place the drawable by the image matrix that the
		// animation rewrites; the view stays hidden until a flow is opened.
		setScaleType(ScaleType.MATRIX);
		setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if(drawable == null) return;
		if (mComicViewMgr == null) return;
		
		Bitmap drawBMP = mComicViewMgr.getOriginDisplayBitmap();
		if(drawBMP == null) return;
		if (drawBMP.isRecycled()) return;
		if (mComicViewMgr.getmInvertColor() == 1) {
			// Negating matrix: red, green and blue each become 255 minus their value and alpha is
			// kept, so a channel of 255 draws as 0.
			float[] mNegativeColorArray = new float[] { -1.0f, 0, 0, 0, 255, // red
					0, -1.0f, 0, 0, 255, // green
					0, 0, -1.0f, 0, 255, // blue
					0, 0, 0, 1.0f, 0 // alpha
			};
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			colorMatrix.set(mNegativeColorArray);
	 		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
	 		Paint paint = new Paint();
	 		paint.setColorFilter(colorFilter);
			canvas.drawBitmap(drawBMP, mMatrix, paint);
		}
		else {
			// Otherwise the manager's bitmap becomes the drawable and ImageView draws it through
			// the image matrix.
			setImageBitmap(drawBMP);
			super.onDraw(canvas);
		}
	}

	public void setComicViewMgr(ComicViewMgr pcomicviewmgr) {
		this.mComicViewMgr	=	pcomicviewmgr;
	}
	
	public void openFlowImageView(float[] comicMapPostion,int aTargetXPos, int aFlowSpeed) {
		// Expects the nine values of a 3x3 matrix; its translation entries give the starting draw
		// position.
		mMatrix.setValues(comicMapPostion);
		setImageMatrix(mMatrix);
		mDrawXPos		= (int)comicMapPostion[Matrix.MTRANS_X];
		mDrawYPos		= (int)comicMapPostion[Matrix.MTRANS_Y];
		mAniTargetPos 	= aTargetXPos;
		mFlowSpeed 		= aFlowSpeed;
		setVisibility(View.VISIBLE);
		FlipAnimationStep();
	}

	private void FlipAnimationStep() {
		if( mDrawXPos == mAniTargetPos ) { //View drawing complete
			mComicViewMgr.flowImageViewMoveEnd(); 
		} else {
			float[] value = new float[9];
			mMatrix.getValues(value);
			// A target of 0 means moving right by adding the speed; any other target means moving
			// left. Example: from -300 at speed 100 toward 0 the x goes -200, -100, then clamps to
			// 0, and the next step sees the target and ends.
			if( mAniTargetPos == 0 ) {
				if( mDrawXPos + mFlowSpeed < mAniTargetPos ) {
					mDrawXPos += mFlowSpeed;
				} else {
					mDrawXPos = mAniTargetPos;
				}
			} else {
				if( mDrawXPos - mFlowSpeed > mAniTargetPos ) {					
					mDrawXPos -= mFlowSpeed;
				} else {
					mDrawXPos = mAniTargetPos;
				}
			}
			value[Matrix.MTRANS_X] = mDrawXPos;
			mMatrix.setValues(value);			
			setImageMatrix(mMatrix);
			mAnimationHandler.sleep(mUpdateRate);
			this.invalidate();
		}
	}

	class FlipAnimationHandler extends Handler {
		public void handleMessage(Message msg) {
			FlipAnimationStep();
		}

		public void sleep(long delayMillis) {
			// Dropping any pending step keeps a single step queued.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	
	
}
