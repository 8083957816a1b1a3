/*
 * Pages a list of image URIs in a ViewPager. Each page is inflated fresh in createPage and removed
 * in destroyItem, and the page view itself serves as the page key. removeItem deletes from the
 * shared URI list, then reports the remaining count to the delete listener.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private List<Uri> uris;
    public OnImageDeleteListener deleteListener;

    public interface OnImageDeleteListener {
        void onImageDeleted(int remain);
    }

    @Override
    public Object instantiateItem(ViewGroup group, int i) {
        // The view is returned as the key object, which is why isViewFromObject can compare by
        // identity.
        return createPage(group, i);
    }

    public ImagePagerAdapter(Context mContext, List<Uri> uriList) {
        context = mContext;
        uris = uriList;
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    public void setDeleteListener(OnImageDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * This removes from the caller's list, since the list is not copied. Starting from three URIs,
     * removing position 1 reports 2. On a non-empty list the delete listener must already be set.
     * An empty list skips everything, including the callback.
     */
    public void removeItem(int position) {
        if (!isEmpty()) {
            uris.remove(position);
            notifyDataSetChanged();
            deleteListener.onImageDeleted(uris.size());
        }
    }

    public View createPage(ViewGroup container,int position) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_image_page,null);
        SimpleDraweeView simpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.sv_image);
        simpleDraweeView.setImageURI(uris.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and recreate every page after
        // notifyDataSetChanged, so a removed image does not linger.
        return POSITION_NONE;
    }

    private boolean isEmpty() {
        return uris.size() == 0;
    }
}
