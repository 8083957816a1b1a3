/*
 * Adds nothing to HeaderGridView: its three constructors pass their arguments straight to the
 * matching superclass ones, so it can be named in layouts as its own class.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid with header rows above its items; see HeaderGridView, whose behaviour it has.
 */
public class HFGridView extends HeaderGridView {

    public HFGridView(Context context) {
        super(context);
    }

    public HFGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HFGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
