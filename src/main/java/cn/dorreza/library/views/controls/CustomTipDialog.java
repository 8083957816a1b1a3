/*
 * Shows a two-button confirm dialog with a title and optional content, sized to 80% of the display
 * width. The three constructors set up the same views and differ only in the button labels: the
 * layout's defaults, labels from the caller, or a fixed pair for photo mode. Either button reports
 * its choice to an optional listener and then closes the dialog.
 */
package cn.dorreza.library.views.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drabeto.borrow.R;

public class CustomTipDialog extends Dialog implements View.OnClickListener {


    private TextView titleView;
    private TextView contentView;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Optional, and may be set after construction. onClick checks it for null before calling it.
     */
    OnTipClickListener listener;
    Context context;

    public void setTipListener(OnTipClickListener listener) {
        this.listener = listener;
    }

    public CustomTipDialog(Context context, String mtitle, String mcontent) {
        super(context, R.style.dialog);
        setContentView(R.layout.dlg_custom_tip);
        this.context=context;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager m = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);
        // Sets the width to 80% of the display's pixel width on the window's layout attributes.
        // For example, 1080 px gives 864 px.
        lp.width = (int) (d.widthPixels * 0.8);
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        titleView.setText(mtitle);
        // A null content hides the content view entirely. An empty string still shows it.
        if (mcontent == null) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(mcontent);
        }
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }


    public CustomTipDialog(Activity context, String mtitle, String mcontent, String cancel,String confirm) {
        super(context, R.style.dialog);
        setContentView(R.layout.dlg_custom_tip);
        this.context=context;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager m = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);
        lp.width = (int) (d.widthPixels * 0.8);
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        titleView.setText(mtitle);
        if (mcontent == null) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(mcontent);
        }
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        // The caller's labels replace the layout's defaults, and the click handling still goes by
        // button id, not by label.
        cancelButton.setText(cancel);
        confirmButton.setText(confirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public CustomTipDialog(Activity context, String mtitle, String mcontent,boolean photoMode) {
        super(context, R.style.dialog);
        setContentView(R.layout.dlg_custom_tip);
        this.context=context;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager m = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);
        lp.width = (int) (d.widthPixels * 0.8);
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        titleView.setText(mtitle);
        if (mcontent == null) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(mcontent);
        }
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        // When photoMode is false, the buttons keep the layout's default labels, as in the
        // three-argument constructor.
        if(photoMode)
        {
            cancelButton.setText("拍照");
            confirmButton.setText("相册");
        }
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Confirm reports true and cancel reports false. Either way the dialog is dismissed
        // afterwards, with or without a listener.
        switch (v.getId()) {
            case R.id.btn_confirm:
                if (listener != null)
                    listener.onResult(true);
                break;
            case R.id.btn_cancel:
                if (listener != null)
                    listener.onResult(false);

        }
        dismiss();
    }

    public interface OnTipClickListener {
        /**
         * Takes a boxed Boolean, which is true for confirm and false for cancel.
         */
        void onResult(Boolean isOk);
    }
}
