/*
 * Shows a kiddie's reading ranking, either the general list or one ranking picked by the rankSysNo
 * extra. onCreate wires the views, then posts a single signed request. A successful response
 * stores the result and its borrowed books, fills the header and list, and blurs the first cover
 * into the pull-scroll header. A failed or non-OK response shows the error layout, and the skip
 * button's action depends on the code saved in resultCode. The share button builds a poster from
 * the same stored result, so it only does anything after a successful load.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ShareCardBuilder;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.RankDetails;
import cn.dorreza.library.views.adapters.ReadAdapter;
import cn.dorreza.library.views.controls.BlurHelper;
import cn.dorreza.library.views.controls.MeasureListView;
import cn.dorreza.library.views.controls.PullScrollView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * Registers itself as the click listener for the back, share and skip buttons, and as the turn
 * listener of the pull-scroll view, whose callback does nothing here.
 */
public class RankDetailsActivity extends SwipeBackActivity implements View.OnClickListener, PullScrollView.OnTurnListener {

    private TextView titleText;
    private TextView readNumText;
    private TextView positionText;
    private ImageView crownView;
    private ImageButton backButton;
    private ImageButton shareButton;
    /**
     * Set only when the launching intent carries rankSysNo. It selects the kiddie endpoint and is
     * sent as RankingSysNo.
     */
    private String rankSysNo;
    private SimpleDraweeView portraitView;
    private MeasureListView rankList;
    private ReadAdapter adapter;
    private PullScrollView scrollView;
    private LinearLayout loadingLayout;
    private RelativeLayout errorLayout;
    /**
     * Filled from the response and used in three places: the list adapter, the item-click lookup
     * by position and the share poster covers. It stays null until an OK response arrives.
     */
    private List<RankDetails.ResultEntity.BorrowItemsEntity> borrowItems;
    private ImageView backgroundImage;
    /**
     * Null until an OK response. The share click checks it so a poster is never built without
     * data.
     */
    private RankDetails.ResultEntity rankResult;
    /**
     * Kept so onDestroy can recycle the blurred copy shown behind the header.
     */
    private Bitmap blurBitmap;
    private ShareCardBuilder shareHelper;
    private View shareView;
    /**
     * Custom event name sent on book clicks and share clicks. initViews chooses it by the same
     * test that picks requestUrl.
     */
    private String statEventName;
    private String kiddieName;
    private String kiddieId;
    private String requestUrl;
    /**
     * Task count handed to the share card builder. It starts at 2 before cover images are added.
     * Each call to shareRankPoster sets it back to 2 and adds 1, 2 or 3 depending on how many
     * covers are shown. With two borrowed books, the count is 2 + 2 = 4.
     */
    private int extraItemCount=2;
    private Button skipButton;
    /**
     * Either the server's code or the literal "onFailure" for a network error. The skip button
     * branches on it.
     */
    private String resultCode;
    private TextView messageText;
    private final String pageName="ReadingFootprint";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_details);
        initViews();
        requestRankList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this,pageName);
    }

    /**
     * getExtras() is dereferenced without a check, so the intent must carry a bundle. kiddieName
     * and kiddieId may be absent and stay null.
     */
    protected void initViews() {
        kiddieName = getIntent().getExtras().getString("kiddieName");
        kiddieId = getIntent().getExtras().getString("kiddieId");
        scrollView = (PullScrollView) findViewById(R.id.scroll_view);
        backgroundImage = (ImageView) findViewById(R.id.background_img);
        // The background image becomes the pull-scroll header, so the blurred cover stretches with
        // the pull.
        scrollView.setHeader(backgroundImage);
        scrollView.setOnTurnListener(this);
        rankList = (MeasureListView) findViewById(R.id.activity_rank_list);
        portraitView = (SimpleDraweeView) findViewById(R.id.rank_derails_kiddie_portrait);
        crownView = (ImageView) findViewById(R.id.rank_derails_crown);
        readNumText = (TextView) findViewById(R.id.rank_derails_read_num);
        titleText = (TextView) findViewById(R.id.rank_derails_title);
        backButton = (ImageButton) findViewById(R.id.rank_derails_back);
        shareButton = (ImageButton) findViewById(R.id.rank_derails_share);
        positionText = (TextView) findViewById(R.id.rank_derails_poistion);
        loadingLayout = (LinearLayout) findViewById(R.id.include_loading);
        errorLayout = (RelativeLayout) findViewById(R.id.rank_error_layout);
        skipButton = (Button) findViewById(R.id.rank_skip);
        messageText = (TextView) findViewById(R.id.rank_message);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into borrowItems, because the adapter is built from
                // that same list in bindRankData.
                Intent recommendBookIntent = new Intent(RankDetailsActivity.this, BookInfoActivity.class);
                recommendBookIntent.putExtra("ISBN",String.valueOf(borrowItems.get(position).getBookISBN()));
                Properties prop =new Properties();
                prop.put("ISBN",borrowItems.get(position).getBookISBN());
                prop.put("BookName",borrowItems.get(position).getBookName());
                prop.put("FID",FFApp.getInstance().getDqcPrefs().getFid());
                StatService.trackCustomKVEvent(RankDetailsActivity.this,statEventName,prop);
                startActivity(recommendBookIntent);
            }
        });
        // A ranking number means the kiddie-specific endpoint is used and sharing is hidden.
        // Without it, the general ranking endpoint is used and the share button stays visible.
        if (getIntent().getStringExtra("rankSysNo") != null) {
            rankSysNo = getIntent().getExtras().getString("rankSysNo");
            shareButton.setVisibility(View.GONE);
            requestUrl = "ranking/read/list/kiddie";
            statEventName="ReadingFootprint-BookCover";//阅读足迹-封面
        } else {
            statEventName="Ranking-BookCover";//排行榜-封面
            requestUrl = "ranking/read/list";
        }
    }

    /**
     * Expects rankResult and borrowItems to be set by the success handler first. It swaps the
     * loading view for the scroll view at the end.
     */
    private void bindRankData() {
        portraitView.setImageURI(AppUtils.getImageUri(rankResult.getKiddiePortrait()));
        // An empty or missing name falls back to the plain title instead of a leading "的".
        if (kiddieName != null && !kiddieName.equals("")) {
            titleText.setText(kiddieName + "的阅读足迹");
        } else {
            titleText.setText("阅读足迹");
        }
        positionText.setText("第" + String.valueOf(rankResult.getRankingNum()) + "名");
        // The crown is only kept for first place. For example, a ranking number of 3 gives "第3名"
        // with no crown.
        if (rankResult.getRankingNum() != 1) {
            crownView.setVisibility(View.GONE);
        }

        readNumText.setText(rankResult.getTitle());
        // With no borrowed books, no adapter is set and no blurred background is requested, but
        // the header still shows.
        if(borrowItems != null&&borrowItems.size()>0) {
            adapter = new ReadAdapter(this, borrowItems);
            rankList.setAdapter(adapter);
            // The first book's cover id plus the "/lwh_h200" suffix is the source for the blurred
            // background.
            loadBlurBackground(AppUtils.getImageUri(borrowItems.get(0).getBookCoverId() + "/lwh_h200"));
        }
        // Posted so the scroll happens after the list has been measured and laid out, and the page
        // opens at the header instead of wherever the list pushed it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        });
        loadingLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks Fresco only for a decoded bitmap already in its memory cache. If the cover is not
     * cached, no bitmap arrives and the background stays unchanged.
     */
    private void loadBlurBackground(Uri coverUrl) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(coverUrl)
                .setProgressiveRenderingEnabled(true)
                .build();
        DataSource<CloseableReference<CloseableImage>>
                dataSource = Fresco.getImagePipeline().fetchImageFromBitmapCache(request, null);
        // CallerThreadExecutor runs the callback on the thread that delivers the result, and the
        // blurred image is set on the view from there.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (bitmap != null) {
                    // Blurs with radius 25 and keeps the result in blurBitmap for later recycling.
                    blurBitmap = BlurHelper.blur(RankDetailsActivity.this, bitmap, 25);
                    backgroundImage.setImageBitmap(blurBitmap);
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {

            }
        }, CallerThreadExecutor.getInstance());
    }

    @Override
    public void onTurn() {
    }

    /**
     * Called on create and again from the retry button. It resets the error view to loading each
     * time.
     */
    private void requestRankList() {
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        // The same timestamp string goes into the signed parameters and into the post call, so
        // both carry one value.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("time", currentTime);
        // Only page 1 of up to 100 items is requested, and no further pages are fetched.
        param.put("PageIndex", "1");
        // RankingSysNo is added only on the kiddie endpoint. KiddieId is always put, even when
        // null.
        if (rankSysNo != null) {
            param.put("RankingSysNo", rankSysNo);
        }
        param.put("KiddieId", kiddieId);
        param.put("PageSize", "100");
        // The parameter map is turned into both a JSON signature body and form pairs. Both come
        // from the same map, so any parameter added later must go into the map before these two
        // calls.
        JsonObject sign = RequestHelper.toJson(param);
        Logger.json(sign.toString());
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(param);
        ApiClient.post(RankDetailsActivity.this, requestUrl, nameValuePairs, sign, currentTime, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A transport failure hides sharing and records "onFailure", so the skip button
                // becomes a reload.
                shareButton.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                messageText.setText("数据请求异常");
                resultCode = "onFailure";
                skipButton.setText("重新加载");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);
                RankDetails mRankDetails = com.alibaba.fastjson.JSON.parseObject(responseString, RankDetails.class);
                // Only the code "OK" counts as success. Any other code keeps the list hidden and
                // shows the error layout.
                if (mRankDetails.getCode().equals("OK")) {
                    borrowItems = mRankDetails.getResult().getBorrowItems();
                    rankResult = mRankDetails.getResult();
                    bindRankData();
                } else {
                    shareButton.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    resultCode = mRankDetails.getCode();
                    // "UnDefined" means no reading history yet, and the button leads to book
                    // recommendations. Other codes show the server's message, and the button label
                    // points to a deposit top-up.
                    if (resultCode.equals("UnDefined")) {
                        skipButton.setText("查看图书推荐");
                        messageText.setText("暂无阅读足迹!快来开始阅读吧!");
                    } else{
                        skipButton.setText("充值押金");
                        messageText.setText(mRankDetails.getMessage());
                    }
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rank_derails_back:
                finish();
                break;
            case R.id.rank_derails_share:
                // Share clicks before a successful load do nothing, because rankResult is still
                // null.
                if (rankResult != null) {
                    Properties prop =new Properties();
                    prop.put("RankingNum",rankResult.getRankingNum());
                    prop.put("KiddieName",kiddieName != null ? kiddieName : "");
                    prop.put("FID",FFApp.getInstance().getDqcPrefs().getFid());
                    StatService.trackCustomKVEvent(this,statEventName,prop);

                    shareRankPoster();
                }
                break;
            case R.id.rank_skip:
                // NotFound opens the kiddie editor, UnDefined opens the main screen with "skip",
                // and a network failure retries on this screen. Any other code opens the wallet.
                if (resultCode.equals("NotFound")) {
                    startActivity(new Intent(this, EditBabyActivity.class));
                } else if (resultCode.equals("UnDefined")) {
                    startActivity(new Intent(this, MainActivity.class).putExtra("skip", true));
                } else if(resultCode.equals("onFailure")){
                    requestRankList();
                    // Retrying breaks out before finish so this screen stays open while the
                    // request reloads. The other branches open a new screen and close this one.
                    break;
                }else{
                    startActivity(new Intent(this, MyWalletActivity.class));
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Inflates a new poster layout and a new ShareCardBuilder on every share click. Neither is
     * reused from an earlier click.
     */
    private void shareRankPoster() {
        shareView = LayoutInflater.from(this).inflate(R.layout.shear_photo, null);
        ImageView shareBg = (ImageView) shareView.findViewById(R.id.share_bg);
        ImageView qRBg = (ImageView) shareView.findViewById(R.id.share_qr);
        TextView mRankPoistion = (TextView) shareView.findViewById(R.id.share_poistion);
        ImageView shareImg1 = (ImageView) shareView.findViewById(R.id.share_img1);
        ImageView shareImg2 = (ImageView) shareView.findViewById(R.id.share_img2);
        ImageView shareImg3 = (ImageView) shareView.findViewById(R.id.share_img3);
        SimpleDraweeView mKiddiePortrait = (SimpleDraweeView) shareView.findViewById(R.id.share_portrait);
        ImageView mCrown = (ImageView) shareView.findViewById(R.id.share_crown);
        TextView mRadeNum = (TextView) shareView.findViewById(R.id.share_read_num);
        mKiddiePortrait.setImageURI(AppUtils.getImageUri(rankResult.getKiddiePortrait()));
        mRankPoistion.setText("第" + String.valueOf(rankResult.getRankingNum()) + "名");
        if (rankResult.getRankingNum() != 1) {
            mCrown.setVisibility(View.GONE);
        }
        // Reset on each call so repeated shares do not add onto the previous count.
        extraItemCount=2;
        Properties prop =new Properties();
        prop.put("RankingNum",rankResult.getRankingNum());
        prop.put("KiddieName",kiddieName != null ? kiddieName : "");
        prop.put("FID",FFApp.getInstance().getDqcPrefs().getFid());
        // The builder gets the same ranking, name and FID properties as the share click event,
        // plus the fixed page tag.
        shareHelper = new ShareCardBuilder(this, shareView, shareBg, qRBg,prop
                ,"ReadingFootprint");
        // A null list is shown as zero books with all cover slots hidden. The start and end dates
        // are parsed as longs and formatted as "yyyy-MM-dd".
        if (borrowItems == null) {
            shareImg1.setVisibility(View.GONE);
            shareImg2.setVisibility(View.GONE);
            shareImg3.setVisibility(View.GONE);
            mRadeNum.setText(AppUtils.formatDate(Long.valueOf(rankResult.getStartDate()), "yyyy-MM-dd") + "-—" + AppUtils.formatDate(Long.valueOf(rankResult.getEndDate()),
                    "yyyy-MM-dd") + "\n共阅读0本");
        } else {
            // The middle slot (img2) fills first, then the left (img1), then the right (img3). For
            // example, two books hide only img3 and raise the count to 4.
            switch (borrowItems.size()){
                case 0:
                    shareImg1.setVisibility(View.GONE);
                    shareImg2.setVisibility(View.GONE);
                    shareImg3.setVisibility(View.GONE);
                    break;
                case 1:

                    extraItemCount++;
                    shareImg1.setVisibility(View.GONE);
                    shareImg3.setVisibility(View.GONE);
                    break;
                case 2:

                    extraItemCount=extraItemCount+2;
                    shareImg3.setVisibility(View.GONE);
                    break;
                default:
                    //数量>=3
                    extraItemCount=extraItemCount+3;

                    break;
            }
            // Only the first three items get covers. For five books, indexes 3 and 4 hit no case,
            // yet the text still reads "共阅读5本" and the count is 2 + 3 = 5.
            for (int i = 0; i < borrowItems.size(); i++) {
                switch (i) {
                    case 0:
                        shareHelper.loadShareImage(shareImg2, borrowItems.get(0).getBookCoverId());
                        break;
                    case 1:
                        shareHelper.loadShareImage(shareImg1, borrowItems.get(1).getBookCoverId());
                        break;
                    case 2:
                        shareHelper.loadShareImage(shareImg3, borrowItems.get(2).getBookCoverId());
                        break;
                }
            }
            mRadeNum.setText(AppUtils.formatDate(Long.valueOf(rankResult.getStartDate()), "yyyy-MM-dd") + "-—" + AppUtils.formatDate(Long.valueOf(rankResult.getEndDate()),
                    "yyyy-MM-dd") + "\n共阅读" + borrowItems.size() + "本");
        }
        // The task count must be set before the dialog is shown, because it covers the cover loads
        // just started above.
        shareHelper.setTaskCount(extraItemCount);
        shareHelper.showShareDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurBitmap.recycle();
            blurBitmap = null;
        }
    }
}
