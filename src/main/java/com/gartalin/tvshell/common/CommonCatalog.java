/*
 * Base ICatalog that keeps a catalog id, title and icon resource ids and a shared WorkContext. It
 * supplies default behaviour: a centered text view showing the title, no switcher view, no layout
 * params, unhandled back presses and empty lifecycle hooks, which subclasses such as HomeCatalog
 * override.
 */
package com.gartalin.tvshell.common;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.gartalin.tvshell.ICatalog;

public class CommonCatalog implements ICatalog{

	private int mId;
	private int mTitleRes;
	private int mIconRes;
	public WorkContext mWorkContext;
	
	public CommonCatalog(WorkContext context,int id, int titleId, int iconId) {
		mWorkContext = context;
		mId = id;
		mTitleRes = titleId;
		mIconRes = iconId;
	}

	public int getCatalogId() {
		return mId;
	}

	public void onActivate() {
	}

	public void onDeactivate() {
	}

	/**
	 * Creates a new full-size TextView on each call, so each caller gets a separate view. setText
	 * receives the title resource id, and the size 40 is in scaled pixels.
	 */
	public View getView() {
		TextView textView = new TextView(mWorkContext.mContext);
		LayoutParams layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		
		textView.setTextSize(40);
		textView.setText(mTitleRes);
		textView.setLayoutParams(layoutParams);

		return textView;
	}

	public int getIcon() {
		return getIconRes();
	}

	public int getTitle() {
		return getTitleRes();
	}

	public int getTitleRes() {
		return mTitleRes;
	}

	public int getIconRes() {
		return mIconRes;
	}

	public void onActivityPause() {
	}

	public void onAcitvityResume() {
	}

	public View getDeviceSwitcherView() {
		return null;
	}

	public boolean onBackPressed() {
		return false;
	}

	public LayoutParams getLayoutParams() {
		return null;
	}

}
