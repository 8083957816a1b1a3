/*
 * Subclasses implement onViewClick, and onClick is final so the time check always runs first; each
 * listener instance keeps its own last click time.
 */
package cn.dorreza.library.views.controls;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes on one click and drops further clicks that come within
 * MIN_CLICK_INTERVAL ms of it, so a double tap does not start an action twice.
 */
public abstract class OnViewClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;

    /**
     * Starting one interval in the past lets the very first click through, even at uptime 0.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public final void onClick(View v) {
        // uptimeMillis does not jump when the wall clock is changed, so the measured gap stays
        // correct.
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
