/*
 * Shows a full-width share sheet with two share buttons and a cancel view. A share button reports
 * type 1 or 2 to the OnShareListener and then closes the sheet. Cancel and a tap outside only
 * close it.
 */
package cn.dorreza.library.views.controls;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;

import com.drabeto.borrow.R;

public class ShareDialog2 extends Dialog implements View.OnClickListener {

    private ImageButton firstShareButton;
    private ImageButton secondShareButton;
    private OnShareListener listener;
    private Activity activity;
    private TextView cancelView;

    public ShareDialog2(Activity context){
        super(context, R.style.ImageDialog);
        activity = context;
        Window window = getWindow();
        // Replaces the window attributes with a fresh set whose y offset equals the screen height,
        // and sets the width to match the parent after the content is set.
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        wl.x = 0;
        wl.y = AppUtils.getScreenHeight(context);
        window.setAttributes(wl);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_share);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        initViews();
    }

    private void initViews() {
        firstShareButton=(ImageButton)findViewById(R.id.dialog_share_1);
        secondShareButton=(ImageButton)findViewById(R.id.dialog_share_2);
        cancelView = (TextView)findViewById(R.id.dialog_share_cancel);
        firstShareButton.setOnClickListener(this);
        secondShareButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_share_1:
                // The listener is called without a null check, so setShareListener must run before
                // a share button is tapped.
                listener.shareType(1);
                dismiss();
                break;
            case R.id.dialog_share_2:
                listener.shareType(2);
                dismiss();
                break;

            case R.id.dialog_share_cancel:
                dismiss();
                break;
        }
    }

    public interface OnShareListener {
        void shareType(int type);
    }

    public void setShareListener(OnShareListener shareCallback){
        this.listener = shareCallback;
    }
}
