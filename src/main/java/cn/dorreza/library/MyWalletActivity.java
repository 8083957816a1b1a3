/*
 * Shows two pages in a ViewPager, a PayListFragment at index 0 and a MallCommonH5Fragment at index
 * 1, switched either by swiping or by the two radio buttons above the pager. Selecting a page
 * checks the matching button, and clicking a button moves the pager, so the two stay in step in
 * both directions. The title bar is set up through AppUtils.initTitleBar.
 */
package cn.dorreza.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.AppUtils;

import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.List;

public class MyWalletActivity extends FragmentActivity implements View.OnClickListener {

    private RadioGroup tabGroup;
    private RadioButton depositTab;
    private RadioButton walletTab;

    private RelativeLayout topBar;

    private ImageButton backButton;

    private ViewPager viewPager;
    /**
     * Fragments created once in initPager, which the pager adapter serves by position.
     */
    private List<Fragment> tabFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywallet);
        initViews();
    }

    private void initViews() {
        topBar = (RelativeLayout) findViewById(R.id.top);
        AppUtils.initTitleBar(this, topBar, "我的钱包");
        tabGroup = (RadioGroup) findViewById(R.id.radioGroup);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });
        depositTab = (RadioButton) findViewById(R.id.my_deposit);
        depositTab.setOnClickListener(this);
        walletTab = (RadioButton) findViewById(R.id.my_wallet);
        walletTab.setOnClickListener(this);

        initPager();
        backButton = (ImageButton) findViewById(R.id.btn_back);
    }

    private void initPager() {
        tabFragments = new ArrayList<Fragment>();

        Fragment tab0 = new PayListFragment();
        Fragment tab1 = new MallCommonH5Fragment();

        tabFragments.add(tab0);
        tabFragments.add(tab1);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // FragmentPagerAdapter calls getItem only for a position that has no fragment in the
        // FragmentManager yet, so these list instances are used the first time each page is shown.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);

            }

            @Override
            public int getCount() {
                return tabFragments.size();
            }

            @Override
            public Fragment getItem(int arg0) {
                return tabFragments.get(arg0);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {

                viewPager.getCurrentItem();
                // setChecked does not fire onClick, so syncing the button here does not loop back
                // into setCurrentItem.
                if (arg0 == 0) {
                    depositTab.setChecked(true);
                } else if (arg0 == 1) {
                    walletTab.setChecked(true);
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
        // Starts the pager on the first page, the deposit page.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.my_deposit:
                // setCurrentItem runs only when getCurrentItem() differs from the tab's page index.
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.my_wallet:
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
                break;
            default:
                break;

        }
    }
}
