/*
 * Shows the user's account and sends each tapped row to the screen that edits it. loadUser posts
 * User/GetUser on every onResume and on each bind broadcast, and showUser copies the result into
 * the views, the shared photo list and the saved profile prefs. onActivityResult patches the
 * cached user so an edit shows before the next read returns. onClick does nothing until a first
 * read has set user. The receiver registered in initViewsAndListeners is removed in onDestroy, so
 * the two calls stay paired.
 */
package cn.dorreza.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.UserData;
import cn.dorreza.library.views.adapters.AccountPhotoAdapter;

import com.drabeto.borrow.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own account: avatar, nickname, self-introduction, mobile number, password, personal
 * photos and the WeChat binding. Each row opens the screen that edits it; the account is read
 * again (User/GetUser) whenever this screen comes back to the front or a WeChat binding succeeds.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView avatarView;
    private TextView nameText;
    private TextView profileText;
    private TextView mobileText;
    private TextView weChatText;
    private AccountPhotoAdapter photoAdapter;
    /**
     * The same list instance is handed to AccountPhotoAdapter, so showUser refills it in place.
     * Assigning a new list here would leave the adapter drawing the old one.
     */
    private ArrayList<String> photos = new ArrayList<String>();
    /**
     * Holds the last account read or patched here. It is null until the first User/GetUser
     * success, which is what onClick and onActivityResult check before touching it.
     */
    private UserData.ResultEntity user;

    /**
     * onActivityResult uses these codes to know which field the returned extras belong to. The
     * password screen is started without a code because nothing is read back from it.
     */
    private static final int REQUEST_NAME = 1;
    private static final int REQUEST_PROFILE = 2;
    private static final int REQUEST_PHONE = 3;
    private static final int REQUEST_CANCEL_BIND = 4;

    // WeChatBindManager.bindWeChatSelf announces a new binding under this action.
    private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the whole account again rather than using the intent, so the WeChat row shows
            // the server's binding state.
            loadUser();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account;
    }

    @Override
    protected String getTitleText() {
        return "个人资料";
    }

    @Override
    protected String getPageName() {
        return "Account";
    }

    @Override
    protected void initViewsAndListeners() {
        super.initViewsAndListeners();
        avatarView = (SimpleDraweeView) findViewById(R.id.iv_heard);
        nameText = (TextView) findViewById(R.id.layout_my_name_sub);
        profileText = (TextView) findViewById(R.id.layout_my_profile_sub);
        mobileText = (TextView) findViewById(R.id.mobile_txt);
        weChatText = (TextView) findViewById(R.id.layout_my_wechat_sub);
        findViewById(R.id.layout_my_name).setOnClickListener(this);
        findViewById(R.id.layout_my_profile).setOnClickListener(this);
        findViewById(R.id.layout_mobile).setOnClickListener(this);
        findViewById(R.id.layout_my_password).setOnClickListener(this);
        findViewById(R.id.layout_my_photo).setOnClickListener(this);
        findViewById(R.id.layout_my_wechat).setOnClickListener(this);

        RecyclerView photoList = (RecyclerView) findViewById(R.id.layout_my_photo_sub);
        photoList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        photoAdapter = new AccountPhotoAdapter(this, photos);
        photoAdapter.setOnItemClickListener(new AccountPhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                openPhotos();
            }
        });
        photoList.setAdapter(photoAdapter);

        // Registered here and removed in onDestroy. The action string must match the one the
        // binding code broadcasts, or a new binding will not show until the next onResume.
        registerReceiver(bindReceiver, new IntentFilter("cn.dorreza.library.views.AccountActivity"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first show too, since onResume follows creation. It runs again whenever an edit
        // screen closes, so the server's copy replaces the local patch made in onActivityResult.
        loadUser();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bindReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Until the account has been read there is nothing to edit.
        if (user == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.layout_my_name:
                startActivityForResult(new Intent(this, SetNameActivity.class)
                        .putExtra("nick_name", user.getNickName()), REQUEST_NAME);
                break;
            case R.id.layout_my_profile:
                startActivityForResult(new Intent(this, SetNameActivity.class)
                        .putExtra("profile", user.getPersonalProfile())
                        .putExtra("is_set_profile", true), REQUEST_PROFILE);
                break;
            case R.id.layout_mobile:
                startActivityForResult(new Intent(this, ModifyPhoneActivity.class)
                        .putExtra("exist_phone", user.getMobile()), REQUEST_PHONE);
                break;
            case R.id.layout_my_password:
                startActivity(new Intent(this, ChangePSWDActivity.class));
                break;
            case R.id.layout_my_photo:
                openPhotos();
                break;
            case R.id.layout_my_wechat:
                // A binder value of 1 counts as bound, the same test showUser uses for the 已绑定
                // label; any other value takes the bind path.
                if (user.getBinder() == 1) {
                    // Unbinding is confirmed by an SMS code sent to the bound mobile number.
                    startActivityForResult(new Intent(this, BindActivity.class)
                            .putExtra("is_cancel_bind", true)
                            .putExtra("cancel_bind_phone_number", user.getMobile()), REQUEST_CANCEL_BIND);
                } else if (!WeChatShareManager.getInstance().api.isWXAppInstalled()) {
                    AppUtils.showToast(this, "您还未安装微信客户端");
                } else {
                    // A successful binding reaches this screen later through bindReceiver, not
                    // through onActivityResult.
                    WeChatShareManager.getInstance().loginWeChat();
                }
                break;
        }
    }

    /** Shows what an edit screen sends back at once; onResume then reads the account again. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit, or a result that arrives before the first read, leaves the screen as
        // it is.
        if (resultCode != RESULT_OK || user == null) {
            return;
        }
        if (requestCode == REQUEST_NAME) {
            user.setNickName(data.getStringExtra("nick_name"));
        } else if (requestCode == REQUEST_PROFILE) {
            user.setPersonalProfile(data.getStringExtra("profile"));
        } else if (requestCode == REQUEST_PHONE) {
            user.setMobile(data.getStringExtra("new_phone"));
        } else if (requestCode == REQUEST_CANCEL_BIND) {
            // A binder of 0 makes showUser label the row 未绑定, and the next tap starts binding
            // instead of unbinding.
            user.setBinder(0);
        }
        showUser(user);
    }

    private void openPhotos() {
        // Passes a copy, so the photo screen never holds the list that this screen's adapter
        // renders.
        startActivity(new Intent(this, PersonalPhotoActivity.class)
                .putStringArrayListExtra("photo_list", new ArrayList<String>(photos)));
    }

    private void loadUser() {
        // One timestamp goes into the map, and so into both the form pairs and the sorted JSON,
        // and is also passed to the call itself, so all of them describe one request.
        String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("time", time);

        // Both body forms are built from the same map: the form pairs are sent as the body and the
        // sorted JSON goes alongside them.
        JsonObject json = RequestHelper.toSortedJson(param);
        List<NameValuePair> nvps = RequestHelper.toNameValuePairs(param);

        ApiClient.postFormRaw(this, "User/GetUser", nvps, json, time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log("AccountActivity", responseString);
                try {
                    JSONObject jo = new JSONObject(responseString);
                    // Only a Code of OK is parsed into UserData. Any other code shows the server's
                    // Message and leaves the current display untouched.
                    if (jo.getString("Code").equals("OK")) {
                        UserData userData = new Gson().fromJson(responseString, UserData.class);
                        if (userData != null && userData.getResult() != null) {
                            showUser(userData.getResult());
                        }
                    } else {
                        AppUtils.showToast(AccountActivity.this, jo.getString("Message"));
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks Code or Message, is only printed; the
                    // screen keeps what it showed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A network failure is only logged, with no toast; the next onResume tries again.
                AppUtils.log("AccountActivity", responseString);
            }
        });
    }

    private void showUser(UserData.ResultEntity result) {
        // Stored first, so that taps from now on edit the values that are on screen.
        user = result;
        nameText.setText(result.getNickName());
        profileText.setText(result.getPersonalProfile());
        mobileText.setText(result.getMobile());
        weChatText.setText(result.getBinder() == 1 ? "已绑定" : "未绑定");
        // An empty portrait keeps whatever image the view already shows. Otherwise the portrait
        // name is appended to the fixed image host to form the address.
        if (!AppUtils.isEmpty(result.getPortrait())) {
            avatarView.setImageURI(Uri.parse("http://image.cdn.example/" + result.getPortrait()));
        }
        // Cleared before adding, so a user whose photo list is null ends with an empty strip
        // instead of the previous photos.
        photos.clear();
        if (result.getUserPhotos() != null) {
            photos.addAll(result.getUserPhotos());
        }
        photoAdapter.notifyDataSetChanged();
        // Keeps the stored nickname and portrait in step with what was just shown, for other code
        // that reads them from the prefs.
        FFApp.getInstance().getDqcPrefs().saveUserProfile(result.getNickName(), result.getPortrait());
    }
}
