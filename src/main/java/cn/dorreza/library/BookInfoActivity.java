/*
 * Shows the detail screen for one book, chosen by an ISBN that comes from the launching intent or
 * from a push-notification click. Each server call made here builds a map with a "time" string and
 * its parameters, turns it into both a JSON body and form pairs, and posts it through ApiClient;
 * each handler then reads the Code, Message and Result fields of the reply. Parse methods fill the
 * shared fields bookInfo, allStoryRadios, bookInventory and comments, and bind methods and click
 * handlers read them, so bindViews and setupStoryRadioAdapter must run before loadBook. The bottom
 * popups are created on first use and reused, and a shadow layout fades in while one is open and
 * out when it is dismissed.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.AdManager;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.common.PopupHelper;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ShareCardBuilder;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Baby;
import cn.dorreza.library.model.BookInfo;
import cn.dorreza.library.model.BookInventory;
import cn.dorreza.library.model.BookStoryRadio;
import cn.dorreza.library.model.Comment;
import cn.dorreza.library.model.Library;
import cn.dorreza.library.model.Question;
import cn.dorreza.library.views.adapters.BookLocationAdapter;
import cn.dorreza.library.views.adapters.BookStoryRadioAdapter;
import cn.dorreza.library.views.adapters.BookTagAdapter;
import cn.dorreza.library.views.adapters.CommentAdapter;
import cn.dorreza.library.views.adapters.LibraryAdapter2;
import cn.dorreza.library.views.adapters.LoadMoreAdapter;
import cn.dorreza.library.views.controls.AudioPlayer;
import cn.dorreza.library.views.controls.CustomTipDialog;
import cn.dorreza.library.views.controls.HFGridView;
import cn.dorreza.library.views.controls.MeasureListView;
import cn.dorreza.library.views.controls.PopDialog;
import cn.dorreza.library.views.controls.ResultDialog;
import cn.dorreza.library.views.controls.SendFlowerDialog;
import cn.dorreza.library.views.controls.SwipeScrollView;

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
import java.util.Map;
import java.util.Properties;

import me.codeboy.android.aligntextview.AlignTextView;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view that bindViews and the popups register, and onClick
 * dispatches on the view id. It is also the item listener of the tag grid, where a tap opens a
 * search for that tag.
 */
public class BookInfoActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Bottom-bar radios. collectRadio's checked state follows isCollected, commentRadio's text
     * shows the comment count, and bindBook shows at most one of guideRadio and previewRadio.
     * updateReadingTypeImage may hide testRadio.
     */
    private RadioButton collectRadio, commentRadio, previewRadio, guideRadio, testRadio;
    private RelativeLayout adLayout, shadowLayout, libraryAttentionLayout, storyRadioLayout, inventoryLayout, contentDesLayout, authorDesLayout, recommendWordLayout, libraryLayout, loadingLayout;
    private SimpleDraweeView adImage, bookImage;
    private ImageView mediaPlayImage, readingTypeImage, loadErrorImage;
    private TextView bookNameText, bookAuthorText, bookReadText, priceText, libraryNameText, inventoryText, libraryAttentionText, introText, recommendWordText, authorDesText, contentDesText;
    private Button reserveButton, buyButton;
    private LinearLayout locationContainer, recommendWordContainer, loadTotalLayout, praiseReasonContainer;
    private MeasureListView storyRadioList;
    private HFGridView tagGrid;
    private RatingBar bookRatingBar;
    /**
     * One-based page number for the comment list. loadComments resets it to 1 for a fresh load and
     * adds one before each load-more request, so the second page asked for is 2.
     */
    private int commentPageIndex = 1;
    /**
     * Set to false by the first onLoadMore callback and never set back to true. That first
     * callback therefore loads nothing, and every later callback asks for the next page.
     */
    private boolean isFirstLoadMore = true;
    // Popups
    private PopupWindow libraryPopup, commentListPopup, writeCommentPopup, commentOptionPopup, babyPopup;
    /**
     * These two rows of the comment option popup are shown only when the long-pressed comment
     * belongs to the current user.
     */
    private TextView deleteCommentText, shareCommentText;
    private EditText commentEdit;
    /**
     * Obtained in onCreate and used by copyComment to place a comment's text on the system
     * clipboard.
     */
    private ClipboardManager clipboardManager;
    private RatingBar commentScoreBar;
    /**
     * The comment RecyclerView and its two adapters are only created when the comment list popup
     * is first built, in setupCommentList. loadComments and praiseComment use them, so they need
     * that popup to have been shown once.
     */
    private RecyclerView commentList;
    private CommentAdapter commentAdapter;
    private LoadMoreAdapter loadMoreAdapter;
    /**
     * rootView is the anchor the popups are shown against. noCommentView lives inside the comment
     * list popup and replaces the list when a book has no comments.
     */
    private View rootView, noCommentView;
    // Story radios.
    private ArrayList<BookStoryRadio> allStoryRadios = new ArrayList<>(), shownStoryRadios = new ArrayList<>();
    /**
     * Created by setupStoryRadioAdapter over shownStoryRadios. refreshStoryRadios,
     * updateStoryRadioState and the collect and load-more replies notify it after they change the
     * shared lists.
     */
    private BookStoryRadioAdapter storyRadioAdapter;
    // Popup dim values.
    private float popupDimAlpha = 0.6f, popupBaseAlpha = 0;
    // Comments.
    private ArrayList<Comment> comments = new ArrayList<>();
    private BookTagAdapter tagAdapter;
    /**
     * bindBook replaces this with the tag list of the loaded book before setupTagAdapter builds a
     * new adapter over it.
     */
    private List<String> bookTags = new ArrayList<>();
    /**
     * Created empty at construction and filled in place by parseBookJson. It is never reassigned,
     * so code that reads it before a load sees the default values of BookInfo.
     */
    private BookInfo bookInfo = new BookInfo();
    /**
     * Replaced by bindLibraries with the locally stored libraries. reserveInLibrary searches it,
     * and the library popup's adapter is built over the list that is current when that popup is
     * first created.
     */
    private ArrayList<Library> libraries = new ArrayList<>();
    private ArrayList<Baby> babies = new ArrayList<>();
    /**
     * Filled by parseInventory, or reset to zero copies, unlocked and not on sale by
     * loadInventory. bindReserveButton reads it to pick the state of the reserve button.
     */
    private BookInventory bookInventory = new BookInventory();
    /**
     * isCollected decides whether toggleCollectBook calls the add or the cancel endpoint, and it
     * flips only when the server accepts the call. isFromUserPage makes finish send a refresh
     * broadcast. isFromShelfComment opens the comment writer on the next window focus and is
     * cleared at that point.
     */
    private boolean isCollected, isFromUserPage, isFromShelfComment;
    // Audio player.
    private AudioPlayer audioPlayer;
    /**
     * currentStoryIndex indexes allStoryRadios and moves forward on each playback completion.
     * selectedCommentNo and selectedCommentPosition record the comment last long-pressed, so the
     * option popup's copy, delete and share rows know which comment to act on.
     */
    private int currentStoryIndex, selectedCommentNo, selectedCommentPosition;
    /**
     * babyId and activitySysNo are stored by checkBabyReadingActivity once a baby's reading
     * activity is found. openReviewTab reads them later, and it does nothing while babyId is null
     * or empty.
     */
    private String isbn, babyId, activitySysNo;
    private ClipData clipData;
    private LayoutInflater inflater;
    // 评论最多70个字
    private TextWatcher commentWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;
        private final int maxLength = 70;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The selection is read before the text is changed, because the deletion range and the
            // restored cursor are both based on where the user was typing.
            selectionStart = commentEdit.getSelectionStart();
            selectionEnd = commentEdit.getSelectionEnd();
            if (editable.length() == maxLength) {
                Toast.makeText(getApplicationContext(), "只能输入70个字的评论", Toast.LENGTH_SHORT).show();
                editable.delete(selectionStart - 1, selectionEnd);
                int tempSelection = selectionStart;
                commentEdit.setText(editable);
                commentEdit.setSelection(tempSelection);
            }
        }
    };

    /**
     * Asks for a translucent status bar on KitKat and later. The clipboard and inflater are set up
     * before loadBookFromIntent because bindViews already uses the inflater to create the intro
     * header.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_book_detail);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        inflater = LayoutInflater.from(this);
        loadBookFromIntent();
    }

    /**
     * setIntent must come before the reload, because loadBookFromIntent reads getIntent(). Without
     * it, a second launch into this running activity would reload the ISBN from the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadBookFromIntent();
    }

    /**
     * Page tracking starts here and ends in onPause. If the activity was opened by tapping a push
     * notification, the "Book" value in its custom content becomes the ISBN, and the views, the
     * story radio adapter and the book are set up again for it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, "BookDetailPreview");
        //自定义消息
        XGPushClickedResult click = XGPushManager.onActivityStarted(this);
        if (click != null) {
            //获取自定义key-value
            String book = AppUtils.getJsonValue(click.getCustomContent(), "Book");
            isbn = book;
            bindViews();
            setupStoryRadioAdapter();
            loadBook();
        }

    }

    /**
     * Ends the page tracking started in onResume and tells the push manager the activity has
     * stopped, keeping the two calls paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "BookDetailPreview");
        XGPushManager.onActivityStoped(this);
    }

    /**
     * Opening the comment writer waits for window focus, because a PopupWindow can only be shown
     * once the activity window is attached. The flag is cleared so this happens only once, and the
     * soft keyboard is toggled so the user can type right away.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFromShelfComment) {
            refreshPopups();
            isFromShelfComment = false;
            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The refresh broadcast goes out only when the screen was opened from the user page. The audio
     * player is released here, so a story radio does not keep playing after the screen closes.
     */
    @Override
    public void finish() {
        if (isFromUserPage) {
            RequestHelper.sendRefreshBroadcast(this, true);
        }
        if (audioPlayer != null) audioPlayer.release();
        super.finish();
    }

    /**
     * Does nothing when the intent has no "ISBN" extra. In that case the push-click path in
     * onResume is the only one that binds views and loads a book.
     */
    private void loadBookFromIntent() {
        if (getIntent().getStringExtra("ISBN") != null) {
            readIntentExtras();
            bindViews();
            setupStoryRadioAdapter();
            loadBook();
        }
    }

    /**
     * The two boolean extras default to false, so an intent that only carries an ISBN neither
     * sends the refresh broadcast nor opens the comment writer.
     */
    private void readIntentExtras() {
        isbn = getIntent().getStringExtra("ISBN");
        isFromUserPage = getIntent().getBooleanExtra("is_from_user_page", false);
        isFromShelfComment = getIntent().getBooleanExtra("is_from_shelf_comment", false);
    }

    /**
     * Looks up the layout's views and registers this activity as their click listener. It runs
     * again on each intent-driven or push-driven reload, so views and listeners are bound again
     * before loadBook fills them.
     */
    private void bindViews() {
        // Root view first.
        rootView = findViewById(R.id.rl_book);

        // Swiping view.
        SwipeScrollView swipeScrollView = (SwipeScrollView) findViewById(R.id.swipe_scroll);
        swipeScrollView.setGestureDetector(gestureDetector);

        // Load total layout.
        loadTotalLayout = (LinearLayout) findViewById(R.id.layout_load_total);

        // Load error image.
        loadErrorImage = (ImageView) findViewById(R.id.layout_load_error);
        // The error image doubles as a retry button: onClick handles layout_load_error by calling
        // loadBook again.
        loadErrorImage.setOnClickListener(this);

        // Loading layout.
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);

        // These sections are shown or hidden by bindBook depending on whether the book has a
        // recommendation, author notes, a content description or award reasons.
        recommendWordLayout = (RelativeLayout) findViewById(R.id.rl_recommend_word);
        authorDesLayout = (RelativeLayout) findViewById(R.id.rl_author_des);
        contentDesLayout = (RelativeLayout) findViewById(R.id.rl_content_des);
        praiseReasonContainer = (LinearLayout) findViewById(R.id.rl_praise_recommend);
        authorDesText = (TextView) findViewById(R.id.tv_author_des);
        contentDesText = (TextView) findViewById(R.id.tv_content_des);
        recommendWordContainer = (LinearLayout) findViewById(R.id.ll_recommend_word);
        recommendWordText = (TextView) findViewById(R.id.tv_recommend_word);
        // The buy button's visibility and enabled state come from the book's MallOnSale value in
        // bindBook, and a tap opens the mall page for this ISBN.
        buyButton = (Button) findViewById(R.id.btn_book_buy);
        buyButton.setOnClickListener(this);

        // refreshStoryRadios shows this section only when at least one story radio was parsed, and
        // storyRadioList draws shownStoryRadios.
        storyRadioLayout = (RelativeLayout) findViewById(R.id.rl_book_story_radio);
        storyRadioList = (MeasureListView) findViewById(R.id.lv_book_story_radio);
        libraryAttentionLayout = (RelativeLayout) findViewById(R.id.rl_library_attention);
        libraryAttentionText = (TextView) findViewById(R.id.tv_library_attention);
        // loadInventory and bindLocations fill locationContainer with one row per shelf location
        // of the book in the chosen library.
        inventoryLayout = (RelativeLayout) findViewById(R.id.rl_location);
        locationContainer = (LinearLayout) findViewById(R.id.ll_location);
        // loadAd shows adLayout when the ad manager returns at least one ad. A tap on adImage
        // opens the first book ad.
        adLayout = (RelativeLayout) findViewById(R.id.rl_ad);
        adImage = (SimpleDraweeView) findViewById(R.id.ad_img);
        adImage.setOnClickListener(this);

        // Back image of title bar.
        ImageView backImage = (ImageView) findViewById(R.id.book_info_back_img);
        backImage.setOnClickListener(this);
        // Record image of title bar.
        ImageView recordImg = (ImageView) findViewById(R.id.book_record_img);
        recordImg.setOnClickListener(this);

        // Book image and related info.
        bookImage = (SimpleDraweeView) findViewById(R.id.book_img);
        bookImage.setOnClickListener(this);
        mediaPlayImage = (ImageView) findViewById(R.id.media_play_img);
        mediaPlayImage.setOnClickListener(this);
        readingTypeImage = (ImageView) findViewById(R.id.reading_type_img);
        bookNameText = (TextView) findViewById(R.id.tv_book_name);
        bookAuthorText = (TextView) findViewById(R.id.tv_book_author);
        bookRatingBar = (RatingBar) findViewById(R.id.book_rating_bar);
        bookReadText = (TextView) findViewById(R.id.tv_book_read);
        // The library row is shown only when two or more libraries are stored locally, and a tap
        // opens the library picker popup.
        libraryLayout = (RelativeLayout) findViewById(R.id.rl_library);
        libraryLayout.setOnClickListener(this);
        libraryNameText = (TextView) findViewById(R.id.tv_library_name);
        // reserveButton, inventoryText and priceText are all set together by setReserveButton,
        // based on the inventory of the chosen library.
        reserveButton = (Button) findViewById(R.id.btn_book_reserve);
        reserveButton.setOnClickListener(this);
        inventoryText = (TextView) findViewById(R.id.tv_book_num);
        priceText = (TextView) findViewById(R.id.tv_book_price);

        // The intro text view is looked up from a freshly inflated header layout rather than from
        // the activity layout.
        introText = (TextView) inflater.inflate(R.layout.layout_book_grid_head, null).findViewById(R.id.tv_book_intro);
        // Tag taps go to onItemClick, which opens a search for that tag.
        tagGrid = (HFGridView) findViewById(R.id.book_tag_grid);
        tagGrid.setFocusable(false);
        tagGrid.setOnItemClickListener(this);

        // The share radio is kept as a local variable, because nothing changes its state after
        // binding; the other radios are fields that bindBook and the click handlers update.
        collectRadio = (RadioButton) findViewById(R.id.btn_collect_book);
        commentRadio = (RadioButton) findViewById(R.id.btn_book_comment);
        RadioButton rbnShare = (RadioButton) findViewById(R.id.btn_book_share);
        previewRadio = (RadioButton) findViewById(R.id.btn_book_preview);
        guideRadio = (RadioButton) findViewById(R.id.btn_book_guide);
        testRadio = (RadioButton) findViewById(R.id.btn_book_test);
        collectRadio.setOnClickListener(this);
        commentRadio.setOnClickListener(this);
        rbnShare.setOnClickListener(this);
        previewRadio.setOnClickListener(this);
        guideRadio.setOnClickListener(this);
        testRadio.setOnClickListener(this);

        // 以下是弹出框控件
        shadowLayout = (RelativeLayout) findViewById(R.id.rl_shadow);
    }

    /**
     * Rebuilds shownStoryRadios from allStoryRadios, then shows the section and notifies the
     * adapter, or hides the section when no radios exist. In the empty case the adapter is not
     * notified.
     */
    private void refreshStoryRadios() {
        fillVisibleStoryRadios(allStoryRadios);

        if (allStoryRadios.size() > 0) {
            storyRadioLayout.setVisibility(View.VISIBLE);
            storyRadioList.setVisibility(View.VISIBLE);
            storyRadioAdapter.notifyDataSetChanged();
        } else {
            storyRadioLayout.setVisibility(View.GONE);
            storyRadioList.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the adapter to shownStoryRadios and handles its row actions. Play uses the row
     * position as an index into allStoryRadios, and collect uses it as an index into
     * shownStoryRadios. Collecting and sending flowers need a login and open the login screen
     * otherwise.
     */
    private void setupStoryRadioAdapter() {
        storyRadioAdapter = new BookStoryRadioAdapter(this, shownStoryRadios);
        storyRadioList.setAdapter(storyRadioAdapter);
        storyRadioAdapter.setRelateListener(new BookStoryRadioAdapter.BookStoryRadioListener() {
            @Override
            public void onPlayClick(BookStoryRadio bookStoryRadio, int position) {
                // The play event is tracked before playback starts, with the radio number and
                // narrator name, and without the narrator's id.
                logStoryRadioEvent("BookDetail-AudioPlay", bookStoryRadio, false);
                playStoryRadio(position);
            }

            @Override
            public void onShareClick(BookStoryRadio bookStoryRadio) {
                logStoryRadioEvent("BookDetail-AudioShare", bookStoryRadio, false);
                // Shares the story radio through the share manager, using the narrator name, the
                // book name and cover, and the radio number.
                WeChatShareManager.getInstance().shareAudioBook(BookInfoActivity.this, bookStoryRadio.getTeacherName(),
                        bookInfo.getBookName(), bookInfo.getBookPicUrl(), bookStoryRadio.getBookStoryRadioNo());
            }

            @Override
            public void onCollectClick(View collectView, BookStoryRadio bookStoryRadio, int position, boolean isCancel) {
                // The event name depends on isCancel, and the same flag then picks the cancel or
                // the collect endpoint in requestCollectStoryRadio.
                logStoryRadioEvent((isCancel ? "BookDetail-AudioCancelCollect" : "BookDetail-AudioCollect"), bookStoryRadio, false);
                if (AppUtils.isLoggedIn()) {
                    requestCollectStoryRadio(collectView, bookStoryRadio.getBookStoryRadioNo(), position, isCancel);
                } else {
                    AppUtils.startLogin(BookInfoActivity.this, true);
                }
            }

            @Override
            public void onLoadMoreClick() {
                // Fetches the full recommended list, so every story radio, not just the first
                // three, appears in the list.
                loadRecommendedStoryRadios();
            }

            @Override
            public void onFlowerClick(BookStoryRadio bookStoryRadio) {
                // This is the one story radio event that passes true, adding the narrator's id to
                // the tracked properties.
                logStoryRadioEvent("BookDetail-SendFlower", bookStoryRadio, true);
                if (AppUtils.isLoggedIn()) {
                    SendFlowerDialog sendFlowerDialog = new SendFlowerDialog(BookInfoActivity.this,
                            bookStoryRadio.getUserPath(), bookStoryRadio.getTeacherName(), bookStoryRadio.getFancyId());
                    sendFlowerDialog.setCanceledOnTouchOutside(true);
                    sendFlowerDialog.show();
                } else {
                    AppUtils.startLogin(BookInfoActivity.this, true);
                }
            }
        });
    }

    /**
     * Worked example: with five radios, the first three are shown, the third gets the load-more
     * flag and the first two have it cleared. With three or fewer radios all of them are shown and
     * their load-more flags are left untouched.
     */
    private void fillVisibleStoryRadios(ArrayList<BookStoryRadio> list) {
        shownStoryRadios.clear();
        if (list.size() > 3) {
            for (int i = 0; i < 3; i++) {
                list.get(i).setIsLoadMoreVisible(false);
                if (i + 1 == 3)
                    list.get(i).setIsLoadMoreVisible(true);
                shownStoryRadios.add(list.get(i));
            }
        } else shownStoryRadios.addAll(list);
    }

    /**
     * The first call creates the player and attaches the completion listener once. Later calls
     * reuse the player with a new URL. Either way, updateStoryRadioState then marks
     * currentStoryIndex as playing, which also reports the play and adds one to its count.
     */
    public void playAudio(String playUrl) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(this, playUrl);
            audioPlayer.playFromStart();
            // The completion listener is attached once, when the player is created. It plays the
            // next radio in allStoryRadios. After the last one the player is released (the next
            // play makes a new one) and a toast tells the user there is nothing more.
            audioPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Worked example with three radios: finishing index 0 plays index 1, and
                    // finishing index 1 plays index 2. Finishing index 2 gives 3, which is not
                    // less than 3, so the row is reset and the player is released.
                    if (currentStoryIndex + 1 < allStoryRadios.size()) {
                        currentStoryIndex++;
                        playAudio(allStoryRadios.get(currentStoryIndex).getBookStoryRadioUrlList().get(0));
                    } else {
                        // Resets the last row to its not-playing state (volume icon hidden, can
                        // play) before the player is dropped.
                        if (currentStoryIndex < allStoryRadios.size()) {
                            updateStoryRadioState(currentStoryIndex, false, true);
                        }
                        // Setting the field to null makes the next playAudio call create a new
                        // player and attach the listener again.
                        audioPlayer.release();
                        audioPlayer = null;
                        AppUtils.showToast(BookInfoActivity.this, "该音频已经是最后一首");
                    }
                }
            });
        } else {
            audioPlayer.playUrl(playUrl);
            audioPlayer.playFromStart();
        }
        // Marks this row as playing: its volume icon is shown and isCanPlay becomes false, which
        // the next tap on the same row reads as a request to stop.
        updateStoryRadioState(currentStoryIndex, true, false);
    }

    /**
     * Plays or stops, depending on the row's isCanPlay flag. Example: a tap on a row with
     * isCanPlay true makes it current and plays its first URL, while a second tap finds false and
     * stops it. Nothing happens if the list is empty or the row has no URL.
     */
    public void playStoryRadio(int position) {
        if (allStoryRadios.size() > 0 && allStoryRadios.get(position).getBookStoryRadioUrlList().size() > 0) {
            if (allStoryRadios.get(position).isCanPlay()) {
                currentStoryIndex = position;
                playAudio(allStoryRadios.get(currentStoryIndex).getBookStoryRadioUrlList().get(0));
            } else {
                stopStoryRadio(position);
            }
        }
    }

    /**
     * stop keeps the player object, so a later play reuses it through playUrl. The row is marked
     * playable again only when a player exists.
     */
    private void stopStoryRadio(int position) {
        if (audioPlayer != null) {
            audioPlayer.stop();
            updateStoryRadioState(position, false, true);
        }
    }

    /**
     * Resets every row to not playing, then gives the chosen row the requested state. Only the
     * start of playback (isCanPlay false) reports a play to the server and raises the local count,
     * for example from 12 to 13, before the list is redrawn.
     */
    private void updateStoryRadioState(int position, boolean isVolumeVisible, boolean isCanPlay) {
        int length = allStoryRadios.size();
        for (int i = 0; i < length; i++) {
            allStoryRadios.get(i).setIsVolumeVisible(false);
            allStoryRadios.get(i).setIsCanPlay(true);
        }
        allStoryRadios.get(position).setIsVolumeVisible(isVolumeVisible);
        allStoryRadios.get(position).setIsCanPlay(isCanPlay);

        if (!isCanPlay) {
            reportStoryRadioPlay(allStoryRadios.get(position).getBookStoryRadioNo());
            allStoryRadios.get(position).setPlayCount(allStoryRadios.get(position).getPlayCount() + 1);
        }
        storyRadioAdapter.notifyDataSetChanged();
    }

    /**
     * A new adapter is built on each bind, because bindBook has just replaced the bookTags
     * reference and an old adapter would still point at the previous list.
     */
    private void setupTagAdapter() {
        tagAdapter = new BookTagAdapter(this, bookTags);
        tagGrid.setAdapter(tagAdapter);
    }

    /**
     * Shows the loading overlay, then asks for the book by ISBN. An OK reply with a book fills and
     * binds bookInfo, loads the ad and hides the overlay. An OK reply with no book shows a
     * not-found dialog. A non-OK code, bad JSON or a network failure leaves the error image
     * visible, which can be tapped to retry.
     */
    private void loadBook() {
        // Show loading layout.
        loadTotalLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadErrorImage.setVisibility(View.GONE);

        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> getBookHashMap = new HashMap<>();
        getBookHashMap.put("time", currentTime);
        getBookHashMap.put("ISBN", String.valueOf(isbn));
        Logger.log("ISBN:" + isbn);
        JsonObject requestJson = RequestHelper.buildJson(getBookHashMap);
        List<NameValuePair> getBookNameValuePair = RequestHelper.buildNameValuePairs(getBookHashMap);
        ApiClient.postFormToGateway(this, "book/GetBookByUser", getBookNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    String result = response.getString("Result");
                    if (responseCode.equals("OK")) {
                        // org.json's getString turns a JSON null into the text "null", so this
                        // compare is how a missing book is detected.
                        if (result.equals("null")) {
                            // On a missing book the overlay stays up with neither the spinner nor
                            // the retry image, leaving only the dialog.
                            loadTotalLayout.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            loadErrorImage.setVisibility(View.GONE);
                            ResultDialog dialog = new ResultDialog(BookInfoActivity.this, "", "未找到该图书");
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        } else {
                            // Order matters: parseBookJson fills the shared bookInfo field, and
                            // bindBook then reads from it.
                            parseBookJson(response.getJSONObject("Result"));
                            bindBook(bookInfo);
                            loadAd();
                            // Hide loading layout.
                            loadTotalLayout.setVisibility(View.GONE);
                        }
                        // Returning here skips the two lines after the try block, which otherwise
                        // switch to the error image.
                        return;
                    } else {
                        AppUtils.showToast(BookInfoActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadingLayout.setVisibility(View.GONE);
                loadErrorImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
                loadingLayout.setVisibility(View.GONE);
                loadErrorImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Flags, numbers and texts use opt calls, so a missing key becomes false, 0 or an empty
     * string. The three arrays use getJSONArray, so a missing array throws, and the fields set
     * after that point keep their earlier values. Several server keys differ from the setter
     * names, for example IsPraise for collect and BorrowCount for the read count.
     */
    private void parseBookJson(JSONObject responseJson) {
        try {
            bookInfo.setIsCollect(responseJson.optBoolean("IsPraise"));
            bookInfo.setIsExistStrategy(responseJson.optBoolean("IsExistBookPart"));
            bookInfo.setIsPreBorrow(responseJson.optBoolean("IsExistInventory"));
            bookInfo.setIsAutoRead(responseJson.optBoolean("IsAutoRead"));
            bookInfo.setHasAudio(responseJson.optBoolean("HasAudio"));
            bookInfo.setIsExistGuideRead(responseJson.optBoolean("IsExistReadingG"));
            bookInfo.setMallOnSale(responseJson.optInt("MallOnSale"));
            bookInfo.setRecommendWord(responseJson.optString("Recommend"));


            bookInfo.setAboutAuthor(responseJson.optString("AboutAuthor"));
            bookInfo.setPraiseReason(responseJson.optString("WinReason"));
            bookInfo.setPrice(responseJson.optDouble("Price"));
            // Each string in the array is copied as a relative path. The media host is only added
            // later, when the video is played.
            List<String> videoList = new ArrayList<>();
            JSONArray videoArray = responseJson.getJSONArray("VideoList");
            int videoLength = videoArray.length();
            for (int i = 0; i < videoLength; i++) {
                videoList.add(videoArray.optString(i));
            }
            List<String> audioList = new ArrayList<>();
            JSONArray audioArray = responseJson.getJSONArray("AudioList");
            int audioLength = audioArray.length();
            for (int i = 0; i < audioLength; i++) {
                audioList.add(audioArray.optString(i));
            }
            List<String> tagList = new ArrayList<>();
            JSONArray tagArray = responseJson.getJSONArray("BookTags");
            int tagLength = tagArray.length();
            for (int i = 0; i < tagLength; i++) {
                tagList.add(tagArray.optString(i));
            }
            // parseStoryRadios clears allStoryRadios before refilling it. When the key holds null,
            // the list is not cleared and keeps whatever an earlier load left in it.
            if (!responseJson.optString("RecommendedModelList").equals("null"))
                parseStoryRadios(responseJson.getJSONArray("RecommendedModelList"));
            // bookInfo receives a reference to the shared allStoryRadios list, so later parses
            // show up in bookInfo too.
            bookInfo.setBookStoryRadios(allStoryRadios);
            bookInfo.setVideoUrlList(videoList);
            bookInfo.setAudioUrlList(audioList);
            bookInfo.setBookTagList(tagList);
            bookInfo.setBookName(responseJson.optString("BookName"));
            bookInfo.setAuthor(responseJson.optString("Author"));
            bookInfo.setISBN(responseJson.optString("ISBN"));
            bookInfo.setBookPicUrl(responseJson.optString("PicPath"));
            bookInfo.setBookIntroduction(responseJson.optString("Introduction"));
            bookInfo.setCommentScore(responseJson.optInt("CommentScoreQty"));
            bookInfo.setCommentNum(responseJson.optInt("CommentNum"));
            bookInfo.setBookReadNum(responseJson.optInt("BorrowCount"));
            bookInfo.setReadingTypeView(responseJson.optString("ReadingTypeView"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one loaded book to the screen: cover, media icon, rating, read count, libraries, tags,
     * story radios, bottom bar, text sections, award reasons, buy button and reading type. The
     * parameter shadows the field of the same name, and the caller passes that field.
     */
    private void bindBook(BookInfo bookInfo) {
        isCollected = bookInfo.isCollect();

        // Book info.
        String bookImgUrl = bookInfo.getBookPicUrl();
        // Swaps the size segment of the cover URL for a larger one, so a path containing
        // "/sscc_h350_w280" loads through "/lwh_h400" instead.
        if (bookImgUrl != null && bookImgUrl.contains("/sscc_h350_w280")) {
            bookImgUrl = bookImgUrl.replace("/sscc_h350_w280", "/lwh_h400");
            Logger.log("bookImgUrl" + bookImgUrl);
        }
        bookImage.setImageURI(Uri.parse(bookImgUrl));

        // A video takes precedence over audio. The icon shows video play when any video URL
        // exists, audio play when only hasAudio is set, and nothing otherwise.
        if (bookInfo.getVideoUrlList().size() > 0) {
            mediaPlayImage.setVisibility(View.VISIBLE);
            mediaPlayImage.setImageResource(R.drawable.book_media_play);
        } else if (bookInfo.isHasAudio()) {
            mediaPlayImage.setVisibility(View.VISIBLE);
            mediaPlayImage.setImageResource(R.drawable.book_audio_play);
        } else mediaPlayImage.setVisibility(View.GONE);

        bookNameText.setText(bookInfo.getBookName());
        bookAuthorText.setText(bookInfo.getAuthor());
        // The score is treated as out of 10 and halved for a five-star bar. A score of 8 shows 4
        // stars, and a score of 0 is replaced by 7, which shows 3.5 stars.
        bookRatingBar.setRating((bookInfo.getCommentScore() == 0 ? 7 : bookInfo.getCommentScore()) / 2.0f);
        // The read count is hidden when it is zero or negative, so 0 readers never shows a count
        // line.
        if (bookInfo.getBookReadNum() <= 0)
            bookReadText.setVisibility(View.GONE);
        else {
            bookReadText.setVisibility(View.VISIBLE);
            bookReadText.setText(bookInfo.getBookReadNum() + "人已阅读");
        }

        // 绑定图书馆信息
        bindLibraries();

        // 宝宝信息
        babies = BabyManager.getInstance().getLocalBabies();

        // 介绍书籍
        introText.setText(bookInfo.getBookIntroduction());
        // 书籍标签
        bookTags = bookInfo.getBookTagList();

        // 绑定有声书
        refreshStoryRadios();
        // 绑定标签
        setupTagAdapter();
        // Notifies the adapter that setupTagAdapter has just created, so the grid draws the new
        // tags.
        tagAdapter.notifyDataSetChanged();
        // 初始化评论个数，收藏状态
        commentRadio.setText(String.valueOf(bookInfo.getCommentNum()));
        collectRadio.setChecked(bookInfo.isCollect());

        // 书籍指导切换
        if (bookInfo.isExistGuideRead()) {
            guideRadio.setVisibility(View.VISIBLE);
            previewRadio.setVisibility(View.GONE);
        } else {
            if (bookInfo.isExistStrategy()) {
                guideRadio.setVisibility(View.GONE);
                previewRadio.setVisibility(View.VISIBLE);
            } else {
                guideRadio.setVisibility(View.GONE);
                previewRadio.setVisibility(View.GONE);
            }
        }

        // 推荐语
        if (bookInfo.getRecommendWord().equals("")) recommendWordContainer.setVisibility(View.GONE);
        else {
            recommendWordContainer.setVisibility(View.VISIBLE);
            recommendWordText.setText(bookInfo.getRecommendWord());
        }

        // The whole recommendation block is hidden only when the book has neither tags nor
        // recommendation text.
        if (bookTags.size() == 0 && bookInfo.getRecommendWord().equals(""))
            recommendWordLayout.setVisibility(View.GONE);
        // 作者介绍和内容简介
        if (bookInfo.getAboutAuthor().equals("")) authorDesLayout.setVisibility(View.GONE);
        else authorDesText.setText(bookInfo.getAboutAuthor());
        if (bookInfo.getBookIntroduction().equals("")) contentDesLayout.setVisibility(View.GONE);
        else contentDesText.setText(bookInfo.getBookIntroduction());

        // Award reasons are separated by '|', escaped because split takes a regular expression.
        // Worked example: "A|B|C" gives three rows with top padding 13, 17 and 17 and a bottom
        // padding of 29 on the last row only. A single reason skips the 13 case and gets 17 top
        // and 29 bottom.
        if (bookInfo.getPraiseReason().equals(""))
            praiseReasonContainer.setVisibility(View.GONE);
        else {
            String[] reasons = bookInfo.getPraiseReason().split("\\|");
            // The rows are cleared first, so rebinding after a reload does not add the reasons a
            // second time.
            praiseReasonContainer.removeAllViews();
            for (int i = 0, reasonLength = reasons.length; i < reasonLength; i++) {
                TextView textView = new TextView(this);
                textView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                if (i == 0 && reasonLength > 1) {
                    textView.setPadding(0, 13, 0, 0);
                } else if (i + 1 < reasonLength) {
                    textView.setPadding(0, 17, 0, 0);
                } else {
                    textView.setPadding(0, 17, 0, 29);
                }
                // Gravity value 1 is Gravity.CENTER_HORIZONTAL, which centres each reason line.
                textView.setGravity(1);
                textView.setTextSize(14);
                textView.setTextColor(getResources().getColor(R.color.book_praise_word_color));
                textView.setText(reasons[i]);
                praiseReasonContainer.addView(textView);
            }

        }
        //购买
        switch (bookInfo.getMallOnSale()) {
            case -1:
                buyButton.setVisibility(View.GONE);
                break;
            case 0:
                buyButton.setVisibility(View.VISIBLE);
                setBuyButton(false, R.drawable.bg_un_buy_btn, R.color.book_un_buy_color);
                break;
            case 1:
                buyButton.setVisibility(View.VISIBLE);
                setBuyButton(true, R.drawable.bg_buy_btn, R.color.book_buy_color);
                break;
        }

        //阅读类型
        updateReadingTypeImage();
    }

    /**
     * With two or more stored libraries, the picker row is shown and the first default library's
     * name, notice and inventory are used. With exactly one library, the notice and inventory come
     * from the first default library and the picker row's visibility is left alone. With none, the
     * notice and the picker row are hidden.
     */
    private void bindLibraries() {
        libraries = LibraryManager.getInstance().getLocalLibraries();
        ArrayList<Library> defaultLibraryList = LibraryManager.getInstance().getDefaultLibraries();
        if (libraries.size() >= 2) {
            libraryLayout.setVisibility(View.VISIBLE);
            if (defaultLibraryList.size() > 0) {
                libraryNameText.setText(defaultLibraryList.get(0).getLibraryName());
                bindLibraryAttention(defaultLibraryList.get(0));
                loadInventory(String.valueOf(defaultLibraryList.get(0).getLibraryNo()));
            }
        } else if (libraries.size() == 1) {
            bindLibraryAttention(defaultLibraryList.get(0));
            loadInventory(String.valueOf(defaultLibraryList.get(0).getLibraryNo()));
        } else {
            libraryAttentionLayout.setVisibility(View.GONE);
            libraryLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The notice is shown only for a non-empty attention text and hidden otherwise, so switching
     * to a library without one clears the old notice.
     */
    private void bindLibraryAttention(Library library) {
        if (!library.getAttention().equals("")) {
            libraryAttentionLayout.setVisibility(View.VISIBLE);
            libraryAttentionText.setText(library.getAttention());
        } else {
            libraryAttentionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the book detail ads and registers a listener. The first ad's picture path is
     * prefixed with the image host and loaded into adImage, and an empty result hides the ad row.
     */
    private void loadAd() {
        AdManager.getInstance().loadAds(this, "Bookdetail");
        AdManager.getInstance().setListener(new AdManager.AdLoadListener() {
            @Override
            public void onAdsLoaded(List<Map> advData) {
                if (advData.size() > 0) {
                    adLayout.setVisibility(View.VISIBLE);
                    adImage.setImageURI(Uri.parse("http://image.bookclub.example/" + advData.get(0).get("PictureUrl").toString()));
                } else adLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests up to 50 recommended story radios for this ISBN, starting at position 1. On an OK
     * reply with data, allStoryRadios is refilled, the load-more flag on the last shown row is
     * cleared, and every radio the shown list does not already contain is appended before the list
     * is redrawn.
     */
    private void loadRecommendedStoryRadios() {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> preBorrowHashMap = new HashMap<>();
        preBorrowHashMap.put("time", currentTime);
        preBorrowHashMap.put("ISBN", isbn);
        preBorrowHashMap.put("StartPosition", String.valueOf(1));
        preBorrowHashMap.put("ElementNum", String.valueOf(50));
        JsonObject requestJson = RequestHelper.buildJson(preBorrowHashMap);
        List<NameValuePair> preBorrowNameValuePair = RequestHelper.buildNameValuePairs(preBorrowHashMap);
        ApiClient.postFormToGateway(this, "Taleteling/get-list-Recommended-isbn", preBorrowNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.optString("Code");
                    String message = response.optString("Message");
                    if (responseCode.equals("OK")) {
                        if (!response.optString("Result").equals("null")) {
                            parseStoryRadios(response.getJSONArray("Result"));
                            shownStoryRadios.get(shownStoryRadios.size() - 1).setIsLoadMoreVisible(false);
                            for (int i = 0; i < allStoryRadios.size(); i++) {
                                // contains uses the equals of BookStoryRadio, so whether a
                                // re-parsed radio counts as already shown depends on how that
                                // class defines equality.
                                if (!shownStoryRadios.contains(allStoryRadios.get(i)))
                                    shownStoryRadios.add(allStoryRadios.get(i));
                            }
                            storyRadioAdapter.notifyDataSetChanged();
                        }
                    } else AppUtils.logError("BookInfoActivity", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * Calls the cancel or the collect endpoint, depending on isCancel. Only an OK code with Result
     * "true" updates the row; any other reply shows the server's message as a toast.
     */
    private void requestCollectStoryRadio(final View collectRelateView, int storyRadioNo, final int position, final boolean isCancel) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("SysNo", String.valueOf(storyRadioNo));
        JsonObject requestJson = RequestHelper.buildJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.buildNameValuePairs(hashMap);
        ApiClient.postFormToGateway(this, isCancel ? "taleteling/CancelCollect" : "taleteling/collect", nameValuePairs, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    String result = response.getString("Result");
                    if (responseCode.equals("OK") && result.equals("true")) {
                        AppUtils.showToast(BookInfoActivity.this, isCancel ? "取消成功" : "收藏成功");
                        // The tapped view's selected state is the collected state: not selected
                        // after a cancel, selected after a collect.
                        collectRelateView.setSelected(!isCancel);
                        shownStoryRadios.get(position).setIsCollected(isCancel ? false : true);
                        // The count goes up by one on collect and down by one on cancel, but never
                        // below zero. Examples: 4 becomes 5 on collect, 4 becomes 3 on cancel, and
                        // 0 stays 0 on cancel.
                        shownStoryRadios.get(position).setCollectCount(isCancel ? (shownStoryRadios.get(position).getCollectCount() == 0 ? 0 : shownStoryRadios.get(position).getCollectCount() - 1) : shownStoryRadios.get(position).getCollectCount() + 1);
                        storyRadioAdapter.notifyDataSetChanged();
                    } else AppUtils.showToast(BookInfoActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * Replaces the contents of allStoryRadios with one entry per array item, each with its audio
     * paths prefixed by the media host. Every entry starts not playing and playable. An item
     * without a TaletelingPath array throws, which ends the loop with the earlier entries kept.
     */
    private void parseStoryRadios(JSONArray bookAudioJsonArray) {
        try {
            allStoryRadios.clear();
            for (int i = 0, bookAudioLength = bookAudioJsonArray.length(); i < bookAudioLength; i++) {
                JSONObject jsonObject = bookAudioJsonArray.getJSONObject(i);
                BookStoryRadio bookStoryRadio = new BookStoryRadio();
                bookStoryRadio.setBookStoryRadioNo(jsonObject.optInt("SysNo"));
                bookStoryRadio.setFancyId(jsonObject.optString("FancyId"));
                bookStoryRadio.setPlayCount(jsonObject.optInt("PlayCount"));
                // The RecordingDate value of the reply is stored as the duration.
                bookStoryRadio.setDuration(jsonObject.optLong("RecordingDate"));
                List<String> list = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("TaletelingPath");
                for (int j = 0, length = jsonArray.length(); j < length; j++) {
                    list.add("http://v.bookclub.example/" + jsonArray.optString(j));
                }
                bookStoryRadio.setBookStoryRadioUrlList(list);
                bookStoryRadio.setCollectCount(jsonObject.optInt("CollectCount"));
                bookStoryRadio.setTeacherName(jsonObject.optString("NickName"));
                bookStoryRadio.setUserPath(jsonObject.optString("UserPath"));
                bookStoryRadio.setIsCollected(jsonObject.optBoolean("IsCollect"));
                bookStoryRadio.setIsVolumeVisible(false);
                bookStoryRadio.setIsCanPlay(true);
                allStoryRadios.add(bookStoryRadio);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server that a story radio started playing. Only an unsuccessful reply shows
     * anything (its message as a toast); a network failure is just logged.
     */
    private void reportStoryRadioPlay(int storyRadioNo) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("SysNo", String.valueOf(storyRadioNo));
        JsonObject requestJson = RequestHelper.buildJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.buildNameValuePairs(hashMap);
        ApiClient.postFormToGateway(this, "taleteling/play", nameValuePairs, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    String result = response.getString("Result");
                    if (!responseCode.equals("OK") || !result.equals("true"))
                        AppUtils.showToast(BookInfoActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * Requests the inventory of this ISBN in one library. An OK reply with a result object shows
     * the location section and parses the stock, while an OK reply without one hides it and resets
     * the stock to none. Both then rebind the reserve button. A network failure shows a disabled
     * reserve button with an empty stock line.
     */
    private void loadInventory(String libraryNo) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> preBorrowHashMap = new HashMap<>();
        preBorrowHashMap.put("time", currentTime);
        preBorrowHashMap.put("LibrarySysNo", libraryNo);
        preBorrowHashMap.put("ISBN", isbn);
        JsonObject requestJson = RequestHelper.buildJson(preBorrowHashMap);
        List<NameValuePair> preBorrowNameValuePair = RequestHelper.buildNameValuePairs(preBorrowHashMap);
        ApiClient.postFormToGateway(this, "inventory/get/Isbn", preBorrowNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.optString("Code");
                    String message = response.optString("Message");
                    if (responseCode.equals("OK")) {
                        // optJSONObject returns null both for a JSON null and for a missing key,
                        // so both are treated as no stock.
                        JSONObject bookInventoryJson = response.optJSONObject("Result");
                        if (bookInventoryJson != null) {
                            inventoryLayout.setVisibility(View.VISIBLE);
                            // Old location rows are removed before parsing, because bindLocations
                            // only adds rows and a library switch would otherwise stack both
                            // libraries' locations.
                            locationContainer.removeAllViews();
                            parseInventory(bookInventoryJson);
                        } else {
                            inventoryLayout.setVisibility(View.GONE);
                            bookInventory.setBookQty(0);
                            bookInventory.setIsLock(false);
                            bookInventory.setIsOnSale(false);
                        }
                        bindReserveButton();
                    } else AppUtils.logError("BookInfoActivity", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
                setReserveButton("预借", false, R.drawable.bg_un_reserve_color, R.color.book_un_reserve_color, true, R.color.book_un_reserve_des_color, "", "");
            }
        });
    }

    /**
     * Decides the reserve button from the stock. Not on sale: disabled, marked preview only.
     * Locked: disabled, not lent out. Five copies: enabled, stock line hidden, deposit shown. Two
     * copies: enabled, the remaining count and deposit shown. Zero copies: disabled, all borrowed.
     * Location rows are bound only when the book is on sale.
     */
    private void bindReserveButton() {
        if (!bookInventory.isOnSale())
            setReserveButton("暂无", false, R.drawable.bg_un_reserve_color, R.color.book_un_reserve_color, true, R.color.book_un_reserve_des_color, "仅供在线预览", "");
        else {
            if (bookInventory.isLock())
                setReserveButton("馆藏", false, R.drawable.bg_un_reserve_color, R.color.book_un_reserve_color, true, R.color.book_un_reserve_des_color, "馆藏不外借", "");
            else if (bookInventory.getBookQty() > 3) {
                // The deposit text joins the double price directly, so a price of 25 shows as
                // 25.0.
                setReserveButton("预借", true, R.drawable.bg_reserve_btn, R.color.book_reserve_color, false, R.color.book_reserve_des_color, "", "押金" + bookInfo.getPrice() + "元");
            } else if (bookInventory.getBookQty() > 0 && bookInventory.getBookQty() <= 3) {
                setReserveButton("预借", true, R.drawable.bg_reserve_btn, R.color.book_reserve_color, true, R.color.book_reserve_des_color, "仅剩" + bookInventory.getBookQty() + "本", "押金" + bookInfo.getPrice() + "元");
            } else
                setReserveButton("预借", false, R.drawable.bg_un_reserve_color, R.color.book_un_reserve_color, true, R.color.book_un_reserve_des_color, "图书已借完", "");
            bindLocations();
        }
    }

    /**
     * Reads the quantity, lock and sale flags with opt calls. LocationViews may be missing, which
     * gives an empty location list, but each location must have a PicPaths array. Every picture
     * path is prefixed with the image host.
     */
    private void parseInventory(JSONObject bookInventoryJson) {
        try {
            bookInventory.setBookQty(bookInventoryJson.optInt("Qty"));
            bookInventory.setIsLock(bookInventoryJson.optBoolean("IsLock"));
            bookInventory.setIsOnSale(bookInventoryJson.optBoolean("IsOnSale"));
            JSONArray jsonArray = bookInventoryJson.optJSONArray("LocationViews");
            List<BookInventory.LocationViews> locationViewsList = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookInventory.LocationViews locationViews = new BookInventory.LocationViews();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    locationViews.setLocationViewName(jsonObject.optString("LocationViewName"));
                    JSONArray jsonArray1 = jsonObject.getJSONArray("PicPaths");
                    List<String> picPathsList = new ArrayList<>();
                    for (int j = 0; j < jsonArray1.length(); j++) {
                        picPathsList.add("http://image.bookclub.example/" + jsonArray1.optString(j));
                    }
                    locationViews.setPicPaths(picPathsList);
                    locationViewsList.add(locationViews);
                }
            }
            bookInventory.setLocationViewsList(locationViewsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one inflated row per location into locationContainer. A location without pictures shows
     * its name as text, and one with pictures shows them in a grid. Rows after the first get 30
     * pixels of top padding. An empty list hides the section.
     */
    private void bindLocations() {
        int length = bookInventory.getLocationViewsList().size();
        if (length == 0) {
            inventoryLayout.setVisibility(View.GONE);
        } else {
            inventoryLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < bookInventory.getLocationViewsList().size(); i++) {
                BookInventory.LocationViews locationViews = bookInventory.getLocationViewsList().get(i);
                View locationView = inflater.inflate(R.layout.layout_book_location, null);
                HFGridView bookLocationGrid = (HFGridView) locationView.findViewById(R.id.book_location_grid);
                TextView tvBookLocation = (TextView) locationView.findViewById(R.id.tv_book_location);
                if (locationViews.getPicPaths().size() == 0) {
                    bookLocationGrid.setVisibility(View.GONE);
                    tvBookLocation.setVisibility(View.VISIBLE);
                    tvBookLocation.setText(locationViews.getLocationViewName());
                } else {
                    bookLocationGrid.setVisibility(View.VISIBLE);
                    tvBookLocation.setVisibility(View.GONE);
                    BookLocationAdapter bookLocationAdapter = new BookLocationAdapter(this, locationViews.getPicPaths());
                    bookLocationGrid.setAdapter(bookLocationAdapter);
                }
                if (i != 0) {
                    locationView.setPadding(0, 30, 0, 0);
                }
                locationContainer.addView(locationView);
            }
        }
    }

    /**
     * Sets the buy button's enabled state, background and text colour together, so the look always
     * matches whether the button can be pressed.
     */
    private void setBuyButton(boolean enabled, int btnBuyBackground, int btnTextColor) {
        buyButton.setEnabled(enabled);
        buyButton.setBackgroundResource(btnBuyBackground);
        buyButton.setTextColor(getResources().getColor(btnTextColor));
    }

    /**
     * Sets every part of the reserve area in one call. The stock line's text and colour change
     * only when it is made visible, while the price text is always replaced, and an empty string
     * clears it.
     */
    private void setReserveButton(String tvReserveText, boolean enabled, int btnBackground, int btnTextColor, boolean isTvInventoryVisible, int tvInventoryColor, String inventoryMessage, String price) {
        reserveButton.setText(tvReserveText);
        reserveButton.setEnabled(enabled);
        reserveButton.setBackgroundResource(btnBackground);
        reserveButton.setTextColor(getResources().getColor(btnTextColor));
        if (isTvInventoryVisible) {
            inventoryText.setVisibility(View.VISIBLE);
            inventoryText.setText(inventoryMessage);
            inventoryText.setTextColor(getResources().getColor(tvInventoryColor));
        } else inventoryText.setVisibility(View.GONE);
        priceText.setText(price);
    }

    /**
     * The endpoint is chosen from isCollected when the call is made. On an OK reply, the flag, the
     * toast and the radio's checked state all flip together. A non-OK reply shows the server
     * message and leaves the state unchanged, and a network failure is only logged.
     */
    private void toggleCollectBook() {
        String s = isCollected ? "book/Cancel/Collect" : "book/add/Collect";
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> collectBookHashMap = new HashMap<>();
        collectBookHashMap.put("time", currentTime);
        collectBookHashMap.put("ResourceId", String.valueOf(isbn));
        JsonObject requestJson = RequestHelper.buildJson(collectBookHashMap);
        List<NameValuePair> collectBookNameValuePair = RequestHelper.buildNameValuePairs(collectBookHashMap);
        ApiClient.postFormToGateway(this, s, collectBookNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        if (isCollected) {
                            isCollected = false;
                            AppUtils.showToast(BookInfoActivity.this, getString(R.string.book_info_cancel_collect));
                            collectRadio.setChecked(false);
                        } else {
                            isCollected = true;
                            AppUtils.showToast(BookInfoActivity.this, getString(R.string.book_info_collect_success));
                            collectRadio.setChecked(true);
                        }
                    } else AppUtils.showToast(BookInfoActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * The button is disabled while the request runs, so repeated taps cannot send several
     * reservations, and it is enabled again in both callbacks. The server's message is shown in a
     * tip dialog whether the reservation worked or not, and the inventory is then reloaded so the
     * button shows the new stock.
     */
    private void reserveBook(final String libraryNo) {
        reserveButton.setEnabled(false);
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> preBorrowHashMap = new HashMap<>();
        preBorrowHashMap.put("time", currentTime);
        preBorrowHashMap.put("LibrarySysNo", libraryNo);
        preBorrowHashMap.put("ISBN", isbn);
        JsonObject requestJson = RequestHelper.buildJson(preBorrowHashMap);
        List<NameValuePair> preBorrowNameValuePair = RequestHelper.buildNameValuePairs(preBorrowHashMap);
        ApiClient.postFormToGateway(this, "borrow/reserve", preBorrowNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    reserveButton.setEnabled(true);
                    JSONObject response = new JSONObject(responseString);
                    String message = response.getString("Message");
                    // The messages are matched word for word. The two deposit messages get a
                    // dialog button leading to the wallet, the unbound-baby message gets one
                    // leading to the baby page, and any other message gets a plain confirm button.
                    switch (message) {
                        case "您的预借押金额度过低，请到我的钱包中进行押金充值":
                        case "您暂未缴纳图书借阅押金，请到我的钱包中进行充值":
                            AppUtils.showTipDialog(BookInfoActivity.this, "预借提示", message, "我的钱包");
                            break;
                        case "您暂未绑定宝宝，无法预借，请到我的宝宝中进行绑定":
                            AppUtils.showTipDialog(BookInfoActivity.this, "预借提示", message, "我的宝宝");
                            break;
                        default:
                            AppUtils.showTipDialog(BookInfoActivity.this, "预借提示", message, "确定");
                            break;
                    }
                    loadInventory(libraryNo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                reserveButton.setEnabled(true);
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * Asks which reading activities the given baby has joined. An empty list shows a tip that the
     * baby cannot be tested. Otherwise the first activity id and the baby id are stored for
     * openReviewTab, and the book's record is requested. A non-OK code does nothing.
     */
    private void checkBabyReadingActivity(final Baby baby) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> preBorrowHashMap = new HashMap<>();
        preBorrowHashMap.put("time", currentTime);
        preBorrowHashMap.put("KiddieSysNo", baby.babyId);
        JsonObject requestJson = RequestHelper.buildJson(preBorrowHashMap);
        List<NameValuePair> preBorrowNameValuePair = RequestHelper.buildNameValuePairs(preBorrowHashMap);
        ApiClient.postFormToGateway(this, "Reader/GetActivityByKiddie", preBorrowNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    if (responseCode.equals("OK")) {
                        JSONArray jsonArray = response.getJSONArray("Result");
                        int length = jsonArray.length();
                        if (length == 0)
                            AppUtils.showTipDialog(BookInfoActivity.this, "提示", "宝宝暂未参加星光均衡阅读体系，无法评测", "确定");
                        else {
                            babyId = baby.babyId;
                            activitySysNo = jsonArray.getString(0);
                            loadBookRecord(activitySysNo, baby.babyId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * Looks up this book's test record for the baby and activity. State 1 means the book is
     * outside the baby's reading system, 2 offers to add it to the pending list, and 3 or 4 load
     * the test questions with the record number. Any other state does nothing.
     */
    private void loadBookRecord(final String activitySysNo, final String babyId) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> bookRecordHashMap = new HashMap<>();
        bookRecordHashMap.put("time", currentTime);
        bookRecordHashMap.put("ISBN", isbn);
        bookRecordHashMap.put("KiddieSysNo", babyId);
        bookRecordHashMap.put("ActivitySysNo", activitySysNo);
        JsonObject requestJson = RequestHelper.buildJson(bookRecordHashMap);
        Logger.json(requestJson.toString());
        List<NameValuePair> preBorrowNameValuePair = RequestHelper.buildNameValuePairs(bookRecordHashMap);
        ApiClient.postFormToGateway(this, "Reader/GetBookRecord", preBorrowNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    if (responseCode.equals("OK")) {
                        JSONObject result = response.getJSONObject("Result");
                        switch (result.getInt("State")) {
                            case 1:
                                AppUtils.showTipDialog(BookInfoActivity.this, "提示", "此图书不在宝宝所参加的星光均衡阅读体系内，无法评测", "确定");
                                break;
                            case 2:
                                showReviewWarning(BookInfoActivity.this, "提示", "这本书还不在您的待评测列表中，您可以添加后再进行评测", "添加");
                                break;
                            case 3:
                            case 4:
                                loadQuestions(BookInfoActivity.this, activitySysNo, babyId, result.getString("RecordSysNo"));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * The dialog cannot be closed by touching outside it, and its button adds the current ISBN to
     * the pending test list.
     */
    private void showReviewWarning(Context context, String title, String message, String buttonMessage) {
        PopDialog dialogWarn = new PopDialog(context, title, message, buttonMessage, new PopDialog.OnPopClickListener() {
            @Override
            public void onPopClick() {
                addOptionalBook(BookInfoActivity.this, isbn);
            }
        });
        dialogWarn.setCanceledOnTouchOutside(false);
        dialogWarn.show();
    }

    /**
     * Adds one copy of the ISBN to the pending list. On success it opens review tab 0 after a
     * short loading delay; a non-OK code shows the server message. Any exception while reading the
     * reply, not only a JSON error, shows the network error toast. A network failure shows
     * nothing.
     */
    private void addOptionalBook(final Context context, String isbn) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("ISBN", isbn);
        hashMap.put("Qty", "1");
        JsonObject jsonObject = RequestHelper.buildJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.buildNameValuePairs(hashMap);
        ApiClient.postFormToGateway(context, "optional/add", nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        openReviewTab(0);
                    } else AppUtils.showToast(context, message);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * Loads ten comments per page. Example: opening the list asks for page 1, and the next two
     * load-mores ask for pages 2 and 3. A full page of ten tells the load-more adapter more may
     * follow, and a shorter page stops it. A null result shows the empty view when there are no
     * comments, or stops loading more when there are.
     */
    private void loadComments(final boolean getMore) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> commentHashMap = new HashMap<>();
        commentHashMap.put("time", currentTime);
        commentHashMap.put("ResourceSysNo", isbn);
        // The page number is advanced before the request is sent, so it already counts the page
        // being fetched.
        commentPageIndex = getMore ? commentPageIndex + 1 : 1;
        commentHashMap.put("PageIndex", String.valueOf(commentPageIndex));
        commentHashMap.put("PageSize", String.valueOf(10));
        JsonObject requestJson = RequestHelper.buildJson(commentHashMap);
        List<NameValuePair> commentNameValuePair = RequestHelper.buildNameValuePairs(commentHashMap);
        ApiClient.postFormToGateway(this, "comment/GetCommentListByResourceSysNo", commentNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        // Only a fresh load clears the list; a load-more appends to the comments
                        // already there.
                        if (!getMore)
                            comments.clear();
                        if (!response.getString("Result").equals("null")) {
                            commentList.setVisibility(View.VISIBLE);
                            noCommentView.setVisibility(View.GONE);
                            int resultLength = response.getJSONObject("Result").getJSONArray("TValues").length();
                            loadMoreAdapter.onLoadFinished(resultLength >= 10 ? true : false);
                            parseComments(response.getJSONObject("Result"));
                            commentAdapter.notifyDataSetChanged();
                        } else if (response.getString("Result").equals("null") && comments.size() == 0) {
                            commentList.setVisibility(View.GONE);
                            noCommentView.setVisibility(View.VISIBLE);
                        } else if (response.getString("Result").equals("null") && comments.size() != 0) {
                            loadMoreAdapter.onLoadFinished(false);
                        }
                    } else AppUtils.showToast(BookInfoActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
                loadMoreAdapter.onLoadFinished(false);
            }
        });
    }

    /**
     * Appends one Comment per TValues item to the shared list. Fields use opt calls and default to
     * 0, false or an empty string, and a non-object item ends the loop, keeping the comments read
     * before it.
     */
    private void parseComments(JSONObject responseJson) {
        try {
            JSONArray commentArray = responseJson.getJSONArray("TValues");
            for (int i = 0; i < commentArray.length(); i++) {
                Comment comment = new Comment();
                JSONObject commentJson = commentArray.getJSONObject(i);
                comment.setCommentNo(commentJson.optInt("SysNo"));
                comment.setCommentTime(commentJson.optLong("CreateDate"));
                comment.setNickName(commentJson.optString("NickName"));
                comment.setHeadPictureUrl(commentJson.optString("Portrait"));
                comment.setLikeCount(commentJson.optInt("PraiseCount"));
                comment.setIsLiked(commentJson.optBoolean("IsPraised"));
                comment.setIsSelf(commentJson.optBoolean("IsSelf"));
                comment.setContent(commentJson.optString("Content"));
                comment.setCommentScore(commentJson.optInt("Score"));
                comments.add(comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a share card from the share layout, but only once the book name and ISBN are set. The
     * card builder gets the card's views, the tracked properties and the page name. The cover is
     * passed as a path, with the image host prefix stripped from its URL.
     */
    private void shareBook() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View bookShareView = mInflater.inflate(R.layout.layout_book_share, null);
        ImageView shareBookBgImg = (ImageView) bookShareView.findViewById(R.id.share_book_bg_img);
        ImageView shareBookImg = (ImageView) bookShareView.findViewById(R.id.share_book_img);
        AlignTextView shareBookExcuse = (AlignTextView) bookShareView.findViewById(R.id.tv_share_book_excuse);
        TextView shareBookPeople = (TextView) bookShareView.findViewById(R.id.tv_share_book_people);
        TextView shareBookPeoplePosition = (TextView) bookShareView.findViewById(R.id.tv_share_book_people_position);
        ImageView fancyDesImg = (ImageView) bookShareView.findViewById(R.id.fancy_des_img);

        Properties prop = new Properties();
        if (bookInfo.getBookName() != null && bookInfo.getISBN() != null) {
            prop.put("BookName", bookInfo.getBookName());
            prop.put("ISBN", bookInfo.getISBN());
            prop.put("FID", FFApp.getInstance().getUserConfig().getFancyId());

            ShareCardBuilder weiXinSnapshot = new ShareCardBuilder(this, bookShareView, shareBookBgImg, fancyDesImg,
                    shareBookExcuse, shareBookPeople, shareBookPeoplePosition, prop, "BookDetail");
            weiXinSnapshot.setTaskCount(3);
            weiXinSnapshot.loadShareImage(shareBookImg, bookInfo.getBookPicUrl().replace("http://image.bookclub.example/", ""));
            weiXinSnapshot.showShareDialog();
        }
    }

    /**
     * The popup and its list adapter are built once, from the libraries known at that time.
     * Picking a library stores it as the only default library, updates the name and notice, tracks
     * the switch, reloads the inventory for it and closes the popup. The dismiss listener is set
     * again on each show and fades the shadow out.
     */
    private void showLibraryPopup(View parent) {
        if (libraryPopup == null) {
            View selectLibraryView = inflater.inflate(R.layout.layout_popup_select, null);
            ListView libraryListView = (ListView) selectLibraryView.findViewById(R.id.library_list);
            LibraryAdapter2 bookSelectLibraryAdapter = new LibraryAdapter2(this, libraries);
            libraryListView.setAdapter(bookSelectLibraryAdapter);
            libraryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Library library = (Library) parent.getAdapter().getItem(position);
                    ArrayList<Library> list = new ArrayList<>();
                    list.add(library);
                    // The default library list is replaced with a one-item list, so the next
                    // bindLibraries uses this choice as its first default library.
                    FFApp.getInstance().getUserConfig().setDefaultLibraries(LibraryManager.getInstance().serializeLibraries(list));
                    libraryNameText.setText(library.getLibraryName());
                    bindLibraryAttention(library);
                    Properties prop = new Properties();
                    prop.put("LibraryName", bookInfo.getBookName());
                    prop.put("FID", FFApp.getInstance().getUserConfig().getFancyId());
                    AppUtils.trackEvent(BookInfoActivity.this, "BookDetail-SwitchLibrary", prop);
                    loadInventory(String.valueOf(library.getLibraryNo()));
                    dismissPopup(libraryPopup);
                }
            });
            TextView tvCancelSelect = (TextView) selectLibraryView.findViewById(R.id.tv_cancel_select);
            tvCancelSelect.setOnClickListener(this);
            libraryPopup = new PopupWindow(selectLibraryView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        PopupHelper.getInstance().showPopupFromBottom(libraryPopup, parent);
        libraryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopupHelper.getInstance().fadeShadow(libraryPopup, shadowLayout, popupDimAlpha, popupBaseAlpha);
            }
        });
    }

    /**
     * Baby names are listed in the same order as babies, so the selected position maps straight
     * back to the Baby whose reading activity is then checked.
     */
    private void showBabyPopup(View parent) {
        ArrayList<String> babyList = new ArrayList<>();
        for (int i = 0; i < babies.size(); i++) {
            babyList.add(babies.get(i).babyName);
        }
        PopupHelper.getInstance().setSelectPopup(babyPopup, shadowLayout);
        PopupHelper.getInstance().showSelectPopup(this, parent, babyList);
        PopupHelper.getInstance().setItemSelectListener(new PopupHelper.ItemSelectListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, int position) {
                checkBabyReadingActivity(babies.get(position));
            }
        });
    }

    /**
     * Closes the comment list and opens the writer. The writer is shown before syncDimView,
     * because syncDimView reads isShowing and would hide the shadow if the popup were not yet
     * open; the shadow then fades in.
     */
    private void refreshPopups() {
        dismissPopup(commentListPopup);
        showWriteCommentPopup(rootView);
        syncDimView(writeCommentPopup, shadowLayout);
        PopupHelper.getInstance().fadeShadow(writeCommentPopup, shadowLayout, popupBaseAlpha, popupDimAlpha);
    }

    /**
     * The first call builds the writer, 150dp tall, and attaches the 70-character watcher only
     * then, so it is never added twice. The resize input mode lets the keyboard push the popup up
     * instead of covering it.
     */
    private void showWriteCommentPopup(View parent) {
        if (writeCommentPopup == null) {
            View writeCommentView = inflater.inflate(R.layout.layout_write_comment, null);
            ImageView sendCommentImg = (ImageView) writeCommentView.findViewById(R.id.send_comment_img);
            sendCommentImg.setOnClickListener(this);
            commentScoreBar = (RatingBar) writeCommentView.findViewById(R.id.rb_comment_score);
            commentEdit = (EditText) writeCommentView.findViewById(R.id.ed_write_comment);
            //监控其输入状态
            commentEdit.addTextChangedListener(commentWatcher);
            writeCommentPopup = new PopupWindow(writeCommentView, RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dip2px(this, 150));
        }
        writeCommentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        PopupHelper.getInstance().showPopupFromBottom(writeCommentPopup, parent);
        writeCommentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopupHelper.getInstance().fadeShadow(writeCommentPopup, shadowLayout, popupDimAlpha, popupBaseAlpha);
            }
        });
    }

    /**
     * Safe to call with a popup that has not been built yet or is already closed; in both cases it
     * does nothing.
     */
    private void dismissPopup(PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Builds the comment list popup, 400dp tall, on first use, along with the RecyclerView and
     * adapters. Every show reloads the first page, so a new comment or a deletion made elsewhere
     * is picked up.
     */
    private void showCommentListPopup(View parent) {
        if (commentListPopup == null) {
            View commentView = inflater.inflate(R.layout.layout_pop_comment_list, null);
            // Open write comment popup.
            ImageView writeCommentImg = (ImageView) commentView.findViewById(R.id.write_comment_img);
            writeCommentImg.setOnClickListener(this);

            noCommentView = commentView.findViewById(R.id.rl_pop_no_comment);
            commentList = (RecyclerView) commentView.findViewById(R.id.rv_comment_list);
            setupCommentList(commentList);
            commentListPopup = new PopupWindow(commentView, RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dip2px(this, 400));
        }
        PopupHelper.getInstance().showPopupFromBottom(commentListPopup, parent);
        commentListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopupHelper.getInstance().fadeShadow(commentListPopup, shadowLayout, popupDimAlpha, popupBaseAlpha);
            }
        });
        loadComments(false);
    }

    /**
     * Stores which comment was long-pressed for the option rows, and builds the popup on first
     * use. Delete and share are shown only when the comment at that position is the user's own;
     * copy is always available.
     */
    private void showCommentOptionPopup(View parent, int commentNo, int position) {
        selectedCommentNo = commentNo;
        selectedCommentPosition = position;
        if (commentOptionPopup == null) {
            View commentOptionView = inflater.inflate(R.layout.layout_comment_option, null);
            TextView tvCopyComment = (TextView) commentOptionView.findViewById(R.id.tv_copy_comment);
            deleteCommentText = (TextView) commentOptionView.findViewById(R.id.tv_delete_comment);
            shareCommentText = (TextView) commentOptionView.findViewById(R.id.tv_share_comment);
            RelativeLayout rlShadow = (RelativeLayout) commentOptionView.findViewById(R.id.rl_shadow);
            tvCopyComment.setOnClickListener(this);
            deleteCommentText.setOnClickListener(this);
            shareCommentText.setOnClickListener(this);
            rlShadow.setOnClickListener(this);
            commentOptionPopup = new PopupWindow(commentOptionView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        deleteCommentText.setVisibility(comments.get(position).isSelf() ? View.VISIBLE : View.GONE);
        shareCommentText.setVisibility(comments.get(position).isSelf() ? View.VISIBLE : View.GONE);
        PopupHelper.getInstance().showPopupCenter(commentOptionPopup, parent);
    }

    /**
     * The list uses a vertical layout and a fixed size. LoadMoreAdapter wraps the comment adapter
     * and asks for the next page as the user reaches the end. Tapping like sends a like for that
     * comment, and a long press opens the option popup at that position.
     */
    private void setupCommentList(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        commentAdapter = new CommentAdapter(this, comments);
        loadMoreAdapter = new LoadMoreAdapter(this, commentAdapter, new LoadMoreAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The first callback does not load another page.
                if (isFirstLoadMore) {
                    isFirstLoadMore = false;
                } else {
                    // loadComments(true) adds one to the page index before sending, so the first
                    // real load-more asks for page 2.
                    loadComments(true);
                }
            }

            @Override
            public void onLoadPrevious() {

            }
        });
        recyclerView.setAdapter(loadMoreAdapter);

        commentAdapter.setOnCommentListener(new CommentAdapter.OnCommentListener() {
            @Override
            public void onLikeClicked(int commentNo, int position) {
                praiseComment(commentNo, position);
            }

            @Override
            public void onCommentLongClicked(int commentNo, int position) {
                showCommentOptionPopup(rootView, commentNo, position);
            }
        });
    }

    /**
     * The dim layer is visible exactly while the given popup is showing, so callers call it right
     * after showing a popup.
     */
    private void syncDimView(PopupWindow popupWindow, View view) {
        view.setVisibility(popupWindow.isShowing() ? View.VISIBLE : View.GONE);
    }

    /**
     * 评论图书
     */
    private void submitComment() {
        final int commentScore = (int) commentScoreBar.getRating();
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> addCommentHashMap = new HashMap<>();
        addCommentHashMap.put("time", currentTime);
        addCommentHashMap.put("ResourceId", isbn);
        addCommentHashMap.put("Content", String.valueOf(commentEdit.getText()));
        addCommentHashMap.put("Score", String.valueOf(commentScore * 2));
        JsonObject requestJson = RequestHelper.buildJson(addCommentHashMap);
        List<NameValuePair> addCommentHashMapNameValuePair = RequestHelper.buildNameValuePairs(addCommentHashMap);
        ApiClient.postFormToGateway(this, "comment/add", addCommentHashMapNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        if (response.getString("Result").equals("true")) {
                            AppUtils.showToast(BookInfoActivity.this, "评论成功");
                            dismissPopup(writeCommentPopup);
                            // Shows the stored comment count plus one, so several comments in a
                            // row all show the same increased value.
                            commentRadio.setText(String.valueOf(bookInfo.getCommentNum() + 1));
                            // The comment text is read again from the edit box when the response
                            // arrives, and that text is what gets shared. The shown count is the
                            // stored count plus one; bookInfo itself is not updated. The card's
                            // 5-star bar gets the whole stars.
                            shareComment(commentScore, String.valueOf(commentEdit.getText()));
                        }
                    } else AppUtils.showToast(BookInfoActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * 点赞评论
     */
    private void praiseComment(int commentNo, final int position) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> addCommentHashMap = new HashMap<>();
        addCommentHashMap.put("time", currentTime);
        addCommentHashMap.put("SysNo", String.valueOf(commentNo));
        JsonObject requestJson = RequestHelper.buildJson(addCommentHashMap);
        List<NameValuePair> addCommentHashMapNameValuePair = RequestHelper.buildNameValuePairs(addCommentHashMap);
        ApiClient.postFormToGateway(this, "comment/Praise", addCommentHashMapNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    if (responseCode.equals("OK")) {
                        if (response.getString("Result").equals("true")) {
                            AppUtils.showToast(BookInfoActivity.this, "点赞成功");
                            Comment comment = comments.get(position);
                            comment.setIsLiked(true);
                            int likeCount = comment.getLikeCount();
                            comment.setLikeCount(++likeCount);
                            commentAdapter.notifyItemChanged(position);
                        }
                    } else {
                        String message = response.getString("Message");
                        AppUtils.showToast(BookInfoActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * 删除评论
     */
    private void deleteComment(int commentNo, final int position) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> addCommentHashMap = new HashMap<>();
        addCommentHashMap.put("time", currentTime);
        addCommentHashMap.put("SysNo", String.valueOf(commentNo));
        JsonObject requestJson = RequestHelper.buildJson(addCommentHashMap);
        List<NameValuePair> addCommentHashMapNameValuePair = RequestHelper.buildNameValuePairs(addCommentHashMap);
        ApiClient.postFormToGateway(this, "comment/delete", addCommentHashMapNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    if (responseCode.equals("OK")) {
                        if (response.getString("Result").equals("true")) {
                            AppUtils.showToast(BookInfoActivity.this, "删除评论成功");
                            comments.remove(position);
                            commentRadio.setText(String.valueOf(bookInfo.getCommentNum() - 1));
                            // After a removal, position 0 refreshes the whole list. Any other
                            // position removes that row and rebinds the rows below it, whose
                            // listeners hold their positions.
                            if (position == 0) commentAdapter.notifyDataSetChanged();
                            else {
                                commentAdapter.notifyItemRemoved(position);
                                commentAdapter.notifyItemRangeChanged(position, comments.size() - position);
                            }
                        }
                    } else {
                        String message = response.getString("Message");
                        AppUtils.showToast(BookInfoActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookInfoActivity", responseString);
            }
        });
    }

    /**
     * Opens the comment share screen with the book cover and name, the comment's five-point score
     * and text, and the user's avatar (prefixed with the image host) and nickname, fading it in.
     */
    private void shareComment(int commentScore, String commentContent) {
        String userImgUrl = "http://image.bookclub.example/" + FFApp.getInstance().getUserConfig().getUserInfo().getPortrait();
        String userName = FFApp.getInstance().getUserConfig().getUserInfo().getNickName();
        Intent intent = new Intent();
        intent.setClass(this, CommentShareActivity.class);
        intent.putExtra("book_img", bookInfo.getBookPicUrl());
        intent.putExtra("book_score", commentScore);
        intent.putExtra("user_img", userImgUrl);
        intent.putExtra("user_name", userName);
        intent.putExtra("book_name", bookInfo.getBookName());
        intent.putExtra("user_comment", commentContent);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, 0);
    }

    // 复制
    @SuppressLint("NewApi")
    public void copyComment(String commentContent) {
        clipData = ClipData.newPlainText("text", commentContent);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(getApplicationContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps 15 reading type codes (three levels each for Character, Life, Sicnce, Emotion and Art)
     * to a badge image. Any other non-null value hides both the badge and the test button, and a
     * null value leaves both unchanged.
     */
    private void updateReadingTypeImage() {
        if (bookInfo != null) {
            Logger.log("bookReadingTypeView" + bookInfo.getReadingTypeView());
            if (bookInfo.getReadingTypeView() != null)
                switch (bookInfo.getReadingTypeView()) {
                    case "Character1":
                        readingTypeImage.setImageResource(R.drawable.book_type_character1);
                        break;
                    case "Character2":
                        readingTypeImage.setImageResource(R.drawable.book_type_character2);
                        break;
                    case "Character3":
                        readingTypeImage.setImageResource(R.drawable.book_type_character3);
                        break;
                    case "Life1":
                        readingTypeImage.setImageResource(R.drawable.book_type_life1);
                        break;
                    case "Life2":
                        readingTypeImage.setImageResource(R.drawable.book_type_life2);
                        break;
                    case "Life3":
                        readingTypeImage.setImageResource(R.drawable.book_type_life3);
                        break;
                    case "Sicnce1":
                        readingTypeImage.setImageResource(R.drawable.book_type_sicnce1);
                        break;
                    case "Sicnce2":
                        readingTypeImage.setImageResource(R.drawable.book_type_sicnce2);
                        break;
                    case "Sicnce3":
                        readingTypeImage.setImageResource(R.drawable.book_type_sicnce3);
                        break;
                    case "Emotion1":
                        readingTypeImage.setImageResource(R.drawable.book_type_emotion1);
                        break;
                    case "Emotion2":
                        readingTypeImage.setImageResource(R.drawable.book_type_emotion2);
                        break;
                    case "Emotion3":
                        readingTypeImage.setImageResource(R.drawable.book_type_emotion3);
                        break;
                    case "Art1":
                        readingTypeImage.setImageResource(R.drawable.book_type_art1);
                        break;
                    case "Art2":
                        readingTypeImage.setImageResource(R.drawable.book_type_art2);
                        break;
                    case "Art3":
                        readingTypeImage.setImageResource(R.drawable.book_type_art3);
                        break;
                    default:
                        testRadio.setVisibility(View.GONE);
                        readingTypeImage.setVisibility(View.GONE);
                        break;
                }
        }
    }

    /**
     * Plays only the first video of the book, turning its relative path into a full URL with the
     * media host.
     */
    private void playVideo() {
        Intent videoIntent = new Intent();
        videoIntent.putExtra("video_url", "http://v.bookclub.example/" + bookInfo.getVideoUrlList().get(0));
        videoIntent.setClass(this, FancyVideoPlayerActivity.class);
        startActivity(videoIntent);
    }

    /**
     * Passes an empty official audio URL when the book lists no audio, and otherwise the first
     * audio path with the media host. The cover URL is cut just before "/sscc_h350_w280", so
     * ".../x/sscc_h350_w280/y.jpg" becomes ".../x".
     */
    private void openAudioPage(String audioUrl) {
        Intent audioIntent = new Intent();
        audioIntent.putExtra("official_audio_url", audioUrl.equals("") ? "" : "http://v.bookclub.example/" + audioUrl);
        audioIntent.putExtra("isbn", isbn);
        audioIntent.putExtra("book_name", bookInfo.getBookName());
        String bookImgUrl = bookInfo.getBookPicUrl();
        if (bookImgUrl != null && bookImgUrl.contains("/sscc_h350_w280"))
            bookImgUrl = bookImgUrl.substring(0, bookImgUrl.indexOf("/sscc_h350_w280"));
        audioIntent.putExtra("book_img_url", bookImgUrl);
        audioIntent.setClass(this, AudioActivity.class);
        startActivity(audioIntent);
    }

    /**
     * With one library, it reserves there, and the loop runs only once. With several, it reserves
     * in the first library whose name equals the one shown in the picker row and stops. If no name
     * matches, nothing is sent.
     */
    private void reserveInLibrary() {
        for (int i = 0; i < libraries.size(); i++) {
            if (libraries.size() == 1) {
                reserveBook(String.valueOf(libraries.get(0).getLibraryNo()));
            } else if (libraries.get(i).getLibraryName().equals(libraryNameText.getText())) {
                reserveBook(String.valueOf(libraries.get(i).getLibraryNo()));
                return;
            }
        }
    }

    /**
     * With exactly one baby, its activity is checked at once. Otherwise a picker anchored at the
     * test button lets the user choose.
     */
    private void testBook() {
        if (babies.size() == 1) {
            checkBabyReadingActivity(babies.get(0));
        } else {
            showBabyPopup(testRadio);
        }
    }

    /**
     * Does nothing until checkBabyReadingActivity has stored a baby id. It then shows a loading
     * dialog for 1000 ms before opening the review tabs at the given index, with the baby and
     * activity numbers.
     */
    private void openReviewTab(final int index) {
        if (!(babyId == null) && !babyId.equals("")) {
            RequestHelper.showLoading(this, "正在加载");
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RequestHelper.dismissLoading();
                    Intent intent = new Intent();
                    intent.putExtra("TabIndex", index);
                    intent.putExtra("BabySysNo", babyId);
                    intent.putExtra("activity_no", activitySysNo);
                    intent.setClass(BookInfoActivity.this, ReviewTabActivity.class);
                    startActivity(intent);
                }
            }, 1000);
        }
    }

    private void openRecordPage() {
        if (bookInfo != null) {
            Intent intent = new Intent();
            intent.putExtra("isbn", isbn);
            intent.putExtra("name", bookInfo.getBookName());
            intent.putExtra("picurl", bookInfo.getBookPicUrl());
            intent.setClass(this, RecordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 小测评问题
     */
    private void loadQuestions(final Context context, final String activitySysNo, final String babySysNo, final String recordSysNo) {
        RequestHelper.showLoading(this, "正在加载测评问题");
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("ISBN", isbn);
        hashMap.put("ActivitySysNo", activitySysNo);
        JsonObject requestJson = RequestHelper.buildJson(hashMap);
        List<NameValuePair> hashMapNameValuePair = RequestHelper.buildNameValuePairs(hashMap);
        ApiClient.postFormToGateway(this, "Reader/GetQuestions", hashMapNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                RequestHelper.dismissLoading();
                Logger.json(responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        String result = response.getString("Result");
                        ArrayList<Question> questions = (ArrayList<Question>) JSON.parseArray(result, Question.class);
                        if (questions != null) {
                            Intent intent = new Intent(context, ReviewActivity.class);
                            intent.putExtra("questions", questions);
                            intent.putExtra("bookName", bookInfo.getBookName());
                            intent.putExtra("recordSysNo", recordSysNo);
                            intent.putExtra("BabySysNo", babySysNo);
                            context.startActivity(intent);
                        } else {
                            AppUtils.showToast(context, "数据异常");
                        }
                    } else AppUtils.showToast(context, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                RequestHelper.dismissLoading();
            }
        });
    }

    // Clicking events.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_info_back_img:
                AppUtils.closeActivity(this);
                break;
            case R.id.book_record_img:
                if (AppUtils.isLoggedIn()) {
                    openRecordPage();
                } else AppUtils.startLogin(this, true);
                break;
            case R.id.rl_library:
                // The popup is shown first, so syncDimView sees it open and makes the shadow
                // visible before it fades in.
                showLibraryPopup(rootView);
                syncDimView(libraryPopup, shadowLayout);
                PopupHelper.getInstance().fadeShadow(libraryPopup, shadowLayout, popupBaseAlpha, popupDimAlpha);
                break;
            case R.id.book_img:
                // The large image viewer gets the cover's base URL, cut just before the size
                // segment, as in openAudioPage.
                String bookImgUrl = bookInfo.getBookPicUrl();
                if (bookImgUrl != null && bookImgUrl.contains("/sscc_h350_w280"))
                    bookImgUrl = bookImgUrl.substring(0, bookImgUrl.indexOf("/sscc_h350_w280"));
                Intent bookImgIntent = new Intent();
                bookImgIntent.putExtra("URI", bookImgUrl);
                bookImgIntent.setClass(this, LargeImageActivity.class);
                startActivity(bookImgIntent);
                break;
            case R.id.media_play_img:
                // The same precedence as the icon in bindBook: video first, then audio when
                // hasAudio is set.
                if (bookInfo.getVideoUrlList().size() > 0) {
                    logBookFileEvent("BookDetail-Video", "http://v.bookclub.example/" + bookInfo.getVideoUrlList().get(0));
                    playVideo();
                } else if (bookInfo.isHasAudio()) {
                    String s = bookInfo.getAudioUrlList().size() > 0 ? bookInfo.getAudioUrlList().get(0) : "";
                    logBookFileEvent("BookDetail-Audio", "http://v.bookclub.example/" + s);
                    openAudioPage(s);
                }
                break;
            case R.id.btn_book_reserve:
                logBookEvent("BookDetail-Reserve");
                if (AppUtils.isLoggedIn()) {
                    // With no libraries known, they are loaded first, and the reservation runs
                    // from the manager's change callback after bindLibraries has refreshed the
                    // list.
                    if (libraries.size() > 0) reserveInLibrary();
                    else {
                        LibraryManager.getInstance().loadLibraries(this, true);
                        LibraryManager.getInstance().setListener(new LibraryManager.LibraryChangeListener() {
                            @Override
                            public void onLibraryChanged() {
                                bindLibraries();
                                reserveInLibrary();
                            }
                        });
                    }
                } else AppUtils.startLogin(this, true);
                break;
            case R.id.btn_book_buy:
                logBookSimpleEvent("BookDetail-Buy");
                Intent intent = new Intent(this, MallCommonH5Activity.class);
                intent.putExtra("url", "http://mall.bookclub.example/goods/isbndetail.html?isbn=" + isbn);
                startActivity(intent);
                break;
            case R.id.ad_img:
                // Opens the first book ad, matching the single image shown by loadAd.
                AdManager.getInstance().openAd(AdManager.getInstance().getBookAds(), 0);
                break;
            case R.id.btn_collect_book:
                logBookEvent("BookDetail-Favourite");
                if (AppUtils.isLoggedIn()) {
                    toggleCollectBook();
                } else {
                    // Clears the check the tap set, so the radio does not show the book as
                    // collected for a user who is not logged in.
                    collectRadio.setChecked(false);
                    AppUtils.startLogin(this, true);
                }
                break;
            case R.id.btn_book_comment:
                logBookEvent("BookDetail-ViewComment");
                showCommentListPopup(rootView);
                // Same order as for the library popup: show, then sync the dim layer, then fade it
                // in.
                syncDimView(commentListPopup, shadowLayout);
                PopupHelper.getInstance().fadeShadow(commentListPopup, shadowLayout, popupBaseAlpha, popupDimAlpha);
                break;
            case R.id.btn_book_test:
                if (AppUtils.isLoggedIn()) {
                    if (babies.size() > 0) {
                        testBook();
                    } else {
                        // With no cached babies they are requested first, and testBook runs on
                        // the loaded list when the manager reports a change.
                        BabyManager.getInstance().loadBabies(this, true);
                        BabyManager.getInstance().setListener(new BabyManager.BabyChangeListener() {
                            @Override
                            public void onBabyChanged() {
                                babies = BabyManager.getInstance().getLocalBabies();
                                testBook();
                            }
                        });
                    }
                } else AppUtils.startLogin(this, true);
                break;
            case R.id.btn_book_share:
                logBookEvent("BookDetail-Share");
                shareBook();
                break;
            case R.id.btn_book_preview:
                logBookEvent("BookDetail-Preview");
                if (bookInfo != null) {
                    Intent strategyIntent = new Intent();
                    strategyIntent.putExtra("ISBN", isbn);
                    strategyIntent.setClass(this, StrategyActivity.class);
                    startActivity(strategyIntent);
                }
                break;
            case R.id.btn_book_guide:
                logBookSimpleEvent("BookDetail-GuideCard");
                Intent guideCardIntent = new Intent();
                guideCardIntent.putExtra("book_isbn", isbn);
                guideCardIntent.setClass(this, GuideCardActivity.class);
                startActivity(guideCardIntent);
                overridePendingTransition(R.anim.abc_fade_in, 0);
                break;
            case R.id.rl_shadow:
                // This id is the shadow inside the option popup's own layout, so tapping outside
                // the options closes it. It is a different view from the activity's shadowLayout.
                if (commentOptionPopup != null) {
                    commentOptionPopup.dismiss();
                }
                break;
            case R.id.tv_copy_comment:
                // Copies the text of the comment stored by the last long press, then closes the
                // option popup.
                copyComment(comments.get(selectedCommentPosition).getContent());
                if (commentOptionPopup != null) {
                    commentOptionPopup.dismiss();
                }
                break;
            case R.id.tv_delete_comment:
                // Deletion waits for confirmation in the dialog; only a positive answer sends the
                // delete and closes the options.
                final CustomTipDialog dlg = new CustomTipDialog(this, "删除评论", "删除操作无法恢复，确认删除评论？", "取消", "删除");
                dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                    @Override
                    public void onResult(Boolean obj) {
                        if (obj) {
                            deleteComment(selectedCommentNo, selectedCommentPosition);
                            commentOptionPopup.dismiss();
                        }
                    }
                });
                dlg.show();
                break;
            case R.id.tv_share_comment:
                commentOptionPopup.dismiss();
                commentListPopup.dismiss();
                Comment comment = comments.get(selectedCommentPosition);
                // Comment scores are stored out of 10 and halved for the share card, so 7 becomes
                // 3 by integer division.
                shareComment(comment.getCommentScore() / 2, comment.getContent());
                break;
            case R.id.layout_load_error:
                // The retry tap repeats the whole book load, including the loading overlay.
                loadBook();
                break;
            case R.id.write_comment_img:
                logBookEvent("BookDetail-WriteComment");
                if (AppUtils.isLoggedIn()) {
                    // Closes the comment list and opens the writer with the shadow faded in.
                    refreshPopups();
                } else AppUtils.startLogin(this, true);
                break;
            case R.id.tv_cancel_select:
                dismissPopup(libraryPopup);
                break;
            case R.id.send_comment_img:
                logBookEvent("BookDetail-ConfirmComment");
                // The writer's send button, which posts the text and the rating.
                submitComment();
                break;
        }
    }

    //Log methods.
    private void logBookEvent(String eventId) {
        if (bookInfo.getBookName() != null && bookInfo.getISBN() != null) {
            Properties prop = new Properties();
            prop.put("BookName", bookInfo.getBookName());
            prop.put("ISBN", bookInfo.getISBN());
            prop.put("FID", FFApp.getInstance().getUserConfig().getFancyId());
            AppUtils.trackEvent(this, eventId, prop);
        }
    }

    /**
     * Like logBookEvent, with the played file's full URL added as FileID.
     */
    private void logBookFileEvent(String eventId, String fileId) {
        if (bookInfo.getBookName() != null && bookInfo.getISBN() != null) {
            Properties prop = new Properties();
            prop.put("BookName", bookInfo.getBookName());
            prop.put("ISBN", bookInfo.getISBN());
            prop.put("FileID", fileId);
            prop.put("FID", FFApp.getInstance().getUserConfig().getFancyId());
            AppUtils.trackEvent(this, eventId, prop);
        }
    }

    /**
     * Skips tracking when the tag is null, and otherwise records the tag name with the user's id.
     */
    private void logTagEvent(String eventId, String tag) {
        if (tag != null) {
            Properties prop = new Properties();
            prop.put("TagName", tag);
            prop.put("FID", FFApp.getInstance().getUserConfig().getFancyId());
            AppUtils.trackEvent(this, eventId, prop);
        }
    }

    /**
     * Like logBookEvent but without the user's id; buy and guide card taps use it.
     */
    private void logBookSimpleEvent(String eventId) {
        if (bookInfo.getBookName() != null && bookInfo.getISBN() != null) {
            Properties prop = new Properties();
            prop.put("BookName", bookInfo.getBookName());
            prop.put("ISBN", bookInfo.getISBN());
            AppUtils.trackEvent(this, eventId, prop);
        }
    }

    /**
     * Records the story radio number and narrator name with the book name. Only the flower action
     * adds the narrator's id as AudioAuthorFID.
     */
    private void logStoryRadioEvent(String eventId, BookStoryRadio bookStoryRadio, boolean isAddFidParam) {
        if (bookInfo.getBookName() != null && bookInfo.getISBN() != null) {
            Properties prop = new Properties();
            prop.put("FID", FFApp.getInstance().getUserConfig().getFancyId());
            prop.put("BookName", bookInfo.getBookName());
            prop.put("AudioID", bookStoryRadio.getBookStoryRadioNo());
            prop.put("AudioAuthorNickName", bookStoryRadio.getTeacherName());
            if (isAddFidParam) {
                prop.put("AudioAuthorFID", bookStoryRadio.getFancyId());
            }
            AppUtils.trackEvent(this, eventId, prop);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes through AppUtils.closeActivity and is consumed. Other keys return
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtils.closeActivity(this);
            return true;
        }
        return false;
    }

    /**
     * The tapped item's toString is used as the tag text, which is tracked and then passed to the
     * search results screen along with a flag that marks it as a book tag search.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String tag = parent.getAdapter().getItem(position).toString();
        logTagEvent("BookDetail-Tag", tag);
        Intent resultIntent = new Intent();
        resultIntent.setClass(this, FancySearchResultActivity.class);
        resultIntent.putExtra("is_book_tag", true);
        resultIntent.putExtra("book_tag", tag);
        startActivity(resultIntent);
    }
}
