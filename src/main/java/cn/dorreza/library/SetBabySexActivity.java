/*
 * Lets the user choose a baby's sex and returns it under the extra "sex". Each of the two option
 * buttons puts its own fixed string into the result intent and finishes; the back button finishes
 * with no result set. onResume and onPause report the page start and end to StatService under one
 * page name.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.tencent.stat.StatService;

public class SetBabySexActivity extends Activity {
    private ImageButton backButton;
    private TextView manButton;
    private TextView womanButton;
    /**
     * Used for both trackBeginPage and trackEndPage so that the tracked page start and end pair
     * up.
     */
    private final String pageName = "设置性别";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_sex);
        findViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The listener must be set after findViews, which is why bindListeners runs second in
        // onCreate.
        manButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                // The caller gets a display string, not a code; the two buttons differ only in
                // this value.
                i.putExtra("sex", "男");
                setResult(RESULT_OK, i);
                finish();
            }
        });
        womanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.putExtra("sex", "女");
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    private void findViews() {
        backButton = (ImageButton)findViewById(R.id.btn_back);
        manButton = (TextView)findViewById(R.id.set_sex_man);
        womanButton = (TextView)findViewById(R.id.set_sex_woman);
    }
}
