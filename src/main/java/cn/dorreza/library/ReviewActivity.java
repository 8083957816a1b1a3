/*
 * Shows review questions one page at a time and submits the answers on the last page. The
 * questions arrive as a serialized list in the launching intent. The bottom button moves forward
 * only when the adapter reports the current page answered, and it switches to submit mode on the
 * final page. Submitting posts the collected answers with the test id and a timestamp. Depending
 * on the response Code and the Upgraded and Scored flags, it either opens BenchmarkResultActivity
 * directly or first fetches grades, parses them into a UserTestRecord and passes that along.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.PositionCallback;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.BabyTestRecord;
import cn.dorreza.library.model.Question;
import cn.dorreza.library.model.UserTestRecord;
import cn.dorreza.library.views.adapters.ReviewPagerAdapter;
import cn.dorreza.library.views.controls.NoSlideViewPager;
import cn.dorreza.library.views.controls.ResultDialog;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends Activity implements View.OnClickListener{

    /**
     * Set in onCreate to the newest instance; nothing in this class clears it.
     */
    public static ReviewActivity instance = null;
    private NoSlideViewPager viewPager;
    private ImageButton bottomButton;
    private ImageView closeView;

    private ReviewPagerAdapter adapter;
    private ArrayList<Question> questions;
    /**
     * Optional observer that is told the new index after each forward step; it may be null.
     */
    private PositionCallback nextListener;
    private String testId;

    // the current index of question
    private int currentIndex;
    private UserTestRecord userTestRecord;
    private int questionCount;
    /**
     * Once true, the bottom button submits instead of moving forward; nothing in this class sets
     * it back to false.
     */
    private boolean submitMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        instance = this;
        initViews();
        initData();
    }

    private  void initViews(){
        viewPager = (NoSlideViewPager)findViewById(R.id.review_topic_viewpager);
        bottomButton = (ImageButton)findViewById(R.id.review_bottom);
        closeView = (ImageView)findViewById(R.id.review_close);
        bottomButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    private void initData(){

        // The intent must carry this list, because its size is read right below; the cast is
        // unchecked.
        questions = (ArrayList<Question>)getIntent().getSerializableExtra("questions");
        testId = getIntent().getStringExtra("");
        Logger.log("" + testId);
        adapter = new ReviewPagerAdapter(this, questions);
        viewPager.setAdapter(adapter);
        questionCount = questions.size();
        // With one question the first page is already the last, so the button starts in submit
        // mode; the check in onClick fires only after a move forward.
        if(questionCount == 1){
            switchToSubmitMode();
        }
        // An empty list still gets an adapter, but it also opens a dialog that neither the back
        // key nor a touch outside can dismiss.
        if (questions.size() == 0) {
            ResultDialog dialog = new ResultDialog(this, "", "拉取不到评测题目时，进入评测页面提示“找不到对应的评测，请您稍后再试”");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.review_bottom:
                if (!submitMode) {
                    // Moving forward requires the current page to be answered. For example, with 3
                    // questions the index goes from 0 to 1, then from 1 to 2, which equals
                    // questionCount - 1 and turns on submit mode before the page changes.
                    if(adapter.isCurrentAnswered()){
                        currentIndex++;
                        // last question
                        if(currentIndex == questionCount - 1){
                            switchToSubmitMode();
                        }
                        // The pager is moved only from here, so currentIndex and the page on
                        // screen stay in step.
                        viewPager.setCurrentItem(currentIndex);
                        if (nextListener != null) {
                            nextListener.onPositionChanged(currentIndex);
                        }
                    } else{
                        AppUtils.showToast(this, "");
                    }
                } else {
                    if (adapter.isCurrentAnswered()) {
                        // The final page must also be answered before collectAnswers gathers the
                        // answers into the map to post.
                        submitAnswers(this, adapter.collectAnswers());
                    } else {
                        AppUtils.showToast(this, "");
                    }
                }

                break;
            case R.id.review_close:
                finish();
                break;
        }
    }


    private void switchToSubmitMode(){
        submitMode =true;
        bottomButton.setImageResource(R.drawable.review_submit);
    }

    public void setNextListener(PositionCallback nextListener) {
        this.nextListener = nextListener;
    }


    private void submitAnswers(final Activity context, HashMap<String, String> postAnswer) {
        final String timestamp = String.valueOf(AppUtils.getCurrentTime());
        // Adds the test id and the timestamp to the adapter's map, which is then both sorted into
        // JSON and flattened into form pairs.
        postAnswer.put("", testId);
        postAnswer.put("time", timestamp);
        JsonObject requestJson = RequestHelper.toSortedJson(postAnswer);
        List<NameValuePair> getBookNameValuePair = RequestHelper.toNameValuePairs(postAnswer);
        String url = "Reader/Answer";
        ApiClient.postFormToGateway(this, url, getBookNameValuePair, requestJson, timestamp, new JsonResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            Logger.json(responseString);
                            try {
                                JSONObject responseJson = new JSONObject(responseString);
                                String code = responseJson.getString("Code");
                                String message = responseJson.getString("Message");

                                if (code.equals("")) {
                                    JSONObject result = responseJson.getJSONObject("Result");
                                    boolean upgraded = result.getBoolean("Upgraded");
                                    boolean scored = result.getBoolean("Scored");
                                    String nextLevel = result.getString("CurLevel");
                                    // Upgraded takes priority and fetches grades with the new
                                    // CurLevel; Scored without an upgrade fetches grades with a
                                    // null level; when neither is set, the result screen opens
                                    // directly with 4.
                                    if (upgraded) {
                                        loadTestResult(nextLevel);
                                    } else if (!upgraded && scored) {
                                        loadTestResult(null);
                                    } else {
                                        startActivity(new Intent(ReviewActivity.this, BenchmarkResultActivity.class).putExtra("result", 4));
                                        finish();
                                    }
                                } else if(code.equals("Wrong_Answer")) {
                                    startActivity(new Intent(ReviewActivity.this, BenchmarkResultActivity.class).putExtra("result", 1));
                                } else if(code.equals("RepetitiveOperation")) {
                                    startActivity(new Intent(ReviewActivity.this, BenchmarkResultActivity.class).putExtra("result", 2));
                                    finish();
                                } else {
                                    AppUtils.showToast(context, message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showNetworkError(context);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                                 String responseString, Throwable throwable) {

                        }
                    });
    }


    /**
     * Fetches grades for the id read from the intent; both callbacks dismiss the loading indicator
     * shown here. nextLevel may be null and is passed on unchanged as UnitLevel.
     */
    private void loadTestResult(final String nextLevel){
        RequestHelper.showLoading(this, "正在加载评测结果");
        final String timestamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> postAnswer = new HashMap<>();
        postAnswer.put("time", timestamp);
        postAnswer.put("", getIntent().getStringExtra(""));
        JsonObject requestJson = RequestHelper.toSortedJson(postAnswer);
        List<NameValuePair> getBookNameValuePair = RequestHelper.toNameValuePairs(postAnswer);
        String url = "Reader/GetGrades";
        ApiClient.postFormToGateway(
                this,
                url,
                getBookNameValuePair,
                requestJson,
                timestamp,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        RequestHelper.dismissLoading();
                        Logger.json(responseString);

                        try {
                            JSONObject responseJson = new JSONObject(responseString);
                            // Uses optString, so a missing field does not throw here, unlike the
                            // getString calls in submitAnswers.
                            String code = responseJson.optString("Code");
                            String message = responseJson.optString("Message");

                            if (code.equals("")) {
                                parseTestRecord(responseJson);
                                // A response without a Result object leaves userTestRecord
                                // unassigned by parseTestRecord, so this screen stays open with no
                                // message.
                                if(userTestRecord != null){
                                    startActivity(new Intent(ReviewActivity.this, BenchmarkResultActivity.class)
                                        .putExtra("result", 3)
                                        .putExtra("UserTestRecord", userTestRecord)
                                        .putExtra("UnitLevel", nextLevel)
                                        .putExtra("bookName", getIntent().getStringExtra("bookName"))
                                        .putExtra("", getIntent().getStringExtra("")));
                                    finish();
                                }
                            } else {
                                AppUtils.showToast(ReviewActivity.this, message);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                        RequestHelper.dismissLoading();
                    }
                });
    }

    /**
     * Fills userTestRecord from Result using opt getters, so absent summary and detail fields take
     * the JSON library's defaults. A missing Result throws before the record is assigned; a
     * missing Details throws after it is assigned, leaving it without a detail list. Either way
     * the exception is caught and printed.
     */
    private void parseTestRecord(JSONObject object){
        try {
            JSONObject result = object.getJSONObject("Result");

            userTestRecord = new UserTestRecord();
            userTestRecord.setLevel(result.optString("Level"));
            userTestRecord.setAlreadyTest(result.optInt("AnsweredCount"));
            userTestRecord.setUnTest(result.optInt("UnansweredCount"));
            userTestRecord.setTestDateStart(result.optLong("ActivityStartDate"));
            userTestRecord.setTestDateEnd(result.optLong("ActivityEndDate"));
            userTestRecord.setTestBabyAgeDesc(result.optString("ActivityScopeDesc"));

            JSONArray detailsJsonArray = result.getJSONArray("Details");
            int len = detailsJsonArray.length();
            ArrayList<BabyTestRecord> babyTestRecords = new ArrayList<BabyTestRecord>();
            // Creates one BabyTestRecord per Details entry, in array order.
            for(int j = 0;j < len; j++) {
                JSONObject detailsJson = detailsJsonArray.getJSONObject(j);

                BabyTestRecord babyTestRecord = new BabyTestRecord();
                babyTestRecord.setCategoryNo(detailsJson.optInt("CategorySysNo"));
                babyTestRecord.setCategoryName(detailsJson.optString("CategoryName"));
                babyTestRecord.setPreGoal(detailsJson.optInt(""));
                babyTestRecord.setCurrentScore(detailsJson.optInt("LimitedScore"));
                babyTestRecord.setAverageScore(detailsJson.optDouble("AvgScore"));
                babyTestRecord.setNextGoal(detailsJson.optInt("NextGoal"));
                babyTestRecords.add(babyTestRecord);
            }
            userTestRecord.setBabyTestRecordList(babyTestRecords);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
