/*
 * Adds a fixed horizontal gap after every RecyclerView item by setting only the right offset. The
 * gap is given in dp and converted to pixels with the screen density.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int  spacing;
    private Context context;

    public SpaceItemDecoration(Context context, int spacing) {
        this.spacing = spacing;
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = 0;
        // The conversion truncates to whole pixels. For example, 8 dp at density 2 gives 16 px,
        // and 5 dp at density 1.5 gives 7 px.
        outRect.right = dpToPx(context, spacing);
        outRect.bottom = 0;
        outRect.top = 0;
    }
    public int dpToPx(Context context, float dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
