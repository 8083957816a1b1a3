/*
 * Holds which bars to tint in two flags, both off by default, which setTintColor reads at each
 * call. Set the flags first: only the bars enabled at call time are colored, and nothing happens
 * below Lollipop.
 */
package cn.dorreza.library.common;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tints the status bar (and, when enabled, the navigation bar) of an activity's window.
 */
public class StatusBarTint {

    private final Activity activity;
    private boolean statusBarTintEnabled;
    private boolean navigationBarTintEnabled;

    public StatusBarTint(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintEnabled = enabled;
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationBarTintEnabled = enabled;
    }

    /** Applies a color resource to the enabled bars. */
    public void setTintResource(int colorRes) {
        // Resolves the resource to an ARGB int through the activity's resources, then passes it to
        // setTintColor.
        setTintColor(activity.getResources().getColor(colorRes));
    }

    /** Applies an ARGB color to the enabled bars. */
    public void setTintColor(int color) {
        // setStatusBarColor and setNavigationBarColor exist only from API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The bar colors take effect only when the window draws the system bar backgrounds itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (statusBarTintEnabled) {
            // A translucent status flag would override the color set here, so it is cleared first;
            // the same holds for the navigation flag below.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
        if (navigationBarTintEnabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setNavigationBarColor(color);
        }
    }
}
