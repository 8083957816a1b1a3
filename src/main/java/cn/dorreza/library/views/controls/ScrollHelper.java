/*
 * Answers whether a container's scrollable child is scrolled to its top and forwards fling
 * gestures to it. The container is asked for its view on every call, so the view can change
 * between calls. With no container, or a container that returns null, the helper reports "at top"
 * and ignores flings.
 */
package cn.dorreza.library.views.controls;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

public class ScrollHelper {
    public interface ScrollableContainer {
        View getScrollableView();
    }

    private ScrollableContainer container;

    public void setContainer(ScrollableContainer container){
        this.container = container;
    }

    private View getScrollableView(){
        return container ==null?null:container.getScrollableView();
    }

    /**
     * A missing view counts as at top; any view that is not an AdapterView, ScrollView or WebView
     * throws, so callers must only supply those kinds.
     */
    public boolean isAtTop() {
        boolean atTop;
        View scrollableView = getScrollableView();
        if (scrollableView == null) {
            atTop = true;
        } else if (scrollableView instanceof AdapterView) {
            atTop = isAdapterAtTop((AdapterView<?>)scrollableView);
        } else if (scrollableView instanceof ScrollView) {
            atTop = isScrollViewAtTop((ScrollView)scrollableView);
        } else if (scrollableView instanceof WebView) {
            atTop = isWebViewAtTop((WebView)scrollableView);
        } else {
            throw new IllegalStateException("scrollableView must be a instance of AdapterView|ScrollView|RecyclerView");
        }
        return atTop;
    }

    private static boolean isAdapterAtTop(AdapterView<?> adapterView) {
        boolean result = false;
        if (adapterView != null) {
            int firstItemPosition = adapterView.getFirstVisiblePosition();
            View child = adapterView.getChildAt(0);
            // An empty adapter view (no first child) counts as at top; otherwise the first item
            // must be position 0 and sit flush at 0, so position 0 with its top at -12 is not at
            // top.
            if (child == null || firstItemPosition == 0 && child.getTop() == 0) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isScrollViewAtTop(ScrollView scrollView) {
        boolean result = false;
        if (scrollView != null) {
            int top = scrollView.getScrollY();
            // Uses <= 0 so an overscrolled negative offset still counts as top.
            if (top <= 0) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isWebViewAtTop(WebView webView) {
        boolean result = false;
        if (webView != null) {
            int top = webView.getScrollY();
            if (top <= 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The lint warning is silenced because AbsListView.fling is only called behind the API level
     * check below.
     */
    @SuppressLint("NewApi")
    public void fling2(int velocityY, int distance, int duration){
        View scrollableView = getScrollableView();
        if(scrollableView instanceof AbsListView){
            AbsListView absListView = (AbsListView) scrollableView;
            // Older list views have no fling, so they fall back to scrolling by the given distance
            // over the given duration instead of using the velocity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                absListView.fling(velocityY);
            }else{
                absListView.smoothScrollBy(distance, duration);
            }
        }else if(scrollableView instanceof ScrollView){
            ((ScrollView) scrollableView).fling(velocityY);
        }else if(scrollableView instanceof WebView){
            ((WebView) scrollableView).flingScroll(0, velocityY);
        }
    }
}
