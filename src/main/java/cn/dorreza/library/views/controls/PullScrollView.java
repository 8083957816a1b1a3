/*
 * Handles the pull in onTouchEvent: while the view is scrolled to the top, downward drags move the
 * first child and scale the header instead of reaching ScrollView, and everything else passes to
 * ScrollView. startY and pullOffset carry the gesture between events, and springBack resets the
 * offset and animates the views back.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that can be pulled down past its top: the content follows at half the finger's
 * travel, the header view (set with setHeader) is stretched to fill the gap, and on release
 * both spring back. A pull released beyond TURN_DISTANCE dp calls the turn listener.
 */
public class PullScrollView extends ScrollView {

    public interface OnTurnListener {
        void onTurn();
    }

    private static final int TURN_DISTANCE = 80;
    private static final long SPRING_BACK_DURATION = 200;

    private View header;
    private OnTurnListener turnListener;
    /**
     * -1 means no pull start is recorded, because the touch began while the view was scrolled
     * down.
     */
    private float startY = -1;
    /**
     * This is the current pull in pixels, already halved, and it is above 0 only while a pull is
     * showing.
     */
    private float pullOffset;

    public PullScrollView(Context context) {
        super(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public void setOnTurnListener(OnTurnListener listener) {
        this.turnListener = listener;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = getScrollY() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getScrollY() == 0) {
                    // A drag that began lower in the content starts its pull from the point where
                    // it reached the top.
                    if (startY < 0) {
                        startY = ev.getY();
                    }
                    // The content moves half the finger's travel, so a 200 px drag moves it 100
                    // px.
                    float offset = (ev.getY() - startY) / 2;
                    if (offset > 0) {
                        applyPull(offset);
                        // The move is consumed so ScrollView does not also scroll for it.
                        return true;
                    }
                    // When the finger goes back above its start point, the content returns to rest
                    // and ScrollView handles the move.
                    if (pullOffset > 0) {
                        applyPull(0);
                    }
                } else {
                    startY = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullOffset > 0) {
                    // TURN_DISTANCE is in dp, so at density 2 a pull of 160 px or more counts as a
                    // turn.
                    boolean turned = pullOffset >= TURN_DISTANCE * getResources().getDisplayMetrics().density;
                    springBack();
                    startY = -1;
                    // A cancelled gesture springs back but never triggers a turn.
                    if (turned && turnListener != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        turnListener.onTurn();
                    }
                    return true;
                }
                startY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void applyPull(float offset) {
        pullOffset = offset;
        content().setTranslationY(offset);
        if (header != null && header.getHeight() > 0) {
            // Stretch the header from its top edge so it still covers the space above the content.
            float scale = 1 + offset / header.getHeight();
            header.setPivotY(0);
            header.setPivotX(header.getWidth() / 2f);
            header.setScaleX(scale);
            header.setScaleY(scale);
        }
    }

    private void springBack() {
        pullOffset = 0;
        // The animations start from the current translation and scale, so the views ease back
        // instead of jumping.
        content().animate().translationY(0).setDuration(SPRING_BACK_DURATION).start();
        if (header != null) {
            header.animate().scaleX(1).scaleY(1).setDuration(SPRING_BACK_DURATION).start();
        }
    }
}
