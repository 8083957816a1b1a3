/*
 * Shows a full-screen payment-method chooser that slides in at the bottom, with two option rows
 * and a cancel view. Tapping the root view or cancel dismisses it. Tapping an option row calls the
 * matching OnPayListener method and leaves the popup open. Callers make each row visible with its
 * show method and place the popup with showAtBottom.
 */
package cn.dorreza.library.views.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drabeto.borrow.R;

public class PayMethodPopup extends PopupWindow {

    private Activity activity;
    private LinearLayout wechatLayout;
    private LinearLayout alipayLayout;
    private TextView cancelView;
    /**
     * Called without a null check, so it must be set through setPayListener before either option
     * row can be tapped.
     */
    private OnPayListener payListener;

    public PayMethodPopup(Activity mContext) {
        this.activity = mContext;
        initView();
    }

    public interface OnPayListener {
        void onWechatPay();
        void onAlipayPay();
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.popupwindow_paymethod, null);
        this.setBackgroundDrawable(null);
        this.update();
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        // The root view fills the screen, so a tap that the rows or cancel view don't handle
        // closes the popup.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }

        });
        // Outside touches are allowed, and focus lets the popup take key input while it is shown.
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.MallPopupAnimation);
        cancelView = (TextView) mView.findViewById(R.id.cancle);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        wechatLayout = (LinearLayout)mView.findViewById(R.id.wx_ll);
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the listener. Closing the popup, if wanted, is left to the
                // listener.
                payListener.onWechatPay();
            }
        });
        alipayLayout = (LinearLayout)mView.findViewById(R.id.zfb_ll);
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payListener.onAlipayPay();
            }
        });
        this.setContentView(mView);
    }

    public void showWechatOption() {
        wechatLayout.setVisibility(View.VISIBLE);
    }

    public void showAlipayOption() {
        alipayLayout.setVisibility(View.VISIBLE);
    }

    public void setPayListener(OnPayListener mPayListen) {
        this.payListener = mPayListen;
    }

    public void showAtBottom(View view) {
        this.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }
}
