/*
 * Base class for two-tab screens built on the fixed channel_bookshelf layout. initViews finds the
 * views, binds the listeners, sets titles from subclass methods and inflates the two tab layouts
 * into a SwipeViewPager, then calls initTabLayouts and initData. The radio group and the pager are
 * kept in step both ways: tab index 0 matches bookshelf_borrowing and 1 matches
 * bookshelf_borrowed. Subclasses also receive swipe-out events as the SwipeOutListener and report
 * the page name to StatService on resume and pause.
 */
package cn.dorreza.library;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.dorreza.library.views.adapters.BookPagerAdapter;
import cn.dorreza.library.views.controls.SwipeViewPager;

import com.drabeto.borrow.R;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTabActivity extends FragmentActivity implements SwipeViewPager.SwipeOutListener {
    private TextView titleText;
    private RadioGroup tabGroup;
    private RadioButton firstTabButton;
    private RadioButton secondTabButton;
    /**
     * Public, like the two tab views, so that subclasses and other code can reach the pager and
     * fill in the inflated tabs.
     */
    public SwipeViewPager viewPager;

    protected ImageButton backButton;

    private List<View> tabViews;
    private BookPagerAdapter pagerAdapter;
    public View firstTabView;
    public View secondTabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_bookshelf);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, getPageName());
    }

    /** 页面UI初始化 */
    protected void initViews() {
        // The order matters: views are found before listeners are bound, and the tab views are
        // inflated before initTabLayouts reads firstTabView and secondTabView. initData runs last.
        findViews();
        bindListeners();
        setTabTitles();
        setupViewPager();
        initTabLayouts();
        initData();
    }

    private void findViews() {
        titleText = (TextView) findViewById(R.id.txt_title);
        backButton = (ImageButton) findViewById(R.id.right_img);

        tabGroup = (RadioGroup) findViewById(R.id.query_topRg);
        firstTabButton = (RadioButton) findViewById(R.id.bookshelf_borrowing);
        secondTabButton = (RadioButton) findViewById(R.id.bookshelf_borrowed);

        viewPager = (SwipeViewPager) findViewById(R.id.query_vPager);
    }

    private void bindListeners() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tabGroup.setOnCheckedChangeListener(checkedChangeListener);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // The activity itself receives swipe-out events; subclasses implement the handling.
        viewPager.setOnSwipeOutListener(this);
    }

    private void setTabTitles() {
        titleText.setText(getTitleText());
        firstTabButton.setText(getFirstTabText());
        secondTabButton.setText(getSecondTabText());
    }

    private void setupViewPager() {
        tabViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, so the layout params on each tab's root element are not
        // applied. Page 0 is the first tab and page 1 the second.
        firstTabView = inflater.inflate(getFirstTabLayoutId(), null);
        secondTabView = inflater.inflate(getSecondTabLayoutId(), null);
        tabViews.add(firstTabView);
        tabViews.add(secondTabView);

        pagerAdapter = new BookPagerAdapter(this, tabViews);
        viewPager.setAdapter(pagerAdapter);
        // The optional TabIndex extra picks the starting page and defaults to 0 when absent.
        int tabIndex = getIntent().getIntExtra("TabIndex", 0);
        viewPager.setCurrentItem(tabIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, getPageName());
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int arg0) {
            // Selecting a page checks the matching radio button. Indices other than 0 and 1 are
            // ignored.
            if (arg0 == 1) {
                secondTabButton.setChecked(true);
            } else if (arg0 == 0) {
                firstTabButton.setChecked(true);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Checking a radio button animates the pager to the matching page. When the check came
            // from a swipe, the pager is already on that page.
            if (i == R.id.bookshelf_borrowed) {
                viewPager.setCurrentItem(1, true);
            } else if (i == R.id.bookshelf_borrowing) {
                viewPager.setCurrentItem(0, true);
            }
        }
    };

    /**
     * Page name used by StatService for both begin and end tracking. It should return the same
     * value each time.
     */
    protected abstract String getPageName();
    protected abstract String getTitleText();
    protected abstract String getFirstTabText();
    protected abstract String getSecondTabText();
    protected abstract int getFirstTabLayoutId();
    protected abstract int getSecondTabLayoutId();
    protected abstract void initTabLayouts();
    protected abstract void initData();

}
