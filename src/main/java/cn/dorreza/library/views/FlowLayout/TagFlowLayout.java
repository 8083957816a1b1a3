/*
 * Builds its children from a TagAdapter. setAdapter registers this view as the adapter's change
 * listener and builds at once, and every change rebuilds all tag views from scratch. Each tag view
 * remembers its position and passes taps to whichever tag click listener is set when the tap
 * happens.
 */
package cn.dorreza.library.views.FlowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * FlowLayout filled from a TagAdapter, one view per tag, rebuilt when the adapter's
 * notifyDataChanged is called; a tap on a tag goes to the tag click listener.
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter tagAdapter;
    private OnTagClickListener tagClickListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(TagAdapter adapter) {
        tagAdapter = adapter;
        // Registration comes before building so that later changes reach onDataChanged.
        tagAdapter.setOnDataChangedListener(this);
        changeAdapter();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.tagClickListener = listener;
    }

    @Override
    public void onDataChanged() {
        changeAdapter();
    }

    @SuppressWarnings("unchecked")
    private void changeAdapter() {
        // Old views are dropped, not reused, and the adapter is asked for a fresh view for each
        // position.
        removeAllViews();
        for (int i = 0; i < tagAdapter.getCount(); i++) {
            final int position = i;
            View tagView = tagAdapter.getView(this, i, tagAdapter.getItem(i));
            ViewGroup.LayoutParams params = tagView.getLayoutParams();
            // A view with no params gets wrap-content margin params. Other params are converted by
            // FlowLayout when the view is added.
            addView(tagView, params != null ? params : generateDefaultLayoutParams());
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tagClickListener != null) {
                        // The listener's boolean result is not used.
                        tagClickListener.onTagClick(v, position, TagFlowLayout.this);
                    }
                }
            });
        }
    }
}
