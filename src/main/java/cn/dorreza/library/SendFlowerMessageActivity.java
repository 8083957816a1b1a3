/*
 * Result dialog for sending flowers: shows a message and one of two backgrounds chosen by a
 * success flag from the intent. readIntent must run before updateUi, which reads both fields. The
 * confirm button's text encodes the state, and onClick compares that text to decide between
 * closing the screen and opening a web page.
 */
package cn.dorreza.library;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;

import com.drabeto.borrow.R;

public class SendFlowerMessageActivity extends FragmentActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private ImageView closeImg;
    private TextView messageView;
    private TextView confirmButton;
    private String message;
    /**
     * Defaults to false when the extra is absent, so a missing flag shows the failure background
     * and button text.
     */
    private boolean success;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_send_flower_success);
        readIntent();
        initViews();
        updateUi();
    }

    private void readIntent() {
        message = getIntent().getStringExtra("send_flower_message");
        success = getIntent().getBooleanExtra("is_send_flower_success", false);
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_send_flower_message);
        closeImg = (ImageView) findViewById(R.id.send_flower_message_close_img);
        messageView = (TextView) findViewById(R.id.tv_send_flower_message);
        confirmButton = (TextView) findViewById(R.id.tv_send_flower_message_confirm);

        closeImg.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void updateUi() {
        rootLayout.setBackgroundDrawable(success ? getResources().getDrawable(R.drawable.send_flower_success) : getResources().getDrawable(R.drawable.less_flower));
        messageView.setText(message);
        // The text doubles as state: onClick compares against these same two literals, so changing
        // one here without changing it there breaks the button.
        confirmButton.setText(success ? "确定" : "去收集");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_flower_message_close_img:
                finish();
                break;
            case R.id.tv_send_flower_message_confirm:
                // In the success case the screen closes with a fade-out and no enter animation; in
                // the other case a fund URL opens and this screen stays open underneath.
                if (confirmButton.getText().equals("确定")) {
                    finish();
                    overridePendingTransition(0, R.anim.abc_fade_out);
                } else if (confirmButton.getText().equals("去收集")) {
                    AppUtils.openUrl(SendFlowerMessageActivity.this, ApiClient.getFundUrl("w/Integral/ExchangeFlowers"));
                }
                break;
        }
    }
}
