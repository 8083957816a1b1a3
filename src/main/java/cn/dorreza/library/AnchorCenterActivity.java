/*
 * Shows a user's profile page for the `Fid` passed in the launching intent. Startup runs as a
 * chain: `loadAnchorInfo` posts to the gateway, and on an OK reply `showAnchorInfo` fills the
 * header. That method then calls `loadStories`, whose reply (success or failure) calls
 * `setupPager` to build the story and reading-shelf tabs. The fetched `anchor`, the derived
 * `memberType` and `kindergartenId`, the full-size `imageUris` and the pager's `fragmentList` are
 * shared fields. The click handlers read them, so they only act meaningfully once the chain has
 * filled them.
 */
package cn.dorreza.library;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Anchor;
import cn.dorreza.library.model.Story;
import cn.dorreza.library.views.ReadFootFragment;
import cn.dorreza.library.views.StoryFragment;
import cn.dorreza.library.views.adapters.ScrollFragmentPagerAdapter;
import cn.dorreza.library.views.controls.HandyTextView;
import cn.dorreza.library.views.controls.NoSlideViewPager;
import cn.dorreza.library.views.controls.ScrollAbleFragment;
import cn.dorreza.library.views.controls.ScrollableLayout;
import cn.dorreza.library.views.controls.TextViewExpandableAnimation;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import cn.dorreza.library.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One `onClick` serves the tab buttons, the kindergarten text, the five photo slots and the
 * title-bar share image.
 */
public class AnchorCenterActivity extends BaseActivity implements OnClickListener {

	private SimpleDraweeView portraitImage;
	private ImageView vipImage1;
	private ImageView vipImage2;
	private ImageView vipImage3;
	private SimpleDraweeView photoImage1;
	private SimpleDraweeView photoImage2;
	private SimpleDraweeView photoImage3;
	private SimpleDraweeView photoImage4;
	private SimpleDraweeView photoImage5;
	private HandyTextView txtPersonalName;
	private HandyTextView txtPersonalIntro;
	private HandyTextView txtKindergarten;
	private Button storyButton;
	private Button readButton;
	private TextView txtCertification;
	private TextView labelLevel;
	private TextViewExpandableAnimation introductionText;//更多按钮
	private LinearLayout indicatorLayout;
	private LinearLayout storyLayout;
	private Anchor anchor;
	private NoSlideViewPager viewPager;
	private ScrollableLayout scrollLayout;
	/**
	 * Set in `showAnchorInfo` from the user's identification ids. It stays 0 until the user info
	 * loads, and both the share text and kindergarten navigation branch on it.
	 */
	private int memberType;
	private ArrayList<Story> storyList;
	/**
	 * -1 means no institution or kindergarten was found; `onClick` only opens the kindergarten
	 * page when this has been replaced.
	 */
	private int kindergartenId = -1; 
	/**
	 * Holds every photo of the user without the suffix, even beyond the five visible slots, and is
	 * passed whole to the photo viewer.
	 */
	private ArrayList<Uri> imageUris = new ArrayList<Uri>();
	/**
	 * Filled only by `setupPager`, in tab order: the story fragment first when stories exist, then
	 * the reading shelf.
	 */
	private final ArrayList<ScrollAbleFragment> fragmentList = new ArrayList<ScrollAbleFragment>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_anchor_center;
	}

	@Override
	protected String getTitleText() {
		// Initial title; `showAnchorInfo` replaces it with the user's nickname followed by the
		// same phrase.
		return "个人主页";
	}
	
	@Override
	protected String getPageName() {
		return "AnchorCenterActivity";
	}	
	
	@Override
	protected void initViewsAndListeners() {
		super.initViewsAndListeners();
		applyTitleBarStyle();
		setupShareButton();
		// Starts the load chain; the pager is only built after a successful user-info reply leads
		// to `loadStories`.
		loadAnchorInfo();
	}
	
	@Override
	protected void findViews() {
		super.findViews();	
		indicatorLayout = (LinearLayout) findViewById(R.id.id_stickynavlayout_indicator);
		storyLayout = (LinearLayout)findViewById(R.id.anchor_story_ll);
		portraitImage = (SimpleDraweeView)findViewById(R.id.img_personal_portraits);
		photoImage1 = (SimpleDraweeView)findViewById(R.id.img_personal_img1);
		photoImage2 = (SimpleDraweeView)findViewById(R.id.img_personal_img2);
		photoImage3 = (SimpleDraweeView)findViewById(R.id.img_personal_img3);
		photoImage4 = (SimpleDraweeView)findViewById(R.id.img_personal_img4);
		photoImage5 = (SimpleDraweeView)findViewById(R.id.img_personal_img5);
		vipImage1 = (ImageView)findViewById(R.id.img_vip1);
		vipImage2 = (ImageView)findViewById(R.id.img_vip2);
		vipImage3 = (ImageView)findViewById(R.id.img_vip3);
		txtPersonalName = (HandyTextView)findViewById(R.id.txt_personal_name);
		txtPersonalIntro = (HandyTextView)findViewById(R.id.txt_personal_intro);
		txtKindergarten = (HandyTextView)findViewById(R.id.txt_personal_kindergarten);
		introductionText = (TextViewExpandableAnimation)findViewById(R.id.txt_personal_introduction);
		labelLevel = (TextView)findViewById(R.id.label_level);
		txtCertification = (TextView)findViewById(R.id.txt_personal_certification);
		storyButton = (Button)findViewById(R.id.anchor_story);
		readButton = (Button)findViewById(R.id.anchor_read);
		viewPager = (NoSlideViewPager)findViewById(R.id.viewpager);
		scrollLayout = (ScrollableLayout)findViewById(R.id.scrollableLayout);
		// These three views are wired here; the photo slots get their listener only when a photo
		// fills them.
		storyButton.setOnClickListener(this);
		readButton.setOnClickListener(this);
		txtKindergarten.setOnClickListener(this);
	}
	
	/**
	 * 设置分享按钮
	 */
	private void setupShareButton() {
		// `rightImage` comes from the base activity, and its clicks arrive in `onClick` under
		// `top_right_img`.
		rightImage.setVisibility(View.VISIBLE);
		rightImage.setImageDrawable(getResources().getDrawable(R.drawable.anchor_share));
		rightImage.setOnClickListener(this);
	}
	
	/**
	 * 初始化ViewPager
	 */
	public void setupPager(ViewPager viewPager, ScrollableLayout mScrollLayout) {
		List<String> titleList = new ArrayList<String>();
		// With stories, the story tab comes first and gets the nickname, portrait, `Fid` and list
		// as arguments, with empty strings if `anchor` is null.
		if (storyList != null && storyList.size() != 0) {
	        StoryFragment mStoryFragment = new StoryFragment();
	        Bundle bundle = new Bundle(); 
	        bundle.putString("anchorNickName", (anchor == null ? "" : anchor.getNickName()));
	        bundle.putString("anchorHeadUrl", (anchor == null ? "" : anchor.getPortrait()));
	        bundle.putString("anchorFancyId", getIntent().getStringExtra("Fid"));
	        bundle.putSerializable("anchorStorys", storyList);
	        mStoryFragment.setArguments(bundle);
	        titleList.add("故事");
			fragmentList.add(mStoryFragment);
        } else {
        	// With no stories, the story section is hidden and the read button is given the
        	// selected look, since the shelf becomes the only tab.
        	storyLayout.setVisibility(View.GONE);
        	readButton.setBackgroundResource(R.drawable.shape_anchor_btn_white);
    		readButton.setTextColor(Color.parseColor("#3a3e40"));
        }
		
        ReadFootFragment mReadFootFragment = new ReadFootFragment();
        fragmentList.add(mReadFootFragment);
        titleList.add("阅读书架");
                    
        indicatorLayout.setVisibility(View.VISIBLE);
        
		
        // `titleList` runs parallel to `fragmentList`. Index 0 is the story tab if stories exist,
        // otherwise the reading shelf, and the scroll container is set to that same first
        // fragment.
        viewPager.setAdapter(new ScrollFragmentPagerAdapter(getSupportFragmentManager(), fragmentList, titleList));
	
        //设置可滚动的控件
        mScrollLayout.getHelper().setContainer(fragmentList.get(0));
		viewPager.setCurrentItem(0);
	}
	
	/**
	 * 加载用户信息
	 */
	private void loadAnchorInfo(){
		// The same timestamp goes into the signed parameters and is also passed separately to the
		// gateway call.
		String time = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> map = new HashMap<String, String>();
        map.put("time", time);
		map.put("Fid", getIntent().getStringExtra("Fid"));
		
		JsonObject jsonObject = RequestHelper.buildJson(map);
		List<NameValuePair> parmas = RequestHelper.buildParams(map);
		ApiClient.postFormToGateway(AnchorCenterActivity.this, "UserHomepage/Get-UserInfo", parmas, jsonObject, time,
				new JsonResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Logger.log(responseString);
						try {
							JSONObject jsonObject = new JSONObject(responseString);
							String code = jsonObject.getString("Code");
							// Any code other than OK leaves `anchor` null and shows nothing, so
							// stories and the pager are never loaded either.
							if(code.equals("OK")){
								anchor = com.alibaba.fastjson.JSON.parseObject(jsonObject.getString("Result"), Anchor.class);
								showAnchorInfo();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Logger.log(responseString);
					}
				});
	}
	
	/**
	 * 加载故事列表
	 */
	private void loadStories(){
		String time = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("time", time);
		map.put("PageIndex", "1");
		// Only the first page of 10 stories is requested; no further pages are fetched here.
		map.put("PageSize", String.valueOf(10));
		map.put("FancyId", getIntent().getStringExtra("Fid"));
		JsonObject json = RequestHelper.buildJson(map);
		
		List<NameValuePair> parmas = RequestHelper.buildParams(map);
		ApiClient.postFormToGateway(AnchorCenterActivity.this, "taleteling/get-list-Recommended-fid", parmas, json, time, 
			new JsonResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					Logger.log(responseString);
					try {
						JSONObject jsonObject = new JSONObject(responseString);
						String code = jsonObject.getString("Code");
						String message = jsonObject.getString("Message");
						
						if (code.equals("OK")) {
							String result = jsonObject.optString("Result");
							// On a non-OK code `storyList` keeps its previous value (null on first
							// load), which makes `setupPager` take the no-story branch.
							storyList = (ArrayList)com.alibaba.fastjson.JSON.parseArray(result, Story.class);
						} else {
							AppUtils.showToast(AnchorCenterActivity.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Placed after the catch, so the pager is built even when the JSON cannot be
					// parsed.
					setupPager(viewPager, scrollLayout);
				}
		
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					// A network failure still builds the pager, falling back to the reading shelf
					// alone when no stories were loaded.
					setupPager(viewPager, scrollLayout);
				}
			});
	}
	
	/**
	 * 显示用户信息
	 */
	private void showAnchorInfo(){
		if(anchor != null){
			titleText.setText(anchor.getNickName()+"的个人主页");
			//绑定姓名
			txtPersonalName.setText(anchor.getNickName());
			//绑定签名
			introductionText.setText(anchor.getPersonalProfile());
			introductionText.setVisibility(View.VISIBLE);
			
			//头像
			portraitImage.setImageURI(AppUtils.getImageUri(anchor.getPortrait()+"/sscc_h200_w200"));
			
			//绑定身份标识
			List<Integer> integers = new ArrayList<Integer>();
			// Gathers the ids of all identification entries; a null list leaves it empty, and
			// `getMemberType` then derives one type from it.
			if (anchor.getIdentification() != null) {
				for (Anchor.IdentificationEntity mIdentificationEntity : anchor.getIdentification()) {
					integers.add(mIdentificationEntity.getId());
				}
			}
			
			int memberType = AppUtils.getMemberType(integers);
			this.memberType = memberType;
			
			// The ids map to badges crosswise: 1 shows `vipImage1`, 2 shows `vipImage3`, 3 shows
			// `vipImage2`; other ids show none.
			for(Integer i : integers){
				if(i == 1)vipImage1.setVisibility(View.VISIBLE);
				if(i == 2)vipImage3.setVisibility(View.VISIBLE);
				if(i == 3)vipImage2.setVisibility(View.VISIBLE);
			}
			
			// Types 8 and above and type 5 get a yellow level label, 6 orange and 7 green, with
			// the certification text hidden. Type 4 shows only the certification text, and any
			// other type hides both. For example, a type of 6 shows the orange label and hides the
			// certification.
			if(memberType >= 8){
				txtCertification.setVisibility(View.GONE);
				labelLevel.setVisibility(View.VISIBLE);
				labelLevel.setBackgroundResource(R.drawable.label_yellow);
			}else if(memberType < 8 && memberType >= 5){
				labelLevel.setVisibility(View.VISIBLE);
				txtCertification.setVisibility(View.GONE);
				switch (memberType) {
				case 5:
					labelLevel.setBackgroundResource(R.drawable.label_yellow);
					break;
				case 6:
					labelLevel.setBackgroundResource(R.drawable.label_orange);
					break;
				case 7:
					labelLevel.setBackgroundResource(R.drawable.label_green);
					break;	
				}
			}else if(memberType == 4){
				labelLevel.setVisibility(View.GONE);;
				txtCertification.setVisibility(View.VISIBLE);
			}else {
				labelLevel.setVisibility(View.GONE);;
				txtCertification.setVisibility(View.GONE);
			}
			labelLevel.setText(AppUtils.getLevelName(memberType));
			
			// Stays null when no source entry exists, which leaves the kindergarten text empty.
			String institutionName = null;
			
			// 绑定机构或者宝宝信息
			if(integers.contains(5)){
				if(anchor.getEduInstitutions() != null && anchor.getEduInstitutions().size() > 0){
					kindergartenId = anchor.getEduInstitutions().get(0).getId();
					institutionName = anchor.getEduInstitutions().get(0).getName();
					
				}
			}else{
				// Without identification id 5, the first kid's kindergarten is used instead, and
				// the name line gains that kid's age.
				if(anchor.getKids() != null && anchor.getKids().size() > 0){
					kindergartenId = anchor.getKids().get(0).getKindergartenId();
					institutionName = anchor.getKids().get(0).getKindergartenName();
					txtPersonalName.setText(anchor.getNickName()+"·宝宝"+anchor.getKids().get(0).getAge()+"岁");
				}
			}
			
			// The intro shows the name of the identification entry whose id equals `memberType`;
			// if several match, the last one wins, and if none match it stays unchanged.
			if (anchor.getIdentification() != null) {
				for (Anchor.IdentificationEntity mIdentificationEntity : anchor.getIdentification()) {
					if (mIdentificationEntity.getId() == memberType) {
						txtPersonalIntro.setText(mIdentificationEntity.getName());
					}
				}
			}
			txtKindergarten.setText(institutionName);
			
			//显示照片
			final List<String> personalPhotos = anchor.getPhotos();
			if(personalPhotos != null){
				// Only the first five photos fill slots, each at the index matching the viewer's
				// start page; each slot becomes visible and clickable only when filled.
				for (int i = 0; i < personalPhotos.size(); i++) {
					switch (i) {
					case 0:
						photoImage1.setVisibility(View.VISIBLE);
						photoImage1.setOnClickListener(this);
						photoImage1.setImageURI(AppUtils.getImageUri(personalPhotos.get(0)+"/sscc_h200_w200"));
						break;
					case 1:
						photoImage2.setVisibility(View.VISIBLE);
						photoImage2.setOnClickListener(this);
						photoImage2.setImageURI(AppUtils.getImageUri(personalPhotos.get(1)+"/sscc_h200_w200"));
						break;
					case 2:
						photoImage3.setVisibility(View.VISIBLE);
						photoImage3.setOnClickListener(this);
						photoImage3.setImageURI(AppUtils.getImageUri(personalPhotos.get(2)+"/sscc_h200_w200"));
						break;
					case 3:
						photoImage4.setVisibility(View.VISIBLE);
						photoImage4.setOnClickListener(this);
						photoImage4.setImageURI(AppUtils.getImageUri(personalPhotos.get(3)+"/sscc_h200_w200"));
						break;
					case 4:
						photoImage5.setVisibility(View.VISIBLE);
						photoImage5.setOnClickListener(this);
						photoImage5.setImageURI(AppUtils.getImageUri(personalPhotos.get(4)+"/sscc_h200_w200"));
						break;
					default:
						break;
					}
				}
				
				// Adds every photo, not just the first five, so the viewer can page past the
				// visible slots.
				for (String imgUir : anchor.getPhotos()) {
					imageUris.add(AppUtils.getImageUri(imgUir));
				}
			}
			// Stories load only after user info has been shown, with or without photos.
			loadStories();
		}
	}

	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//跳转幼儿园页面
		case R.id.txt_personal_kindergarten:		//需要memberType==5时 才跳转到幼儿园
			// Navigates only with a found id and `memberType` 5. It passes the first education
			// institution's id, not `kindergartenId` itself.
			if(kindergartenId != -1 && memberType == 5){
				Intent intent = new Intent();
				intent.putExtra("kindergarten_no", anchor.getEduInstitutions().get(0).getId());
				intent.setClass(this, KindergartenActivity.class);
				startActivity(intent);
			}
			break;
		//查看大图1
		case R.id.img_personal_img1:
			// Slot positions match `imageUris` order, so slot n opens the viewer at page n.
			openPhotoViewer(0);
			break;
		//查看大图2
		case R.id.img_personal_img2:
			openPhotoViewer(1);
			break;
		//查看大图3
		case R.id.img_personal_img3:
			openPhotoViewer(2);
			break;
		//查看大图4
		case R.id.img_personal_img4:
			openPhotoViewer(3);
			break;
		//查看大图5
		case R.id.img_personal_img5:
			openPhotoViewer(4);
			break;
		//故事按钮切换操作
		case R.id.anchor_story:
			trackTab("故事");
			// The story tab is always index 0; switching also moves the scroll container to the
			// shown fragment, and the two buttons swap their white and brown styles.
			viewPager.setCurrentItem(0);
			scrollLayout.getHelper().setContainer(fragmentList.get(0));
			storyButton.setBackgroundResource(R.drawable.shape_anchor_btn_white);
			readButton.setBackgroundResource(R.drawable.shape_anchor_btn_brown);
			storyButton.setTextColor(Color.parseColor("#3a3e40"));
			readButton.setTextColor(Color.WHITE);
			break;
		//阅读书架按钮切换操作
		case R.id.anchor_read:
			trackTab("阅读书架");
			// A single fragment means no story tab, so the shelf sits at index 0 instead of 1.
			if (fragmentList.size() == 1) {
				viewPager.setCurrentItem(0);
				scrollLayout.getHelper().setContainer(fragmentList.get(0));
			} else {
				viewPager.setCurrentItem(1);
				scrollLayout.getHelper().setContainer(fragmentList.get(1));
			}
			
			readButton.setBackgroundResource(R.drawable.shape_anchor_btn_white);
			storyButton.setBackgroundResource(R.drawable.shape_anchor_btn_brown);
			readButton.setTextColor(Color.parseColor("#3a3e40"));
			storyButton.setTextColor(Color.WHITE);
			break;
		case R.id.top_right_img:
			// 分享
			if (anchor == null) {
				// 用户信息尚未加载
				break;
			}
			String shareTitle = "";
			String shareContent = anchor.getPersonalProfile();
			String sharePicUrl = anchor.getPortrait()+"/sscc_h200_w200";
			String shareId = anchor.getFid();

			// Types 5 to 7 use the teacher wording and every other type the plain wording. The
			// title speaks in first person when the profile's nickname equals the stored current
			// user's nickname; otherwise it stays empty only if the other branches set nothing.
			switch (memberType) {
			case 5:
			case 6:
			case 7:
				if (anchor.getNickName().equals(FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName())) {
					shareTitle = "我是" + anchor.getNickName() + "老师,我在童书屋为孩子讲故事，点亮孩子的阅读之光。";
				} else if (anchor.getNickName().equals(FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName()) && AppUtils.isLoggedIn()) {
					// 保持空标题
				} else {
					shareTitle = anchor.getNickName() + "老师在童书屋为孩子讲故事，点亮孩子的阅读之光。";
				}
				break;
			
			default:
				if (anchor.getNickName().equals(FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName())) {
					shareTitle = "我是" + anchor.getNickName() + "，我在童书屋为孩子讲故事，点亮孩子的阅读之光。";
				} else if (anchor.getNickName().equals(FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName()) && AppUtils.isLoggedIn()) {
					// 保持空标题
				} else {
					shareTitle = anchor.getNickName() + "在童书屋为孩子讲故事，点亮孩子的阅读之光。";
				}
				break;
			}
			
			// The share uses the profile text as content, the portrait with the suffix as the
			// picture and the profile's `Fid` as the id.
			WeChatShareManager.getInstance().shareIndexPage(this, shareTitle, shareContent, sharePicUrl, shareId);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the viewer at the given page over all photos, with deletion turned off.
	 */
	private void openPhotoViewer(int pagerIndex) {
		// 查看大图
		Intent imagePagerIntent = new Intent(this, ImagePageActivity.class);
		imagePagerIntent.putExtra("pagerIndex", pagerIndex);
		imagePagerIntent.putExtra("imageList", imageUris);
		imagePagerIntent.putExtra("isDelete", false);
		startActivity(imagePagerIntent);
	}
	
	/**
	 * Logs the tab switch with the current signed-in user's `Fid` from the app's stored
	 * preferences, not the viewed profile's `Fid`.
	 */
	private void trackTab(String name) {
		Properties prop = new Properties();
		prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
		prop.put("TabName",name );
		AppUtils.trackEvent(this, "PersonIndex-Tab", prop);
	}
	
}
