/*
 * Lays out a 20 dp ProgressBar and a fixed hint side by side, centred, with 12 dp above and below.
 * Nothing here changes the hint or the spinner after construction.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh header for XRefreshView: a small spinner and a hint, built in code. The
 * refresh view shows it while the list is pulled down or refreshing.
 */
public class CustomHeaderView extends LinearLayout {

    public CustomHeaderView(Context context) {
        this(context, null);
    }

    public CustomHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        ProgressBar progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(size, size));
        TextView hintText = new TextView(context);
        hintText.setText("正在刷新");
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Half the vertical padding, 6 dp, separates the text from the spinner.
        textParams.leftMargin = padding / 2;
        addView(hintText, textParams);
    }
}
