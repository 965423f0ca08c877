/*
 * Edits the viewer's six page-move buttons: for each one, whether it moves to the next or previous
 * page and whether it is shown, plus whether the group sits on the right or left edge. Tapping a
 * preview button records its number in mBtnType, highlights it and opens one managed dialog.
 * onPrepareDialog loads that button's saved action and visibility into the dialog's controls, and
 * the save button writes them back through Preference and redraws the preview icons. Dismissing
 * the dialog by any route restores every button's normal background, and a menu item flips the
 * right-hand flag and moves the preview group at once.
 */
package com.soltemex.easycomicviewerpro.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltemex.easycomicviewerpro.R;
import com.soltemex.easycomicviewerpro.base.BaseAdsActivity;
import com.soltemex.easycomicviewerpro.utils.Preference;

public class ButtonSettingsActivity extends BaseAdsActivity {
	/*
	 * DEFINE
	 */
	final static String 		TAG = "easycomicviewerpro";
	final static String 		SUB_TAG = "ButtonSettingsActivity"; 
	
	/*
	 * VARIABLE
	 */
	private static final int	DIALOG_BTN_SETTING 		= 0;
	/**
	 * Number, 1 to 6, of the preview button whose dialog is open. Each button sets it before
	 * showDialog, so onPrepareDialog and saveBtnDialog act on that button. It starts at 1.
	 */
	private int					mBtnType				= Preference.MOVE_BTN_1;

	/*
	 * LAYOUT
	 */
	private LinearLayout		mBtnGroupLayout;
	
	/*
	 * WIDGET
	 */
	private ImageView			m1BtnImage;
	private ImageView			m2BtnImage;
	private ImageView			m3BtnImage;
	private ImageView			m4BtnImage;
	private ImageView			m5BtnImage;
	private ImageView			m6BtnImage;
	
	private ImageView			m1BtnCheckImage;
	private ImageView			m2BtnCheckImage;
	private ImageView			m3BtnCheckImage;
	private ImageView			m4BtnCheckImage;
	private ImageView			m5BtnCheckImage;
	private ImageView			m6BtnCheckImage;
	
	private TextView			mHandType;
	
	private Button				m1Btn;
	private Button				m2Btn;
	private Button				m3Btn;
	private Button				m4Btn;
	private Button				m5Btn;
	private Button				m6Btn;
	
    /**
     * Created once in onCreateDialog and reused for later showings. The radio buttons and checkbox
     * below live inside it, so they stay null until the first showDialog.
     */
    Dialog						mBtnDialog;
	Context						mContext;

	/**
	 * If the next radio is checked, saving stores action 0; in any other state it stores 1.
	 */
	RadioButton					mRbNext;
	RadioButton					mRbPrev;
    
	CheckBox					mVisibleCheck;
	
	
	@Override
	public View createBodyView() {
		return getLayoutInflater().inflate(R.layout.activity_button_settings_main, null);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		mContext = this;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.pref_set_settings_move_button));
		
		mHandType = (TextView) findViewById(R.id.hand_type);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The right-hand flag defaults to true when it was never saved, so a fresh install shows
		// the right-hand label and a right-aligned group. changeHandButtonPosition flips this same
		// key.
		if(prefs.getBoolean("pref_set_move_button_right_hand", true))
		{
			mHandType.setText(getString(R.string.button_settings_activity_righthand));
		}
		else{
			mHandType.setText(getString(R.string.button_settings_activity_lefthand));
		}		
		
		mBtnGroupLayout = (LinearLayout)findViewById(R.id.btn_group_layout);
		// The cast needs the group's parent to be a FrameLayout. Gravity is changed on the
		// existing params object, which is then set back so the layout is redone.
		FrameLayout.LayoutParams mBtnGroupparams = (FrameLayout.LayoutParams)mBtnGroupLayout.getLayoutParams();
		if(prefs.getBoolean("pref_set_move_button_right_hand", true)){
			mBtnGroupparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		}
		else{
			mBtnGroupparams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		}
		mBtnGroupLayout.setLayoutParams(mBtnGroupparams);
		
		
		m1BtnImage = (ImageView)findViewById(R.id.viewer_btn_image_1);
		m2BtnImage = (ImageView)findViewById(R.id.viewer_btn_image_2);
		m3BtnImage = (ImageView)findViewById(R.id.viewer_btn_image_3);
		m4BtnImage = (ImageView)findViewById(R.id.viewer_btn_image_4);
		m5BtnImage = (ImageView)findViewById(R.id.viewer_btn_image_5);
		m6BtnImage = (ImageView)findViewById(R.id.viewer_btn_image_6);
		
		m1BtnCheckImage = (ImageView)findViewById(R.id.viewer_btn_check_1);
		m2BtnCheckImage = (ImageView)findViewById(R.id.viewer_btn_check_2);
		m3BtnCheckImage = (ImageView)findViewById(R.id.viewer_btn_check_3);
		m4BtnCheckImage = (ImageView)findViewById(R.id.viewer_btn_check_4);
		m5BtnCheckImage = (ImageView)findViewById(R.id.viewer_btn_check_5);
		m6BtnCheckImage = (ImageView)findViewById(R.id.viewer_btn_check_6);
		
		// Must follow the image lookups above because it writes into those views; it does not
		// touch the buttons found below.
		setActionCheckImage();
		
		m1Btn = (Button)findViewById(R.id.viewer_btn_1);
		m2Btn = (Button)findViewById(R.id.viewer_btn_2);
		m3Btn = (Button)findViewById(R.id.viewer_btn_3);
		m4Btn = (Button)findViewById(R.id.viewer_btn_4);
		m5Btn = (Button)findViewById(R.id.viewer_btn_5);
		m6Btn = (Button)findViewById(R.id.viewer_btn_6);

		// All six listeners follow one pattern: remember the button number, show the pressed
		// background until the dialog is dismissed, then open the shared dialog.
		m1Btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				mBtnType = Preference.MOVE_BTN_1;
				m1Btn.setBackgroundResource(R.drawable.viewer_btn_touch);
				showDialog(DIALOG_BTN_SETTING);
			}
		});
		
		m2Btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				mBtnType = Preference.MOVE_BTN_2;
				m2Btn.setBackgroundResource(R.drawable.viewer_btn_touch);
				showDialog(DIALOG_BTN_SETTING);
			}
		});
		
		m3Btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				mBtnType = Preference.MOVE_BTN_3;
				m3Btn.setBackgroundResource(R.drawable.viewer_btn_touch);
				showDialog(DIALOG_BTN_SETTING);
			}
		});
		
		m4Btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				mBtnType = Preference.MOVE_BTN_4;
				m4Btn.setBackgroundResource(R.drawable.viewer_btn_touch);
				showDialog(DIALOG_BTN_SETTING);
			}
		});
		
		m5Btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				mBtnType = Preference.MOVE_BTN_5;
				m5Btn.setBackgroundResource(R.drawable.viewer_btn_touch);
				showDialog(DIALOG_BTN_SETTING);
			}
		});

		m6Btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				mBtnType = Preference.MOVE_BTN_6;
				m6Btn.setBackgroundResource(R.drawable.viewer_btn_touch);				
				showDialog(DIALOG_BTN_SETTING);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    
	 	Dialog retVal;
	 	
	    switch(id)
	    {
	    	// showDialog with this id builds the dialog here only on its first use. Later calls
	    	// reuse the same dialog and only onPrepareDialog runs again, so views bound from
	    	// contentView stay valid for every showing.
	    	case DIALOG_BTN_SETTING:
			{
				View					contentView;
				Button					btn_save;
				
				contentView = View.inflate(this, R.layout.dialog_move_btn_setting, null);
				
				mRbNext = (RadioButton)contentView.findViewById(R.id.radioButton_next);
				mRbPrev = (RadioButton)contentView.findViewById(R.id.radioButton_prev);
		        mVisibleCheck	= (CheckBox)contentView.findViewById(R.id.visible_checkbox);
				
		        btn_save		= (Button)contentView.findViewById(R.id.btn_save);
		        
		        // Saves first, then redraws the preview icons from the values just written, then
		        // dismisses, which fires the dismiss listener below.
		        btn_save.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						saveBtnDialog();
						
						setActionCheckImage();
						mBtnDialog.dismiss();
					}
				});
		        
		        mBtnDialog = new Dialog(this);
		        mBtnDialog.setTitle(R.string.dialog_move_page_title);
		        mBtnDialog.setContentView(contentView);
		        
		        // A back press closes the dialog without saving. The dismiss listener still runs,
		        // so the highlight is cleared either way.
		        mBtnDialog.setCancelable(true);
		        mBtnDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		        {
		        	// Resets all six buttons rather than only the one tapped, because it does not
		        	// read mBtnType.
		        	public void onDismiss(DialogInterface dialog) 
		        	{
						m1Btn.setBackgroundResource(R.drawable.viewer_button);
						m2Btn.setBackgroundResource(R.drawable.viewer_button);
						m3Btn.setBackgroundResource(R.drawable.viewer_button);
						m4Btn.setBackgroundResource(R.drawable.viewer_button);
						m5Btn.setBackgroundResource(R.drawable.viewer_button);
						m6Btn.setBackgroundResource(R.drawable.viewer_button);
						// built anew for the next button: the host prepares a managed dialog
						// only when it creates it
						removeDialog(DIALOG_BTN_SETTING);
					}
        		});
		        retVal = mBtnDialog;
		        break;
			}
	    	
	    	default:
	    		retVal = super.onCreateDialog(id);
	    		break;
	    }
	    
	    return retVal;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch(id)
		{
			// Runs before every showing, so the radios and checkbox start from the stored values
			// for mBtnType rather than whatever was left from the previous button.
			case DIALOG_BTN_SETTING:
				
				switch (mBtnType)
				{
					case Preference.MOVE_BTN_1:
						mBtnDialog.setTitle(getString(R.string.button_settings_dialog_title_1btn));
						break;

					case Preference.MOVE_BTN_2:
						mBtnDialog.setTitle(getString(R.string.button_settings_dialog_title_2btn));
						break;

					case Preference.MOVE_BTN_3:
						mBtnDialog.setTitle(getString(R.string.button_settings_dialog_title_3btn));
						break;

					case Preference.MOVE_BTN_4:
						mBtnDialog.setTitle(getString(R.string.button_settings_dialog_title_4btn));
						break;

					case Preference.MOVE_BTN_5:
						mBtnDialog.setTitle(getString(R.string.button_settings_dialog_title_5btn));
						break;

					case Preference.MOVE_BTN_6:
						mBtnDialog.setTitle(getString(R.string.button_settings_dialog_title_6btn));
						break;
				}
				
				// action 0 = next page, otherwise previous page
				if (Preference.getMoveBtnAction(mContext, mBtnType) == Preference.MOVE_ACTION_NEXT)
				{
			        mRbNext.setChecked(true);
			        mRbPrev.setChecked(false);
				}
				else
				{
					mRbNext.setChecked(false);
			        mRbPrev.setChecked(true);
				}
				
				mVisibleCheck.setChecked(Preference.getMoveBtnVisible(mContext, mBtnType));
				break;
		}
		
	    super.onPrepareDialog(id, dialog);
	}

	/**
	 * Flips the right-hand flag. Example: if the flag is stored true or unset, gravity becomes
	 * left, the left-hand label is shown, right_hand becomes true and false is written. If the
	 * flag is stored false, the group moves right and true is written. commit writes synchronously
	 * and the layout moves immediately, so no restart is needed.
	 */
	private void changeHandButtonPosition(MenuItem item)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		FrameLayout.LayoutParams mBtnGroupparams = (FrameLayout.LayoutParams)mBtnGroupLayout.getLayoutParams();
		boolean	right_hand = false;
		
		if(prefs.getBoolean("pref_set_move_button_right_hand", true))
		{
			mBtnGroupparams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			mHandType.setText(getString(R.string.button_settings_activity_lefthand));
			right_hand = true;
		}
		else
		{
			mBtnGroupparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			mHandType.setText(getString(R.string.button_settings_activity_righthand));
		}
		mBtnGroupLayout.setLayoutParams(mBtnGroupparams);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_set_move_button_right_hand", !right_hand);
		editor.commit();
	}
	
	/**
	 * Redraws all six previews from Preference. Action 0 shows the next icon and any other value
	 * shows the previous icon; visible true shows check_on, otherwise check_off. It is called at
	 * startup and after each save.
	 */
	private void setActionCheckImage()
	{
		if(Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_1) == Preference.MOVE_ACTION_NEXT)
		{
			m1BtnImage.setImageResource(R.drawable.ic_btn_next);
		}
		else
		{
			m1BtnImage.setImageResource(R.drawable.ic_btn_prev);
		}

		if(Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_2) == Preference.MOVE_ACTION_NEXT)
		{
			m2BtnImage.setImageResource(R.drawable.ic_btn_next);
		}
		else
		{
			m2BtnImage.setImageResource(R.drawable.ic_btn_prev);
		}

		if(Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_3) == Preference.MOVE_ACTION_NEXT)
		{
			m3BtnImage.setImageResource(R.drawable.ic_btn_next);
		}
		else
		{
			m3BtnImage.setImageResource(R.drawable.ic_btn_prev);
		}

		if(Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_4) == Preference.MOVE_ACTION_NEXT)
		{
			m4BtnImage.setImageResource(R.drawable.ic_btn_next);
		}
		else
		{
			m4BtnImage.setImageResource(R.drawable.ic_btn_prev);
		}

		if(Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_5) == Preference.MOVE_ACTION_NEXT)
		{
			m5BtnImage.setImageResource(R.drawable.ic_btn_next);
		}
		else
		{
			m5BtnImage.setImageResource(R.drawable.ic_btn_prev);
		}
		
		if(Preference.getMoveBtnAction(mContext, Preference.MOVE_BTN_6) == Preference.MOVE_ACTION_NEXT)
		{
			m6BtnImage.setImageResource(R.drawable.ic_btn_next);
		}
		else
		{
			m6BtnImage.setImageResource(R.drawable.ic_btn_prev);
		}		

		if(Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_1))
		{
			m1BtnCheckImage.setImageResource(R.drawable.check_on);
		}
		else
		{
			m1BtnCheckImage.setImageResource(R.drawable.check_off);
		}

		if(Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_2))
		{
			m2BtnCheckImage.setImageResource(R.drawable.check_on);
		}
		else
		{
			m2BtnCheckImage.setImageResource(R.drawable.check_off);
		}

		if(Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_3))
		{
			m3BtnCheckImage.setImageResource(R.drawable.check_on);
		}
		else
		{
			m3BtnCheckImage.setImageResource(R.drawable.check_off);
		}

		if(Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_4))
		{
			m4BtnCheckImage.setImageResource(R.drawable.check_on);
		}
		else
		{
			m4BtnCheckImage.setImageResource(R.drawable.check_off);
		}

		if(Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_5))
		{
			m5BtnCheckImage.setImageResource(R.drawable.check_on);
		}
		else
		{
			m5BtnCheckImage.setImageResource(R.drawable.check_off);
		}
		
		if(Preference.getMoveBtnVisible(mContext, Preference.MOVE_BTN_6))
		{
			m6BtnCheckImage.setImageResource(R.drawable.check_on);
		}
		else
		{
			m6BtnCheckImage.setImageResource(R.drawable.check_off);
		}
	}
	
	/**
	 * Reads the dialog controls into an action code (0 when next is checked, else 1) and a
	 * visibility flag, and stores both under the current mBtnType. It relies on onCreateDialog
	 * having bound mRbNext and mVisibleCheck, which holds because only the dialog's save button
	 * calls it.
	 */
	private void saveBtnDialog()
	{
		boolean mVisibled;
		int mActionType;
		
		if(mRbNext.isChecked()){
			mActionType = Preference.MOVE_ACTION_NEXT;
        }
        else{
        	mActionType = Preference.MOVE_ACTION_PREV;
        }
		
		mVisibled = false;
		if(mVisibleCheck.isChecked())
		{
			mVisibled = true;
		}
		
		Preference.setMoveBtnAction(mContext, mBtnType, mActionType);
		Preference.setMoveBtnVisible(mContext, mBtnType, mVisibled);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the button_setting menu; its action_change item is handled in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.button_setting, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			
	    	case android.R.id.home:
    			finish();
	    		break;
			
		    case R.id.action_change:
		    	changeHandButtonPosition(item);
		    	break;
		    
	        default:
	            break;
	    }
		// Returning true for every id, including unknown ones, marks the menu event as handled
		// here.
		return true;
	}
}
