/*
 * Shows the user's collected books and their own book comments as two swipeable pages, each a
 * pull-to-refresh list filled by paged gateway requests. initViews builds the pager with the
 * collect page at index 0 and the comment page at index 1, and bindListeners keeps the radio tabs
 * and the pager on the same page. Every onResume reloads both lists from page 1. Pulling down
 * reloads one list and pulling up appends its next page of 12. Tapping a row opens
 * BookInfoActivity by ISBN, and long-pressing a collected book asks for confirmation, sends a
 * cancel request and drops the row locally.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.UserCollect;
import cn.dorreza.library.model.UserComment;
import cn.dorreza.library.views.adapters.BookPagerAdapter;
import cn.dorreza.library.views.adapters.CollectAdapter;
import cn.dorreza.library.views.adapters.CommentAdapter2;
import cn.dorreza.library.views.controls.CustomTipDialog;
import cn.dorreza.library.views.controls.SwipeViewPager;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏、评论页面
 */

public class UserCommentActivity extends FragmentActivity implements
        SwipeViewPager.SwipeOutListener {

    private RadioGroup tabGroup;
    private RadioButton commentRadio, collectRadio;
    private SwipeViewPager viewPager;
    /**
     * Holds the two inflated pages in pager order: the collect page at index 0 and the comment
     * page at index 1; the tab and page listeners rely on this order.
     */
    private List<View> pageViews;
    private View collectPageView; //收藏
    private View commentPageView; //评论

    private BookPagerAdapter pagerAdapter;

    private PullToRefreshListView collectListView;//收藏
    private PullToRefreshListView commentListView;//评论


    private CommentAdapter2 commentAdapter;//评论
    /**
     * The 1-based page number of the last comment page requested; loadComments resets it to 1 on
     * refresh and moves it up by one on load-more.
     */
    int commentPageIndex = 1;
    /**
     * This same list instance is handed to CommentAdapter2, so it is cleared and filled in place
     * rather than replaced, or the adapter would keep showing the old list.
     */
    private ArrayList<UserComment> commentList = new ArrayList<UserComment>();

    /**
     * The 1-based page number of the last collect page requested, kept by loadCollects in the same
     * way as commentPageIndex.
     */
    private int collectPageIndex = 1;
    private ArrayList<UserCollect> collectList = new ArrayList<>();
    private CollectAdapter collectAdapter;
    /**
     * Replaced by a new dialog on every long press; the listener inside reads this field, so it
     * refers to the most recently created dialog.
     */
    private CustomTipDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_bookshelf);
        // initViews must run before bindListeners, because bindListeners uses tabGroup and
        // viewPager, which initViews assigns.
        initViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both pages are tracked under one page name, paired with the trackEndPage call in
        // onPause.
        StatService.trackBeginPage(UserCommentActivity.this,"MyFavourite");
        // Reloads both lists from page 1 each time the screen comes to the front, including on
        // return from BookInfoActivity or the first start, so a removed collection or a new
        // comment shows up.
        refreshAll();
    }

    @Override
    public void onPause(){
        super.onPause();
        StatService.trackEndPage(UserCommentActivity.this,"MyFavourite");
    }
    private void initViews() {
        tabGroup = (RadioGroup) findViewById(R.id.query_topRg);
        commentRadio = (RadioButton) findViewById(R.id.bookshelf_borrowed);
        collectRadio = (RadioButton) findViewById(R.id.bookshelf_borrowing);
        // The two radio buttons come from a shared layout and are relabelled here; the collect tab
        // is the one whose id is bookshelf_borrowing and the comment tab is bookshelf_borrowed,
        // which the checked-change listener depends on.
        collectRadio.setText("收藏");
        commentRadio.setText("评论");

        TextView txt_title =  (TextView)findViewById(R.id.txt_title);
        txt_title.setText("收藏评论");
        // The pager has to be built first because it inflates collectPageView and commentPageView,
        // which the two list initialisers look up their list views in.
        initViewPager();
        initCollectList();
        initCommentList();
    }
//评论
    private void initCommentList(){
        (findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            // The back button of the title bar is wired here alongside the comment list and simply
            // closes the screen.
            @Override
            public void onClick(View v) {
                UserCommentActivity.this.finish();
            }
        });

        // Sets up the comment page list: Mode.BOTH enables both pulling down, which reloads from
        // page 1, and pulling up, which appends the next page.
        commentListView = (PullToRefreshListView) commentPageView.findViewById(R.id.pull_refresh_list);
        commentListView.setMode(PullToRefreshBase.Mode.BOTH);
        final ListView actualListView = commentListView.getRefreshableView();
        actualListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        commentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadComments(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadComments(true);
            }
        });

        commentAdapter = new CommentAdapter2(this,commentList);
        actualListView.setAdapter(commentAdapter);
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.log("actualListView   ",""+position);
                // The position is reduced by one before indexing, so a tap reported at position 1
                // opens commentList index 0; the code treats the list as having one row ahead of
                // the data.
                UserComment info = commentList.get(position-1);
                Intent i = new Intent(UserCommentActivity.this, BookInfoActivity.class);
                i.putExtra("ISBN", info.getISBN());
                startActivity(i);
            }
        });
    }

    //收藏列表
    private void initCollectList(){
        // Sets up the collect page list in the same way as the comment list, and adds a long press
        // that removes a collection.
        collectListView = (PullToRefreshListView) collectPageView.findViewById(R.id.pull_refresh_list);
        collectListView.setMode(PullToRefreshBase.Mode.BOTH);
        final ListView actualListView = collectListView.getRefreshableView();
        actualListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        collectListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            loadCollects(false);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            loadCollects(true);
        }
    });

        collectAdapter = new CollectAdapter(this, collectList);
        actualListView.setAdapter(collectAdapter);
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.log("actualListView   ", "" + position);
                // As with comments, position 1 maps to collectList index 0.
                UserCollect info = collectList.get(position - 1);
                Intent i = new Intent(UserCommentActivity.this, BookInfoActivity.class);
                i.putExtra("ISBN", info.getISBN());
                startActivity(i);
            }
        });

        actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The item is captured before the dialog opens, so the confirmation acts on the
                // book that was pressed even if the list changes while the dialog is open.
                final   UserCollect info = collectList.get(position-1);
                confirmDialog = new CustomTipDialog(UserCommentActivity.this,"确定取消收藏?",null);
                confirmDialog.setTitle("提示");
                confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.setTipListener(new CustomTipDialog.OnTipClickListener() {
                    @Override
                    public void onResult(Boolean isConfirm) {
                        // On confirm, the cancel request is sent and the row is removed from the
                        // list at once; the server's reply only shows a toast and does not change
                        // the list. Declining just closes the dialog.
                        if ((isConfirm)&&(info != null)){
                            cancelCollect(info.getISBN());
                            collectList.remove(info);
                            collectAdapter.notifyDataSetChanged();
                        }else{
                            confirmDialog.dismiss();
                        }
                    }
                });
                confirmDialog.show();

                // Returning true marks the long press as handled, so the item click that opens the
                // book is not also delivered.
                return true;
            }
        });
    }


    private void initViewPager() {
        viewPager = (SwipeViewPager) findViewById(R.id.query_vPager);
        viewPager.setOnSwipeOutListener(this);
        pageViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();

        // Both pages are inflated with no parent; the pager adapter later attaches them to the
        // pager.
        commentPageView = inflater.inflate(R.layout.channel_bookshelf_borrowed,
                null);
        collectPageView = inflater.inflate(R.layout.channel_bookshelf_collection,
                null);
        // Add order sets page indices: collect is page 0 and comment is page 1, matching the
        // checks in pageChangeListener and checkedChangeListener.
        pageViews.add(collectPageView);
        pageViews.add(commentPageView);

        pagerAdapter = new BookPagerAdapter(this, pageViews);
        viewPager.setAdapter(pagerAdapter);
        // The collect page is the one shown first.
        viewPager.setCurrentItem(0);

    }

    private void bindListeners() {
        tabGroup.setOnCheckedChangeListener(checkedChangeListener);
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                      int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Mirrors a swipe onto the tabs: page 1 checks the comment tab, page 0 the collect
            // tab. Checking a button that is already checked changes nothing, so this does not
            // start a new page switch.
            if (position == 1) {
                commentRadio.setChecked(true);
            } else if (position == 0) {
                collectRadio.setChecked(true);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Mirrors a tab tap onto the pager with a smooth scroll: the comment tab goes to page
            // 1, the collect tab to page 0.
            if (checkedId == R.id.bookshelf_borrowed) {
                viewPager.setCurrentItem(1, true);
            } else if (checkedId == R.id.bookshelf_borrowing) {
                viewPager.setCurrentItem(0, true);
            }
        }
    };

    /**
     * Called by SwipeViewPager through the listener registered in initViewPager; it closes the
     * screen.
     */
    @Override
    public void onSwipeOut() {
        this.finish();
    }


    //刷新收藏和评论列表
    public void refreshAll(){
        // Both loads run independently, each with its own page index and list, and their responses
        // can arrive in either order.
        loadCollects(false);
        loadComments(false);
    }

    //获取收藏列表
    private void loadCollects(boolean getMore){
        // Builds a paged request of 12 items with a time field and posts it both as form pairs and
        // as JSON. getMore chooses between appending the next page and restarting from page 1.
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> collectHashMap = new HashMap<>();
        collectHashMap.put("time", currentTime);
        if (getMore) {
            // The index is advanced before the request is sent and is rolled back only when the
            // request fails, not when it returns no items.
            collectPageIndex++;
        } else {
            // A refresh always restarts from page 1; for example, after two pull-ups the index is
            // 3, and a pull-down brings it back to 1.
            collectPageIndex = 1;
        }
        collectHashMap.put("PageIndex", String.valueOf(collectPageIndex));
        collectHashMap.put("PageSize", String.valueOf(12));

        JsonObject requestJson = RequestHelper.toJson(collectHashMap);
        List<NameValuePair> reserveNameValuePair = RequestHelper.toNameValuePairs(collectHashMap);
        ApiClient.postFormToGateway(this, "book/user/collectbook", reserveNameValuePair,
                requestJson, currentTime, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            // The pull-to-refresh spinner is stopped first, so it ends even if
                            // parsing below throws.
                            collectListView.onRefreshComplete();
                            JSONObject response = new JSONObject(responseString);
                            String responseCode = response.getString("Code");
                            String message = response.getString("Message");
                            if (responseCode.equals("OK")) {
                                if (!getMore){
                                    // On refresh the old rows are dropped only once the server
                                    // answers OK, so a failed or rejected refresh keeps the list
                                    // that was on screen.
                                    collectList.clear();
                                    collectAdapter.notifyDataSetChanged();
                                }
                                JSONObject result = response.getJSONObject("Result");
                                // Rows are parsed only when the Result text is not "null";
                                // otherwise the list stays as cleared or as it was.
                                if (!result.toString().equals("null")) {
                                    parseCollects(result);
                                    collectAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // A non-OK code shows the server's Message and leaves the list and
                                // the page index as they were.
                                AppUtils.showToast(UserCommentActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        AppUtils.log("UserCommentActivity", responseString);
                        if (getMore) {
                            // Undoes the advance made before the request, so the next pull-up asks
                            // for the same page again; for example, a failed request for page 3
                            // puts the index back to 2.
                            collectPageIndex--;
                        }
                        collectListView.onRefreshComplete();
                    }
                });
    }

    //分析收藏列表
    private void parseCollects(JSONObject collectJson){
        try{
            // Appends one UserCollect per TValues entry. Missing fields fall back to the opt
            // defaults of an empty string or 0, and the ISBN comes from ResourceId, the same key
            // cancelCollect sends back.
            JSONArray collectJsonArray = collectJson.getJSONArray("TValues");
            for (int i = 0; i < collectJsonArray.length(); i++){
                UserCollect userCollect = new UserCollect();
                JSONObject userCollectJson = collectJsonArray.getJSONObject(i);
                userCollect.setBookName(userCollectJson.optString("BookName"));
                userCollect.setAuthor(userCollectJson.optString("Author"));
                userCollect.setISBN(userCollectJson.optString("ResourceId"));
                userCollect.setBookPicUrl(userCollectJson.optString("PicPath"));
                userCollect.setCommentScore(userCollectJson.optInt("CommentScoreQty"));
                userCollect.setCommentNum(userCollectJson.optInt("CommentNum"));
                userCollect.setCollectDate(userCollectJson.optLong("CreateDate"));
                userCollect.setRecordType(userCollectJson.optInt("RecordType"));
                collectList.add(userCollect);
            }
        }catch (JSONException e){
            // If TValues is missing, nothing is added; if one entry fails, the rows parsed before
            // it stay in the list.
            e.printStackTrace();
        }
    }

    //评论列表
    private void loadComments(boolean getMore) {
        // Works like loadCollects but for the user's comments, using commentPageIndex, commentList
        // and the comment endpoint; the map keeps the collectHashMap name but only carries comment
        // paging fields.
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> collectHashMap = new HashMap<>();
        collectHashMap.put("time", currentTime);
        if (getMore) {
            commentPageIndex++;
        } else {
            commentPageIndex = 1;
        }
        collectHashMap.put("PageIndex", String.valueOf(commentPageIndex));
        collectHashMap.put("PageSize", String.valueOf(12));

        JsonObject requestJson = RequestHelper.toJson(collectHashMap);
        List<NameValuePair> reserveNameValuePair = RequestHelper.toNameValuePairs(collectHashMap);
        ApiClient.postFormToGateway(this, "comment/Get/ListAndBook/UserId", reserveNameValuePair,
                requestJson, currentTime, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            commentListView.onRefreshComplete();
                            AppUtils.log("UserCommentActivity", responseString);
                            JSONObject response = new JSONObject(responseString);
                            String responseCode = response.getString("Code");
                            String message = response.getString("Message");
                            if (responseCode.equals("OK")) {
                                if (!getMore) {
                                    // As with collects, the list is emptied on refresh only after
                                    // an OK reply.
                                    commentList.clear();
                                    commentAdapter.notifyDataSetChanged();
                                }
                                JSONObject result = response.getJSONObject("Result");
                                if (!result.toString().equals("null")) {
                                    parseComments(result);
                                    commentAdapter.notifyDataSetChanged();
                                }
                            } else {
                                AppUtils.showToast(UserCommentActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        AppUtils.log("UserCommentActivity", responseString);
                        if (getMore) {
                            // Rolls the comment page index back by one after a failed load-more,
                            // so the same page is asked for again next time.
                            commentPageIndex--;
                        }
                        commentListView.onRefreshComplete();
                    }
                });

    }

    //分析评论列表
    private void parseComments(JSONObject commentJson){
        try{
            // Appends one UserComment per TValues entry; unlike collects, the ISBN is read from
            // the ISBN key and the score from Score.
            JSONArray collectJsonArray = commentJson.getJSONArray("TValues");
            for (int i = 0; i < collectJsonArray.length(); i++){
                UserComment userComment= new UserComment();
                JSONObject userCollectJson = collectJsonArray.getJSONObject(i);
                userComment.setBookName(userCollectJson.optString("BookName"));
                userComment.setAuthor(userCollectJson.optString("Author"));
                userComment.setISBN(userCollectJson.optString("ISBN"));
                userComment.setBookPicUrl(userCollectJson.optString("PicPath"));
                userComment.setContent(userCollectJson.optString("Content"));
                userComment.setCommentScore(userCollectJson.optInt("Score"));
                userComment.setCommentTime(userCollectJson.optLong("CreateDate"));
                commentList.add(userComment);
            }
        }catch (JSONException e){
            // A missing TValues array adds nothing, and entries parsed before a failing one are
            // kept.
            e.printStackTrace();
        }
    }

    /**
     * Sends the book's ResourceId value to the cancel endpoint; the caller has already removed the
     * row, so this method only reports the result.
     */
    private void cancelCollect(String bookISBN){
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> cancelCollectHashMap = new HashMap<>();
        cancelCollectHashMap.put("time", currentTime);
        cancelCollectHashMap.put("ResourceId", bookISBN);

        JsonObject requestJson = RequestHelper.toJson(cancelCollectHashMap);
        List<NameValuePair> cancelCollectNameValuePair = RequestHelper.toNameValuePairs(cancelCollectHashMap);
        ApiClient.postFormToGateway(this, "book/Cancel/Collect", cancelCollectNameValuePair,
                requestJson, currentTime, new JsonResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            // Also stops any refresh spinner still running on the collect list.
                            collectListView.onRefreshComplete();
                            JSONObject response = new JSONObject(responseString);
                            String responseCode = response.getString("Code");
                            String message = response.getString("Message");
                            if (responseCode.equals("OK")) {
                                AppUtils.showToast(UserCommentActivity.this, "取消收藏成功");
                            } else {
                                AppUtils.showToast(UserCommentActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        AppUtils.log("UserCommentActivity", responseString);
                        // On a network failure only a toast is shown; the row removed by the
                        // caller is not put back.
                        AppUtils.showToast(UserCommentActivity.this, "取消收藏失败");
                        collectListView.onRefreshComplete();
                    }
                });
    }
}
