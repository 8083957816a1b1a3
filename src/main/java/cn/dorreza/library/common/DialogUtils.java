/*
 * Builds a loading dialog entirely in code. A vertical, centered LinearLayout with 20 dp padding
 * holds an indeterminate ProgressBar and, 10 dp below it, the message, all inside a plain Dialog
 * with no title.
 */
package cn.dorreza.library.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialogs built in code.
 */
public class DialogUtils {

    /**
     * A loading dialog: a spinning progress bar above the message. It is returned unshown;
     * the back key cancels it, a touch outside does not.
     */
    public static Dialog createLoadingDialog(Context context, String message) {
        // Sizes are given in dp and converted with the context's density, so padding and margins
        // scale with the screen's density.
        int padding = AppUtils.dip2px(context, 20);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView messageText = new TextView(context);
        messageText.setText(message);
        messageText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = AppUtils.dip2px(context, 10);
        layout.addView(messageText, textParams);

        Dialog dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView; requesting it after
        // content is added makes the window throw.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
