/*
 * Pages through a list of image URIs passed in the intent, starting at the "pagerIndex" position,
 * and can let the user delete images. A delete tap removes the current page through the adapter.
 * After any deletion, leaving the screen or removing the last image returns RESULT_OK with the
 * "imageList" extra so the caller can refresh its images.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import cn.dorreza.library.views.adapters.ImagePagerAdapter;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class ImagePageActivity extends Activity {
    private ImagePagerAdapter pagerAdapter;
    private ArrayList<Uri> imageList;
    private ViewPager viewPager;
    private ImageButton backButton, deleteButton;
    /**
     * Defaults to true and is replaced in setupListeners by the "isDelete" extra. When it is false
     * the delete button is hidden.
     */
    private boolean isDeletable = true;
    /**
     * Set by any delete tap; it decides whether leaving the screen returns a result.
     */
    private boolean isDeleted = false;
    /**
     * Updated from the adapter's delete callback with the number of images left.
     */
    private int imageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_page);
        initViews();
        setupListeners();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        deleteButton = (ImageButton) findViewById(R.id.ib_delete);
        viewPager = (ViewPager) findViewById(R.id.vp_img);
    }

    /**
     * The intent must carry the "imageList" extra, because imageList.size() is called without a
     * null check.
     */
    private void setupListeners() {
        isDeletable = getIntent().getBooleanExtra("isDelete", true);
        imageList = getIntent().getParcelableArrayListExtra("imageList");
        pagerAdapter = new ImagePagerAdapter(this, imageList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(getIntent().getIntExtra("pagerIndex", 0));
        imageCount = imageList.size();
        if (!isDeletable) {
            deleteButton.setVisibility(View.GONE);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDeleted) {//有图片被删除，更新NgMediaActivity的图片集合
                    Intent intent = new Intent(ImagePageActivity.this, NgMediaActivity.class);
                    intent.putExtra("imageList", imageList);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the size check, so a tap on an empty list still counts as
                // a deletion.
                isDeleted = true;
                // Removing is skipped on an empty list, because there is no current page to
                // remove.
                if (imageList.size() > 0) {
                    pagerAdapter.removeItem(viewPager.getCurrentItem());
                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pagerAdapter.setDeleteListener(new ImagePagerAdapter.OnImageDeleteListener() {
            @Override
            public void onImageDeleted(int size) {
                // The adapter reports the count after removal. When it reaches zero, for example
                // after deleting the only image, the list is returned and the screen closes on its
                // own.
                imageCount = size;
                if (imageCount == 0) {
                    Intent intent = new Intent(ImagePageActivity.this, NgMediaActivity.class);
                    intent.putExtra("imageList", imageList);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When deletion is disabled, the delete button is hidden and isDeleted stays false, so
            // no result is set.
            if (isDeleted && isDeletable) {//有图片被删除，更新NgMediaActivity的图片集合
                Intent intent = new Intent(ImagePageActivity.this, NgMediaActivity.class);
                intent.putExtra("imageList", imageList);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
