/*
 * Account-type picker opened for a result: tapping one of the three options returns RESULT_OK with
 * that option's label in the account extra and closes the screen.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drabeto.borrow.R;

public class SelectAccountTypeActivity extends Activity {
    private ImageButton backButton;
    private TextView alipayText,weixinText,bankText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_account_type);
        // The views must be looked up before listeners are bound, because bindClickListeners calls
        // methods on these fields.
        initViews();
        bindClickListeners();
    }

    /**
     * Each option builds a fresh Intent carrying its label under account; the caller reads that
     * extra when the result is RESULT_OK.
     */
    private void bindClickListeners(){
        // Back finishes without setResult, so the caller gets RESULT_CANCELED and no data.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        alipayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra("account","支付宝");
                setResult(RESULT_OK,data);
                finish();
            }
        });
        weixinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra("account","微信");
                setResult(RESULT_OK,data);
                finish();
            }
        });
        bankText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("account","银行");
                setResult(RESULT_OK,data);
                finish();
            }
        });
    }

    private void initViews(){
        backButton = (ImageButton)findViewById(R.id.btn_back);
        alipayText = (TextView)findViewById(R.id.set_alipay_account);
        weixinText = (TextView)findViewById(R.id.set_weixin_account);
        bankText = (TextView)findViewById(R.id.set_bank_account);
    }
}
