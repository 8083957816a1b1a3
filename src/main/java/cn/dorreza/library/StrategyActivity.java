/*
 * Fetches a book's strategy pages by ISBN and shows them as swipeable pages, each with text and a
 * picture. onCreate reads the "ISBN" extra and calls loadStrategy, which posts the request to the
 * gateway. On success the callback parses the "Result" array into strategyPages, inflates one view
 * per page into pageViews and notifies StrategyPageAdapter, which serves those same views by pager
 * position. A loading overlay covers the pager until a load succeeds; otherwise an error image
 * stays up, and clicking it repeats the request. The back button or swiping out of the pager
 * finishes the activity.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.StrategyPage;
import cn.dorreza.library.views.controls.SwipeViewPager;

import cn.dorreza.library.common.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyActivity extends Activity implements View.OnClickListener,SwipeViewPager.SwipeOutListener {  
	private static final String TAG = "StrategyActivity";

	private SwipeViewPager guidePager; // guidePage view ViewPager
	private StrategyPageAdapter pageAdapter;
	private TextView pageIndicator;
	private ImageView backButton;
	private LinearLayout loadTotalLayout;
	private ImageView loadErrorView;
	private RelativeLayout loadingLayout;

	/**
	 * Parsed pages in response order; parseStrategyResponse only appends to this list, and nothing
	 * in this class clears it.
	 */
	private ArrayList<StrategyPage> strategyPages= new ArrayList<StrategyPage>();
	/**
	 * One inflated view per page, in the same order as strategyPages; the adapter and the page
	 * listener index it by pager position, so its size is the page count.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	/**
	 * Set from the intent in onCreate and reused by the error-image retry in onClick.
	 */
	private String isbn = "";
	@Override	
    protected void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
		 // From KitKat on, the status bar is made translucent so the layout can draw beneath it.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            Window window=getWindow();  
	            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        }
        setContentView(R.layout.activity_strategy);
		// initViews must run before loadStrategy, because loadStrategy changes the visibility of
		// the loading views looked up there.
		initViews();
		bindListeners();
		// A request is only started for a non-empty ISBN.
		isbn = getIntent().getStringExtra("ISBN");
		if (!isbn.equals(""))
			loadStrategy(isbn);
    }

    @Override
	public void onResume() { 
		super.onResume();
		// Page timing for the statistics service starts here and is closed in onPause under the
		// same page name.
		StatService.trackBeginPage(this, "攻略详细页面");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(this, "攻略详细页面");
	}
	
    /**
     * Resets the overlay to its loading state: the spinner is shown and the error image hidden, so
     * a retry from the error image looks the same as the first load.
     */
    private void loadStrategy(String isbn){
    	loadTotalLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadErrorView.setVisibility(View.GONE);
		
		// One timestamp is both a request field and a separate argument to the gateway call, so
		// both describe the same request.
		String currentTime = String.valueOf(AppUtils.getCurrentTime())  ;

		HashMap<String,String> strategyHashMap=new HashMap<String,String>();
		strategyHashMap.put("time", currentTime);
		strategyHashMap.put("BookISBN", String.valueOf(isbn));
		
		// The same two-entry map is sent twice, once as JSON and once as form pairs, so both forms
		// carry the same fields.
		JsonObject requestJson = RequestHelper.toSortedJson(strategyHashMap);
		List<NameValuePair> getStrategyNameValuePair = RequestHelper.toNameValuePairs(strategyHashMap);
		String api = "bookPart/Get/BookISBN";
		ApiClient.postFormToGateway(StrategyActivity.this, api,getStrategyNameValuePair ,requestJson ,currentTime, new JsonResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Stays false when parsing throws or Code is not "OK"; only in those cases is the
				// error image shown below.
				boolean loadSuccess = false;
				try {
					JSONObject response = new JSONObject(responseString);
					String responseCode = response.getString("Code");
					String message = response.getString("Message");
					// An "OK" with an empty Result still counts as success: no page views are
					// built, but the overlay is removed and the pager stays empty.
					if (responseCode.equals("OK")){
						parseStrategyResponse(response);
						if (strategyPages.size()>0){
							showGuidePages(strategyPages);
						} 
						loadSuccess = true;
					} else{
						AppUtils.showToast(StrategyActivity.this, message); 
					}
				} catch(JSONException e) {
					e.printStackTrace();
				} 
				if (!loadSuccess){
					loadingLayout.setVisibility(View.GONE);
					loadErrorView.setVisibility(View.VISIBLE);
				} else{
					loadTotalLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// A transport failure leaves the overlay up but swaps the spinner for the
				// clickable error image.
				AppUtils.log(TAG, responseString);
				loadingLayout.setVisibility(View.GONE);
				loadErrorView.setVisibility(View.VISIBLE);
			}   		

		});

    }
    
	/**
	 * Turns each element of "Result" into a StrategyPage, in array order; PageIndex is stored but
	 * not used to order the pages. optString and optInt fall back to defaults for missing keys. A
	 * missing array or a non-object element throws, and the exception is printed; pages added
	 * before that element stay in the list.
	 */
	private void parseStrategyResponse(JSONObject responseJson){
		try{
			JSONArray strategyJSONArray = responseJson.getJSONArray("Result");
			int hLen = strategyJSONArray.length();
			for (int i = 0; i < hLen; i++) {
				StrategyPage page = new StrategyPage();
				JSONObject value =strategyJSONArray.getJSONObject(i);
				page.setPictureUrl(value.optString("PicPath")); 
				page.setContent(value.optString("Content"));
				page.setPageIndex(value.optInt("PageIndex"));
				strategyPages.add(page);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		} 		
	}
 
	/** 
	 * init UI 
	 */
	private void initViews() {
		loadTotalLayout = (LinearLayout)findViewById(R.id.layout_load_total);
		loadErrorView = (ImageView)findViewById(R.id.layout_load_error);
		loadErrorView.setOnClickListener(this);
		loadingLayout = (RelativeLayout)findViewById(R.id.layout_loading);
		backButton = (ImageView)findViewById(R.id.btn_back);
		guidePager = (SwipeViewPager)findViewById(R.id.guidePages);
		// Registers this activity, whose onSwipeOut finishes it.
		guidePager.setOnSwipeOutListener(this);
		pageAdapter = new StrategyPageAdapter();
		// The adapter is attached while pageViews is empty, so the pager shows nothing until
		// showGuidePages fills the list and notifies it.
		guidePager.setAdapter(pageAdapter);
		guidePager.setOnPageChangeListener(new StrategyPageChangeListener());
		guidePager.setCurrentItem(0);
	}

	/**
	 * 绑定事件监听
	 */
	private void bindListeners(){ 
		backButton.setOnClickListener(this);
	}

	/**
	 * 将攻略的文字以及对应的图片读入list
	 */
	
	private void showGuidePages(ArrayList<StrategyPage> strategyPages) {
		for (int i = 0; i < strategyPages.size(); i++) {
			// Inflated with no parent; the adapter attaches each view to the pager later in
			// instantiateItem.
			View curView = LayoutInflater.from(this).inflate(R.layout.tips_book_info, null);

			TextView tv_tip = (TextView) curView.findViewById(R.id.tv_book_content);
			SimpleDraweeView iv_book = (SimpleDraweeView) curView.findViewById(R.id.guide_read_book_img);
			String strDesc = strategyPages.get(i).getContent();
			tv_tip.setText(strDesc);
			// Lets long text scroll inside its own TextView.
			tv_tip.setMovementMethod(ScrollingMovementMethod.getInstance());
			iv_book.setImageURI(Uri.parse(strategyPages.get(i).getPictureUrl()));
			Logger.log("imageUrl:" + strategyPages.get(i).getPictureUrl());
			pageViews.add(curView);
		}
		// Each page view has its own tv_page indicator; only page 0's is filled here, and the
		// others are filled by onPageSelected. For example, 3 pages gives "1/3  ". The caller only
		// gets here when the list is non-empty.
		pageIndicator = (TextView)pageViews.get(0).findViewById(R.id.tv_page);
		pageIndicator.setText(1+"/"+pageViews.size()+"  ");
		// getCount now reports the new size, so the pager creates the page views.
		pageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSwipeOut() {
		this.finish();
	}

	@Override
	public void onClick(View v) { 
		// The two ifs test the same id independently; at most one can match.
		int id = v.getId(); 
		if (id==R.id.btn_back){
			this.finish();
		} if (id==R.id.layout_load_error){
			if (!isbn.equals(""))
				loadStrategy(isbn);
		}
	}

	/**
	 * 指引页面数据适配器
	 */
	class StrategyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are the View objects themselves, as returned by instantiateItem.
			return arg0 == arg1;
		}
		
		@Override
	    public int getItemPosition(Object object) {
	        // The default result, POSITION_UNCHANGED, keeps pages the pager already holds in place
	        // when the data set is reported changed.
	        return super.getItemPosition(object);
	    }
		
		/**
		 * Detaches the view from the pager. It stays in pageViews, so instantiateItem can add it
		 * again when that position comes back into range.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) { 
             ((ViewPager) container).removeView(pageViews.get(position));
		} 
		
		/**
		 * Attaches the prebuilt view for this position and returns it as the page key that
		 * isViewFromObject compares against.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
	        ((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	/**
	 * 指引页面改监听器
	 */
	class StrategyPageChangeListener implements ViewPager.OnPageChangeListener { 
		@Override
		public void onPageScrollStateChanged(int arg0) { 
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { 
		}

		@Override
		public void onPageSelected(int pageId) { 
			// Updates the indicator inside the selected page's own view with a 1-based position;
			// for example, pageId 2 of 5 pages shows "3/5  ".
			pageIndicator = (TextView)pageViews.get(pageId).findViewById(R.id.tv_page);
			pageIndicator.setText((pageId+ 1)+"/"+pageViews.size()+"  ");
		}
	}

}
