/*
 * Shows a single-button message dialog at 80% of the display width. When the button is tapped, the
 * dialog picks what to do from the button's label and, in two cases, from its content text. Each
 * check is a separate if, so every one that matches runs, and then the dialog dismisses itself.
 * setButtonClickListener replaces all of this with one callback.
 */
package cn.dorreza.library.views.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.dorreza.library.EditBabyActivity;
import cn.dorreza.library.MainActivity;
import cn.dorreza.library.MyChildActivity;
import cn.dorreza.library.MyWalletActivity;
import cn.dorreza.library.NgRecordActivity;
import cn.dorreza.library.RecordActivity;
import cn.dorreza.library.RegisterActivity;

import com.drabeto.borrow.R;

public class PopDialog extends Dialog implements View.OnClickListener {


    private TextView titleView;
    private TextView contentView;
    private Button actionButton;
    private Context context;
    /**
     * Stores the label given at construction. onClick reads the button's live text instead.
     */
    private String buttonMessage;
    private OnPopClickListener clickListener;
    public PopDialog(Context context ,String title, String content, String BtnMessage) {
        super(context, R.style.dialog);
        setContentView(R.layout.layout_pop);
        this.context=context;
        buttonMessage=BtnMessage;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager m = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);
        lp.width = (int) (d.widthPixels * 0.8);
        setupViews(title, content, BtnMessage);
    }


    /**
     * Same as the four-argument constructor, but also stores a callback. onClick calls it only
     * when the button label matches one specific value.
     */
    public PopDialog(Context context ,String title, String content, String BtnMessage, OnPopClickListener onDialogPopClickListener) {
        super(context, R.style.dialog);
        setContentView(R.layout.layout_pop);
        this.context=context;
        buttonMessage=BtnMessage;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager m = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);
        lp.width = (int) (d.widthPixels * 0.8);
        setupViews(title, content, BtnMessage);
        clickListener = onDialogPopClickListener;
    }


    private void setupViews(String title, String content, String BtnMessage) {
        titleView = (TextView) findViewById(R.id.tv_pop_title);
        contentView = (TextView) findViewById(R.id.tv_pop_content);
        actionButton = (Button) findViewById(R.id.btn_pop);
        actionButton.setOnClickListener(this);
        titleView.setText(title);
        contentView.setText(content);

        actionButton.setText(BtnMessage);
    }

    public interface OnPopClickListener {
        void onPopClick();

    }

    @Override
    public void onClick(View v) {
        // The checks compare exact text. A label or content that matches none of them only closes
        // the dialog.
        switch (v.getId()) {
            case R.id.btn_pop:
                if (actionButton.getText().equals("我的钱包")) {
                    Intent intent=new Intent(context, MyWalletActivity.class);
                    context.startActivity(intent);
                }

                if(actionButton.getText().equals("我的宝宝")){
                    Intent intent = new Intent(context, MyChildActivity.class);
                    context.startActivity(intent);
                }

                if (actionButton.getText().equals("立即参加")) {
                    Intent intent=new Intent(context,MainActivity.class);
                    // Opens the main screen at fragment index 3 with the skip flag. The
                    // content-text check below launches the same extras.
                    intent.putExtra("fragmentIndex", 3).putExtra("skip", true);
                    context.startActivity(intent);
                }

                if (actionButton.getText().equals("添加宝宝")) {
                    Intent intent = new Intent(context, EditBabyActivity.class);
                    intent.putExtra("is_from_user_page", true);
                    context.startActivity(intent);
                }

                if (actionButton.getText().equals("添加宝宝信息")) {
                    Intent intent = new Intent(context, EditBabyActivity.class);
                    context.startActivity(intent);
                }

                if (contentView.getText().equals("宝宝暂未参加非凡均衡阅读体系，无法评测")) {
                    Intent intent = new Intent(context, MainActivity.class).putExtra("skip", true).putExtra("fragmentIndex", 3);
                    context.startActivity(intent);
                }

                if (contentView.getText().equals("无法获取麦克风声音，请检查是否已经打开麦克风权限。")) {
                    // For this content text, the dialog finishes its context, but only when it is
                    // one of the two recording activities. Any other context is left open.
                    if(context instanceof RecordActivity){
                        ((RecordActivity)context).finish();
                    }else if(context instanceof NgRecordActivity){
                        ((NgRecordActivity)context).finish();
                    }
                }

                // Runs the stored callback only for this label and only when one was given.
                // Without a callback, the tap just closes the dialog.
                if (actionButton.getText().equals("添加") && clickListener != null) {
                    clickListener.onPopClick();
                }

                if (actionButton.getText().equals("重置密码")) {
                    Intent resetIntent = new Intent(context, RegisterActivity.class);
                    resetIntent.putExtra("isReSet", true);
                    context.startActivity(resetIntent);
                }
                this.dismiss();
                break;
        }
    }


    public void setButtonClickListener(OnPopClickListener listener) {
        if (listener != null) {
            // Replaces this dialog as the button's click listener. After that, label routing and
            // automatic dismissal no longer happen, and a null listener leaves the current
            // behaviour in place.
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onPopClick();
                }
            });
        }
    }
}
