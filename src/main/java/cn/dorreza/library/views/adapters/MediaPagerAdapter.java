/*
 * Serves a fixed list of page views to a ViewPager: instantiateItem attaches the stored view
 * itself and destroyItem only detaches it, so each page keeps its state between visits.
 * setPrimaryItem records the page the pager treats as current, and getCurrentView returns that
 * page.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages through views built beforehand (the course media pages of NgMediaActivity). The views
 * are kept, so text typed into a page stays when the user comes back to it.
 */
public class MediaPagerAdapter extends PagerAdapter {

    private List<View> pages;
    private View currentView;

    public MediaPagerAdapter(Context context, List<View> pages) {
        this.pages = pages;
        if (pages.size() > 0) {
            // Until the pager reports its first primary item, the first page counts as current;
            // with no pages it stays null.
            currentView = pages.get(0);
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position);
        // A page view can only have one parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, so identity matches a view to the object that instantiateItem
        // returned.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentView = (View) object;
    }

    /**
     * The page the pager shows now.
     */
    public View getCurrentView() {
        return currentView;
    }
}
