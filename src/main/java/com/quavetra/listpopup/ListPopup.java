package com.quavetra.listpopup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup listing menu entries with optional icons, placed below a caller view, centred, or at the
 * bottom, and dismissed after a pick.
 */
public class ListPopup extends PopupWindow {

	public interface OnListPopupListener {
		public void OnListPopupItemClick(AdapterView<?> parent, View v, int position, long id);
	}
	
	public static final int POS_BY_CALLER	= 1;
	public static final int POS_BY_CENTER	= 0;
	public static final int POS_BY_BOTTOM	= 2;
	
	public static final int TITLE_BIG		= 22;
	public static final int TITLE_SMALL		= 18;
	
	public static final int THEME_LIGHT		= 0;
	public static final int THEME_DARK		= 1;
	
	public static final int ITEM_MARGIN_OFFSET	= 150;
	
	private Context mContext;
	private int		mPos;
	private int		mTitleIcon;
	private String	mTitleText;
	private	int		mTheme;
	
	private View	mCallView;
	private int[]	mIcon;
	private String[] mMenu;
	
	private LinearLayout	panel_layout;
	private ImageView		title_icon;
	private TextView		title_text;
	private LinearLayout	title_layout;
	
	private OnListPopupListener mListPopupListener;

	/**
	 * The ListPopup's constructor.
	 * @param context	:	Current Context.
	 * @param menu		:	menu title string resource list
	 * @param icon		:	menu icon list. <br>
	 * If you don't want to display the icon, you can set <code>null</code>.
	 * @param v			:	view, it maybe caller button. 
	 * @param theme		:	ListPopup's theme color. 
	 */
	public ListPopup(Context context, int[] menu, int[] icon, View v, int theme) {
		mContext = context;
		mCallView = v;
		mIcon = icon;
		
		// Resource ids are resolved to strings now, so later changes to the ids have no effect.
		mMenu = new String[menu.length];
		for(int i=0; i<menu.length; i++) {
			mMenu[i] = mContext.getString(menu[i]);
		}
		
		mTheme = theme;
	
		initValues();
		initView();
	}
	
	/**
	 * The ListPopup's constructor.
	 * @param context	:	Current Context.
	 * @param menu		:	menu title list
	 * @param icon		:	menu icon list.<br>
	 * If you don't want to display the icon, you can set <code>null</code>.
	 * @param v			:	view, it maybe caller button. 
	 * @param theme		:	ListPopup's theme color. 
	 */
	public ListPopup(Context context, String[] menu, int[] icon, View v, int theme) {
		mContext = context;
		mMenu = menu;
		mIcon = icon;
		mCallView = v;
		mTheme = theme;
	
		initValues();
		initView();
	}
	
	private void initValues() {
		// Defaults: drop-down under the caller, with no title icon (-1) and no title text.
		mPos = POS_BY_CALLER;
		mTitleIcon = -1;
		mTitleText = null;
	}
	
	private static class ListItemContainer {
		ImageView item_img;
		TextView item_title;
	}
	
	private class ListPopupAdapter extends BaseAdapter {
		String[] listMenu;
		
		public ListPopupAdapter(String[] menu ) {
			listMenu = menu;
		}
		
		@Override
		public int getCount() {
			return listMenu.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			
			if( convertView == null ) {				
				LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.list_popup_item, null);
				ListItemContainer item_container = new ListItemContainer();
				item_container.item_img		= (ImageView)v.findViewById(R.id.list_icon);
				item_container.item_title	= (TextView)v.findViewById(R.id.list_title);
				v.setTag(item_container);
			} else {
				v = convertView;
			}
			
			ListItemContainer item_container = (ListItemContainer)v.getTag();
			// When icons are given, the array must hold at least as many entries as the menu,
			// because it is indexed by position.
			if( mIcon == null || mIcon.length == 0 ) {
				item_container.item_img.setVisibility(View.GONE);
			} else {
				item_container.item_img.setVisibility(View.VISIBLE);
				item_container.item_img.setImageResource(mIcon[position]);
			}
			item_container.item_title.setText(listMenu[position]);
			
			if( mTheme == THEME_LIGHT ) {
				item_container.item_title.setTextColor(Color.BLACK);
			} else {
				item_container.item_title.setTextColor(Color.WHITE);
			}
			
			return v;
		}
	}
	
	private void initView() {
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.list_popup_layout, null);
		panel_layout	= (LinearLayout)view.findViewById(R.id.panel_layout);
		if( mTheme == THEME_LIGHT ) {
			panel_layout.setBackgroundResource(R.drawable.popup_bottom_bright);
		} else {
			panel_layout.setBackgroundResource(R.drawable.list_popup_bg_holo);
		}
		title_layout	= (LinearLayout)view.findViewById(R.id.topPanel);
		title_icon		= (ImageView)view.findViewById(R.id.title_icon);
		title_text		= (TextView)view.findViewById(R.id.title_text);
		ListView listView = (ListView)view.findViewById(R.id.listview);
		listView.setSelector(R.drawable.list_selector_holo_light);
		listView.setAdapter(new ListPopupAdapter(mMenu));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A listener must be set before the user can pick, and the popup closes after
				// every pick.
				mListPopupListener.OnListPopupItemClick(parent, v, position, id);
				close();
			}
		});
		
		setFocusable(true);
		// Width is fitted to the widest item; setPosition with POS_BY_CENTER replaces it in
		// show().
		setWidth(getWindowWidth());
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup.
		setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap)null));
		setContentView(view);
		// Lets the content view take key focus so the menu key listener below receives events.
		getContentView().setFocusableInTouchMode(true);
		// close the popup on the menu key
		getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if((keyCode == KeyEvent.KEYCODE_MENU) && event.getRepeatCount() == 0
						&& event.getAction() == KeyEvent.ACTION_DOWN) { close(); ret = true; } 
				return ret;
			}
		});
	}
	
	// widest measured menu item plus a margin
	private int getWindowWidth() {
		// Each item is measured unconstrained plus ITEM_MARGIN_OFFSET; a 200 px item gives 350. An
		// empty menu gives 0.
		int widowWidth = 0;
	    
	    LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contextView = li.inflate(R.layout.list_popup_item, null);
		
		ImageView image = (ImageView)contextView.findViewById(R.id.list_icon);
		TextView text = (TextView)contextView.findViewById(R.id.list_title);
		
		for (int i = 0; i < mMenu.length; i++) {
			text.setText(mMenu[i]);
			
			// The same row view is reused for every measurement, so icons are set only when an
			// icon array exists.
			if(mIcon != null && mIcon.length > 0)
				image.setImageResource(mIcon[i]);
			
			contextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		    int itemWidth = contextView.getMeasuredWidth() + ITEM_MARGIN_OFFSET;
		    if (itemWidth > widowWidth)
		    	widowWidth = itemWidth;
		}
	    
	    return widowWidth;
	}
	
	private void close() {
		dismiss();
	}
	
	private void inputTitleValue() {
		// The title is hidden only when neither an icon nor text was set. A negative icon other
		// than -1 hides just the icon.
		if( (mTitleIcon == -1) && (mTitleText == null) ) {
			title_layout.setVisibility(View.GONE);
		} else {
			if( mTitleIcon >= 0 ) {
				title_icon.setImageResource(mTitleIcon);
			} else {
				title_icon.setVisibility(View.GONE);
			}			
			title_text.setText(mTitleText);
			title_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * If you want to show this popup window, please call this method.
	 */
	public void show() {
		// Drop-down mode always hides the title, whatever setIcon or setTitle stored.
		if ( mPos == POS_BY_CALLER ) {
			title_layout.setVisibility(View.GONE);
			showAsDropDown(mCallView, -5, 0);
		} else if ( mPos == POS_BY_CENTER ) {
			inputTitleValue();
			// Centre mode uses the fixed dimension width instead of the measured one.
			int width = (int)mContext.getResources().getDimension(R.dimen.list_popup_width);
			setWidth(width);			
			showAtLocation(mCallView, Gravity.CENTER, 0, 0);
		} else if ( mPos == POS_BY_BOTTOM ) {
			showAtLocation(mCallView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);			
		}
	}
	
	/**
	 * Set position to view. this parameter must be one of the ListPopup.
	 * @param pos	:	You can select one of the <code>POS_BY_CALLER</code>, or <code>POS_BY_CENTER</code>, <code>POS_BY_BOTTOM</code>.
	 * setting default is <code>POS_BY_CALLER</code>.
	 */
	public void setPosition(int pos) {
		// Changes only the background for the chosen placement, so call it before show().
		mPos = pos;
		
		if ( mPos == POS_BY_CALLER ) {
			if( mTheme == THEME_LIGHT ) {
				panel_layout.setBackgroundResource(R.drawable.popup_bottom_bright);
			} else {
				panel_layout.setBackgroundResource(R.drawable.list_popup_bg_holo);
			}
		} else if ( mPos == POS_BY_CENTER ) {
			if( mTheme == THEME_LIGHT ) {
				panel_layout.setBackgroundResource(R.drawable.popup_full_bright);
			} else {
				panel_layout.setBackgroundResource(R.drawable.list_popup_bg_holo);
			}
		} else if ( mPos == POS_BY_BOTTOM ) {
			if( mTheme == THEME_LIGHT ) {
				panel_layout.setBackgroundResource(R.drawable.popup_top_bright);
			} else {
				panel_layout.setBackgroundResource(R.drawable.list_popup_bg_holo);
			}
		}
	}
	
	/**
	 * Set menu icon.
	 * @param icon			:	menu icon list.
	 */
	public void setMenuIcon(int[] icon) {
		mIcon = icon;
	}
	
	/**
	 * Attach popupwindow's top title icon.<br>
	 * this method is a valid call only position set the {@link setPosition(int pos)} set to {@link POS_BY_CENTER}. 
	 * @param icon	: icon resource
	 */
	public void setIcon(int icon) {
		// Stored only; it is applied when show() runs in centre mode.
		mTitleIcon = icon;
	}
	
	/**
	 * Attach popupwindow's top title text.<br>
	 * this method is a valid call only position set the {@link setPosition(int pos)} set to {@link POS_BY_CENTER}.
	 * @param title
	 */
	public void setTitle(String title) {
		
		mTitleText = title;
		
		//shrink the text size from large to small, stop once the text width fits the popup width.
		int widowWidth = getWindowWidth();
		
		// Tries sizes 22 down to 18 until the title is narrower than the item-based width. If none
		// fits, it stays at 18.
		for(int i=TITLE_BIG; i >= TITLE_SMALL; i--) {
			title_text.setTextSize(i);
			int length = (int)title_text.getPaint().measureText(title);
			if(length < widowWidth) break;
		}
	}
	
	/**
	 * set a list item click listener.
	 * @param listener
	 */
	public void setOnListPopupListener(OnListPopupListener listener) {
		mListPopupListener = listener;
	}
}
