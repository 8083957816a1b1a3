/*
 * Pages a fixed list of prebuilt views in a ViewPager. instantiateItem attaches the view at the
 * requested position to the container and returns that view as the page key. destroyItem detaches
 * the view, and isViewFromObject compares by identity because key and view are the same object.
 * setPrimaryItem records whichever page the pager currently treats as primary.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BookPagerAdapter extends PagerAdapter {
    private Context context;
    private List<View> views;
    /**
     * Replaced each time the pager calls setPrimaryItem with its current page.
     */
    private View currentView;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
       return addItemView(container, position);
    }

    public BookPagerAdapter(Context mContext, List<View> mViews){
        this.context=mContext;
        // The caller's list is held by reference, so getCount and the page lookups read it as it
        // is at call time.
        views=mViews;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    public View addItemView(ViewGroup container,int position){
        View convertView=views.get(position);
        // Each page is added to fill the container in both directions; Android rejects adding a
        // view that already has a parent.
        container.addView(convertView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        currentView= (View) object;
    }
}
