/*
 * Screen for choosing one of three flower options for a teacher and showing how many flowers
 * remain. onCreate finds the views and sets this activity as their click handler, then bindData
 * fills in the teacher from intent extras. It then parses the flower options from a JSON string in
 * the app preferences and starts an asynchronous request for the remaining flower count. The
 * selection is kept only as which of the three check images is visible, and onClick switches it
 * between the three option layouts.
 */
package cn.dorreza.library;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.SendFlower;

import com.facebook.drawee.view.SimpleDraweeView;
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

public class SendFlowerActivity extends FragmentActivity implements View.OnClickListener {

    private SimpleDraweeView teacherHeadImg;
    private TextView teacherNameView;
    private RelativeLayout oneFlowerLayout;
    private SimpleDraweeView oneFlowerImg;
    private TextView oneFlowerNameView;
    private ImageView oneFlowerSelectedImg;
    private RelativeLayout threeFlowerLayout;
    private SimpleDraweeView threeFlowerImg;
    private TextView threeFlowerNameView;
    private ImageView threeFlowerSelectedImg;
    private RelativeLayout eighteenFlowerLayout;
    private SimpleDraweeView eighteenFlowerImg;
    private TextView eighteenFlowerNameView;
    private ImageView eighteenFlowerSelectedImg;
    private TextView sendFlowerButton;
    private TextView leaveFlowerView;
    private TextView collectFlowerView;

    /**
     * Filled by loadFlowerOptions in the order of the preferences array; bindData maps entries 0,
     * 1 and 2 to the three layouts by that order.
     */
    private ArrayList<SendFlower> flowers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_send_flower);
        // hide the window title
        findViewById(android.R.id.title).setVisibility(View.GONE);
        initViews();
        bindData();
    }

    private void initViews() {
        teacherHeadImg = (SimpleDraweeView) findViewById(R.id.teacher_head_img);
        teacherNameView = (TextView) findViewById(R.id.tv_send_flower_teacher_name);
        oneFlowerLayout = (RelativeLayout) findViewById(R.id.rl_one_flower);
        oneFlowerImg = (SimpleDraweeView) findViewById(R.id.one_flower_img);
        oneFlowerNameView = (TextView) findViewById(R.id.tv_one_flower);
        oneFlowerSelectedImg = (ImageView) findViewById(R.id.one_flower_selected_img);
        threeFlowerLayout = (RelativeLayout) findViewById(R.id.rl_three_flower);
        threeFlowerImg = (SimpleDraweeView) findViewById(R.id.three_flower_img);
        threeFlowerNameView = (TextView) findViewById(R.id.tv_three_flower);
        threeFlowerSelectedImg = (ImageView) findViewById(R.id.three_flower_selected_img);
        eighteenFlowerLayout = (RelativeLayout) findViewById(R.id.rl_eighteen_flower);
        eighteenFlowerImg = (SimpleDraweeView) findViewById(R.id.eighteen_flower_img);
        eighteenFlowerNameView = (TextView) findViewById(R.id.tv_eighteen_flower);
        eighteenFlowerSelectedImg = (ImageView) findViewById(R.id.eighteen_flower_selected_img);
        sendFlowerButton = (TextView) findViewById(R.id.tv_send_flower);
        leaveFlowerView = (TextView) findViewById(R.id.tv_leave_flower);
        collectFlowerView = (TextView) findViewById(R.id.tv_collect_flower);

        oneFlowerLayout.setOnClickListener(this);
        threeFlowerLayout.setOnClickListener(this);
        eighteenFlowerLayout.setOnClickListener(this);
        sendFlowerButton.setOnClickListener(this);
        collectFlowerView.setOnClickListener(this);
    }

    /**
     * Works like a radio group: callers pass exactly one true flag, so only one check image shows
     * at a time.
     */
    private void updateFlowerSelection(boolean one, boolean three, boolean eighteen) {
        oneFlowerSelectedImg.setVisibility(one ? View.VISIBLE : View.GONE);
        threeFlowerSelectedImg.setVisibility(three ? View.VISIBLE : View.GONE);
        eighteenFlowerSelectedImg.setVisibility(eighteen ? View.VISIBLE : View.GONE);
    }

    private void bindData() {
        teacherHeadImg.setImageURI(Uri.parse(getIntent().getStringExtra("teacher_head_url")));
        teacherNameView.setText(getIntent().getStringExtra("teacher_head_name"));
        // The options must be parsed before the size check below, because that check reads this
        // list.
        loadFlowerOptions();
        // The first option starts selected whatever the option data holds.
        updateFlowerSelection(true, false, false);
        // The three slots are filled only when at least three options parsed. For example, with
        // two options every slot keeps the image and text from its layout, and entries after the
        // third are never shown. Slots follow list position, not FlowerIndex.
        if (flowers.size() >= 3) {
            oneFlowerImg.setImageURI(Uri.parse(flowers.get(0).getFlowerImageUrl()));
            oneFlowerNameView.setText(flowers.get(0).getFlowerName());
            threeFlowerImg.setImageURI(Uri.parse(flowers.get(1).getFlowerImageUrl()));
            threeFlowerNameView.setText(flowers.get(1).getFlowerName());
            eighteenFlowerImg.setImageURI(Uri.parse(flowers.get(2).getFlowerImageUrl()));
            eighteenFlowerNameView.setText(flowers.get(2).getFlowerName());
        }
        // Runs last and returns at once; the remaining-count label updates only when the response
        // arrives.
        loadLeaveFlowers();
    }

    private void loadFlowerOptions() {
        // Clearing first means a second call replaces the options instead of adding to them.
        flowers.clear();
        try {
            JSONObject settingJson = new JSONObject(FFApp.getInstance().getDqcPrefs().getSendFlowerOption());
            // getJSONArray throws when the key is missing. The catch below then leaves whatever
            // was added before the failure, so the list is empty if parsing fails before the loop.
            JSONArray jsonArray = settingJson.getJSONArray("SendFlowerOption");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                SendFlower sendFlower = new SendFlower();
                JSONObject item = jsonArray.optJSONObject(i);
                // The opt getters fall back to 0 or an empty string for a missing field, so a
                // partial entry is still added.
                sendFlower.setFlowerIndex(item.optInt("FlowerIndex"));
                sendFlower.setFlowerImageUrl(item.optString("FlowerImage"));
                sendFlower.setFlowerName(item.optString("FlowerName"));
                sendFlower.setFlowerSkuCode(item.optString("SkuCode"));
                sendFlower.setFlowerNumber(item.optInt("SKUQty"));
                flowers.add(sendFlower);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadLeaveFlowers() {
        // The same timestamp string is sent as the "time" field and passed separately to the
        // client call.
        String timespan = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("time", timespan);
        // The sorted JSON and the form pairs are both built from the same one-entry map, so they
        // carry the same data.
        JsonObject requestJson = RequestHelper.toSortedJson(data);
        List<NameValuePair> formData = RequestHelper.toNameValuePairs(data);
        ApiClient.postFormToServiceUrl(SendFlowerActivity.this, "flower/n/balance", formData, requestJson, timespan, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("Code");
                    String message = jsonObject.optString("Message");
                    String result = jsonObject.optString("Result");
                    // Only a "Code" of "OK" counts as success; any other code shows the server's
                    // Message as a toast.
                    if (code.equals("OK")) {
                        // Wraps the raw Result string in the fixed prefix and suffix; for a Result
                        // of "12" the label shows the prefix, then 12, then the suffix.
                        String leaveFlowerText = new StringBuilder().append("剩余").append(result).append("朵花").toString();
                        leaveFlowerView.setText(leaveFlowerText);
                    } else {
                        AppUtils.showToast(SendFlowerActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                // A failed request is only logged, and the label keeps its layout text.
                AppUtils.logError("SendFlowerActivity", response);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the three option layouts change the selection; clicks from any other view match the
        // default case and change nothing.
        switch (v.getId()) {
            case R.id.rl_one_flower:
                updateFlowerSelection(true, false, false);
                break;
            case R.id.rl_three_flower:
                updateFlowerSelection(false, true, false);
                break;
            case R.id.rl_eighteen_flower:
                updateFlowerSelection(false, false, true);
                break;
            default:
                break;
        }
    }
}
