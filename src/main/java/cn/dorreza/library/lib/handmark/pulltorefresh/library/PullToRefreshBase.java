/*
 * Touch handling runs in two stages that share mInitialY, mBeingDragged and mPullFromStart. First,
 * onInterceptTouchEvent records the DOWN position and takes the gesture once checkStartDrag sees
 * movement beyond the touch slop in a direction that Mode and the subclass check allow. Then
 * onTouchEvent feeds each move to pullTo, which scrolls this layout by half the finger distance,
 * and on release it calls either startRefresh or onRefreshComplete. No new pull starts while
 * mRefreshing is set, so the caller must call onRefreshComplete when its refresh ends.
 */
package cn.dorreza.library.lib.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical LinearLayout holding a header, the refreshable view (in a FrameLayout) and a footer.
 * Header and footer sit outside the visible area (negative margins); dragging the refreshable view
 * down from its top (or up from its bottom) scrolls this layout to reveal them, and letting go past
 * the threshold starts a refresh and calls the listener. onRefreshComplete() hides them again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only three modes exist; a pull from the end requires BOTH.
     */
    public enum Mode {
        DISABLED(false, false),
        PULL_FROM_START(true, false),
        BOTH(true, true);

        final boolean start;
        final boolean end;

        Mode(boolean start, boolean end) {
            this.start = start;
            this.end = end;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The scroll distance is the finger distance divided by this, so the header moves at half the
     * finger's speed.
     */
    private static final float FRICTION = 2.0f;

    protected final T mRefreshableView;
    private final FrameLayout mRefreshableViewWrapper;
    private final LoadingView mHeader;
    private final LoadingView mFooter;
    /**
     * 60 dp in pixels, truncated; at density 3 it is 180 px. It is both the header and footer
     * height and the base refresh threshold.
     */
    private final int mLoadingHeight;
    private final int mTouchSlop;
    /** Height of an area covering the top of this view; a pull from the start must pass it too. */
    protected int mTopDistance;

    /**
     * Pulls from the start only, until setMode changes it.
     */
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    /**
     * Set by startRefresh and cleared only by onRefreshComplete; while it is set, canPull is
     * false.
     */
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private boolean mPullFromStart;
    /**
     * The Y of the last DOWN; drag distances are measured from here, slop included.
     */
    private float mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mLoadingHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeader = new LoadingView(context, true);
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight);
        headerParams.topMargin = -mLoadingHeight;
        // super.addView bypasses this class's addView override, which would otherwise put the
        // header inside the refreshable view. A top margin equal to minus its height places the
        // header just above the visible area.
        super.addView(mHeader, -1, headerParams);

        // Called from this constructor, so a subclass's fields are not yet assigned when
        // createRefreshableView runs; implementations must not rely on them.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setVisibility(View.VISIBLE);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the wrapper all the height of the layout, since the header
        // and footer margins cancel their own heights.
        super.addView(mRefreshableViewWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        mFooter = new LoadingView(context, false);
        LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight);
        // The footer likewise sits just below the visible area and shows only when the layout
        // scrolls up.
        footerParams.bottomMargin = -mLoadingHeight;
        super.addView(mFooter, -1, footerParams);
    }

    /** Creates the view that scrolls and gets refreshed; attrs are the ones this layout got. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first content, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its last content, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    /** Children given in a layout go into the refreshable view (e.g. a ScrollView's content). */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // mRefreshableView is null during construction, so nothing is redirected then; children
        // added later, such as those inflated from a layout, go into a ScrollView. AdapterView is
        // excluded because its addView throws UnsupportedOperationException.
        if (mRefreshableView instanceof ViewGroup && !(mRefreshableView instanceof AdapterView)) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setPullToRefreshEnabled(boolean enable) {
        // Enabling always sets PULL_FROM_START, so a view in BOTH mode loses the end direction
        // after setPullToRefreshEnabled(true).
        setMode(enable ? Mode.PULL_FROM_START : Mode.DISABLED);
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        // Only one listener kind is kept; setting one clears the other.
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    /** Ends a refresh (or a pull): hides the header and footer again. */
    public void onRefreshComplete() {
        mRefreshing = false;
        mBeingDragged = false;
        // Jumps back without animation; also used internally to cancel a pull that ended short of
        // the threshold.
        scrollTo(0, 0);
        mHeader.setState(false, false);
        mFooter.setState(false, false);
    }

    private boolean canPull() {
        // Because isEnabled is checked, setEnabled(false) also turns pulls off.
        return mMode != Mode.DISABLED && !mRefreshing && isEnabled();
    }

    /** Starts a drag when the finger moved past the touch slop in a direction the mode and view allow. */
    private boolean checkStartDrag(float y) {
        float dy = y - mInitialY;
        // dy > 0 means the finger moved down. With a slop of 24, a 25 px move down at the top of
        // the content starts a pull from the start, but 24 px does not. Once set, mBeingDragged
        // stays true until UP, CANCEL or onRefreshComplete.
        if (dy > mTouchSlop && mMode.start && isReadyForPullStart()) {
            mBeingDragged = true;
            mPullFromStart = true;
        } else if (dy < -mTouchSlop && mMode.end && isReadyForPullEnd()) {
            mBeingDragged = true;
            mPullFromStart = false;
        }
        return mBeingDragged;
    }

    private int refreshDistance(boolean fromStart) {
        // mTopDistance counts only for pulls from the start; the footer threshold is the loading
        // height alone.
        return fromStart ? mLoadingHeight + mTopDistance : mLoadingHeight;
    }

    private void pullTo(float y) {
        float dy = y - mInitialY;
        // Moving back past the start clamps to 0 rather than pulling the other way. For example,
        // on a pull from the start, dy 300 gives pull 150 and scrollTo(0, -150), which reveals 150
        // px of header.
        int pull = Math.round(Math.max(0f, mPullFromStart ? dy : -dy) / FRICTION);
        scrollTo(0, mPullFromStart ? -pull : pull);
        LoadingView view = mPullFromStart ? mHeader : mFooter;
        // The label switches to the release text once pull reaches the threshold, for example 180
        // px at density 3 with no top distance, which is 360 px of finger travel.
        view.setState(pull >= refreshDistance(mPullFromStart), false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Clears the drag so the next enabled gesture starts clean, and leaves every event to the
        // children.
        if (!canPull()) {
            mBeingDragged = false;
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    checkStartDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        // Until a drag starts, children get the events; once this returns true, the rest of the
        // gesture goes to onTouchEvent.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                // Claims the gesture only when a pull is possible, so that later moves reach this
                // view when no child took the DOWN.
                return (mMode.start && isReadyForPullStart()) || (mMode.end && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                // checkStartDrag is needed here because moves can arrive without passing through
                // interception, for example after this view took the DOWN itself.
                if (mBeingDragged || checkStartDrag(ev.getY())) {
                    pullTo(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    pullTo(ev.getY());
                    mBeingDragged = false;
                    // CANCEL never starts a refresh; getScrollY holds the value pullTo just set,
                    // so the final pull is compared with the same threshold that pullTo used.
                    if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                            && Math.abs(getScrollY()) >= refreshDistance(mPullFromStart)) {
                        startRefresh(mPullFromStart);
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void startRefresh(boolean fromStart) {
        // mRefreshing and the header state are set before the listener runs, so a listener that
        // calls onRefreshComplete at once is not overwritten afterwards.
        mRefreshing = true;
        int distance = refreshDistance(fromStart);
        // Holds the layout exactly at the threshold, keeping the header, plus any top area, in
        // view during the refresh.
        scrollTo(0, fromStart ? -distance : distance);
        (fromStart ? mHeader : mFooter).setState(false, true);
        // With no listener set, the view stays in the refreshing state until onRefreshComplete is
        // called.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (fromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /** The header/footer: a progress bar and a label, built in code. */
    private static class LoadingView extends LinearLayout {
        /**
         * true for the header and false for the footer; it selects which label texts are shown.
         */
        private final boolean start;
        private final ProgressBar progressBar;
        private final TextView label;

        LoadingView(Context context, boolean start) {
            super(context);
            this.start = start;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            progressBar.setVisibility(View.GONE);
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            label = new TextView(context);
            // Leaves a 10 dp gap between the progress bar and the label.
            label.setPadding((int) (10 * context.getResources().getDisplayMetrics().density), 0, 0, 0);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setState(false, false);
        }

        void setState(boolean releaseToRefresh, boolean refreshing) {
            // The progress bar shows only while refreshing, and the refreshing label takes
            // precedence over the release label.
            progressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
            if (refreshing) {
                label.setText(start ? "正在刷新..." : "正在加载...");
            } else if (releaseToRefresh) {
                label.setText(start ? "松开刷新" : "松开加载更多");
            } else {
                label.setText(start ? "下拉刷新" : "上拉加载更多");
            }
        }
    }
}
