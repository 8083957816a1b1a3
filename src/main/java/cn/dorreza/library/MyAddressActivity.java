/*
 * Edits the user's shipping address. Province, city and district come from the launching intent
 * and are replaced when an area is picked in AddressPickerDialog, while the detail line is typed
 * in by hand. Save checks the input, posts all parts to "User/ModifyAddress" and, on an OK reply,
 * finishes with RESULT_OK. Page tracking brackets the visible period, with trackBeginPage in
 * onResume and trackEndPage in onPause under the same page name.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.ShippingAddressVo;
import cn.dorreza.library.views.controls.AddressPickerDialog;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:我的地址
 */
public class MyAddressActivity extends Activity implements View.OnClickListener {
    /**
     * Shared by trackBeginPage and trackEndPage so both calls refer to the same page.
     */
    private final String pageName = "ModifyAddress";

    /**
     * The area is kept as separate parts, because the display text in areaEdit is a joined string
     * while the request sends each part under its own key.
     */
    private String province;
    private String city;
    private String district;
    private String detailAddress;

    private ImageButton backButton;
    private Button saveButton;
    private EditText areaEdit;
    private EditText detailEdit;

    private AddressPickerDialog areaPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        initViews();
        // Must follow initViews, because it writes into the edit fields found there.
        readIntentExtras();
        initAreaPicker();
    }

    //  初始化所有控件
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.my_address_btn_back);
        backButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.btn_save_address);
        saveButton.setOnClickListener(this);
        areaEdit = (EditText) findViewById(R.id.ed_my_address);
        areaEdit.setOnClickListener(this);
        detailEdit = (EditText) findViewById(R.id.ed_detail_address);  // 详细地址
    }

    // 初始化传入的值
    private void readIntentExtras() {
        province = getIntent().getStringExtra("province");
        city = getIntent().getStringExtra("city");
        district = getIntent().getStringExtra("district");
        detailAddress = getIntent().getStringExtra("detailAddress");

        // The parts are joined with no separator; by Java string concatenation a missing extra
        // appears as the text "null".
        areaEdit.setText(province + city + district);
        detailEdit.setText(detailAddress);
    }

    // 初始化选择地区对话框
    private void initAreaPicker() {
        areaPicker = new AddressPickerDialog(this);
        areaPicker.setAddressListener(new AddressPickerDialog.AddressListener() {
            @Override
            public void onAddressSelected(ShippingAddressVo shippingAddressVo) {
                // A null city or district becomes empty text only for display: province "A" with
                // no city or district shows "A".
                String address =
                        shippingAddressVo.provinceName
                                + (shippingAddressVo.cityName == null ? "" : shippingAddressVo.cityName)
                                + (shippingAddressVo.districtName == null ? "" : shippingAddressVo.districtName);
                areaEdit.setText(address);

                // The raw picker values are stored, including nulls, and are sent unchanged by
                // saveAddress.
                province = shippingAddressVo.provinceName;
                city = shippingAddressVo.cityName;
                district = shippingAddressVo.districtName;
            }
        });
    }

    private void saveAddress() {
        final String url = "User/ModifyAddress";

        String timeStamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> map = new HashMap<>();
        map.put("time", timeStamp);
        // The area parts come from the picker or, if it was never used, from the intent; the
        // detail line is read from its field without trimming.
        map.put("Province", province);
        map.put("City", city);
        map.put("District", district);
        map.put("Address", String.valueOf(detailEdit.getText()));

        JsonObject requestJson = RequestHelper.toJson(map);
        List<NameValuePair> form = RequestHelper.toNameValuePairs(map);

        ApiClient.postFormRaw(this, url, form, requestJson, timeStamp, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                AppUtils.log("MyAddressActivity", responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String code = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");
                    // Only an OK code finishes the screen; any other code shows the server's
                    // message and logs the HTTP status.
                    if (code.equals("OK")) {
                        AppUtils.showToast(MyAddressActivity.this, "地址修改成功");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        AppUtils.showToast(MyAddressActivity.this, message);
                        AppUtils.log("MyAddressActivity", String.valueOf(statusCode));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request is only logged and the screen stays open with no message.
                AppUtils.log("MyAddressActivity", responseString);
            }
        });
    }

    private boolean validateInput() {
        boolean result = false;
        // Checks run in order and only the first failure is shown. The area check uses the display
        // text rather than the stored parts, and a detail line of 51 or more characters is
        // rejected.
        if (String.valueOf(areaEdit.getText()).equals("")) {
            AppUtils.showToast(this, "请选择区域");
        } else if (String.valueOf(detailEdit.getText()).equals("")) {
            AppUtils.showToast(this, "请输入详细地址");
        } else if (detailEdit.getText().length() > 50) {
            AppUtils.showToast(this, "详细地址过长（限50字），请重新输入");
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_address_btn_back:
                finish();
                break;
            case R.id.btn_save_address:
                if (validateInput()) saveAddress();
                break;
            case R.id.ed_my_address:
                // Tapping the area field opens the picker, whose listener updates both the text
                // and the stored parts.
                areaPicker.show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }
}
