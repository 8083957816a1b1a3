/*
 * Supplies a ViewPager with one full-page image per feature entry. instantiateItem builds a
 * SimpleDraweeView, loads the entry's picture through AppUtils.getImageUri, adds it to the
 * container and returns that same view as the page key. Because the view is the key,
 * isViewFromObject can match by identity and destroyItem can cast the key back to a View and
 * remove it.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.CourseFeatures;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CourseFeaturesPagerAdapter extends PagerAdapter {

    private List<CourseFeatures.ItemsEntity> features;
    private Context context;

    public CourseFeaturesPagerAdapter(List<CourseFeatures.ItemsEntity> featuresItems, Context context) {
        this.features = featuresItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The page count reads the list held by reference, so that list must not be null.
        return features.size();
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView simpleDraweeView=new SimpleDraweeView(context);
        simpleDraweeView.setImageURI(AppUtils.getImageUri(features.get(position).getPicture()));
        container.addView(simpleDraweeView);
        return simpleDraweeView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
