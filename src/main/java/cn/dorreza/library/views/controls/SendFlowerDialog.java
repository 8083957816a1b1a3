/*
 * Shows a non-cancelable dialog in which the user picks one of three flower gift options for a
 * teacher and sends that many flowers through the server. The constructor sets the layout, stores
 * the teacher data, looks up views and then fills them: options come synchronously from a JSON
 * string in preferences, the balance arrives later from a request. The chosen option lives only in
 * the visibility of three check-mark images. Sending compares the option's count with the balance,
 * then opens the result activity with a shortage message or posts a give request that opens it on
 * success.
 */
package cn.dorreza.library.views.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.SendFlowerMessageActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.SendFlower;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFlowerDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private SimpleDraweeView teacherHead;
    private TextView teacherNameText;

    private RelativeLayout oneFlowerLayout;
    private SimpleDraweeView oneFlowerImage;
    private TextView oneFlowerText;

    /**
     * The three *Selected images double as the selection state; onClick reads their visibility to
     * decide which option to send.
     */
    private ImageView oneFlowerSelected;

    private RelativeLayout threeFlowerLayout;
    private SimpleDraweeView threeFlowerImage;
    private TextView threeFlowerText;

    private ImageView threeFlowerSelected;

    private RelativeLayout eighteenFlowerLayout;
    private SimpleDraweeView eighteenFlowerImage;
    private TextView eighteenFlowerText;

    private ImageView eighteenFlowerSelected;

    private TextView sendButton;

    private TextView leaveFlowerText;
    private TextView collectFlowerText;

    private String teacherHeadUrl;
    private String teacherName;
    private String teacherFancyId;

    /**
     * Stays 0 until the balance reply arrives, so a send pressed before then fails the balance
     * check for any option that costs at least one flower.
     */
    private int flowerBalance;

    /**
     * Indices 0, 1 and 2 map to the one, three and eighteen slots; the list order comes straight
     * from the stored JSON array.
     */
    private ArrayList<SendFlower> sendFlowers = new ArrayList<>();

    public SendFlowerDialog(Context context, String teacherHeadUrl,
                            String teacherName, String teacherFancyId) {
        super(context, R.style.dialog);

        // Order matters: the content view must be set before initViews looks views up, and the
        // arguments must be saved before bindData reads them.
        initWindow(context);
        saveArguments(context, teacherHeadUrl, teacherName, teacherFancyId);
        initViews();
        bindData();
    }

    private void initWindow(Context context) {
        // With cancelable false the back key does not close the dialog; it closes only through the
        // send button's dismiss.
        setCancelable(false);
        setContentView(R.layout.layout_send_flower);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Width is 80% of the screen width, truncated, e.g. 1080 px wide gives 864 px.
        lp.width = (int) (0.8 * outMetrics.widthPixels);
    }

    private void saveArguments(Context context, String teacherHeadUrl, String teacherName,
                               String teacherFancyId) {
        this.context = context;
        this.teacherHeadUrl = teacherHeadUrl;
        this.teacherName = teacherName;
        this.teacherFancyId = teacherFancyId;
    }

    private void initViews() {
        teacherHead = (SimpleDraweeView) findViewById(R.id.teacher_head_img);
        teacherNameText = (TextView) findViewById(R.id.tv_send_flower_teacher_name);

        oneFlowerLayout = (RelativeLayout) findViewById(R.id.rl_one_flower);
        oneFlowerImage = (SimpleDraweeView) findViewById(R.id.one_flower_img);
        oneFlowerText = (TextView) findViewById(R.id.tv_one_flower);

        oneFlowerSelected = (ImageView) findViewById(R.id.one_flower_selected_img);

        threeFlowerLayout = (RelativeLayout) findViewById(R.id.rl_three_flower);
        threeFlowerImage = (SimpleDraweeView) findViewById(R.id.three_flower_img);
        threeFlowerText = (TextView) findViewById(R.id.tv_three_flower);

        threeFlowerSelected = (ImageView) findViewById(R.id.three_flower_selected_img);

        eighteenFlowerLayout = (RelativeLayout) findViewById(R.id.rl_eighteen_flower);
        eighteenFlowerImage = (SimpleDraweeView) findViewById(R.id.eighteen_flower_img);
        eighteenFlowerText = (TextView) findViewById(R.id.tv_eighteen_flower);

        eighteenFlowerSelected = (ImageView) findViewById(R.id.eighteen_flower_selected_img);

        sendButton = (TextView) findViewById(R.id.tv_send_flower);

        leaveFlowerText = (TextView) findViewById(R.id.tv_leave_flower);
        collectFlowerText = (TextView) findViewById(R.id.tv_collect_flower);

        // The check-mark images themselves get no listener; taps go through the surrounding
        // layouts, the send button and the collect text.
        oneFlowerLayout.setOnClickListener(this);
        threeFlowerLayout.setOnClickListener(this);
        eighteenFlowerLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        collectFlowerText.setOnClickListener(this);
    }

    /**
     * Each call site passes exactly one true, keeping a single visible check mark.
     */
    private void updateSelection(boolean oneFlowerSelected, boolean threeFlowerSelected,
                                 boolean eighteenFlowerSelected) {
        this.oneFlowerSelected.setVisibility(
                oneFlowerSelected ? View.VISIBLE : View.GONE );
        this.threeFlowerSelected.setVisibility(
                threeFlowerSelected ? View.VISIBLE : View.GONE );
        this.eighteenFlowerSelected.setVisibility(
                eighteenFlowerSelected ? View.VISIBLE : View.GONE);
    }

    private void bindData() {
        teacherHead.setImageURI(Uri.parse(teacherHeadUrl));
        teacherNameText.setText(teacherName);

        loadFlowerOptions();

        // The first option is preselected so a send always has a choice.
        updateSelection(true, false, false);

        // The option images and names are filled only when at least three options were parsed;
        // with fewer the layout's own content stays.
        if (sendFlowers.size() >= 3) {
            oneFlowerImage.setImageURI(Uri.parse(sendFlowers.get(0).getFlowerImageUrl()));
            oneFlowerText.setText(sendFlowers.get(0).getFlowerName());

            threeFlowerImage.setImageURI(Uri.parse(sendFlowers.get(1).getFlowerImageUrl()));
            threeFlowerText.setText(sendFlowers.get(1).getFlowerName());

            eighteenFlowerImage.setImageURI(Uri.parse(sendFlowers.get(2).getFlowerImageUrl()));
            eighteenFlowerText.setText(sendFlowers.get(2).getFlowerName());
        }
        // Runs last and asynchronously; the dialog can be used before the balance text is set.
        loadBalance();
    }

    private void loadFlowerOptions() {
        // Cleared first so a second load does not append duplicates.
        sendFlowers.clear();
        try {
            JSONObject homeJson = new JSONObject(FFApp.getInstance()
                    .getDqcPrefs().getSendFlowerOption());
            JSONArray optionArray = homeJson.optJSONArray("SendFlowerOption");
            // A missing or non-array "SendFlowerOption" gives zero options rather than an error.
            int length = optionArray == null ? 0 : optionArray.length();
            for (int i = 0; i < length; i++) {
                SendFlower sendFlower = new SendFlower();
                JSONObject optionJson = optionArray.optJSONObject(i);
                // The opt getters fall back to 0 or an empty string for missing keys, so an option
                // without "SKUQty" costs 0 flowers.
                sendFlower.setFlowerIndex(optionJson.optInt("FlowerIndex"));
                sendFlower.setFlowerImageUrl(optionJson.optString("FlowerImage"));
                sendFlower.setFlowerName(optionJson.optString("FlowerName"));
                sendFlower.setFlowerSkuCode(optionJson.optString("SkuCode"));
                sendFlower.setFlowerNumber(optionJson.optInt("SKUQty"));
                sendFlowers.add(sendFlower);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void trySendFlower(int position) {
        // Out-of-range positions, e.g. the third option when only two were loaded, do nothing.
        if (position >= sendFlowers.size()) {
            return;
        }
        int flowerNumber = sendFlowers.get(position).getFlowerNumber();
        // Example: the third option needs 18 flowers and the balance is 5, so the shortage page
        // opens and no request is sent.
        if (flowerNumber > flowerBalance) {
            openResultPage("您的花不足\n请去收集", false);

        } else {
            // 送花
            giveFlowers(teacherFancyId, flowerNumber);
        }
    }

    private void openResultPage(String message, boolean isSuccess) {
        // Both outcomes use the same activity; only the success flag and message text differ.
        Intent intent = new Intent();
        intent.putExtra("is_send_flower_success", isSuccess);
        intent.putExtra("send_flower_message", message);
        intent.setClass(context, SendFlowerMessageActivity.class);
        context.startActivity(intent);
    }

    private void loadBalance() {
        // The same time string goes into the signed parameters and into the separate time argument
        // of the request.
        String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("time", time);
        // The JSON body and the form pairs are built from one map, so both carry the same values.
        com.google.gson.JsonObject jsonParams = RequestHelper.toSortedJson(requestParams);
        List<NameValuePair> signParams = RequestHelper.toNameValuePairs(requestParams);
        ApiClient.postFormToServiceUrl(context, "flower/n/balance", signParams,
                jsonParams, time, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {

                        try {
                            JSONObject json = new JSONObject(responseString);

                            String code = json.optString("Code");
                            String message = json.optString("Message");

                            // Read before the code check, so a non-OK reply still overwrites the
                            // balance, with 0 if "Result" is absent.
                            flowerBalance = json.optInt("Result");

                            if (code.equals("OK")) {
                                String leaveFlowerFormat = "剩余" + flowerBalance + "朵花";
                                leaveFlowerText.setText(leaveFlowerFormat);
                            } else {
                                // On a non-OK code the balance text keeps its old content and the
                                // server message is shown instead.
                                AppUtils.showToast(context, message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failed request only logs, leaving flowerBalance at its previous value.
                        AppUtils.logError("SendFlowerDialog", responseString);
                    }
                });
    }

    private void giveFlowers(String toFid, int number) {
        final String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("time", time);
        requestParams.put("ToUser", toFid);
        // Count is the option's flower number as text; ToUser is the teacher id passed in from
        // trySendFlower.
        requestParams.put("Count", String.valueOf(number));

        com.google.gson.JsonObject jParams = RequestHelper.toSortedJson(requestParams);
        List<NameValuePair> params = RequestHelper.toNameValuePairs(requestParams);

        ApiClient.postFormToServiceUrl(context, "flower/give", params, jParams, time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString);
                    String code = json.optString("Code");
                    String message = json.optString("Message");

                    // Success opens the result page; the local flowerBalance is not lowered here,
                    // so a later dialog must reload it.
                    if (code.equals("OK")) {
                        String results = "对方已收到您的花\n感谢您的慷慨赞赏";
                        openResultPage(results, true);

                    } else {
                        AppUtils.showToast(context, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed transport is only logged; the user sees no message because the dialog
                // is already dismissed.
                AppUtils.logError("SendFlowerDialog", responseString);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_one_flower:
                updateSelection(true, false, false);
                break;

            case R.id.rl_three_flower:
                updateSelection(false, true, false);
                break;

            case R.id.rl_eighteen_flower:
                updateSelection(false, false, true);
                break;

            case R.id.tv_send_flower:
                trackEvent("SendFlower-Confirm", false);

                // Checks the check marks in slot order and sends the first visible one; since only
                // one is visible at a time, this picks the current selection.
                if (oneFlowerSelected.getVisibility() == View.VISIBLE) {
                    trySendFlower(0);

                } else if (threeFlowerSelected.getVisibility() == View.VISIBLE) {
                    trySendFlower(1);

                } else if (eighteenFlowerSelected.getVisibility() == View.VISIBLE) {
                    trySendFlower(2);
                }
                // Dismisses at once, whatever the outcome; the give request keeps running and its
                // callbacks use the saved context to show results.
                this.dismiss();
                break;

            case R.id.tv_collect_flower:
                trackEvent("SendFlower-Collect", true);
                // Collecting leaves the dialog open, unlike sending.
                AppUtils.openUrl(context, ApiClient.getFundUrl("w/Integral/ExchangeFlowers"));
                break;

            default:
                break;
        }
    }

    private void trackEvent(String eventName, boolean isCollect) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        // The teacher's name and id are added only for the confirm event; the collect event
        // carries just the user's FID.
        if (!isCollect) {
            prop.put("AudioAuthorNickName", teacherName);
            prop.put("AudioAuthorFID", teacherFancyId);
        }
        AppUtils.trackEvent(context, eventName, prop);
    }

}
