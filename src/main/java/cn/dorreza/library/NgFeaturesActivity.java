/*
 * Steps through a course's guide pages one at a time and finishes with RESULT_OK after the last
 * one. bindData reads the feature set from the intent, applies its colours and fills the pager.
 * updatePage shows the current item's description in the text area and its pagination in the
 * title. Each press of the next button moves the index forward until the last page, where the
 * button shows a finish label and the next press closes the page.
 */
package cn.dorreza.library;

import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.dorreza.library.model.CourseFeatures;
import cn.dorreza.library.views.adapters.CourseFeaturesPagerAdapter;
import cn.dorreza.library.views.controls.NoSlideViewPager;

import com.drabeto.borrow.R;

import java.util.List;

/**
 * 课程导览页面。
 */
public class NgFeaturesActivity extends BaseActivity {
    private NoSlideViewPager viewPager;
    private TextView nextButton;
    private TextView contentText;
    private CourseFeatures features;
    private List<CourseFeatures.ItemsEntity> items;
    /**
     * Index of the page on screen; only the next button advances it, always by one.
     */
    private int currentIndex = 0;
    /**
     * Once set it stays true, so the next press after reaching the last page finishes instead of
     * advancing.
     */
    private boolean isLastPage = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ng_features;
    }

    @Override
    protected String getTitleText() {
        return "";
    }

    @Override
    protected String getPageName() {
        return "CourseGuidance";
    }

    @Override
    protected void findViews() {
        super.findViews();
        viewPager = (NoSlideViewPager) findViewById(R.id.view_pager_features);
        nextButton = (TextView) findViewById(R.id.btn_features_next);
        contentText = (TextView) findViewById(R.id.txt_teatures_content);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        nextButton.setOnClickListener(nextClickListener);
        bindData();
    }

    private void bindData() {
        features = (CourseFeatures) getIntent().getSerializableExtra("Features");
        // Color.parseColor throws if the colour strings cannot be parsed.
        contentText.setTextColor(Color.parseColor(features.getTextColour()));
        titleText.setTextColor(Color.parseColor(features.getTextColour()));
        items = features.getItems();
        findViewById(R.id.rl_content_bg).setBackgroundColor(Color.parseColor(features.getBackgroundColour()));
        CourseFeaturesPagerAdapter adapter = new CourseFeaturesPagerAdapter(features.getItems(), this);
        viewPager.setAdapter(adapter);
        updatePage();
    }

    /**
     * Needs at least one item, because every branch reads items.get(currentIndex). With three
     * items, indices 0 and 1 take the last branch, and index 2 equals size minus one and turns on
     * the finish state.
     */
    private void updatePage() {
        // A single item is the last page at once; the pager is not moved because the index is
        // still zero.
        if (items.size() == 1) {
            isLastPage = true;
            CourseFeatures.ItemsEntity featuresItem = items.get(currentIndex);
            contentText.setText(featuresItem.getDescription());
            titleText.setText(featuresItem.getPagination());
            nextButton.setText("完成");
        } else if ((items.size() - 1) == currentIndex) {
            isLastPage = true;
            nextButton.setText("完成");
            CourseFeatures.ItemsEntity featuresItem = items.get(currentIndex);
            contentText.setText(featuresItem.getDescription());
            titleText.setText(featuresItem.getPagination());
            viewPager.setCurrentItem(currentIndex);
        } else {
            CourseFeatures.ItemsEntity featuresItem = items.get(currentIndex);
            contentText.setText(featuresItem.getDescription());
            titleText.setText(featuresItem.getPagination());
            viewPager.setCurrentItem(currentIndex);
        }
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isLastPage) {
                setResult(RESULT_OK);
                finish();
            } else {
                currentIndex += 1;
                updatePage();
            }

        }
    };

}
