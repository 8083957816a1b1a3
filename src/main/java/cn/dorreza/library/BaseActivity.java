/*
 * Base class for screens with a standard title bar. onCreate inflates the subclass's layout, finds
 * the title-bar views, sets the title text and wires the back button. onResume and onPause report
 * the page name to StatService. Subclasses supply the layout id, title and page name, and can
 * override onBackAction to change what both the title-bar back button and the hardware back key
 * do.
 */
package cn.dorreza.library;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.tencent.stat.StatService;

public abstract class BaseActivity extends FragmentActivity {

    protected RelativeLayout titleBarLayout;
    protected ImageButton backButton;
    protected TextView titleText;
    protected TextView rightText;
    protected ImageView rightImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId is called during onCreate, so it must not depend on fields a subclass sets
        // after calling super.onCreate.
        setContentView(getLayoutId());

        initViewsAndListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getPageName must return the same name again in onPause so the begin and end records pair
        // up.
        StatService.trackBeginPage(this, getPageName());
    }

    /**
     * 初始化页面的控件和监听事件
     */
    protected void initViewsAndListeners() {
        findViews();
        setBackListener();
    }

    /**
     * 找到布局中的子控件
     */
    protected void findViews(){
        // The layout must contain txt_title and btn_back, because titleText and backButton are
        // used right away. The other views are only touched by later calls.
        titleBarLayout = (RelativeLayout) findViewById(R.id.title_bar_layout);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        rightText = (TextView) findViewById(R.id.tv_top_right);
        rightImage = (ImageView) findViewById(R.id.top_right_img);

        titleText.setText(getTitleText());
    }

    /**
     * Sets white title text, a black bar and the new_back_btn icon. Call it only after onCreate
     * has found the views.
     */
    public void applyTitleBarStyle() {
        setTitleTextColor(Color.WHITE);
        setTitleBarColor(Color.BLACK);
        setBackIcon(R.drawable.new_back_btn);
    }

    public void setTitleBarColor(int color) {
        titleBarLayout.setBackgroundColor(color);
    }

    public void setTitleTextColor(int textColor) {
        titleText.setTextColor(textColor);
    }

    public void setBackIcon(int resId) {
        backButton.setImageResource(resId);
    }

    /**
     * 设置标题栏返回
     */
    protected void setBackListener(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, getPageName());
    }

    /**
     * 响应手机返回键的事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onBackAction handles the back key, and the key event is not passed to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 点击手机或页面返回按钮的动作
     */
    protected void onBackAction() {
        // The default back action closes the screen. Both the hardware key and the title-bar
        // button end up here.
        finish();
    }

    /** 获取布局文件id */
    protected abstract int getLayoutId();

    /** 获取标题的文字 */
    protected abstract String getTitleText();

    /** 获取页面名称，用于app收集页面记录 */
    protected abstract String getPageName();
}
