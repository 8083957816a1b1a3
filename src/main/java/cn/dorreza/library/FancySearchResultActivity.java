/*
 * Shows paged book search results, driven either by a tag or by a keyword from the launching
 * intent, and lets the user search again, change the sort order and filter by library. onCreate
 * reads intent extras and the cached libraries, binds the views, chooses the tag or keyword
 * header, builds the list and then fetches page one. Every fetch goes through loadBooks, which
 * builds its parameters from shared fields (keyword, searchKeyword, bookTag, categoryId,
 * libraryNo, the selected sort layout and pageIndex) and posts them to the gateway. Its response
 * handler replaces or appends to searchResults, which the list adapter displays.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.BookSearchResult;
import cn.dorreza.library.model.Library;
import cn.dorreza.library.views.adapters.BookSearchAdapter;
import cn.dorreza.library.views.controls.CustomListView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the back buttons, the search box, the search button and the
 * two sort layouts plus the can-reserve layout.
 */
public class FancySearchResultActivity extends SwipeBackActivity implements View.OnClickListener {

    private TextView headBookTagText;
    private RelativeLayout commonSearchLayout;
    private RelativeLayout tagSearchLayout;
    private ImageView tagBackImage;
    private ImageView commonBackImage;
    private EditText searchEditText;
    private TextView searchButton;
    private CustomListView resultListView;
    private BookSearchAdapter searchResultAdapter;
    private RelativeLayout hotReserveLayout;
    private RelativeLayout scoreLayout;
    private RelativeLayout canReserveLayout;
    private RelativeLayout dropDownLayout;
    private Spinner librarySpinner;
    private ImageView canReserveImage;
    private View noResultsView;
    /**
     * Set once in initData from the cached library list; when false, tapping the can-reserve
     * layout loads libraries first and toggles the filter from the load callback.
     */
    private boolean hasLibraries = false;
    private LayoutInflater inflater;
    /**
     * Read from the is_book_tag extra; true shows the tag header and searches by the book_tag
     * extra, while false shows the keyword box.
     */
    private boolean isBookTag;
    private String keyword;
    private String bookTag;
    private int categoryId;
    /**
     * Null until the user searches again from the box; once set, it overrides keyword as the
     * Keyword parameter in every later request.
     */
    private String searchKeyword;
    /**
     * An empty string means no library filter; any other value is sent as LibrarySysNo.
     */
    private String libraryNo = "";
    /**
     * Set in loadBooks to 1 when the hot layout is selected and 0 when the score layout is
     * selected; it starts at 0.
     */
    private int sortType;
    /**
     * 1-based number of the last requested page, reset to 1 for a fresh load and advanced for
     * load-more.
     */
    private int pageIndex = 1;
    private boolean autoLoad = true;

    private ArrayList<BookSearchResult> searchResults = new ArrayList<BookSearchResult>();
    /**
     * Replaced by LibraryManager's cached list when the filter is switched on; the spinner
     * listener uses it to map a selected name back to a library number.
     */
    private ArrayList<Library> libraries = new ArrayList<Library>();
    /**
     * Holds the default libraries and is only used to preselect a spinner entry.
     */
    private ArrayList<Library> selectedLibraries = new ArrayList<Library>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fancy_search_result);

        // Order matters: initData supplies isBookTag and categoryId, initViews binds the layouts
        // that initSearchMode toggles, and initSearchMode builds the list that the first request's
        // response handler writes to.
        initData();
        initViews();
        initSearchMode();
        loadFirstPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with trackEndPage in onPause under the same page name.
        StatService.trackBeginPage(this, "List");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "List");
    }
    //点击除editText外，收起键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a touch-down is checked, and only while an EditText has focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                // getGlobalVisibleRect fills in screen coordinates, so it is compared with the raw
                // screen position of the touch rather than view-relative coordinates.
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    ((EditText) v).setCursorVisible(false);
                    //隐藏输入法
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under it after the
        // keyboard closes.
        return super.dispatchTouchEvent(event);
    }

    private void initData() {
        inflater = LayoutInflater.from(this);
        isBookTag = getIntent().getBooleanExtra("is_book_tag", false);
        categoryId = getIntent().getIntExtra("category_id", 0);
        libraries = LibraryManager.getInstance().getLocalLibraries();
        hasLibraries = libraries.size() > 0;
    }

    private void initViews() {
        headBookTagText = (TextView) findViewById(R.id.tv_head_book_tag);
        tagBackImage = (ImageView) findViewById(R.id.tag_search_back_img);
        tagBackImage.setOnClickListener(this);

        commonBackImage = (ImageView) findViewById(R.id.common_search_back_img);
        commonBackImage.setOnClickListener(this);

        searchEditText = (EditText) findViewById(R.id.ed_search_content);
        searchEditText.setOnClickListener(this);

        searchButton = (TextView) findViewById(R.id.tv_search);
        searchButton.setOnClickListener(this);

        commonSearchLayout = (RelativeLayout) findViewById(R.id.rl_common_search);
        tagSearchLayout = (RelativeLayout) findViewById(R.id.rl_tag_search_head);

        librarySpinner = (Spinner) findViewById(R.id.sp_library);
        dropDownLayout = (RelativeLayout) findViewById(R.id.rl_drop_down);

        noResultsView = (View) findViewById(R.id.rl_no_results);

        //排序顺序
        hotReserveLayout = (RelativeLayout) findViewById(R.id.rl_hot_reserve);
        // Hot-reserve sorting starts selected, so the first request sends Sort=1.
        hotReserveLayout.setSelected(true);
        hotReserveLayout.setOnClickListener(this);
        scoreLayout = (RelativeLayout) findViewById(R.id.rl_score);
        scoreLayout.setOnClickListener(this);
        canReserveLayout = (RelativeLayout) findViewById(R.id.rl_can_reserve);
        canReserveLayout.setOnClickListener(this);
        canReserveImage = (ImageView) findViewById(R.id.can_reserve_img);
    }

    /**
     * Pull-to-refresh is turned off; reaching the end of the list calls loadBooks(true) to append
     * the next page.
     */
    private void initListView() {
        resultListView = (CustomListView) findViewById(R.id.list_search);
        resultListView.setCanRefresh(false);
        resultListView.setAutoLoadMore(true);
        resultListView.setCanLoadMore(true);

        resultListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadBooks(true);
            }
        });

        searchResultAdapter = new BookSearchAdapter(this, searchResults);
        resultListView.setAdapter(searchResultAdapter);

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is read through the AdapterView's adapter, and the null check skips
                // positions that yield no book.
                BookSearchResult bookSearchResult = (BookSearchResult) adapterView.getAdapter().getItem(position);
                if (bookSearchResult != null) {
                    Properties prop = new Properties();
                    prop.put("BookName", bookSearchResult.getBookName()); //增加或覆盖已有属性
                    prop.put("ISBN", bookSearchResult.getISBN());
                    prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
                    AppUtils.trackEvent(FancySearchResultActivity.this, "List-Book", prop);
                    Intent intent = new Intent();
                    // Only the ISBN is handed to BookInfoActivity.
                    intent.putExtra("ISBN", bookSearchResult.getISBN());
                    intent.setClass(FancySearchResultActivity.this, BookInfoActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void initSearchMode() {
        if (isBookTag) {
            commonSearchLayout.setVisibility(View.GONE);
            tagSearchLayout.setVisibility(View.VISIBLE);

            bookTag = getIntent().getStringExtra("book_tag");
            headBookTagText.setText(bookTag);
        } else {
            commonSearchLayout.setVisibility(View.VISIBLE);
            tagSearchLayout.setVisibility(View.GONE);

            keyword = getIntent().getStringExtra("keyword");
            searchEditText.setText(keyword);
            // Only keyword mode listens for the keyboard search action; tag mode has no editable
            // search.
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    //点击了搜索或者键盘Enter键
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || (event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // The typed text goes into searchKeyword rather than keyword, and
                        // loadBooks lets searchKeyword take precedence.
                        searchKeyword = searchEditText.getText().toString();
                        loadBooks(false);

                        // Returning true consumes the action; other actions fall through to the
                        // default handling.
                        return true;
                    }

                    return false;
                }
            });
        }

        // The list is built only after the header mode is chosen, and before loadFirstPage sends
        // the first request.
        initListView();
    }

    private void loadFirstPage() {
        loadBooks(false);
    }

    /**
     * Builds the request from shared state and posts it; false reloads from page 1 and replaces
     * the results, true fetches the following page and appends to them. Example: after two pages,
     * loadBooks(true) sends PageIndex=3 with PageSize=10, and if that request fails pageIndex goes
     * back to 2.
     */
    private void loadBooks(final boolean isNextPage) {
        // The same timestamp is sent as the time parameter and passed to the gateway call.
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        if (keyword != null && !keyword.equals("")) {
            hashMap.put("Keyword", keyword);
        }
        if (bookTag != null && !bookTag.equals("")) {
            hashMap.put("Tag", bookTag);
        }
        if (categoryId != 0) {
            hashMap.put("CategorySysNo", String.valueOf(categoryId));
        }
        //先加载自定义的搜索词，二次搜索直接加载关键词
        if (searchKeyword != null) {
            // This put comes after the keyword put, so when both are present the Keyword entry
            // holds searchKeyword. Only null is checked, so an empty typed string is still sent.
            hashMap.put("Keyword", searchKeyword);
        }
        if (!libraryNo.equals("")) {
            hashMap.put("LibrarySysNo", libraryNo);
        }
        // clearSortSelection keeps at most one of these layouts selected, so at most one branch
        // runs.
        if (hotReserveLayout.isSelected()) {
            sortType = 1;
        }
        if (scoreLayout.isSelected()) {
            sortType = 0;
        }
        hashMap.put("Sort", String.valueOf(sortType));

        if (isNextPage) {
            // pageIndex is advanced before the request is sent, and set back if the request fails.
            pageIndex++;
        } else {
            pageIndex = 1;
        }
        hashMap.put("PageIndex", String.valueOf(pageIndex));
        hashMap.put("PageSize", String.valueOf(10));

        // The same map is converted both to a JSON object and to form name-value pairs, and both
        // go to the gateway call.
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePair = RequestHelper.toNameValuePairs(hashMap);

        ApiClient.postFormToGateway(this, "book/search", nameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject response;
                try {
                    response = new JSONObject(responseString);
                    String message = response.getString("Message");
                    String code = response.getString("Code");
                    // Only the code OK updates the list; any other code shows the server's Message
                    // as a toast and leaves the current rows.
                    if (code.equals("OK")) {
                        // Rows are cleared only after a fresh load succeeds, so a reload that
                        // fails keeps the old results on screen.
                        if (!isNextPage) {
                            searchResults.clear();
                        }

                        JSONObject result = response.getJSONObject("Result");
                        if (!result.toString().equals("null")) {
                            JSONObject resultJson = response.getJSONObject("Result");
                            JSONArray resultJsonArray = resultJson.getJSONArray("TValues");

                            // Auto-load-more is hidden when a page comes back empty, or when the
                            // first page has fewer than 10 rows. Example: a fresh search returning
                            // 7 books hides it, while a later page returning 7 leaves it on until
                            // an empty page arrives.
                            if (resultJsonArray.length() == 0 || (!isNextPage && resultJsonArray.length() < 10)) {
                                //自动加载消失
                                resultListView.setAutoLoadMoreDisappear(true);
                            } else {
                                //自动加载不消失
                                resultListView.setAutoLoadMoreDisappear(false);
                            }

                            parseBooks(resultJson);
                            // If nothing was found after parsing, noResultsView becomes the list's
                            // empty view.
                            if (searchResults.size() == 0) {
                                resultListView.setEmptyView(noResultsView);
                            }
                        }
                        searchResultAdapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showToast(FancySearchResultActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a success, a server error code or a JSON error alike, so the
                // load-more footer is released in each of those cases.
                resultListView.finishLoadMore();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("FancySearchResultActivity", responseString);
                // Undoes the increment made before sending, so the next load-more asks for the
                // same page again.
                if (isNextPage) {
                    pageIndex--;
                }
                resultListView.finishLoadMore();
            }
        });
    }

    /**
     * Appends one BookSearchResult per TValues element to searchResults. The opt getters give an
     * empty string or 0 for missing fields. An element that is not an object throws and ends the
     * loop, keeping the books added before it.
     */
    private void parseBooks(JSONObject resultJson) {
        try {
            JSONArray resultJsonArray = resultJson.getJSONArray("TValues");
            for (int i = 0; i < resultJsonArray.length(); i++) {
                BookSearchResult bookSearchResult = new BookSearchResult();

                JSONObject bookSearchJson = resultJsonArray.getJSONObject(i);
                bookSearchResult.setISBN(bookSearchJson.optString("ISBN"));
                bookSearchResult.setBookName(bookSearchJson.optString("BookName"));
                bookSearchResult.setAuthor(bookSearchJson.optString("Author"));
                bookSearchResult.setBookPicUrl(bookSearchJson.optString("PicPath"));
                bookSearchResult.setCommentScore(bookSearchJson.optInt("CommentScoreQty"));
                bookSearchResult.setBorrowCount(bookSearchJson.optInt("BorrowCount"));
                bookSearchResult.setBookIntroduction(bookSearchJson.optString("Introduction"));

                searchResults.add(bookSearchResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tag_search_back_img:
            case R.id.common_search_back_img:
                this.finish();
                break;
            // Tapping the search box opens SearchActivity instead of editing here; this activity
            // is not finished.
            case R.id.ed_search_content:
                intent = new Intent();
                intent.setClass(FancySearchResultActivity.this, SearchActivity.class);
                FancySearchResultActivity.this.startActivity(intent);
                break;
            case R.id.tv_search:
                searchKeyword = searchEditText.getText().toString();
                loadBooks(false);
                break;
            case R.id.rl_hot_reserve:
                AppUtils.trackEvent(this, "List-HotIndex");
                // Tapping the sort that is already selected is only tracked and does not trigger a
                // reload.
                if (!hotReserveLayout.isSelected()) {
                    clearSortSelection();
                    hotReserveLayout.setSelected(true);
                    loadBooks(false);
                }
                break;
            case R.id.rl_score:
                AppUtils.trackEvent(this, "List-ScoreIndex");
                if (!scoreLayout.isSelected()) {
                    clearSortSelection();
                    scoreLayout.setSelected(true);
                    loadBooks(false);
                }
                break;
            case R.id.rl_can_reserve:
                AppUtils.trackEvent(this, "List-Reserve");

                //判断图书馆是否为空，若为空重新获取
                if (hasLibraries) {
                    toggleLibraryFilter();
                } else {
                    // With no cached libraries, they are loaded, and the filter is toggled from
                    // the change callback instead of here.
                    LibraryManager.getInstance().loadLibraries(this, true);
                    LibraryManager.getInstance().setListener(new LibraryManager.LibraryChangeListener() {
                        @Override
                        public void onLibraryChanged() {
                            toggleLibraryFilter();
                        }
                    });
                }

                break;
            default:
                break;
        }
    }

    /**
     * canReserveImage's selected state is the on/off flag for the library filter. Turning it off
     * clears libraryNo and reloads. Turning it on depends on the library count: more than one
     * shows the spinner, whose selection listener does the reload; exactly one filters by that
     * library directly; none only hides the drop-down and does not reload.
     */
    private void toggleLibraryFilter() {
        if (canReserveImage.isSelected()) {
            canReserveImage.setSelected(false);
            dropDownLayout.setVisibility(View.GONE);

            //恢复初始libraryNo
            libraryNo = "";
            loadBooks(false);
        } else {
            canReserveImage.setSelected(true);

            libraries = LibraryManager.getInstance().getLocalLibraries();

            if (libraries.size() > 1) {
                dropDownLayout.setVisibility(View.VISIBLE);
                setupLibrarySpinner(libraries);
            } else if (libraries.size() == 1) {
                libraryNo = String.valueOf(libraries.get(0).getLibraryNo());
                loadBooks(false);
            } else {
                dropDownLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the spinner with library names in list order, so spinner position k matches libraries
     * index k. It then preselects the first default library if it appears in the list.
     */
    private void setupLibrarySpinner(ArrayList<Library> libraries) {
        int librariesLentgh = libraries.size();
        String[] library = new String[librariesLentgh];

        for (int j = 0; j < libraries.size(); j++) {
            library[j] = libraries.get(j).getLibraryName();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, library);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        librarySpinner.setAdapter(adapter);

        // The listener is attached before setSelection, so the preselection below is also handled
        // by it.
        librarySpinner.setOnItemSelectedListener(new LibrarySelectListener());

        for (int k = 0; k < librariesLentgh; k++) {
            // The defaults are fetched again on each pass, but only their first entry is compared,
            // using Library.equals.
            selectedLibraries = LibraryManager.getInstance().getDefaultLibraries();
            if (selectedLibraries.size() > 0 && selectedLibraries.get(0).equals(libraries.get(k))) {
                librarySpinner.setSelection(k);
                break;
            }
        }
    }

    /**
     * Maps the selected spinner text back to a library by name, sets libraryNo, saves that library
     * as the only default, and reloads page one. If no name matches, libraryNo keeps its previous
     * value and the reload still happens.
     */
    class LibrarySelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View arg1, int arg2, long arg3) {
            // The spinner adapter holds the name strings built in setupLibrarySpinner, so this
            // yields the selected library's name.
            String selectLibrary = String.valueOf(adapterView.getAdapter().getItem(arg2));
            Properties prop = new Properties();
            prop.put("LibraryName", selectLibrary); //增加或覆盖已有属性
            prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
            AppUtils.trackEvent(FancySearchResultActivity.this, "List-SwitchLibrary", prop);
            for (int i = 0; i < libraries.size(); i++) {
                if (libraries.get(i).getLibraryName().equals(selectLibrary)) {
                    libraryNo = String.valueOf(libraries.get(i).getLibraryNo());

                    //保存选中的图书馆
                    ArrayList<Library> libraries1 = new ArrayList<Library>();
                    libraries1.add(libraries.get(i));
                    // The saved single-entry list is what setupLibrarySpinner compares against on
                    // the next filter toggle.
                    FFApp.getInstance().getDqcPrefs().setDefaultLibraries(LibraryManager.getInstance().serializeLibraries(libraries1));

                    break;
                }
            }
            loadBooks(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Deselects both sort layouts so the caller can then select exactly one; the can-reserve
     * filter is left unchanged.
     */
    private void clearSortSelection() {
        hotReserveLayout.setSelected(false);
        scoreLayout.setSelected(false);
    }
}
