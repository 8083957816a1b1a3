/*
 * Extends ListView with a pull-down header that triggers a refresh and a footer that loads more
 * items, either on a click or when the list reaches its end. onTouchEvent moves the header through
 * DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING by changing its top padding, and
 * updateHeadView redraws the header for each state. onScroll records the visible range,
 * onScrollStateChanged starts an automatic load when scrolling stops on the last row, and the
 * footer's click listener starts one by hand. footState guards against overlapping loads: it
 * becomes PULL_UP_STATE_NORMAL when a load starts, and finishLoadMore is what returns it to an
 * idle state after each onLoadMore.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabeto.borrow.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomListView extends ListView implements AbsListView.OnScrollListener {

	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 3;

	// 头部状态
	private final static int RELEASE_To_REFRESH = 0;// 释放刷新
	private final static int PULL_To_REFRESH = 1;// 下拉刷新
	private final static int REFRESHING = 2;// 正在刷新
	private final static int DONE = 3;// 刷新完成
	private final static int LOADING = 4;
	private LayoutInflater inflater;
	private LinearLayout headView;
	private TextView headTipsView;
	private TextView headLastUpdatedView;
	private ImageView headArrowView;

	private ProgressBar headProgressBar;
	private RotateAnimation rotateUpAnimation;
	private RotateAnimation rotateDownAnimation;

	/**
	 * Current header state; initHeadView starts it at DONE.
	 */
	private int headState;
	/**
	 * True once a drag has begun with the first item at the top; startY only means something while
	 * this is set.
	 */
	private boolean pullStarted;

	private int startY;
	/**
	 * Set when the drag enters RELEASE_To_REFRESH, so that falling back to PULL_To_REFRESH plays
	 * the arrow's return rotation; cleared on ACTION_UP.
	 */
	private boolean reachedThreshold;

	private int firstVisibleItem;
	/**
	 * Natural header height from measureView; the header is hidden by a top padding of minus this
	 * value.
	 */
	private int headHeight;
	private int headWidth;

	// 尾部
	private final static int PULL_UP_STATE_DONE = 2;// 加载完毕状态
	private final static int PULL_UP_STATE_NORMAL = 1; // 加载中状态
	private final static int PULL_UP_STATE_AUTOLOAD = 3;// 自动加载状态
	private final static int PULL_UP_STATE_HIDE = 4;// 自动加载且不显示提示文字

	private boolean moveToFirstItemAfterRefresh;
	private boolean changeFootViewBackground;
	private View footView;
	private ProgressBar footProgressBar;
	private TextView footLoadMoreText;
	/**
	 * Holds one of the PULL_UP_STATE values; PULL_UP_STATE_NORMAL marks a load in progress and
	 * blocks new ones.
	 */
	private int footState;
	private boolean autoLoadMore = true;
	/**
	 * With autoLoadMore on, this makes finishLoadMore choose PULL_UP_STATE_HIDE, which keeps the
	 * footer but blanks its text.
	 */
	private boolean autoLoadMoreDisappear;

	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private boolean canRefresh;
	private boolean canLoadMore;
	private boolean canScroll;

	private int totalItemIndex;
	private int lastVisibleItem;

	public CustomListView(Context pContext) {
		super(pContext);
		init(pContext);
	}

	public CustomListView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		init(pContext);
	}

	public CustomListView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		init(pContext);
	}

	/**
	 * Enabling adds a footer only when none exists, so repeated calls do not stack footers;
	 * disabling leaves removal to onScrollStateChanged.
	 */
	public void setCanLoadMore(boolean pCanLoadMore) {
		canLoadMore = pCanLoadMore;
		if (canLoadMore) {
			if (getFooterViewsCount() == 0) {
				initFootView();
			}
		}
	}

	public void setCanRefresh(boolean pCanRefresh) {
		canRefresh = pCanRefresh;
	}

	public void setAutoLoadMore(boolean pIsAutoLoadMore) {
		autoLoadMore = pIsAutoLoadMore;
	}

	public void setAutoLoadMoreDisappear(boolean pIsAutoLoadMoreDisappear) {
		autoLoadMoreDisappear = pIsAutoLoadMoreDisappear;
	}

	public void setMoveToFirstItemAfterRefresh(
			boolean pIsMoveToFirstItemAfterRefresh) {
		moveToFirstItemAfterRefresh = pIsMoveToFirstItemAfterRefresh;
	}

	public void setChangeFootViewBackground(boolean mChangeFootViewBackground) {
		changeFootViewBackground = mChangeFootViewBackground;
	}

	private void init(Context pContext) {
		this.setCacheColorHint(pContext.getResources().getColor(
				R.color.transparent));
		inflater = LayoutInflater.from(pContext);

		initHeadView();
		this.setOnScrollListener(this);

		// 0 selects the default duration of 250 ms.
		initAnimation(0);
	}

	// 初始化头部
	private void initHeadView() {
		headView = (LinearLayout) inflater.inflate(R.layout.list_view_head, null);
		headArrowView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		headArrowView.setMinimumWidth(70);
		headArrowView.setMinimumHeight(50);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		headTipsView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		headLastUpdatedView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// The header is not laid out yet, so it is measured by hand to learn how far to hide it.
		measureView(headView);
		headHeight = headView.getMeasuredHeight();
		headWidth = headView.getMeasuredWidth();

		// A negative top padding equal to the height pushes the header fully out of view.
		headView.setPadding(0, -1 * headHeight, 0, 0);
		headView.invalidate();

		Log.v("size", "width:" + headWidth + " height:" + headHeight);

		// false makes the header unselectable.
		addHeaderView(headView, null, false);
		headState = DONE;
	}

	// 初始化尾部加载更多
	private void initFootView() {
		footView = inflater.inflate(R.layout.list_view_foot, null);
		if (changeFootViewBackground) {
			footView.setBackgroundColor(Color.parseColor("#144362"));
		}
		footView.setVisibility(View.VISIBLE);
		footProgressBar = (ProgressBar) footView.findViewById(R.id.pull_to_refresh_progress);
		footLoadMoreText = (TextView) footView.findViewById(R.id.load_more);

		footView.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				if (canLoadMore) {
					// With refresh enabled, a click is ignored while the header is refreshing, so
					// this path never starts a load during a refresh.
					if (canRefresh) {
						// Skipping when already NORMAL prevents a second onLoadMore for a load
						// that is still pending.
						if (footState != PULL_UP_STATE_NORMAL
								&& headState != REFRESHING) {
							footState = PULL_UP_STATE_NORMAL;
							callLoadMore();
						}
					} else {
						if (footState != PULL_UP_STATE_NORMAL) {
							footState = PULL_UP_STATE_NORMAL;
							callLoadMore();
						}
					}
				}
			}
		});
		addFooterView(footView);

		// The first footer state follows autoLoadMore at the moment the footer is created; later
		// setAutoLoadMore calls take effect in onScrollStateChanged and finishLoadMore.
		if (autoLoadMore) {
			footState = PULL_UP_STATE_AUTOLOAD;
		} else {
			footState = PULL_UP_STATE_DONE;
		}
	}

	private void initAnimation(int pAnimDuration) {
		int _Duration;
		if (pAnimDuration > 0) {
			_Duration = pAnimDuration;
		} else {
			_Duration = 250;
		}
		Interpolator _Interpolator = new LinearInterpolator();
		// fillAfter keeps the arrow flipped after the rotation ends, until updateHeadView calls
		// clearAnimation.
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setInterpolator(_Interpolator);
		rotateUpAnimation.setDuration(_Duration);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setInterpolator(_Interpolator);
		rotateDownAnimation.setDuration(_Duration);
		rotateDownAnimation.setFillAfter(true);
	}

	private void measureView(View pChild) {
		ViewGroup.LayoutParams p = pChild.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Width is measured against an unspecified zero parent spec; height is exact for a fixed
		// positive layout height and unspecified otherwise, so wrap_content reports its natural
		// size.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		pChild.measure(childWidthSpec, childHeightSpec);
	}

	public void onScroll(AbsListView pView, int pFirstVisibleItem,
			int pVisibleItemCount, int pTotalItemCount) {
		firstVisibleItem = pFirstVisibleItem;
		// Both values are two less than the raw counts, so they are equal exactly when first plus
		// visible equals total; e.g. first 5, visible 10, total 15 gives 13 and 13.
		lastVisibleItem = pFirstVisibleItem + pVisibleItemCount - 2;
		totalItemIndex = pTotalItemCount - 2;

		if (pTotalItemCount > pVisibleItemCount) {
			canScroll = true;
		} else {
			canScroll = false;
		}
	}

	public void onScrollStateChanged(AbsListView pView, int pScrollState) {
		if (canLoadMore) {
			// Loading starts only once scrolling stops with the last row visible, not while a
			// fling passes over it.
			if (lastVisibleItem == totalItemIndex
					&& pScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (footState != PULL_UP_STATE_NORMAL) {
					if (autoLoadMore) {
						if (canRefresh) {
							if (headState != REFRESHING) {
								footState = PULL_UP_STATE_NORMAL;
								callLoadMore();
								updateFootView();
							}
						} else {
							footState = PULL_UP_STATE_NORMAL;
							callLoadMore();
							updateFootView();
						}
					} else {
						// With auto loading off, reaching the end only shows the click-to-load
						// text.
						footState = PULL_UP_STATE_DONE;
						updateFootView();
					}
				}
			}
		} else {
			// Turning load-more off removes the footer at the next scroll state change;
			// setCanLoadMore(true) can add a new one later because the footer count is then zero.
			if (footView != null && footView.getVisibility() == View.VISIBLE) {
				System.out.println("this.removeFooterView(endRootView);...");
				footView.setVisibility(View.GONE);
				this.removeFooterView(footView);
			}
		}
	}

	/**
	 * Does nothing while load-more is off, so footState changes made then are not rendered.
	 */
	private void updateFootView() {
		if (canLoadMore) {
			switch (footState) {
			case PULL_UP_STATE_DONE:
				footLoadMoreText.setText(R.string.p2refresh_end_click_load_more);
				footLoadMoreText.setVisibility(View.VISIBLE);
				footProgressBar.setVisibility(View.GONE);
				footView.setVisibility(VISIBLE);
				break;
			case PULL_UP_STATE_NORMAL:
				if (!footLoadMoreText.getText().equals(
						R.string.p2refresh_doing_end_refresh)) {
					footLoadMoreText
							.setText(R.string.p2refresh_doing_end_refresh);
					footLoadMoreText.setVisibility(View.VISIBLE);
					footProgressBar.setVisibility(View.VISIBLE);
				}
				break;
			case PULL_UP_STATE_AUTOLOAD:
				footLoadMoreText.setText(R.string.p2refresh_end_load_more);
				footLoadMoreText.setVisibility(View.VISIBLE);
				footProgressBar.setVisibility(View.GONE);
				footView.setVisibility(VISIBLE);
				break;
			case PULL_UP_STATE_HIDE:
				// Blank text, rather than hiding the footer, keeps the footer's row in the list.
				footLoadMoreText.setText("");
				footLoadMoreText.setVisibility(View.VISIBLE);
				footProgressBar.setVisibility(View.GONE);
				footView.setVisibility(VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/*
		 * 首先判断是否可以进行刷新
		 */
		if (canRefresh) {// 可以刷新

			// 正在加载更多时，直接交给父类处理
			if (canLoadMore && footState == PULL_UP_STATE_NORMAL) {
				return super.onTouchEvent(event);
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag only counts when the first visible position is 0, which is the header.
				if (firstVisibleItem == 0 && !pullStarted) {
					pullStarted = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Releasing mid-pull snaps the header closed; releasing past the threshold starts
				// the refresh and keeps the header open.
				if (headState != REFRESHING && headState != LOADING) {
					if (headState == DONE) {
						// 已是完成状态，无需处理
					}
					if (headState == PULL_To_REFRESH) {
						headState = DONE;
						updateHeadView();
					}
					if (headState == RELEASE_To_REFRESH) {
						headState = REFRESHING;
						updateHeadView();
						callRefresh();
					}
				}
				pullStarted = false;
				reachedThreshold = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				
				// Starting here as well catches drags that began lower in the list and scrolled
				// back to the top.
				if (!pullStarted && firstVisibleItem == 0) {
					pullStarted = true;
					startY = tempY;
				}

				if (headState != REFRESHING && pullStarted && headState != LOADING) {
					if (headState == RELEASE_To_REFRESH) {
						// setSelection(0) pins the list at its first item, so the drag changes
						// padding instead of scrolling.
						setSelection(0);
						// Padding follows finger travel divided by RATIO (3); with a 60-pixel
						// header, moving back under 180 pixels of travel returns to
						// PULL_To_REFRESH, and back to or above startY returns to DONE.
						if ((tempY - startY) / RATIO < headHeight
								&& (tempY - startY) > 0) {
							headState = PULL_To_REFRESH;
							updateHeadView();
						} else if (tempY - startY <= 0) {
							headState = DONE;
							updateHeadView();
						}
					}

					if (headState == PULL_To_REFRESH) {
						setSelection(0);
						// Example: with a 60-pixel header, 180 pixels of travel gives 180 / 3 =
						// 60, which meets the threshold.
						if ((tempY - startY) / RATIO >= headHeight) {
							headState = RELEASE_To_REFRESH;
							reachedThreshold = true;
							updateHeadView();
						} else if (tempY - startY <= 0) {
							headState = DONE;
							updateHeadView();
						}
					}

					// 当前位于顶部，并且有下拉趋势
					if (headState == DONE) {
						if (tempY - startY > 0) {
							headState = PULL_To_REFRESH;
							updateHeadView();
						}
					}

					if (headState == PULL_To_REFRESH) {
						// A top padding of -headHeight plus travel/3 reveals the header gradually;
						// 90 pixels of travel with a 60-pixel header gives -30.
						headView.setPadding(0, -1 * headHeight
								+ (tempY - startY) / RATIO, 0, 0);
					}
					if (headState == RELEASE_To_REFRESH) {
						// Past the threshold the padding turns positive, so the header slides down
						// with a gap above it; 240 pixels of travel gives 80 - 60 = 20.
						headView.setPadding(0, (tempY - startY) / RATIO - headHeight, 0, 0);
					}
				}
				break;
			default:
				break;
			}
		}

		return super.onTouchEvent(event);
	}

	// 当状态改变时调用
	private void updateHeadView() {
		switch (headState) {
		case PULL_To_REFRESH:
			headArrowView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			headTipsView.setVisibility(View.VISIBLE);
			headLastUpdatedView.setVisibility(View.VISIBLE);
			headArrowView.clearAnimation();
			// reachedThreshold means the user dragged back from the release state, so the arrow
			// rotates back down; clearing it makes this play only once.
			if (reachedThreshold) {
				reachedThreshold = false;
				headArrowView.clearAnimation();
				headArrowView.startAnimation(rotateDownAnimation);
				headTipsView.setText(R.string.p2refresh_pull_to_refresh);
			}else {
				headTipsView.setText(R.string.p2refresh_pull_to_refresh);
			}
			
			break;
		case RELEASE_To_REFRESH:
			headArrowView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			headTipsView.setVisibility(View.VISIBLE);
			headLastUpdatedView.setVisibility(View.VISIBLE);

			headArrowView.clearAnimation();
			headArrowView.startAnimation(rotateUpAnimation);

			headTipsView.setText(R.string.p2refresh_release_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			headProgressBar.setVisibility(View.VISIBLE);
			headArrowView.clearAnimation();
			headArrowView.setVisibility(View.GONE);
			headTipsView.setText(R.string.p2refresh_doing_head_refresh);
			headLastUpdatedView.setVisibility(View.VISIBLE);
			break;
		case DONE:
			// Returns the header to its hidden offset and resets the arrow image.
			headView.setPadding(0, -1 * headHeight, 0, 0);
			headProgressBar.setVisibility(View.GONE);
			headArrowView.clearAnimation();
			headArrowView.setImageResource(R.drawable.default_ptr_flip);
			headTipsView.setText(R.string.p2refresh_pull_to_refresh);
			headLastUpdatedView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener pRefreshListener) {
		// A null listener is ignored and does not turn refreshing off.
		if (pRefreshListener != null) {
			refreshListener = pRefreshListener;
			canRefresh = true;
		}
	}

	/**
	 * Registering a listener also enables load-more and adds the footer if there is none.
	 */
	public void setOnLoadListener(OnLoadMoreListener pLoadMoreListener) {
		if (pLoadMoreListener != null) {
			loadMoreListener = pLoadMoreListener;
			canLoadMore = true;

			if (canLoadMore) {
				if (getFooterViewsCount() == 0) {
					initFootView();
				}
			}
		}
	}

	private void callRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	private void callLoadMore() {
		// The loading text is shown only when a listener exists; without one, a click or scroll
		// still sets footState to PULL_UP_STATE_NORMAL.
		if (loadMoreListener != null) {
			footLoadMoreText.setText(R.string.p2refresh_doing_end_refresh);
			footLoadMoreText.setVisibility(View.VISIBLE);
			footProgressBar.setVisibility(View.VISIBLE);
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * Picks AUTOLOAD, HIDE or DONE from the auto-load settings; e.g. autoLoadMore true with
	 * autoLoadMoreDisappear false gives AUTOLOAD and the load-more text.
	 */
	public void finishLoadMore() {
		if (autoLoadMore) {
			if (autoLoadMoreDisappear) {
				footState = PULL_UP_STATE_HIDE;
			} else {
				footState = PULL_UP_STATE_AUTOLOAD;
			}
		} else {
			footState = PULL_UP_STATE_DONE;
		}
		updateFootView();
	}

	/**
	 * This overloads ListView.setAdapter(ListAdapter) rather than overriding it, so the
	 * last-updated time is written only when the argument's static type is BaseAdapter; the stamp
	 * is the current time, formatted with Locale.CHINA.
	 */
	public void setAdapter(BaseAdapter adapter) {
		headLastUpdatedView.setText(getResources().getString(
				R.string.p2refresh_refresh_lasttime)
				+ new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA)
						.format(new Date()));
		super.setAdapter(adapter);
	}

	/**
	 * Called from callLoadMore on the thread that handled the click or the scroll state change.
	 */
	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * Called once for each release past the threshold, as the header enters REFRESHING.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}
}
