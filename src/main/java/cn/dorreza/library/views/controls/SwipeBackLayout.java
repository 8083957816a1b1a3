/*
 * Moves only its first child, by translation, and reads touches in two stages.
 * onInterceptTouchEvent watches while the children get the events, and takes the gesture once a
 * drag in the edge's direction passes the touch slop and is larger than the sideways motion.
 * onTouchEvent then moves the content, and on release either slides it back or slides it out and
 * finishes the hosting Activity. downX, downY, dragging and dragOffset carry the gesture between
 * these calls.
 */
package cn.dorreza.library.views.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Layout that lets the screen be dragged away from one edge: from LEFT the content follows a
 * drag to the right, from BOTTOM a drag upwards (TOP and RIGHT the opposite ways). Released
 * beyond a third of the layout's size, the content slides out and the activity finishes;
 * otherwise it slides back. The pull listener gets the drag as a fraction of that third
 * (fractionAnchor, up to 1) and of the whole size (fractionScreen).
 */
public class SwipeBackLayout extends FrameLayout {

    public enum DragEdge {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public interface OnPullToBackListener {
        void onPull(float fractionAnchor, float fractionScreen);
    }

    private static final long SLIDE_DURATION = 200;

    private DragEdge dragEdge = DragEdge.LEFT;
    private OnPullToBackListener pullToBackListener;
    /**
     * This is the smallest movement in pixels that counts as a drag, taken from the device's
     * ViewConfiguration.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Either touch method sets this once the slop is passed, and it is cleared on down and on
     * release.
     */
    private boolean dragging;
    /**
     * This is the last drag distance, never negative, and the choice to slide out is made from it
     * at release.
     */
    private float dragOffset;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    public void setOnPullToBackListener(OnPullToBackListener listener) {
        this.pullToBackListener = listener;
    }

    private boolean isHorizontal() {
        return dragEdge == DragEdge.LEFT || dragEdge == DragEdge.RIGHT;
    }

    /** The drag distance in the edge's direction (negative when going the other way). */
    private float offsetOf(MotionEvent ev) {
        switch (dragEdge) {
            case LEFT:
                return ev.getX() - downX;
            case RIGHT:
                return downX - ev.getX();
            case TOP:
                return ev.getY() - downY;
            default:
                // BOTTOM falls to the default case, so a drag upwards gives a positive distance.
                return downY - ev.getY();
        }
    }

    private int size() {
        return isHorizontal() ? getWidth() : getHeight();
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float along = offsetOf(ev);
                // This is the motion across the drag direction.
                float across = isHorizontal() ? Math.abs(ev.getY() - downY) : Math.abs(ev.getX() - downX);
                // The drag must go the edge's way, pass the slop, and travel further along than
                // across, so scrolls on the other axis stay with the children.
                if (content() != null && along > touchSlop && along > across) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Once this returns true, the rest of the gesture comes to onTouchEvent and the child
        // receives a cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Claim the gesture only when no child took the down event.
                return content() != null;
            case MotionEvent.ACTION_MOVE:
                // This path runs when the layout itself got the down event, and it skips the
                // along-versus-across check.
                if (!dragging && offsetOf(ev) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Clamping at 0 means dragging back past the start leaves the content at rest
                    // rather than moving it the other way.
                    moveContent(Math.max(0, offsetOf(ev)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only a finished release past a third slides out: a 1080 px wide layout needs
                    // a 360 px drag, and a cancel always slides back.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && dragOffset >= size() / 3f && size() > 0) {
                        slideOut();
                    } else {
                        slideBack();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void moveContent(float offset) {
        dragOffset = offset;
        View content = content();
        // LEFT and TOP move the content in the positive direction, while RIGHT and BOTTOM move it
        // in the negative direction.
        float sign = (dragEdge == DragEdge.LEFT || dragEdge == DragEdge.TOP) ? 1 : -1;
        if (isHorizontal()) {
            content.setTranslationX(sign * offset);
        } else {
            content.setTranslationY(sign * offset);
        }
        int size = size();
        if (pullToBackListener != null && size > 0) {
            float anchor = size / 3f;
            // For a 900 px width the anchor is 300, so a 450 px drag reports 1 (capped) and 0.5.
            pullToBackListener.onPull(Math.min(1f, offset / anchor), offset / size);
        }
    }

    private void slideBack() {
        // The listener gets 0, 0 when the return animation starts, not when it ends.
        dragOffset = 0;
        content().animate().translationX(0).translationY(0).setDuration(SLIDE_DURATION).start();
        if (pullToBackListener != null) {
            pullToBackListener.onPull(0, 0);
        }
    }

    private void slideOut() {
        View content = content();
        int size = size();
        float sign = (dragEdge == DragEdge.LEFT || dragEdge == DragEdge.TOP) ? 1 : -1;
        if (isHorizontal()) {
            // The content moves a whole size away, which takes it fully off the layout.
            content.animate().translationX(sign * size);
        } else {
            content.animate().translationY(sign * size);
        }
        // Both animate() calls act on the view's one ViewPropertyAnimator, so the translation
        // above, this duration and the end action run as a single animation.
        content.animate().setDuration(SLIDE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The activity finishes only when the layout's context is itself an Activity;
                // otherwise the content is simply left off screen.
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.finish();
                    // Passing 0, 0 suppresses the window's exit animation, since the content has
                    // already slid out.
                    activity.overridePendingTransition(0, 0);
                }
            }
        }).start();
    }
}
