package cn.dorreza.library.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.AccountActivity;
import cn.dorreza.library.BookShelfActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.MyChildActivity;
import cn.dorreza.library.MyQRActivity;
import cn.dorreza.library.MyWalletActivity;
import cn.dorreza.library.NoticeActivity;
import cn.dorreza.library.ReadFootprintActivity;
import cn.dorreza.library.ReviewTabActivity;
import cn.dorreza.library.SettingActivity;
import cn.dorreza.library.UserCommentActivity;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.PopupHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Child;
import cn.dorreza.library.model.UserData;
import cn.dorreza.library.model.UserTestRecord;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FancyUserFragment extends Fragment implements
		View.OnClickListener {
	private SimpleDraweeView avatarView;
	private TextView nameText;
	private RelativeLayout childLayout;
	private TextView childSubText;
	private RelativeLayout noticeLayout;

	private ImageView noticeTip;
	private LinearLayout qrItem;
	private RelativeLayout walletLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout serviceLayout;
	private DataCache loadingDialog;
	private UserData userData;
	private TextView accountText;
	private View footprintItem;
	private final String pageTag = "My";
	private ArrayList<Child> children = new ArrayList<Child>();
	private final String kiddiesUrl = "Family/GetKiddies";
	// Set by MainActivity after a login: the user is reloaded the next time this tab is shown.
	public boolean shouldLoadUser;
	// The reading test record of the selected child, whose level this page shows.
	public UserTestRecord selectedRecord;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.channel_user_center, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.initViews();
		bindClicks();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.trackBeginPage(getActivity(), pageTag);
		if (AppUtils.isLoggedIn()) {
			this.loadUserInfo(getActivity());
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && shouldLoadUser && AppUtils.isLoggedIn()) {
			shouldLoadUser = false;
			this.loadUserInfo(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(getActivity(), pageTag);
	}

	private void initViews() {
		loadingDialog = new DataCache(getActivity());

		footprintItem = getActivity().findViewById(R.id.ll_uesr_center_item4);
		avatarView = (SimpleDraweeView) getActivity()
				.findViewById(R.id.iv_heard);
		nameText = (TextView) getActivity().findViewById(R.id.tv_name);
		childLayout = (RelativeLayout) getActivity().findViewById(
				R.id.layout_my_child);
		childSubText = (TextView) getActivity().findViewById(R.id.layout_my_child_sub);
		noticeLayout = (RelativeLayout) getActivity().findViewById(
				R.id.layout_my_notice);
		noticeTip = (ImageView) getActivity().findViewById(R.id.notice_tip);
		qrItem = (LinearLayout) getActivity().findViewById(
				R.id.ll_uesr_center_item1);
		walletLayout =(RelativeLayout) getActivity().findViewById(
				R.id.rl_user_center_wallet);
		settingLayout = (RelativeLayout) getActivity().findViewById(
				R.id.rl_user_center_setting);
		serviceLayout = (RelativeLayout) getActivity().findViewById(
				R.id.rl_user_center_customer_service);
		accountText = (TextView) getActivity().findViewById(
				R.id.tv_user_account);
	}

	private void bindClicks() {
		avatarView.setOnClickListener(this);
		childLayout.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		qrItem.setOnClickListener(this);
		walletLayout.setOnClickListener(this);
		accountText.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		getActivity().findViewById(R.id.ll_uesr_center_item2)
				.setOnClickListener(this);
		getActivity().findViewById(R.id.ll_uesr_center_item3)
				.setOnClickListener(this);
		footprintItem.setOnClickListener(this);
		getActivity().findViewById(R.id.rl_user_center_order)
				.setOnClickListener(this);
		getActivity().findViewById(R.id.rl_user_center_event)
		.setOnClickListener(this);
		getActivity().findViewById(R.id.layout_my_shopping_cart)
		.setOnClickListener(this);
		getActivity().findViewById(R.id.rl_user_center_customer_service)
		.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Properties prop = new Properties();
		prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());

		switch (v.getId()) {
		case R.id.iv_heard:
		case R.id.tv_user_account:
			trackEvent("Info", prop);
			getActivity().startActivity(
					new Intent(getActivity(), AccountActivity.class));
			break;
		case R.id.layout_my_child:
			trackEvent("MyKiddie", prop);
			Intent child = new Intent(getActivity(), MyChildActivity.class);
			getActivity().startActivity(child);
			break;
		case R.id.ll_uesr_center_item1:
			trackEvent("QR", prop);
			Intent card = new Intent(getActivity(), MyQRActivity.class);
			getActivity().startActivity(card);
			break;
		case R.id.ll_uesr_center_item2:
			trackEvent("BookShelf", prop);
			getActivity().startActivity(
					new Intent(getActivity(), BookShelfActivity.class));
			break;
		case R.id.ll_uesr_center_item3:
			trackEvent("FavouriteAndComment", prop);
			getActivity().startActivity(
					new Intent(getActivity(), UserCommentActivity.class));
			break;
		case R.id.ll_uesr_center_item4:
			getActivity().startActivity(
					new Intent(getActivity(), ReadFootprintActivity.class));
			break;
		case R.id.rl_user_center_wallet:
			trackEvent("Wallet", prop);
			Intent i = new Intent(getActivity(),
					MyWalletActivity.class);
			getActivity().startActivity(i);
			break;
		case R.id.layout_my_notice:
			trackEvent("Message", prop);
			Intent log = new Intent(getActivity(),
					NoticeActivity.class);
			getActivity().startActivity(log);
			break;
		case R.id.rl_user_center_order:
			String url = ApiClient.getMyOrderUrl();
			FFApp.debugEnabled = false;
			openH5(url);
			break;
		case R.id.rl_user_center_event:
			FFApp.crashReportEnabled = false;
			openH5(ApiClient.getMyActivityUrl());
			break;
		case R.id.layout_my_shopping_cart:
			openH5(ApiClient.getCartUrl());
			break;
		case R.id.rl_user_center_customer_service:
			getActivity().startActivity(
					new Intent(getActivity(), ReviewTabActivity.class));
			break;
		case R.id.rl_user_center_setting:
			trackEvent("Setting", prop);
			getActivity()
					.startActivity(
							new Intent(getActivity(), SettingActivity.class));
			break;
		}
	}

	private void openH5(String url) {
		getActivity().startActivity(
				new Intent(getActivity(), MallCommonH5Activity.class)
						.putExtra("url", url));
	}

	private void trackEvent(String eventId, Properties properties) {
		StatService.trackCustomKVEvent(getActivity(), pageTag + "-" + eventId, properties);
	}
	
	/**
	 * Shows the child's reading level in the "my child" row, and the guide layer of this page
	 * once, while its flag is set.
	 */
	public void updateLevelAndGuide(String level) {
		childSubText.setText(level);
		if (FFApp.getInstance().getPreferences().isMineGuideLayerShow()) {
			FFApp.getInstance().getPreferences().setMineGuideLayerShow(false);
			PopupHelper.getInstance().showGuide(getActivity().getWindow().getDecorView(),
					LayoutInflater.from(getActivity()), getResources().getDrawable(R.drawable.mine_guide_one));
		}
	}

	/**
	 * Asks for the number of unread messages and shows the tip on the messages row when there
	 * are any.
	 */
	public void loadUnreadCount() {
		String time = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("time", time);

		JsonObject json = RequestHelper.toSortedJson(param);
		List<NameValuePair> nvps = RequestHelper.toNameValuePairs(param);

		ApiClient.postFormToGateway(getActivity(), "message/unreadcount", nvps, json,
				time, new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject jo = new JSONObject(responseString);
							if (jo.getString("Code").equals("OK") && noticeTip != null) {
								noticeTip.setVisibility(jo.optInt("Result") > 0 ? View.VISIBLE : View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						AppUtils.log("FancyUserFragment", responseString);
					}
				});
	}

	private void loadUserInfo(final Context context){
		String time = String.valueOf(AppUtils.getCurrentTime());
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("time", time);

		JsonObject json = RequestHelper.toSortedJson(param);
		List<NameValuePair> nvps = RequestHelper.toNameValuePairs(param);

		ApiClient.postFormRaw(context, "User/GetUser", nvps, json,
				time, new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						AppUtils.log("FancyUserFragment", responseString);
						
						try {
							userData = new UserData();
							JSONObject jo = new JSONObject(responseString);

							String code = jo.getString("Code");
							String msg = jo.getString("Message");

							if (code.equals("OK")) {
								Gson gson = new Gson();
								userData = gson.fromJson(responseString, userData.getClass());
	
								if (userData != null) {
									nameText.setText(userData.getResult().getNickName());
									avatarView.setImageURI(Uri.parse("http://image.cdn.example/" + userData.getResult().getPortrait()));

									FFApp.getInstance().getDqcPrefs().saveUserProfile(userData.getResult().getNickName(),userData.getResult().getPortrait());
								}
							} else {
								AppUtils.showToast(context, msg);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						AppUtils.log("FancyUserFragment", responseString);
					}
				});
	}
}
