/*
 * Singleton that applies a text-viewer font chosen with a set of radio buttons. Callers first call
 * setTXTBookPageFactory to supply the context, page factory and listener, then setLayoutView to
 * bind the buttons. A click turns off the system-font option, unchecks the other buttons, sets the
 * typeface on the page factory, saves the type and notifies the listener. The "kr" nation code
 * binds six buttons; any other code binds only sans and mono.
 */
package com.soltemex.easycomicviewerpro.txt;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.utils.Preference;
import com.soltemex.easycomicviewerpro.utils.Utilities;

public class FontType implements View.OnClickListener {

	private static FontType mFontType = null;
	
	/**
	 * Type codes saved through Preference.setFontType and matched by the switches below.
	 */
	public static final int FONT_SANS= 0;
	public static final int FONT_MONO = 1;
	public static final int FONT_GOTHIC = 2;
	public static final int FONT_MYONGJO = 3;
	public static final int FONT_PEN = 4;
	public static final int FONT_HAND = 5;
	public static final int FONT_BRUSH_HAND_OFFSET = 14;
	
	private FontTypeApplyListener listener = null;
	private Context mContext = null;
	private int mType;
	private View mLayout;
	private TXTBookPageFactory mPageFactory;
	private RadioButton font_sans, font_gothic, font_mono, font_myongjo, font_brush, font_handwriting;
	
	public static FontType getInstance() {
		// Created on first use and shared, so fields set through the setters carry over to every
		// user of the instance.
		if(mFontType == null) {
			mFontType = new FontType();
		}
		return mFontType;
	}
	
	public void setTXTBookPageFactory(Context context, TXTBookPageFactory pageFactory, FontTypeApplyListener l) {
		mContext = context;
		mPageFactory = pageFactory;
		listener = l;
	}
	
	/** Lets go of the context, views and listener that the screen l set, once it is destroyed. */
	public void release(FontTypeApplyListener l) {
		if(listener != l) return;
		mContext = null;
		mPageFactory = null;
		listener = null;
		mLayout = null;
		font_sans = font_gothic = font_mono = font_myongjo = font_brush = font_handwriting = null;
	}
	
	public void setLayoutView(View v) {
		mLayout = v;
		// Reads mContext, so setTXTBookPageFactory must already have been called.
		if(Utilities.getNationCode(mContext).equals( "kr" )) {
			font_sans = (RadioButton)mLayout.findViewById(R.id.font_sans);
			font_sans.setOnClickListener(this);
			font_mono = (RadioButton)mLayout.findViewById(R.id.font_mono);
			font_mono.setOnClickListener(this);
			font_gothic = (RadioButton)mLayout.findViewById(R.id.font_gothic);
			font_gothic.setOnClickListener(this);
			font_myongjo = (RadioButton)mLayout.findViewById(R.id.font_myongjo);
			font_myongjo.setOnClickListener(this);
			font_brush = (RadioButton)mLayout.findViewById(R.id.font_brush);
			font_brush.setOnClickListener(this);
			font_handwriting = (RadioButton)mLayout.findViewById(R.id.font_hand);
			font_handwriting.setOnClickListener(this);
		}else {
			font_sans = (RadioButton)mLayout.findViewById(R.id.font_sans);
			font_sans.setOnClickListener(this);
			font_mono = (RadioButton)mLayout.findViewById(R.id.font_mono);
			font_mono.setOnClickListener(this);
		}
	}
	private void procFontRadioButton(View v) {
		if(Utilities.getNationCode(mContext).equals( "kr" )) {
			// The other buttons are unchecked by hand and the clicked one is left alone.
			// setCheckRadioButton then checks the button for the chosen type.
			if(v != font_sans) font_sans.setChecked(false);
			if(v != font_mono ) font_mono.setChecked(false);
			if(v != font_gothic) font_gothic.setChecked(false);
			if(v != font_myongjo) font_myongjo.setChecked(false);
			if(v != font_brush) font_brush.setChecked(false);
			if(v != font_handwriting) font_handwriting.setChecked(false);
		}else {
			if(v != font_sans) font_sans.setChecked(false);
			if(v != font_mono) font_mono.setChecked(false);
		}
		
		int fontType = FONT_SANS;
		switch(v.getId()) {
			case R.id.font_sans:
				fontType = FONT_SANS;
				break;
				
			case R.id.font_mono:
				fontType = FONT_MONO;
				break;
				
			case R.id.font_gothic:
				fontType = FONT_GOTHIC;
				break;
				
			// The brush button maps to FONT_PEN (4). An id that matches no case keeps the
			// FONT_SANS default.
			case R.id.font_brush:
				fontType = FONT_PEN;
				break;
				
			case R.id.font_myongjo:
				fontType = FONT_MYONGJO;
				break;
				
			case R.id.font_hand:
				fontType = FONT_HAND;
				break;
		}
		
		setPageFactoryFontType(mContext, mPageFactory, fontType);
		setCheckRadioButton(fontType);
		
		listener.OnFontTypeApply(fontType);
	}
	
	/** Set to 'font type'  radio button.*/
	public void setCheckRadioButton(int type) {
		// Nothing is checked while the system font is in use. onClick clears that flag before it
		// gets here, so this check only affects other callers.
		if(Preference.getUseSystemFont(mContext)) return;
		
		Log.e("", "setCheckRadioButton - type: "+type);
		switch(type) {
			case FONT_SANS:
				font_sans.setChecked(true);
				font_sans.invalidate();
				break;
				
			case FONT_MONO:
				font_mono.setChecked(true);
				font_mono.invalidate();
				break;
				
			case FONT_GOTHIC:
				font_gothic.setChecked(true);
				font_gothic.invalidate();
				break;
				
			case FONT_MYONGJO:
				font_myongjo.setChecked(true);
				font_myongjo.invalidate();
				break;
				
			case FONT_PEN:
				font_brush.setChecked(true);
				font_brush.invalidate();
				break;

			case FONT_HAND:
				font_handwriting.setChecked(true);
				font_handwriting.invalidate();
				break;
		}
	}
	
	public void setPageFactoryFontType(Context c, TXTBookPageFactory pageFactory, int type) {
		// Returns before changing mType or the saved type while the system font is on. Types 2 to
		// 5 load a typeface from the app's assets on every call. A type outside 0 to 5 sets no
		// typeface but is still stored in mType and saved.
		if(Preference.getUseSystemFont(c)) return;
		
		this.mType = type;
		Typeface tf;
		switch(type) {
			case FONT_SANS:
				pageFactory.setFontType(Typeface.SANS_SERIF);
				break;
				
			case FONT_MONO:
				pageFactory.setFontType(Typeface.MONOSPACE);
				break;
				
			case FONT_GOTHIC:
				tf = Typeface.createFromAsset(c.getAssets(), "font/NanumGothic.ttf");
				pageFactory.setFontType(tf);
				break;
				
			case FONT_MYONGJO:
				tf = Typeface.createFromAsset(c.getAssets(), "font/NanumMyongjo.ttf");
				pageFactory.setFontType(tf);
				break;
				
			case FONT_PEN:
				tf = Typeface.createFromAsset(c.getAssets(), "font/NanumPen.ttf");
				pageFactory.setFontType(tf);
				break;
				
			case FONT_HAND:
				tf = Typeface.createFromAsset(c.getAssets(), "font/NanumHandwriting.ttf");
				pageFactory.setFontType(tf);
				break;
		}
		Preference.setFontType(c, mType);
	}
	
	/**
	 * The last type passed to setPageFactoryFontType while the system font was off; 0 before any
	 * such call.
	 */
	public int getFontType() {
		return mType;
	}

	@Override
	public void onClick(View v) {
		Preference.setUseSystemFont(mContext, false);
		procFontRadioButton(v);
	}
	
	public interface FontTypeApplyListener {
		public void OnFontTypeApply(int type);
	}
}
