/*
 * Shows the details of one book, identified by the ISBN extra of the starting intent, and lets the
 * user change library, check and reserve stock, collect the book, read and write comments, and
 * open its media or guide screens. onCreate binds views and posts book/GetBookByUser. On success
 * parseBookInfo fills the shared bookInfo and showBookInfo paints it; showBookInfo also picks the
 * default library, which starts the inventory request that sets up the reserve button. The three
 * popups are built on first use, reused afterwards, and share one shadow overlay that updateShadow
 * keeps in step with whichever popup is passed in. Each request puts the current time under "time"
 * and passes the same value to ApiClient.post, and its callbacks update fields such as
 * isCollected, pageIndex and comments.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.BookInfo;
import cn.dorreza.library.model.BookInventory;
import cn.dorreza.library.model.Comment;
import cn.dorreza.library.model.Library;
import cn.dorreza.library.views.adapters.BookTagAdapter;
import cn.dorreza.library.views.adapters.CommentAdapter;
import cn.dorreza.library.views.adapters.LibraryAdapter;
import cn.dorreza.library.views.controls.CustomListView;
import cn.dorreza.library.views.controls.HFGridView;
import cn.dorreza.library.views.controls.ResultDialog;

import com.facebook.drawee.view.SimpleDraweeView;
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
 * The activity is its own click listener for the screen's buttons and for the buttons inside its
 * popups, and onClick dispatches on the view id.
 */
public class BookDetailActivity extends Activity implements View.OnClickListener {
    private LayoutInflater inflater;

    /**
     * Anchor view for every popup's showAtLocation call.
     */
    private View rootView; //整个界面

    private SimpleDraweeView bookImage; //书本图片
    private ImageView playImage; //播放按钮图片
    private TextView bookNameView; //书本名称
    private TextView authorView; //作者
    private RatingBar ratingBar; //书本评分
    private TextView readCountView; //书本阅读人数
    private TextView libraryNameView; //切换图书馆按钮上显示的图书馆名称
    private TextView inventoryView; //库存数量
    private Button reserveButton; //预借按钮

    /**
     * Grid of tag cells whose header view, gridHeadView, holds the introduction text.
     */
    private HFGridView tagGrid; //标签网格和说明
    private BookTagAdapter tagAdapter;
    private View gridHeadView;
    private TextView introView;

    private ImageView collectImage;  //收藏图标

    private TextView commentNumView; //评论人数

    private RelativeLayout libraryLayout; //切换图书馆
    private LinearLayout collectLayout; //收藏图书布局
    private LinearLayout commentLayout; //评论布局
    private LinearLayout shareLayout; //分享布局
    private LinearLayout guideLayout; //书籍攻略布局

    private PopupWindow selectLibraryPopup; //选择图书馆弹窗
    private TextView cancelSelectView; //用于关闭选择图书馆弹窗
    private LibraryAdapter libraryAdapter;
    private ListView libraryListView;

    private PopupWindow commentListPopup; //评论列表弹窗
    private ImageView writeCommentImage; //写评论图标
    private CustomListView commentListView;
    private CommentAdapter commentAdapter;
    private View noCommentView;

    private PopupWindow writeCommentPopup; //写评论弹窗
    private ImageView sendCommentButton; //发表评论按钮
    private RatingBar commentRatingBar;
    private EditText commentEditText;

    /**
     * One overlay shared by all three popups; updateShadow shows or hides it from the popup's
     * isShowing state.
     */
    private RelativeLayout shadowLayout; //弹窗出现时的黑色阴影布局
    /**
     * One-based page of comments last requested; loadComments resets it to 1 for a fresh load,
     * raises it for load-more and lowers it again when a load-more request fails.
     */
    private int pageIndex = 1;
    /**
     * Whole stars read from the comment rating bar; submitComment sends twice this value.
     */
    private int commentScore;
    //书本标签
    private List<String> tagList = new ArrayList<String>();
    //书本信息实体
    private BookInfo bookInfo = new BookInfo();
    //显示在切换图书馆popup中的图书馆列表
    private ArrayList<Library> libraries = new ArrayList<Library>();
    //书本库存实体
    private BookInventory bookInventory = new BookInventory();
    //评论列表
    private ArrayList<cn.dorreza.library.model.Comment> comments = new ArrayList<Comment>();
    //某本书本的唯一标识
    private String isbn;
    //该书本是否被该用户收藏
    private boolean isCollected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initViews, because initViews inflates the grid header with the
        // inflater set there, and before loadBookInfo, which sends the isbn read there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_info);
        initData();
        initViews();
        loadBookInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause under the same page name, so the two names
        // must stay identical.
        StatService.trackBeginPage(this,"书本详细界面");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this,"书本详细界面");
    }

    /**
     * Captures the inflater and the ISBN extra used by every request on this screen.
     */
    private void initData() {
        inflater = LayoutInflater.from(this);
        //得到书本的唯一识别码
        isbn = getIntent().getStringExtra("ISBN");
    }

    /**
     * Binds the fixed views of the layout and registers click handling; views inside the popups
     * are bound later, when each popup is first shown.
     */
    private void initViews() {
        rootView = this.findViewById(R.id.rl_book);
        ImageView backImage = (ImageView) this.findViewById(R.id.book_info_back_img);
        backImage.setOnClickListener(this);

        bookImage = (SimpleDraweeView) this.findViewById(R.id.book_img);
        playImage = (ImageView) this.findViewById(R.id.media_play_img);
        playImage.setOnClickListener(this);
        bookNameView = (TextView) this.findViewById(R.id.tv_book_name);
        authorView = (TextView) this.findViewById(R.id.tv_book_author);
        ratingBar = (RatingBar) this.findViewById(R.id.book_rating_bar);
        readCountView = (TextView) this.findViewById(R.id.tv_book_read);
        libraryLayout = (RelativeLayout) this.findViewById(R.id.rl_library);
        libraryLayout.setOnClickListener(this);
        libraryNameView = (TextView) this.findViewById(R.id.tv_library_name);
        reserveButton = (Button) this.findViewById(R.id.btn_book_reserve);
        reserveButton.setOnClickListener(this);
        inventoryView = (TextView) this.findViewById(R.id.tv_book_num);

        // Inflated with no parent because setupTagGrid adds it to the grid as a header, which is
        // how introView becomes visible.
        gridHeadView = inflater.inflate(R.layout.layout_book_grid_head, null);
        introView = (TextView) gridHeadView.findViewById(R.id.tv_book_intro);
        tagGrid = (HFGridView) this.findViewById(R.id.book_tag_grid);

        collectImage = (ImageView) this.findViewById(R.id.collect_book_img);
        collectLayout = (LinearLayout) this.findViewById(R.id.ll_collect_book);
        collectLayout.setOnClickListener(this);

        commentNumView = (TextView) this.findViewById(R.id.tv_comment_num);
        commentLayout = (LinearLayout) this.findViewById(R.id.ll_book_comment);
        commentLayout.setOnClickListener(this);

        shareLayout = (LinearLayout) this.findViewById(R.id.ll_book_share);
        shareLayout.setOnClickListener(this);

        guideLayout = (LinearLayout) this.findViewById(R.id.ll_book_guide);
        guideLayout.setOnClickListener(this);

        shadowLayout = (RelativeLayout) this.findViewById(R.id.rl_shadow);
    }

    /**
     * Builds the tag adapter over whatever list tagList points to at that moment, so showBookInfo
     * assigns tagList before calling this.
     */
    private void setupTagGrid() {
        tagAdapter = new BookTagAdapter(this, tagList);
        // The header is added before setAdapter, so the introduction sits above the tag cells.
        tagGrid.addHeaderView(gridHeadView);
        tagGrid.setAdapter(tagAdapter);
    }

    /**
     * Requests the book record; only a "Code" of "OK" leads to parsing and display, and any other
     * code shows the server's "Message" as a toast.
     */
    private void loadBookInfo() {
        String bookinfo_time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> getBookHashMap = new HashMap<String, String>();
        getBookHashMap.put("time", bookinfo_time);
        getBookHashMap.put("ISBN", String.valueOf(isbn));
        // The same map yields both the JSON body and the form parameters, so both carry identical
        // time and ISBN values.
        JsonObject getBookJson = RequestHelper.buildJsonBody(getBookHashMap);
        List<NameValuePair> getBookNameValuePair = RequestHelper.buildParams(getBookHashMap);
        ApiClient.post(this, "book/GetBookByUser", getBookNameValuePair, getBookJson, bookinfo_time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject bookInfoResponse = new JSONObject(responseString);
                    // getString throws when Code or Message is absent, which skips straight to the
                    // catch and leaves the screen unfilled.
                    String bookInfoResponseCode = bookInfoResponse.getString("Code");
                    String bookInfoResponseMessage = bookInfoResponse.getString("Message");

                    if (bookInfoResponseCode.equals("OK")) { //获取数据成功
                        parseBookInfo(bookInfoResponse.getJSONObject("Result"));
                        showBookInfo(bookInfo);
                    } else { //获取数据失败，提示错误信息
                        AppUtils.showToast(BookDetailActivity.this, bookInfoResponseMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A transport failure is only logged, so the screen keeps its layout defaults.
                AppUtils.log("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * Copies the "Result" object into the shared bookInfo. Flags and scalar fields use opt
     * methods, so missing keys become false, 0 or an empty string. The three arrays use
     * getJSONArray, so a missing array throws into the catch and skips every setter after it,
     * while the four flags set first are kept.
     */
    private void parseBookInfo(JSONObject bookInfoResponse) {
        try {
            // The collect state comes from "IsPraise", the guide flag from "IsExistBookPart" and
            // the pre-borrow flag from "IsExistInventory".
            bookInfo.setIsCollect(bookInfoResponse.optBoolean("IsPraise"));
            bookInfo.setIsExistStrategy(bookInfoResponse.optBoolean("IsExistBookPart"));
            bookInfo.setIsPreBorrow(bookInfoResponse.optBoolean("IsExistInventory"));
            bookInfo.setIsAutoRead(bookInfoResponse.optBoolean("IsAutoRead"));

            List<String> bookInfoVideoUrlList = new ArrayList<String>();
            JSONArray videoUrlArray = bookInfoResponse.getJSONArray("VideoList");
            int videoLength = videoUrlArray.length();
            // optString returns an empty string for a null element, so the list keeps the array's
            // length.
            for (int i = 0; i < videoLength; i++) {
                String videoUrl = videoUrlArray.optString(i);
                bookInfoVideoUrlList.add(videoUrl);
            }

            List<String> bookInfoAudioUrlList = new ArrayList<String>();
            JSONArray audioUrlArray = bookInfoResponse.getJSONArray("AudioList");
            int audioLength = audioUrlArray.length();
            for (int i = 0; i < audioLength; i++) {
                String audioUrl = audioUrlArray.optString(i);
                bookInfoAudioUrlList.add(audioUrl);
            }

            List<String> bookInfoTagList = new ArrayList<String>();
            JSONArray tagArray = bookInfoResponse.getJSONArray("BookTags");
            int tagLength = tagArray.length();
            for (int i = 0; i < tagLength; i++) {
                String tag = tagArray.optString(i);
                bookInfoTagList.add(tag);
            }

            bookInfo.setVideoUrlList(bookInfoVideoUrlList);
            bookInfo.setAudioUrlList(bookInfoAudioUrlList);
            bookInfo.setBookTagList(bookInfoTagList);

            bookInfo.setBookName(bookInfoResponse.optString("BookName"));
            bookInfo.setAuthor(bookInfoResponse.optString("Author"));
            bookInfo.setISBN(bookInfoResponse.optString("ISBN"));
            bookInfo.setBookPicUrl(bookInfoResponse.optString("PicPath"));
            bookInfo.setBookIntroduction(bookInfoResponse.optString("Introduction"));

            // This score is on a ten-point scale; showBookInfo halves it to fill the five-star
            // bar.
            bookInfo.setCommentScore(bookInfoResponse.optInt("CommentScoreQty"));
            bookInfo.setCommentNum(bookInfoResponse.optInt("CommentNum"));
            bookInfo.setBookReadNum(bookInfoResponse.optInt("BorrowCount"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints every field of the parsed book and then triggers the library and inventory setup
     * through refreshLibraries.
     */
    private void showBookInfo(BookInfo bookInfo) {
        // Seeds the state that toggleCollect reads to choose between the add and the cancel
        // endpoint.
        isCollected = bookInfo.isCollect();
        bookImage.setImageURI(Uri.parse(bookInfo.getBookPicUrl()));

        // The play button is hidden only when both the audio and the video lists are empty,
        // because onClick can play either kind.
        if ((bookInfo.getAudioUrlList().size()) <= 0 && (bookInfo.getVideoUrlList().size()) <= 0) {
            playImage.setVisibility(View.GONE);
        } else {
            playImage.setVisibility(View.VISIBLE);
        }

        bookNameView.setText(bookInfo.getBookName());
        authorView.setText(bookInfo.getAuthor());

        // A score of 0 is shown as 7, so a book without ratings shows 3.5 stars; a score of 8
        // shows 4.0 stars.
        int rateScore = 0;
        if (bookInfo.getCommentScore() == 0) {
            rateScore = 7;
        } else {
            rateScore = bookInfo.getCommentScore();
        }
        ratingBar.setRating(rateScore / (float) 2);
        // A borrow count of 0 or less hides the line; 12 shows "12人已阅读".
        if (bookInfo.getBookReadNum() <= 0) {
            readCountView.setVisibility(View.GONE);
        } else {
            readCountView.setVisibility(View.VISIBLE);
            readCountView.setText(bookInfo.getBookReadNum() + "人已阅读");
        }
        refreshLibraries();
        introView.setText(bookInfo.getBookIntroduction());

        // The grid adapter keeps the list object it is given, so the book's tag list must be
        // assigned here before setupTagGrid builds the adapter.
        tagList = bookInfo.getBookTagList();
        setupTagGrid();
        tagAdapter.notifyDataSetChanged();

        commentNumView.setText(String.valueOf(bookInfo.getCommentNum()));

        // The icon follows the same flag that isCollected was set from above.
        collectImage.setImageResource(bookInfo.isCollect() ? R.drawable.book_collected : R.drawable.book_uncollected);

        // The guide entry appears only when the server reports guide content.
        guideLayout.setVisibility(bookInfo.isExistStrategy() ? View.VISIBLE : View.GONE);
    }


    /**
     * Replaces libraries with the locally stored list, which the library popup and the reserve
     * lookup in onClick later read.
     */
    private void refreshLibraries() {
        libraries = LibraryManager.getInstance().getLocalLibraries();
        ArrayList<Library> defaultLibraryList = LibraryManager.getInstance().getDefaultLibraries();

        // Any local library shows the switcher. The name and the inventory come from the first
        // default library; if there is none, the switcher stays visible, no inventory is requested
        // and the reserve button keeps its layout state.
        if (libraries.size() > 0) {
            libraryLayout.setVisibility(View.VISIBLE);
            if (defaultLibraryList.size() > 0) {
                libraryNameView.setText(defaultLibraryList.get(0).getLibraryName());
                loadInventory(String.valueOf(defaultLibraryList.get(0).getLibraryNo()));
            }
        } else {
            // A hidden switcher is the signal onClick uses to show the not-bound dialog instead of
            // reserving.
            libraryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * load 某个馆藏本书的库存
     */
    private void loadInventory(final String libraryNo) {
        // Asks for this book's stock in one library and turns the answer into a reserve-button
        // state.
        String inventory_time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> preBorrowHashMap = new HashMap<String, String>();
        preBorrowHashMap.put("time", inventory_time);
        preBorrowHashMap.put("LibrarySysNo", libraryNo);
        preBorrowHashMap.put("ISBN", isbn);
        JsonObject preBorrowJson = RequestHelper.buildJsonBody(preBorrowHashMap);
        List<NameValuePair> preBorrowNameValuePair = RequestHelper.buildParams(preBorrowHashMap);
        ApiClient.post(this, "inventory/get/Isbn", preBorrowNameValuePair, preBorrowJson, inventory_time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject inventoryResponse = new JSONObject(responseString);
                    // optString turns a missing Code into an empty string, so a malformed reply is
                    // logged rather than thrown.
                    String inventoryResponseCode = inventoryResponse.optString("Code");
                    String inventoryMessage = inventoryResponse.optString("Message");
                    if (inventoryResponseCode.equals("OK")) { //获取库存数量成功
                        JSONObject inventoryInfo = inventoryResponse.optJSONObject("Result");
                        // A null or missing Result counts as zero stock and not locked, which ends
                        // in the "图书已借完" state.
                        if (inventoryInfo != null) {
                            bookInventory.setBookQty(inventoryInfo.optInt("Qty"));
                            bookInventory.setIsLock(inventoryInfo.optBoolean("IsLock"));
                        } else {
                            bookInventory.setBookQty(0);
                            bookInventory.setIsLock(false);
                        }

                        // Lock wins over stock. Otherwise the quantity picks the state: 5 gives an
                        // enabled button with no count text, 2 gives an enabled button with
                        // "仅剩2本，可预借", and 0 or less disables it.
                        if (bookInventory.isLock()) { //锁定，不可预约
                            setReserveButton(false, R.drawable.bg_un_reserve_color, R.color.book_un_reserve_color, true,
                                    R.color.book_un_reserve_des_color, "馆藏不外借");
                        } else {
                            if (bookInventory.getBookQty() > 3) { //可预约
                                setReserveButton(true, R.drawable.bg_reserve_btn, R.color.book_reserve_color, false,
                                        R.color.book_reserve_des_color, "");
                            } else if (bookInventory.getBookQty() > 0 && bookInventory.getBookQty() <= 3) { //可预约，但只显示库存
                                setReserveButton(true, R.drawable.bg_reserve_btn, R.color.book_reserve_color, true,
                                        R.color.book_reserve_des_color, "仅剩" + bookInventory.getBookQty() + "本，可预借");
                            } else { //库存为0，不可预约
                                setReserveButton(false, R.drawable.bg_un_reserve_color, R.color.book_un_reserve_color, true,
                                        R.color.book_un_reserve_des_color, "图书已借完");
                            }
                        }
                    } else { //获取库存数量失败
                        AppUtils.log("BookInfoActivity", inventoryMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("BookInfoActivity", responseString);
                // On a transport failure the button is disabled and the stock line is shown with
                // empty text.
                setReserveButton(false, R.drawable.bg_un_reserve_color, R.color.book_un_reserve_color, true,
                        R.color.book_un_reserve_des_color, "");
            }
        });

    }

    /**
     * Despite its name, isBtnVisible enables or disables the button, which stays visible.
     * reserveLayoutColor is a background drawable id, while btnTextColor and tvInventoryColor are
     * color ids resolved through resources. The message and its color are ignored when the stock
     * line is hidden.
     */
    private void setReserveButton(boolean isBtnVisible, int reserveLayoutColor, int btnTextColor, boolean isTvInventoryVisible,
                                  int tvInventoryColor, String inventoryMessage) {
        reserveButton.setEnabled(isBtnVisible);
        reserveButton.setBackgroundResource(reserveLayoutColor);
        reserveButton.setTextColor(this.getResources().getColor(btnTextColor));
        if (isTvInventoryVisible) {
            inventoryView.setVisibility(View.VISIBLE);
            inventoryView.setText(inventoryMessage);
            inventoryView.setTextColor(this.getResources().getColor(tvInventoryColor));
        } else {
            inventoryView.setVisibility(View.GONE);
        }
    }

    /**
     * 收藏或取消收藏
     */
    private void toggleCollect() {
        // The endpoint is chosen from isCollected when the tap happens, and the flag flips only
        // after an "OK" reply, so the icon changes only when the server accepts.
        String url = isCollected ? "book/Cancel/Collect" : "book/add/Collect";
        String book_collect_time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> collectBookHashMap = new HashMap<String, String>();
        collectBookHashMap.put("time", book_collect_time);
        // The collect endpoints take the ISBN under the key "ResourceId".
        collectBookHashMap.put("ResourceId", String.valueOf(isbn));
        JsonObject collectBookJson = RequestHelper.buildJsonBody(collectBookHashMap);
        List<NameValuePair> collectBookNameValuePair = RequestHelper.buildParams(collectBookHashMap);
        ApiClient.post(this, url, collectBookNameValuePair, collectBookJson, book_collect_time, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject collectBookResponse = new JSONObject(responseString);
                    // A reply without Code or Message throws into the catch, leaving both the flag
                    // and the icon unchanged.
                    String collectBookResponseCode = collectBookResponse.getString("Code");
                    String collectBookResponseMessage = collectBookResponse.getString("Message");

                    if (collectBookResponseCode.equals("OK")) {
                        if (isCollected) {
                            isCollected = false;
                            AppUtils.showToast(BookDetailActivity.this, getString(R.string.book_info_cancel_collect));
                            collectImage.setImageResource(R.drawable.book_uncollected);
                        } else {
                            isCollected = true;
                            AppUtils.showToast(BookDetailActivity.this, getString(R.string.book_info_collect_success));
                            collectImage.setImageResource(R.drawable.book_collected);
                        }
                    } else {
                        AppUtils.showToast(BookDetailActivity.this, collectBookResponseMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * 预借某一本书
     */
    private void reserveBook(final String libraryNo) {
        // Reserves the book in the given library. The server's Message is shown whatever the Code,
        // and stock is then fetched again for the same library so the button reflects the new
        // quantity.
        String reserve_time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> preBorrowHashMap = new HashMap<String, String>();
        preBorrowHashMap.put("time", reserve_time);
        preBorrowHashMap.put("LibrarySysNo", libraryNo);
        preBorrowHashMap.put("ISBN", isbn);
        JsonObject preBorrowJson = RequestHelper.buildJsonBody(preBorrowHashMap);
        List<NameValuePair> preBorrowNameValuePair = RequestHelper.buildParams(preBorrowHashMap);
        ApiClient.post(this, "borrow/reserve", preBorrowNameValuePair, preBorrowJson, reserve_time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject preBorrowResponse = new JSONObject(responseString);
                    // A missing Message throws, so neither the dialog nor the stock refresh
                    // happens.
                    String preBorrowResponseMessage = preBorrowResponse.getString("Message");
                    showDialog("预借提示", preBorrowResponseMessage);
                    //重新获取图书库存
                    loadInventory(libraryNo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * Shows a ResultDialog that cannot be closed by tapping outside it, used for reserve results
     * and for the not-bound notice.
     */
    private void showDialog(String warnTitle, String warnMessage) {
        ResultDialog dialogWarn = new ResultDialog(BookDetailActivity.this,
                warnTitle, warnMessage);
        dialogWarn.setCanceledOnTouchOutside(false);
        dialogWarn.show();
    }

    /**
     * load 书籍评论
     *
     * @param loadMore 是否是加载更多
     */
    private void loadComments(final boolean loadMore) {
        // Requests one page of ten comments. The first open sends PageIndex 1, and each automatic
        // load-more sends 2, 3 and so on. A failed load-more lowers the index again, so a retry
        // asks for the same page; a successful but empty page keeps the raised index.
        String book_time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> commentHashMap = new HashMap<String, String>();
        commentHashMap.put("time", book_time);
        commentHashMap.put("ResourceSysNo", isbn);
        if (loadMore) {
            pageIndex++;
        } else {
            pageIndex = 1;
        }
        commentHashMap.put("PageIndex", String.valueOf(pageIndex));
        commentHashMap.put("PageSize", String.valueOf(10));
        JsonObject commentJson = RequestHelper.buildJsonBody(commentHashMap);
        List<NameValuePair> commentNameValuePair = RequestHelper.buildParams(commentHashMap);
        ApiClient.post(this, "comment/GetCommentListByResourceSysNo", commentNameValuePair, commentJson, book_time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject commentResponse = new JSONObject(responseString);
                    String commentResponseCode = commentResponse.getString("Code");
                    String commentResponseMessage = commentResponse.getString("Message");

                    if (commentResponseCode.equals("OK")) { //获取评论成功
                        // Only a fresh load clears the list; load-more appends, so the pages
                        // accumulate in the shared list the adapter shows.
                        if (!loadMore) { //如果不是加载更多，先要清空
                            comments.clear();
                        }
                        // getString renders a JSON null as the text "null", so that text marks a
                        // reply with no comment page and selects the empty view.
                        JSONObject commentInfo = commentResponse.getString("Result").equals("null") ? null : commentResponse.getJSONObject("Result");
                        if (commentInfo != null) {
                            parseComments(commentInfo);
                            commentAdapter.notifyDataSetChanged();
                        } else {
                            commentListView.setEmptyView(noCommentView);
                        }
                    } else { //获取评论失败，显示错误信息
                        AppUtils.showToast(BookDetailActivity.this, commentResponseMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both success and parse errors, so the list always leaves its
                // loading-more state.
                commentListView.finishLoadMore();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("BookInfoActivity", responseString);
                if (loadMore) {
                    pageIndex--;
                }
                commentListView.finishLoadMore();
            }
        });
    }

    /**
     * Appends each element of "TValues" to the shared comments list. getJSONObject throws on an
     * element that is not an object, which stops the loop and keeps the comments added before it.
     */
    private void parseComments(JSONObject commentInfo) {
        try {
            JSONArray commentArray = commentInfo.getJSONArray("TValues");
            for (int i = 0; i < commentArray.length(); i++) {
                Comment comment = new Comment();
                JSONObject commentObject = commentArray.getJSONObject(i);
                comment.setNickName(commentObject.optString("NickName"));
                comment.setHeadPictureUrl(commentObject.optString("Portrait"));
                comment.setContent(commentObject.optString("Content"));
                comment.setCommentScore(commentObject.optInt("Score"));
                // CreateDate is read as a long number, not as a date string.
                comment.setCommentTime(commentObject.optLong("CreateDate"));
                comments.add(comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 展示选择图书馆弹窗
     */
    private void showLibraryPopup(View rootView) {
        // The popup is built only once. Its adapter keeps the list object libraries pointed to at
        // that moment, so a later reassignment of the field does not reach it.
        if (selectLibraryPopup == null) {
            View selectLibraryView = inflater.inflate(R.layout.layout_popup_select, null);
            libraryListView = (ListView) selectLibraryView.findViewById(R.id.library_list);
            libraryAdapter = new LibraryAdapter(this, libraries);
            libraryListView.setAdapter(libraryAdapter);
            libraryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    //更改默认图书馆
                    Library library = (Library) parent.getAdapter().getItem(position);
                    libraryNameView.setText(library.getLibraryName());
                    ArrayList<Library> list = new ArrayList<Library>();
                    list.add(library);
                    FFApp.getInstance().getPreferences().setDefaultLibrary(LibraryManager.getInstance().serializeLibraries(list));
                    //加载切换到的图书馆中对应书本的库存
                    loadInventory(String.valueOf(library.getLibraryNo()));

                    // The popup closes only after the new default is saved and the stock request
                    // has started; closing it fires the dismiss listener, which hides the shadow.
                    if (selectLibraryPopup.isShowing()) {
                        selectLibraryPopup.dismiss();
                    }
                }
            });
            cancelSelectView = (TextView) selectLibraryView.findViewById(R.id.tv_cancel_select);
            cancelSelectView.setOnClickListener(this);
            selectLibraryPopup = new PopupWindow(selectLibraryView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // These settings are applied again on every show, not only when the popup is built. The
        // transparent ColorDrawable(0) background lets the popup's own layout show through.
        selectLibraryPopup.setFocusable(true);
        selectLibraryPopup.setOutsideTouchable(true);
        selectLibraryPopup.setAnimationStyle(R.style.PopupAnimation);
        selectLibraryPopup.setBackgroundDrawable(new ColorDrawable(0));
        // By the time this runs the popup is no longer showing, so updateShadow hides the overlay.
        selectLibraryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateShadow(selectLibraryPopup, shadowLayout);
            }
        });
        // Bottom-anchored across the full width; onClick calls updateShadow right after this,
        // while isShowing is true, to show the overlay.
        selectLibraryPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        selectLibraryPopup.update();
    }

    /**
     * 显示写评论的弹窗
     */
    private void showWriteCommentPopup(View rootView) {
        // Built on first use and reused, so the text and rating already entered stay in place
        // between openings.
        if (writeCommentPopup == null) {
            View writeCommentView = inflater.inflate(R.layout.layout_write_comment, null);
            sendCommentButton = (ImageView) writeCommentView.findViewById(R.id.send_comment_img);
            sendCommentButton.setOnClickListener(this);
            commentRatingBar = (RatingBar) writeCommentView.findViewById(R.id.rb_comment_score);
            commentEditText = (EditText) writeCommentView.findViewById(R.id.ed_write_comment);

            // The fixed height of 150 dp is converted to pixels for this device.
            writeCommentPopup = new PopupWindow(writeCommentView, ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(this, 150));
        }

        writeCommentPopup.setFocusable(true);
        writeCommentPopup.setOutsideTouchable(true);
        writeCommentPopup.setAnimationStyle(R.style.PopupAnimation);
        // Adjust-resize lets the soft keyboard resize the window around the text box instead of
        // covering it.
        writeCommentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        writeCommentPopup.setBackgroundDrawable(new ColorDrawable(0));
        writeCommentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateShadow(writeCommentPopup, shadowLayout);
            }
        });
        writeCommentPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        writeCommentPopup.update();
    }

    /**
     * 展示评论列表弹窗
     */
    private void showCommentListPopup(View rootView) {
        // Built on first use. Every opening, including the first, calls loadComments(false) at the
        // end, so the list restarts from page 1.
        if (commentListPopup == null) {
            View commentView = inflater.inflate(R.layout.layout_pop_comment_list, null);
            writeCommentImage = (ImageView) commentView.findViewById(R.id.write_comment_img);
            writeCommentImage.setOnClickListener(this);

            noCommentView = commentView.findViewById(R.id.rl_pop_no_comment);
            commentListView = (CustomListView) commentView.findViewById(R.id.lv_pop_comment_list);
            commentListView.setVisibility(View.VISIBLE);

            //设置评论加载
            setupCommentList();

            // Fixed height of 400 dp converted to pixels; the list scrolls within it.
            commentListPopup = new PopupWindow(commentView, ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(this, 400));
        }
        commentListPopup.setFocusable(true);
        commentListPopup.setOutsideTouchable(true);
        commentListPopup.setAnimationStyle(R.style.PopupAnimation);
        commentListPopup.setBackgroundDrawable(new ColorDrawable(0));
        commentListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateShadow(commentListPopup, shadowLayout);
            }
        });
        commentListPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        commentListPopup.update();

        // A fresh load clears the old comments only once its reply arrives, so earlier pages stay
        // visible until then.
        loadComments(false);
    }

    /**
     * Wraps the shared comments list and sets the list to fetch the next page on its own when the
     * user scrolls to the end; pull-to-refresh is off, so fresh loads come only from reopening the
     * popup.
     */
    private void setupCommentList() {
        commentAdapter = new CommentAdapter(this, comments);
        commentListView.setCanRefresh(false);
        commentListView.setAutoLoadMore(true);
        commentListView.setCanLoadMore(true);
        commentListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadComments(true);
            }
        });
    }

    /**
     * 选择图书馆、写评论、评论列表出现时都会有黑色阴影布局出现
     */
    private void updateShadow(PopupWindow popupWindow, View shadowView) {
        if (popupWindow.isShowing()) {
            shadowView.setVisibility(View.VISIBLE);
        } else {
            shadowView.setVisibility(View.GONE);
        }
    }

    /**
     * The rating is truncated to whole stars and doubled to the ten-point scale that showBookInfo
     * halves; 3.5 stars becomes 3 and is sent as 6. The text is sent exactly as typed.
     */
    private void submitComment() {
        commentScore = (int) commentRatingBar.getRating();
        String bookcomment_time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> addCommentHashMap = new HashMap<String, String>();
        addCommentHashMap.put("time", bookcomment_time);
        addCommentHashMap.put("ResourceId", isbn);
        addCommentHashMap.put("Content", String.valueOf(commentEditText.getText()));
        addCommentHashMap.put("Score", String.valueOf(commentScore * 2));
        JsonObject addCommentJson = RequestHelper.buildJsonBody(addCommentHashMap);
        List<NameValuePair> addCommentHashMapNameValuePair = RequestHelper.buildParams(addCommentHashMap);
        ApiClient.post(this, "comment/add", addCommentHashMapNameValuePair, addCommentJson, bookcomment_time, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject addCommentResponse = new JSONObject(responseString);
                    String addCommentResponseCode = addCommentResponse.getString("Code");
                    String addCommentResponseMessage = addCommentResponse.getString("Message");

                    // With Code "OK" but a Result other than "true", nothing happens and the popup
                    // stays open.
                    if (addCommentResponseCode.equals("OK")) { //评论成功
                        String addCommentResultMessage = addCommentResponse.getString("Result");
                        if (addCommentResultMessage.equals("true")) {
                            AppUtils.showToast(BookDetailActivity.this, "评论成功");
                            // Dismissing the popup fires its listener, which hides the shadow; the
                            // comment list is not reloaded here.
                            if (writeCommentPopup != null) {
                                if (writeCommentPopup.isShowing()) {
                                    writeCommentPopup.dismiss();
                                }
                            }
                        }
                    } else { //评论失败，显示错误信息
                        AppUtils.showToast(BookDetailActivity.this, addCommentResponseMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("BookInfoActivity", responseString);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // View ids from the main layout and from the three popups all come through this one
        // switch.
        switch (view.getId()) {
            case R.id.book_info_back_img:
                finish();
                break;
            case R.id.rl_library: //切换图书馆
                showLibraryPopup(rootView);
                updateShadow(selectLibraryPopup, shadowLayout);
                break;
            case R.id.media_play_img: //播放音频或视频
                // Video takes precedence over audio; only the first entry of the chosen list is
                // played, prefixed with a fixed media host.
                if (bookInfo.getVideoUrlList().size() > 0) {
                    Intent videoIntent = new Intent();
                    videoIntent.putExtra("video_url", "http://v.media.example/" + bookInfo.getVideoUrlList().get(0));
                    videoIntent.setClass(this, FancyVideoPlayerActivity.class);
                    startActivity(videoIntent);
                } else if (bookInfo.getAudioUrlList().size() > 0) {
                    Intent strategyAudioIntent = new Intent();
                    strategyAudioIntent.putExtra("ISBN", isbn);
                    strategyAudioIntent.putExtra("AudioUrl", "http://v.media.example/" + bookInfo.getAudioUrlList().get(0));
                    strategyAudioIntent.setClass(this, StrategyAudioActivity.class);
                    startActivity(strategyAudioIntent);
                }
                break;
            case R.id.btn_book_reserve: //预借
                // The library to reserve in is found by comparing each stored name with the name
                // shown in the switcher; if no name matches, no request is sent.
                if (libraryLayout.getVisibility() == View.VISIBLE && libraryNameView.getText() != null) {
                    for (int i = 0; i < libraries.size(); i++) {
                        if (libraries.get(i).getLibraryName().equals(libraryNameView.getText())) {
                            reserveBook(String.valueOf(libraries.get(i).getLibraryNo()));
                            break;
                        }
                    }
                }

                // A hidden switcher means refreshLibraries found no local libraries, so a notice
                // is shown instead of a reservation.
                if (libraryLayout.getVisibility() == View.GONE) {
                    showDialog("预借提示", "您暂未绑定宝宝，无法预借，请到我的宝宝中进行绑定");
                }
                break;
            case R.id.ll_collect_book: //收藏书本
                toggleCollect();
                break;
            case R.id.ll_book_comment: //阅读评论
                showCommentListPopup(rootView);
                updateShadow(commentListPopup, shadowLayout);
                break;
            case R.id.write_comment_img: //写评论
                // The comment list closes first, so only the write popup stays on screen.
                if (commentListPopup.isShowing()) {
                    commentListPopup.dismiss();
                }
                showWriteCommentPopup(rootView);
                updateShadow(commentListPopup, shadowLayout);
                break;
            case R.id.ll_book_guide: //阅读攻略
                // Same media order as the play button. When the book has no media, the text guide
                // screen opens and is told whether to read aloud automatically.
                if (bookInfo.getVideoUrlList().size() > 0) {
                    Intent videoIntent = new Intent();
                    videoIntent.putExtra("video_url", "http://v.media.example/" + bookInfo.getVideoUrlList().get(0));
                    videoIntent.setClass(this, FancyVideoPlayerActivity.class);
                    startActivity(videoIntent);
                } else if (bookInfo.getAudioUrlList().size() > 0) {
                    Intent strategyAudioIntent = new Intent();
                    strategyAudioIntent.putExtra("ISBN", isbn);
                    strategyAudioIntent.putExtra("AudioUrl", "http://v.media.example/" + bookInfo.getAudioUrlList().get(0));
                    strategyAudioIntent.setClass(this, StrategyAudioActivity.class);
                    startActivity(strategyAudioIntent);
                } else {
                    Intent strategyIntent = new Intent();
                    strategyIntent.putExtra("ISBN", isbn);
                    strategyIntent.putExtra("IsAutoRead", bookInfo.isAutoRead());
                    strategyIntent.setClass(this, StrategyActivity.class);
                    startActivity(strategyIntent);
                }
                break;
            case R.id.tv_cancel_select: //取消选择图书馆窗口
                // This id exists only once the library popup has been built, so the popup is never
                // null here.
                if (selectLibraryPopup.isShowing()) {
                    selectLibraryPopup.dismiss();
                }
                break;
            case R.id.send_comment_img: //发表评论
                submitComment();
                break;
        }
    }
}
