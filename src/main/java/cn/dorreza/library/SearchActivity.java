/*
 * Search entry screen. The user types a keyword or taps a history or hot tag; the keyword is
 * recorded in the stored search history, an analytics event is sent, and FancySearchResultActivity
 * opens before this screen finishes. Hot tags are fetched from book/tags once, when the screen is
 * created. History tags are re-read from preferences on every resume. History is kept in
 * preferences as one joined string that is split into a list when read and joined back when
 * written, with the latest keyword first.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.views.FlowLayout.FlowLayout;
import cn.dorreza.library.views.FlowLayout.TagAdapter;
import cn.dorreza.library.views.FlowLayout.TagFlowLayout;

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

public class SearchActivity extends Activity implements View.OnClickListener {

    private EditText searchEdit;
    private TextView searchButton, noHistoryText;
    private TagFlowLayout historyFlowLayout, hotFlowLayout;
    private LayoutInflater inflater;
    private TagAdapter historyAdapter;
    /**
     * History shown in the flow layout; replaced on each resume by a list freshly split from the
     * stored string.
     */
    private List<String> historyTags = new ArrayList<String>();
    private String searchKeyword;
    private ImageView backImage,clearHistoryImage;
    /**
     * Scratch lists for saveSearchHistory: the stored history being edited, and the reordered list
     * that is joined and saved.
     */
    private List<String> savedHistoryTags = new ArrayList<String>(),historyToSave = new ArrayList<String>();
    /**
     * Hot tags from the server; parseHotTags appends into this same list and returns it.
     */
    private ArrayList<String> hotTags = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        loadHotTags();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking begins here and ends in onPause, so each visible period counts as one
        // tracked visit.
        StatService.trackBeginPage(this, "Search");
        // History is reloaded on every resume so the tags match the stored value.
        loadHistoryTags();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "Search");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A tap outside the focused search box clears its focus, hides the cursor and closes the
        // soft keyboard. The event is still dispatched normally afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // The tap's raw screen coordinates are compared with the field's on-screen
                // rectangle.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    ((EditText)v).setCursorVisible(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish uses a fade-out instead of the default transition.
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    private void initViews() {
        inflater = LayoutInflater.from(this);
        historyFlowLayout = (TagFlowLayout) findViewById(R.id.history_flow);
        hotFlowLayout = (TagFlowLayout) findViewById(R.id.hot_flow);
        backImage = (ImageView) findViewById(R.id.search_head_back_img);
        searchEdit = (EditText) findViewById(R.id.ed_search_content);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's search action or an Enter key event starts the search;
                // other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
        // Tapping the field restores the cursor that dispatchTouchEvent hides when focus is
        // dropped.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)v).setCursorVisible(true);
            }
        });
        searchButton = (TextView) findViewById(R.id.tv_search);
        noHistoryText = (TextView) findViewById(R.id.tv_no_history);
        clearHistoryImage = (ImageView) findViewById(R.id.clear_history_img);
        backImage.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearHistoryImage.setOnClickListener(this);
    }

    /**
     * Builds a new adapter over the given list on each call and keeps it in historyAdapter for
     * clearHistory. Tapping a tag saves it to history and searches it, tracked as Search-History.
     */
    private void setupHistoryTags(List<String> tags) {
        final List<String> tags1 = tags;
        historyAdapter = new TagAdapter<String>(tags) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) inflater.inflate(R.layout.layout_search_label, historyFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        };
        historyFlowLayout.setAdapter(historyAdapter);
        historyFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                String searchParam = tags1.get(position);
                saveSearchHistory(searchParam);
                openSearchResult("keyword",tags1.get(position),"Search-History");
                return true;
            }
        });
    }

    /**
     * Works like setupHistoryTags but for server tags; taps are tracked as Search-Hot.
     */
    private void setupHotTags(List<String> tags) {
        final List<String> tags1 = tags;
        hotFlowLayout.setAdapter(new TagAdapter<String>(tags) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) inflater.inflate(R.layout.layout_search_label, hotFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        });
        hotFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                String searchParam = tags1.get(position);
                saveSearchHistory(searchParam);
                openSearchResult("keyword",searchParam,"Search-Hot");
                return true;
            }
        });
    }
    
    /**
     * Requests hot tags with only a timestamp parameter. On Code OK the Result array feeds
     * setupHotTags; other codes and failures leave the hot tags unset.
     */
    private void loadHotTags(){
        String url = "book/tags";
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> libraryHashMap = new HashMap<String, String>();
        libraryHashMap.put("time", currentTime);
        JsonObject requestJson = RequestHelper.toSortedJson(libraryHashMap);
        List<NameValuePair> nameValuePair = RequestHelper.toNameValuePairs(libraryHashMap);

        ApiClient.postFormToGateway(this, url, nameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    if(responseCode.equals("OK")){
                        hotTags = parseHotTags(response);
                        setupHotTags(hotTags);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("SearchActivity", responseString);
            }
        });
    }
    
    /**
     * Copies each entry of the Result array as a string into hotTags and returns that same list. A
     * missing or non-array Result is logged, and the list comes back unchanged.
     */
    private ArrayList<String> parseHotTags(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("Result");
            int length = jsonArray.length();
            for(int i = 0; i< length; i++){
                hotTags.add(jsonArray.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hotTags;
    }

    /**
     * Moves searchParam to the front of the stored history. The add followed by the remove always
     * leaves the keyword out of the list, wherever it was; a list of exactly ten then drops its
     * tenth entry before the keyword is put first. For example, stored a,b,c with keyword b gives
     * b,a,c. An empty keyword writes nothing.
     */
    private void saveSearchHistory(String searchParam){
        savedHistoryTags.clear();
        if (!searchParam.equals("")) {
            String historyTags = FFApp.getInstance().getDqcPrefs().getSearchHistory();
            savedHistoryTags = AppUtils.splitToList(historyTags);
            if(!savedHistoryTags.contains(searchParam)){
                savedHistoryTags.add(searchParam);
            }
            //若原有搜索记录中包含有这个keyword则删除keyword
            if (savedHistoryTags.contains(searchParam)) {
                savedHistoryTags.remove(searchParam);
            }
            // Only a size of exactly 10 is trimmed, so that list goes back to ten entries once the
            // keyword is prepended.
            if(savedHistoryTags.size() == 10){
                savedHistoryTags.remove(9);
            }
            //当前keyword放到第一位
            historyToSave.clear();
            historyToSave.add(searchParam);
            int length = savedHistoryTags.size();
            for(int i = 0;i < length;i++){
                historyToSave.add(savedHistoryTags.get(i));
            }
            String saveHistoryTag = AppUtils.joinToString(historyToSave);
            FFApp.getInstance().getDqcPrefs().setSearchHistory(saveHistoryTag);
        }

    }

    private void loadHistoryTags(){
        String historyTags = FFApp.getInstance().getDqcPrefs().getSearchHistory();
        this.historyTags.clear();
        this.historyTags = AppUtils.splitToList(historyTags);
        // The no-history hint shows only when the stored string splits into an empty list.
        noHistoryText.setVisibility(this.historyTags.size() > 0 ? View.GONE : View.VISIBLE);
        setupHistoryTags(this.historyTags);
    }

    /**
     * Empties the displayed list and the stored string. historyAdapter must already exist;
     * loadHistoryTags creates it on every resume.
     */
    private void clearHistory(){
        historyTags.clear();
        historyAdapter.notifyDataChanged();
        FFApp.getInstance().getDqcPrefs().setSearchHistory("");
    }


    /**
     * Reports searchType with the keyword and the stored FID, then opens the result screen with
     * the keyword under the searchStyle key. is_book_tag is true only when searchStyle is
     * is_book_tag; every caller here passes keyword, so it is false. This screen finishes so that
     * back skips it.
     */
    private void openSearchResult(String searchStyle,String searchParam,String searchType) {
        Properties prop = new Properties();
        prop.put("KeyWord",searchParam);
        prop.put("FID",FFApp.getInstance().getDqcPrefs().getFid());
        AppUtils.trackEvent(this, searchType, prop);
        Intent resultIntent = new Intent();
        resultIntent.setClass(this, FancySearchResultActivity.class);
        resultIntent.putExtra(searchStyle,searchParam);
        resultIntent.putExtra("is_book_tag",searchStyle.equals("is_book_tag"));
        startActivity(resultIntent);
        finish();
    }

    /**
     * Takes the field's text as the keyword, records it in history and opens the results, tracked
     * as Search-Confirm.
     */
    private void performSearch(){
        searchKeyword = searchEdit.getText().equals("") ? "":searchEdit.getText().toString();
        saveSearchHistory(searchKeyword);
        openSearchResult("keyword",searchKeyword,"Search-Confirm");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_search:
                performSearch();
                break;
            case R.id.clear_history_img:
                clearHistory();
                break;
            case R.id.search_head_back_img:
                finish();
                overridePendingTransition(0, R.anim.abc_fade_out);
                break;


        }
    }
}
