/*
 * Lets the user pick one of nine reader background colors and saves the choice as an index from 1
 * to 9 through Preference. initialize binds nine buttons and nine check marks, hides every mark,
 * then shows the one matching the stored index. Each click stores a new index and moves the mark
 * the same way, so at most one mark is visible. The static getBackgroundResouceValue turns a
 * stored index into a color int, so other code can apply the choice without opening this screen.
 */
package com.soltemex.easycomicviewerpro.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.base.BaseAdsActivity;
import com.soltemex.easycomicviewerpro.utils.Preference;

/**
 * Acts as the click listener for all nine color buttons and tells them apart by view id in
 * onClick.
 */
public class BackgroundColorActivity extends BaseAdsActivity implements View.OnClickListener{
	/**
	 * Holds this activity. It is set first in initialize and is the Context passed to every
	 * Preference read and write.
	 */
	private Context mContext;
	
	/**
	 * Buttons 01 to 09 map to stored indexes 1 to 9 in onClick.
	 */
	private Button				mColorBtn01;
	private Button				mColorBtn02;
	private Button				mColorBtn03;
	private Button				mColorBtn04;
	private Button				mColorBtn05;
	private Button				mColorBtn06;
	private Button				mColorBtn07;
	private Button				mColorBtn08;
	private Button				mColorBtn09;
	
	/**
	 * Check marks 01 to 09 mirror the buttons; enableCheckBox shows the mark whose number equals
	 * the stored index.
	 */
	private ImageView			mColorCheck01;
	private ImageView			mColorCheck02;
	private ImageView			mColorCheck03;
	private ImageView			mColorCheck04;
	private ImageView			mColorCheck05;
	private ImageView			mColorCheck06;
	private ImageView			mColorCheck07;
	private ImageView			mColorCheck08;
	private ImageView			mColorCheck09;
	
	@Override
	public View createBodyView() {
		// Inflated with a null parent, so the root element's XML layout params are not applied at
		// this point.
		return getLayoutInflater().inflate(R.layout.activity_background_main, null);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		mContext = this;
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.pref_set_txt_background));
		
		mColorBtn01 = (Button)	findViewById(R.id.back_color_btn_01);
		mColorBtn02 = (Button)	findViewById(R.id.back_color_btn_02);
		mColorBtn03 = (Button)	findViewById(R.id.back_color_btn_03);
		mColorBtn04 = (Button)	findViewById(R.id.back_color_btn_04);
		mColorBtn05 = (Button)	findViewById(R.id.back_color_btn_05);
		mColorBtn06 = (Button)	findViewById(R.id.back_color_btn_06);
		mColorBtn07 = (Button)	findViewById(R.id.back_color_btn_07);
		mColorBtn08 = (Button)	findViewById(R.id.back_color_btn_08);
		mColorBtn09 = (Button)	findViewById(R.id.back_color_btn_09);

		mColorBtn01.setOnClickListener(this);
		mColorBtn02.setOnClickListener(this);
		mColorBtn03.setOnClickListener(this);
		mColorBtn04.setOnClickListener(this);
		mColorBtn05.setOnClickListener(this);
		mColorBtn06.setOnClickListener(this);
		mColorBtn07.setOnClickListener(this);
		mColorBtn08.setOnClickListener(this);
		mColorBtn09.setOnClickListener(this);
		
		mColorCheck01 = (ImageView)	findViewById(R.id.back_color_check_01);
		mColorCheck02 = (ImageView)	findViewById(R.id.back_color_check_02);
		mColorCheck03 = (ImageView)	findViewById(R.id.back_color_check_03);
		mColorCheck04 = (ImageView)	findViewById(R.id.back_color_check_04);
		mColorCheck05 = (ImageView)	findViewById(R.id.back_color_check_05);
		mColorCheck06 = (ImageView)	findViewById(R.id.back_color_check_06);
		mColorCheck07 = (ImageView)	findViewById(R.id.back_color_check_07);
		mColorCheck08 = (ImageView)	findViewById(R.id.back_color_check_08);
		mColorCheck09 = (ImageView)	findViewById(R.id.back_color_check_09);
		
		// Hiding every mark before showing one keeps at most one visible. If the stored index is
		// outside 1 to 9, enableCheckBox matches no case and all marks stay hidden.
		disableCheckBox();
		int index = Preference.getBackgroundIndex(mContext);
		enableCheckBox(index);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
	    	case android.R.id.home:
	    		finish();
	    		break;
	
	        default:
	            break;
	    }
		// Returning true for every item, including unknown ids, marks the menu event as handled
		// here.
		return true;
	}
	
	private void disableCheckBox()
	{
		mColorCheck01.setVisibility(ImageView.GONE);
		mColorCheck02.setVisibility(ImageView.GONE);
		mColorCheck03.setVisibility(ImageView.GONE);
		mColorCheck04.setVisibility(ImageView.GONE);
		mColorCheck05.setVisibility(ImageView.GONE);
		mColorCheck06.setVisibility(ImageView.GONE);
		mColorCheck07.setVisibility(ImageView.GONE);
		mColorCheck08.setVisibility(ImageView.GONE);
		mColorCheck09.setVisibility(ImageView.GONE);
	}
	
	/**
	 * Only ever shows a mark and never hides one, so callers run disableCheckBox first.
	 */
	private void enableCheckBox(int index)
	{
		switch(index)
		{
			case 1 :
				mColorCheck01.setVisibility(ImageView.VISIBLE);
				break;
			case 2 :
				mColorCheck02.setVisibility(ImageView.VISIBLE);
				break;
			case 3 :
				mColorCheck03.setVisibility(ImageView.VISIBLE);
				break;
			case 4 :
				mColorCheck04.setVisibility(ImageView.VISIBLE);
				break;
			case 5 :
				mColorCheck05.setVisibility(ImageView.VISIBLE);
				break;
			case 6 :
				mColorCheck06.setVisibility(ImageView.VISIBLE);
				break;
			case 7 :
				mColorCheck07.setVisibility(ImageView.VISIBLE);
				break;
			case 8 :
				mColorCheck08.setVisibility(ImageView.VISIBLE);
				break;
			case 9 :
				mColorCheck09.setVisibility(ImageView.VISIBLE);
				break;
		}
	}

	/**
	 * Clears every mark before the switch, then saves the clicked color's index and marks it, so
	 * the stored index and the shown mark agree. A view id outside the nine buttons would leave
	 * all marks hidden and the preference unchanged.
	 */
	public void onClick(View v) {
		disableCheckBox();
		
		switch(v.getId())
		{
			case R.id.back_color_btn_01:
				Preference.setBackgroundIndex(mContext, 1);
				enableCheckBox(1);
				break;
			case R.id.back_color_btn_02:
				Preference.setBackgroundIndex(mContext, 2);
				enableCheckBox(2);
				break;
			case R.id.back_color_btn_03:
				Preference.setBackgroundIndex(mContext, 3);
				enableCheckBox(3);
				break;
			case R.id.back_color_btn_04:
				Preference.setBackgroundIndex(mContext, 4);
				enableCheckBox(4);
				break;
			case R.id.back_color_btn_05:
				Preference.setBackgroundIndex(mContext, 5);
				enableCheckBox(5);
				break;
			case R.id.back_color_btn_06:
				Preference.setBackgroundIndex(mContext, 6);
				enableCheckBox(6);
				break;
			case R.id.back_color_btn_07:
				Preference.setBackgroundIndex(mContext, 7);
				enableCheckBox(7);
				break;
			case R.id.back_color_btn_08:
				Preference.setBackgroundIndex(mContext, 8);
				enableCheckBox(8);
				break;
			case R.id.back_color_btn_09:
				Preference.setBackgroundIndex(mContext, 9);
				enableCheckBox(9);
				break;
		}
	}
	
	/**
	 * Maps a stored index to an opaque ARGB color int; Color.parseColor reads the six-digit
	 * #RRGGBB form and sets alpha to FF. Indexes 1 to 8 each have their own case, and everything
	 * else falls to the default, including 9, 0 and negatives. For example, index 10 yields the
	 * same color as index 9, so the method always returns a color.
	 */
	public static int getBackgroundResouceValue(int index)
	{
		int retValue;
		
		switch(index)
		{
			case 1 :
				retValue = Color.parseColor("#E0FCDA");
				break;
			case 2 :
				retValue = Color.parseColor("#F3E1C2");
				break;
			case 3 :
				retValue = Color.parseColor("#000000");
				break;
			case 4 :
				retValue = Color.parseColor("#FFA7A7");
				break;
			case 5 :
				retValue = Color.parseColor("#FFC19E");
				break;
			case 6 :
				retValue = Color.parseColor("#FFE08C");
				break;
			case 7 :
				retValue = Color.parseColor("#CEF279");
				break;
			case 8 :
				retValue = Color.parseColor("#B7F0B1");
				break;
			default :
				retValue = Color.parseColor("#B2EBF4");
				break;
		}
		
		return retValue;
	}
}
