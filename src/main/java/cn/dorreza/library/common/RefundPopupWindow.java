/*
 * Shows refund details in a full-screen popup inflated from a layout. A back icon closes it, and a
 * confirm button hands control to a listener the caller supplies. The constructor looks up every
 * TextView, so setRefundData can be called at any time after construction. show then centers the
 * popup over the window that holds the given view.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drabeto.borrow.R;

import java.util.Map;

public class RefundPopupWindow extends PopupWindow {


    private Context context;
    private Button confirmButton;
    private TextView organView, accountView, bankView, numberView, nameView, reasonView, noteView ;

    /**
     * Kept from the last setRefundData call; the text views are filled at that moment and are not
     * reread from this map later.
     */
    private Map<String, String> refundData;

    ConfirmClickListener confirmListener;


        @Override
    public void setWidth(int width) {
        super.setWidth(width);
    }

    public RefundPopupWindow(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.popupwindow_refund, null);


        // A background drawable is set so that the outside-touchable and focusable settings below
        // can close the popup on an outside tap or a back press.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.update();

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setOutsideTouchable(true);
        this.setFocusable(true);

        ImageView back = (ImageView) mView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });


        organView = (TextView) mView.findViewById(R.id.jg);
        accountView = (TextView) mView.findViewById(R.id.account2);
        bankView = (TextView) mView.findViewById(R.id.bank2);
        numberView = (TextView) mView.findViewById(R.id.numm2);
        nameView = (TextView) mView.findViewById(R.id.name2);
        reasonView = (TextView) mView.findViewById(R.id.reason2);
        noteView = (TextView) mView.findViewById(R.id.beiz2);

        confirmButton = (Button) mView.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup stays open after confirm; closing it is left to the listener. With no
                // listener set, the tap does nothing.
                if(confirmListener != null){
                    confirmListener.onConfirm();
                }

            }
        });
        // 设置页面
        this.setContentView(mView);
    }




    public void show(View view) {
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }
    /**
     * Each key fills one view: refundAccount goes to numberView, refundNum to accountView,
     * refundName to nameView, refundReson to reasonView, refundNote to noteView, refundBank to
     * bankView and refundOrgan to organView. A key absent from the map yields null from get.
     */
    public void setRefundData(Map<String, String> refundData){
        this.refundData = refundData;
        numberView.setText(refundData.get("refundAccount"));
        nameView.setText(refundData.get("refundName"));
        reasonView.setText(refundData.get("refundReson"));
        noteView.setText(refundData.get("refundNote"));
        accountView.setText(refundData.get("refundNum"));
        bankView.setText(refundData.get("refundBank"));
        organView.setText(refundData.get("refundOrgan"));
    }

    public void setConfirmListener(ConfirmClickListener confirmListener){
        this.confirmListener = confirmListener;
    }

    public interface ConfirmClickListener{
        void onConfirm();
    }
}
