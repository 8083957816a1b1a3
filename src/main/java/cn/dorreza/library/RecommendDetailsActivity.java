/*
 * Shows a recommendation package as a vertical gallery over a background image. The package comes
 * either serialized in the launching intent under "package" or from a notification click seen in
 * onResume. loadPackage posts the package's sys number, region and time to the gateway, and an
 * "OK" response fills recommendList, then showPackageContent binds the adapter and page indicator.
 * Item clicks open a screen chosen by each entity's resourceType. A swipe-back layout closes the
 * screen, its drag edge moving from left to bottom on the gallery's last item, and its pull
 * fraction drives a circular progress bar.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.RecommendArticleEntity;
import cn.dorreza.library.model.RecommendBookEntity;
import cn.dorreza.library.model.RecommendCommodity;
import cn.dorreza.library.model.RecommendEntity;
import cn.dorreza.library.model.RecommendOperation;
import cn.dorreza.library.model.RecommendPackageEntity;
import cn.dorreza.library.views.adapters.RecommendPageAdapter;
import cn.dorreza.library.views.controls.CircleIndicator;
import cn.dorreza.library.views.controls.CircleProgressBar;
import cn.dorreza.library.views.controls.SwipeBackLayout;
import cn.dorreza.library.views.controls.TwoWayAdapterView;
import cn.dorreza.library.views.controls.TwoWayGallery;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class RecommendDetailsActivity extends Activity implements TwoWayAdapterView.OnItemClickListener, TwoWayAdapterView.OnItemIsLastListener {

    private SimpleDraweeView backgroundImage;
    private TwoWayGallery gallery;
    private LinearLayout loadingView;
    private RecommendPageAdapter galleryAdapter;

    /**
     * Entities from the gateway's "Result" array. onItemClick ignores gallery position 0 and reads
     * index position - 1, so the list is offset by one against gallery positions.
     */
    private ArrayList<RecommendEntity> recommendList;
    /**
     * Package being shown, set from the intent extra or a notification click and read by
     * loadPackage and showPackageContent.
     */
    private RecommendPackageEntity packageEntity;

    private ImageButton backButton;

    private RelativeLayout loadingLayout;
    private SwipeBackLayout swipeLayout;
    /**
     * Filled in proportion to how far the swipe-back drag has moved toward its anchor.
     */
    private CircleProgressBar progressBar;


    private CircleIndicator pageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status and navigation bar flags need API 19 or later, so older devices keep
        // opaque bars.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_recommend_details);
        initViews();
        // Without a "package" extra nothing is requested here; onResume can still load one from a
        // notification click.
        if (getIntent().getSerializableExtra("package") != null) {
            packageEntity = (RecommendPackageEntity) getIntent().getSerializableExtra("package");
            loadPackage();
        }

    }

    private void initViews() {
        loadingView = (LinearLayout) findViewById(R.id.include_loading);
        backButton = (ImageButton) findViewById(R.id.recommend_details_back);
        backgroundImage = (SimpleDraweeView) findViewById(R.id.recommend_package_bg);
        pageIndicator = (CircleIndicator) findViewById(R.id.ad_pagination_layout);
        gallery = (TwoWayGallery) findViewById(R.id.gallery_vertical);
        loadingLayout = (RelativeLayout) findViewById(R.id.progressbar_layout);
        progressBar = (CircleProgressBar) findViewById(R.id.progressbar1);
        swipeLayout = (SwipeBackLayout) findViewById(R.id.swipe_layout);
        // Swipe-back starts on the left edge; onLastItemChanged and onItemClick switch it to the
        // bottom edge at the last item.
        swipeLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        swipeLayout.setOnPullToBackListener(new SwipeBackLayout.OnPullToBackListener() {
            @Override
            public void onPull(float fractionAnchor, float fractionScreen) {
                // fractionAnchor scales the bar's maximum: with max 100 and a drag at 0.35 of the
                // anchor distance, progress becomes 35.
                progressBar.setProgress((int) (progressBar.getMax() * fractionAnchor));
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.closeActivity(RecommendDetailsActivity.this);
            }
        });
    }

    /**
     * Needs both packageEntity and a non-null recommendList, which is why it is only called from a
     * successful load.
     */
    private void showPackageContent() {
        AppUtils.loadImage(backgroundImage, packageEntity.getBackgroundPictures());
        galleryAdapter = new RecommendPageAdapter(this, recommendList, packageEntity.getHomePictures());
        gallery.setAdapter(galleryAdapter);
        pageIndicator.setViewPager(gallery);
        pageIndicator.setOrientation(1);
        gallery.setOnItemIsLastListener(this);
        gallery.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
        if (position != 0) {
            if (position == recommendList.size()) {
                swipeLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
            }
            Intent intent = null;
            RecommendEntity recommendTopEntity = recommendList.get(position - 1);
            switch (recommendTopEntity.resourceType) {
                case 0:
                    // resource holds a JSON string whose shape depends on resourceType. A null
                    // book result breaks out without starting anything.
                    RecommendBookEntity recommendBookEntity = JSON.parseObject(recommendTopEntity.resource, RecommendBookEntity.class);
                    if (recommendBookEntity == null) {
                        break;
                    }
                    Intent recommendBookIntent = new Intent(this, BookInfoActivity.class);
                    // The book id is passed to BookInfoActivity as a string under the "ISBN" key.
                    recommendBookIntent.putExtra("ISBN", String.valueOf(recommendBookEntity.getId()));
                    startActivity(recommendBookIntent);
                    break;
                case 1:
                    RecommendArticleEntity recommendArticleEntity = JSON.parseObject(recommendTopEntity.resource, RecommendArticleEntity.class);
                    intent = new Intent(this, IMInfoActivity.class);
                    intent.putExtra("infoSysNo", String.valueOf(recommendArticleEntity.getId()));
                    break;
                case 2:
                    RecommendCommodity recommendCommodity = JSON.parseObject(recommendTopEntity.resource, RecommendCommodity.class);
                    startActivity(new Intent(this, MallCommonH5Activity.class).putExtra("url", recommendCommodity.getUrl()));
                    break;
                case 3:
                    RecommendOperation recommendOperation = JSON.parseObject(recommendTopEntity.resource, RecommendOperation.class);
                    startActivity(new Intent(this, MallCommonH5Activity.class).putExtra("url", recommendOperation.getUrl()));
                    break;
                case 4:
                    RecommendPackageEntity recommendPackageEntity = JSON.parseObject(recommendTopEntity.resource, RecommendPackageEntity.class);
                    // A nested package opens another instance of this activity, which then loads
                    // it through its own "package" extra.
                    intent = new Intent(this, RecommendDetailsActivity.class);
                    intent.putExtra("package", recommendPackageEntity);
                    break;
                case 5:
                    RecommendOperation recommendProduct = JSON.parseObject(recommendTopEntity.resource, RecommendOperation.class);
                    startActivity(new Intent(this, MallCommonH5Activity.class).putExtra("url", recommendProduct.getUrl()));
                    break;
                default:
                    break;
            }
            // Stays null for the book, commodity, operation and product cases and for unknown
            // types, so only articles and packages start here.
            if (intent != null) {
                startActivity(intent);
            }

        }
    }

    private void loadPackage() {
        // One time string is placed in the params and also passed on its own to postFormToGateway.
        String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("time", time);
        map.put("PackageSysNo", String.valueOf(packageEntity.getSysNo()));
        map.put("RegionId", FFApp.getInstance().getDqcPrefs().getRegionId());
        // The same three params are sent both as a key-sorted JSON object and as form name-value
        // pairs.
        JsonObject sortedJson = RequestHelper.toSortedJson(map);
        List<NameValuePair> params = RequestHelper.toNameValuePairs(map);
        ApiClient.postFormToGateway(this, "facade/package", params, sortedJson, time, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure only the loading view is hidden; the gallery stays unbound.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                loadingView.setVisibility(View.GONE);
                Logger.log(responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    // Only a "Code" of "OK" is used. A missing "Code" throws JSONException and,
                    // like a parse error, ends in the catch, which only prints the stack trace.
                    if (response.getString("Code").equals("OK")) {
                        String json = response.optString("Result");
                        recommendList = (ArrayList<RecommendEntity>) JSON.parseArray(json, RecommendEntity.class);
                        if (recommendList != null) {
                            showPackageContent();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here under the gateway path name and ends in onPause under the same
        // name.
        StatService.trackBeginPage(this, "facade/package");
        // A non-null result means the activity was opened from a notification click. Its custom
        // content replaces packageEntity and starts a new load.
        XGPushClickedResult click = XGPushManager.onActivityStarted(this);
        if (click != null) {
            packageEntity = AppUtils.parsePackage(click.getCustomContent());
            loadPackage();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "facade/package");
        // Pairs with onActivityStarted in onResume.
        XGPushManager.onActivityStoped(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes through AppUtils.closeActivity, the same as the back button. Other keys
        // return false without calling super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtils.closeActivity(this);
            return true;
        }
        return false;
    }


    @Override
    public void onLastItemChanged(boolean isLast) {
        if (isLast) {
            loadingLayout.setVisibility(View.VISIBLE);
            swipeLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
        } else {
            loadingLayout.setVisibility(View.GONE);
            swipeLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        }
    }
}
