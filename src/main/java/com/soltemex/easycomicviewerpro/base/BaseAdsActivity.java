/*
 * Provides a base screen: onCreate inflates activity_base, puts the subclass's createBodyView
 * result into its content_layout frame, and then calls initialize with the saved state. mPause is
 * set on pause and cleared on the next resume.
 */
package com.soltemex.easycomicviewerpro.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.soltemex.easycomicviewerpro.R;

public abstract class BaseAdsActivity extends AppCompatActivity {
	private static String TAG = "BaseAdsActivity";

	private Context mContext;

	private boolean mPause;


	/**
	 * 액티비티 생성 라이프 사이클
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Context 설정
		mContext = this;

		ViewGroup rootView = (ViewGroup)getLayoutInflater().inflate(R.layout.activity_base, null);
		setContentView(rootView);

		FrameLayout contentLayout = (FrameLayout)rootView.findViewById(R.id.content_layout);
		// The body view is built before initialize runs, so createBodyView cannot depend on fields
		// that initialize sets.
		contentLayout.addView(createBodyView());

		// 초기화
		initialize(savedInstanceState);
	}


	/**
	 * 액티비티의 Body 역할을 하는 View 만들어 전달
	 *
	 * @return Body View
	 */
	public abstract View createBodyView();


	/**
	 * 멤버 변수 초기화
	 */
	public abstract void initialize(Bundle savedInstanceState);


	/**
	 * 액티비티 생성 이후 라이프 사이클
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// This is true only when resuming after onPause, not on the first resume after creation.
		if (mPause) {
			mPause = false;

		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		mPause = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
