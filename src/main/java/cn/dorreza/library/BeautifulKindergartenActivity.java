/*
 * Shows a paged, endlessly scrolling list of kindergartens below a header whose banner image and
 * description come from a JSON string cached in the app's preferences. onCreate first builds the
 * views, then loadKindergartenInfo fills the header, attaches the adapter over the shared
 * kindergartens list and requests page 1. Reaching the list's end calls loadKindergartens(true),
 * which advances pageIndex. Each response is parsed by parseKindergartens into that same list, and
 * the adapter is then notified. A failed load-more steps pageIndex back, so the next attempt asks
 * for the same page again.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.BeautifulKindergarten;
import cn.dorreza.library.views.adapters.KindergartenAdapter2;
import cn.dorreza.library.views.controls.CustomListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：美丽幼园列表页面
 */
public class BeautifulKindergartenActivity extends FragmentActivity
{
    private ImageButton backButton;
    private View headView;
    private SimpleDraweeView headImage;
    private ExpandableTextView descriptionText;
    private CustomListView kindergartenList;
    private KindergartenAdapter2 adapter;
    /**
     * Backing list that the adapter reads directly; it is only changed inside the response
     * callbacks, each followed by a notify call.
     */
    private ArrayList<BeautifulKindergarten> kindergartens = new ArrayList<>();
    /**
     * One-based page number: a fresh load sets it to 1 and each load-more adds 1 before the
     * request is sent.
     */
    private int pageIndex;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beautiful_kindergarten);
        initViews();
        //初始化加载本地的幼园网缓存
        loadKindergartenInfo();
    }

    private void initViews()
    {
        //返回
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        kindergartenList = (CustomListView) findViewById(R.id.lv_beautiful_kindergarten);
        // Inflated without a parent because addHeaderView attaches it to the list below.
        headView = LayoutInflater.from(this).inflate(R.layout.layouy_beautiful_kindergarten_head, null);
        headImage = (SimpleDraweeView) headView.findViewById(R.id.beautiful_kindergarten_head_img);
        descriptionText = (ExpandableTextView) headView.findViewById(R.id.expand_text_view);
        // Pull-to-refresh is turned off, so the only way to fetch more rows is the automatic
        // load-more at the bottom.
        kindergartenList.setCanRefresh(false);
        kindergartenList.setAutoLoadMore(true);
        kindergartenList.setCanLoadMore(true);
        kindergartenList.setOnLoadListener(new CustomListView.OnLoadMoreListener(){
            @Override
            public void onLoadMore()
            {
                loadKindergartens(true);
            }
        });
        kindergartenList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Asks the list's own adapter, so the position already counts the header rows and
                // needs no offset; the headers are not selectable.
                BeautifulKindergarten beautifulKindergarten = (BeautifulKindergarten) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.putExtra("kindergarten_no", beautifulKindergarten.getKindergartenNo());
                intent.setClass(BeautifulKindergartenActivity.this, KindergartenActivity.class);
                startActivity(intent);
            }
        });
        // Added here, before setAdapter is called in loadKindergartenInfo, an order that older
        // ListView versions require for header views.
        kindergartenList.addHeaderView(headView, null, false);
    }

    private void loadKindergartenInfo()
    {
        // If the cached string is not valid JSON, the JSONException is caught and the header stays
        // blank, but the adapter setup and the first request after the try block still run.
        String kindergartenInfo = FFApp.getInstance().getDqcPrefs().getEducationListInfo();
        try{
            JSONObject jsonObject = new JSONObject(kindergartenInfo);
            // optString yields an empty string for a missing key, so the URL is then just the
            // fixed prefix.
            headImage.setImageURI(Uri.parse("http://image.library-app.example/" + jsonObject.optString("ListBannerImage")));
            StringBuilder sbDes = new StringBuilder();
            // The description is stored with '|' separators, which are escaped here because split
            // takes a regex; for example "a|b|c" becomes three lines, "a\nb\nc", with no newline
            // after the last one.
            String[] descriptions = jsonObject.optString("ListDesc").split("\\|");
            int length = descriptions.length;
            for (int i = 0; i < length; i++){
                sbDes.append(descriptions[i]);
                if (i != length - 1){
                    sbDes.append("\n");
                }
            }
            descriptionText.setText(sbDes.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
        adapter = new KindergartenAdapter2(this, kindergartens);
        kindergartenList.setAdapter(adapter);
        // Requests page 1 once the adapter is attached, so the callback's notifyDataSetChanged has
        // an adapter to notify.
        loadKindergartens(false);
    }

    /**
     * Builds the paged request from the timestamp, the page number and a page size of 20, and
     * hands the same map to ApiClient both as a sorted JsonObject and as form pairs.
     */
    private void loadKindergartens(final boolean isNextPage){
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> map = new HashMap<>();
        map.put("time", currentTime);
        if (isNextPage){
            pageIndex++;
        }else {
            pageIndex = 1;
        }
        map.put("PageIndex", String.valueOf(pageIndex));
        map.put("PageSize", String.valueOf(20));

        JsonObject json = RequestHelper.toSortedJson(map);
        List<NameValuePair> kvs = RequestHelper.toNameValuePairs(map);
        ApiClient.postFormToApi(this, "edu/GetEduGroup", kvs, json, currentTime, new JsonResponseHandler(){
            @Override
            public void onSuccess(int rcode, Header[] headers, String response)
            {
                try{
                    JSONObject result = new JSONObject(response);
                    String code = result.optString("Code");
                    String message = result.optString("Message");
                    String res = result.optString("Result");
                    // The list changes only when Code is "OK"; a JSON-null Result reads back from
                    // optString as the text "null", in which case nothing is touched.
                    if (code.equals("OK")){
                        if(!res.equals("null")){
                            // Only a first-page load clears the list, so a load-more appends its
                            // rows to the ones already shown.
                            if (!isNextPage){
                                kindergartens.clear();
                            }
                            JSONArray kindergartenArray = result.getJSONObject("Result").getJSONArray("TValues");
                            int length = kindergartenArray.length();
                            //没有更多数据时隐藏自动加载
                            if (length != 0 && (isNextPage || length >= 20)){
                                kindergartenList.setAutoLoadMoreDisappear(false);
                            }else {
                                kindergartenList.setAutoLoadMoreDisappear(true);
                            }
                            parseKindergartens(result.getJSONObject("Result"));
                            adapter.notifyDataSetChanged();
                        }
                    }else {
                        // On any other code the server's Message is shown, and the load-more
                        // increment is undone so the same page is requested next time.
                        AppUtils.showToast(BeautifulKindergartenActivity.this, message);
                        if (isNextPage){
                            pageIndex--;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // Runs after both the OK and the error branches and after a caught JSONException,
                // so the footer's loading state always ends.
                kindergartenList.finishLoadMore();
            }

            @Override
            public void onFailure(int rcode, Header[] headers, String response, Throwable throwable)
            {
                AppUtils.log("BeautifulKindergartenActivity", response);
                // A failed first page empties the list; a failed load-more keeps the rows shown.
                if (!isNextPage){
                    kindergartens.clear();
                    adapter.notifyDataSetChanged();
                }else {
                    pageIndex--;
                }
                kindergartenList.finishLoadMore();
            }
        });
    }

    /**
     * Appends one model per TValues entry to the shared list and does not clear it; clearing is
     * decided by the caller.
     */
    private void parseKindergartens(JSONObject result){
        try{
            JSONArray array = result.getJSONArray("TValues");
            int length = array.length();
            for (int i = 0; i < length; i++){
                BeautifulKindergarten beautifulKindergarten = new BeautifulKindergarten();
                JSONObject jsonObject = array.getJSONObject(i);
                // Fields are read with opt methods, so missing keys become 0 or an empty string. A
                // non-object array element makes getJSONObject throw, and parsing then stops with
                // the earlier rows kept.
                beautifulKindergarten.setKindergartenNo(jsonObject.optInt("SysNo"));
                beautifulKindergarten.setKindergartenName(jsonObject.optString("Name"));
                beautifulKindergarten.setKindergartenDescription(jsonObject.optString("Discription"));
                beautifulKindergarten.setKindergartenUrl(jsonObject.optString("Url"));
                beautifulKindergarten.setKindergartenLabel(jsonObject.optString("ShortDiscription"));
                kindergartens.add(beautifulKindergarten);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

}
