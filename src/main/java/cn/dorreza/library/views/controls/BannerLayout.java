/*
 * Builds a ViewPager and a dot row in code as children of this RelativeLayout, with the dots
 * pinned to the bottom over the pages. setViewUrls copies the URLs, installs a fresh BannerAdapter
 * and builds one dot per URL. The pager's page-change listener then repaints the dots, so the
 * filled dot follows the selected page. Each page is a SimpleDraweeView that is created when the
 * pager asks for it, loads its image from its URL and is removed when destroyed.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Image banner: one page per image URL in a ViewPager, a row of dots at the bottom marking the
 * current page, and a click on a page reported with its index in the URL list.
 */
public class BannerLayout extends RelativeLayout {

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }

    private final ViewPager pager;
    private final LinearLayout indicatorLayout;
    private final List<String> urls = new ArrayList<String>();
    private OnBannerItemClickListener itemClickListener;
    private final int dotSize;

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Dots are 6 dp square; at density 3 that is 18 px, with 9 px margins on each side.
        dotSize = (int) (6 * density);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setGravity(Gravity.CENTER);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        indicatorParams.bottomMargin = (int) (8 * density);
        addView(indicatorLayout, indicatorParams);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }
        });
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /** Replaces the pages with one per URL, in the list's order, and shows the first. */
    public void setViewUrls(List<String> viewUrls) {
        urls.clear();
        urls.addAll(viewUrls);
        // A new adapter each call makes the pager discard the pages built for the old URLs.
        pager.setAdapter(new BannerAdapter());
        indicatorLayout.removeAllViews();
        for (int i = 0; i < urls.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            // Half a dot on each side puts one dot's width between neighbouring dots.
            params.leftMargin = params.rightMargin = dotSize / 2;
            indicatorLayout.addView(dot, params);
        }
        // A single image needs no dots.
        indicatorLayout.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);
        // The listener fires only on page changes, so the first dot is filled here; with an empty
        // list there are no dots and this does nothing.
        updateIndicator(0);
    }

    private void updateIndicator(int position) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            // A new oval is made for every dot on every call: opaque white for the selected page
            // and half-transparent white for the rest.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? 0xFFFFFFFF : 0x80FFFFFF);
            indicatorLayout.getChildAt(i).setBackground(dot);
        }
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            SimpleDraweeView imageView = new SimpleDraweeView(getContext());
            imageView.setImageURI(Uri.parse(urls.get(position)));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the pages were built
                    // still receives clicks.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are not reused; a destroyed page is built again and reloads its image when the
            // pager needs it.
            container.removeView((View) object);
        }
    }
}
