/*
 * Acts as a footer for XRefreshView, switching a hint TextView and a progress view between states
 * as the refresh view calls its IFooterCallBack methods. initView inflates custom_footview into
 * this layout and caches both child views, so every state method relies on a constructor having
 * run it. The flag reported by isShowing is kept apart from the real view visibility.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.drabeto.borrow.R;

/**
 * Footer for XRefreshView. onStateReady() hides hint and progress, onStateRefreshing() shows the loading text with progress,
 * onStateFinish(boolean) and onStateComplete() show final text without progress.
 */
public class CustomFootView extends LinearLayout implements com.andview.refreshview.callback.IFooterCallBack {
	private View progressBar;
	private TextView hintTextView;
	/**
	 * Starts true; only show() changes it, and nothing here hides the layout itself.
	 */
	private boolean footerVisible = true;
	private Context context;

	public CustomFootView(Context context) {
		super(context);
		initView(context);
	}

	public CustomFootView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@Override
	public void callWhenNotAutoLoadMore(XRefreshView.XRefreshViewListener onAbsListViewScrollListener) {
	}

	@Override
	public void onStateReady() {
		hintTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		show(true);
	}

	@Override
	public void onStateRefreshing() {
		hintTextView.setVisibility(View.VISIBLE);
		hintTextView.setText("正在加载");
		progressBar.setVisibility(View.VISIBLE);
		show(true);
	}

	@Override
	public void onStateFinish(boolean moreData) {
		if (moreData) {
			hintTextView.setText("加载完成");
		} else {
			hintTextView.setText("加载完成");
		}
		// Hides the progress view but leaves footerVisible alone, unlike onStateReady and
		// onStateRefreshing, which also call show(true).
		hintTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onStateComplete() {
		hintTextView.setText("暂未更多数据");
		hintTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void show(boolean show) {
		// Only records the requested state; the view's visibility is not touched here.
		if (show != footerVisible) {
			footerVisible = show;
		}
	}

	@Override
	public boolean isShowing() {
		return footerVisible;
	}

	private void initView(Context context) {
		this.context = context;
		ViewGroup moreView = (ViewGroup) LayoutInflater.from(this.context)
				.inflate(R.layout.custom_footview, this);
		moreView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		progressBar = moreView.findViewById(R.id.xrefreshview_foot_progressbar);
		hintTextView =
				(TextView) moreView.findViewById(R.id.xrefreshview_foot_hint_textview);
	}

	@Override
	public int getFooterHeight() {
		// Reports the last measured height, which is 0 before the first layout pass.
		return getMeasuredHeight();
	}
}
