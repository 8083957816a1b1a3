/*
 * Shows the user's audio recordings in two tabs: the first pages through recordings published to
 * the gateway, and the second lists recordings stored on the device. Server pages are parsed into
 * ownAudios and local rows come from AudioBookDao into localAudios, and each list backs its own
 * MyAudioAdapter. findViews starts the page-1 server load and rebuilds the local list; it runs
 * from initViews and again from onNewIntent, so both tabs refresh when the activity is brought
 * back. findViews needs ownListView, ownAdapter and localListView to have been set by
 * initTabLayouts and initData. Tapping a row in either tab opens RecordAudioPlayActivity with that
 * recording's details as extras.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.AudioBookService;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.database.AudioBookDao;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.AudioBook;
import cn.dorreza.library.views.adapters.MyAudioAdapter;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAudioActivity extends BaseTabActivity {
	private PullToRefreshListView ownListView; 
	private PullToRefreshListView localListView; 
	private MyAudioAdapter ownAdapter;
	private MyAudioAdapter localAdapter;
	/**
	 * Backs ownAdapter. parseAudioList appends server rows here, and a pull-down load clears it
	 * first, so it holds every page loaded since the last refresh.
	 */
	private ArrayList<AudioBook> ownAudios = new ArrayList<AudioBook>();
	/**
	 * Backs localAdapter. bindListeners points this field at the DAO's list, and the adapter built
	 * right after it uses that new list.
	 */
	private ArrayList<AudioBook> localAudios = new ArrayList<AudioBook>();
	/**
	 * One-based page number of the last published-audio request. A refresh resets it to 1 and a
	 * pull-up adds one, before the request is sent, so it moves even when the request fails.
	 */
	private int	pageIndex;
	
	@Override
	protected String getPageName(){
		return "我的录音";
	}
	
	@Override
	protected String getTitleText() {
		return "我的录音";
	}
	
	@Override
	protected String getFirstTabText() {
		return "已发布录音";
	}

	@Override
	protected String getSecondTabText() {
		return "本地录音";
	}

	@Override
	protected int getFirstTabLayoutId() {
		// Both tabs use the same layout, and each lookup goes through its own tab view, so the two
		// pull_refresh_list ids resolve to different widgets.
		return R.layout.channel_bookshelf_borrowing;
	}

	@Override
	protected int getSecondTabLayoutId() {
		return R.layout.channel_bookshelf_borrowing;
	}

	@Override
	protected void initViews() {
		super.initViews();
		// The base class's back button is reused as a record button: it gets a recording icon and
		// opens AddIllustratedActivity with record_audio_flag set instead of going back.
		backButton.setImageResource(R.drawable.recording);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 调用图片录音
				Intent intent = new Intent();
				intent.putExtra("record_audio_flag", true);
				intent.setClass(MyAudioActivity.this, AddIllustratedActivity.class);
				startActivity(intent);
			}
		});
		findViews();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		findViews();
	}

	@Override
	protected void initTabLayouts() {
		
		ownListView = (PullToRefreshListView)firstTabView.findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which asks for the next page;
		// the two map to loadPublishedAudios(false) and loadPublishedAudios(true).
		ownListView.setMode(PullToRefreshBase.Mode.BOTH);
		ListView actualListView = ownListView.getRefreshableView();
		actualListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		ownListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						loadPublishedAudios(false);
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						loadPublishedAudios(true);
					}
				});
		ownListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// The item is read from the adapter the click came from, so the position
						// matches the rows the widget actually shows.
						AudioBook audioBook = (AudioBook) parent.getAdapter().getItem(position);
						openAudioPlayer(audioBook, false);
					}
				});

		ownAdapter = new MyAudioAdapter(this, ownAudios, true);
		ownAdapter.setAudioListener(new MyAudioAdapter.AudioActionListener(){
			
			@Override
			public void onPublish(AudioBook audioBook) {
				
			}

			@Override
			public void onDelete(AudioBook audioBook) {
				AppUtils.showToast(MyAudioActivity.this, "删除已发布录音成功");
				ownAudios.remove(audioBook);
				ownAdapter.notifyDataSetChanged();
			}
			
		});
		actualListView.setAdapter(ownAdapter);
	}

	@Override
	protected void initData() {

		localListView = (PullToRefreshListView)secondTabView.findViewById(R.id.pull_refresh_list);
		// The local tab is filled from the database in a single pass, so pull gestures are turned
		// off.
		localListView.setMode(PullToRefreshBase.Mode.DISABLED);
		localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AudioBook audioBook = (AudioBook) parent.getAdapter().getItem(position);
						openAudioPlayer(audioBook, true);
					}
				});
	}
	

    @Override
    public void onSwipeOut() {
        finish();
    }
	
	/**
	 * Loads page 1 of published audios and then rebuilds the local tab; it does no view lookup
	 * despite its name.
	 */
	public void findViews() {
		loadPublishedAudios(false);
		bindListeners();
	}
	
	/**
	 * Builds the player intent. A local recording passes its first stored path unchanged, while a
	 * published one gets the media host put in front of its first relative path. Both cases read
	 * only the first entry of the URL list.
	 */
	private void openAudioPlayer(AudioBook audioBook, boolean isLocalAudio){
		Intent strategyAudioIntent = new Intent();
		strategyAudioIntent.putExtra("is_local_audio", isLocalAudio);
		strategyAudioIntent.putExtra("audio_no", audioBook.getAudioNo());
		strategyAudioIntent.putExtra("audio_title", audioBook.getAudioTitle());
		strategyAudioIntent.putExtra("audio_book_img_url", audioBook.getAudioBookImg());
		strategyAudioIntent.putExtra("record_book_audio_url", isLocalAudio ? audioBook.getAudioUrlList().get(0) : "http://media.example/" + audioBook.getAudioUrlList().get(0));
		strategyAudioIntent.putExtra("record_book_total_time", audioBook.getAudioTime());
		strategyAudioIntent.putExtra("book_name", audioBook.getBookName());
		strategyAudioIntent.setClass(MyAudioActivity.this, RecordAudioPlayActivity.class);
		MyAudioActivity.this.startActivity(strategyAudioIntent);
        // Fades the player in instead of using the default transition; 0 means this screen gets no
        // exit animation.
        overridePendingTransition(R.anim.abc_fade_in, 0);
	}
	
	
	/**
	 * With getMore false it asks for page 1 and clears ownAudios on success; with true it asks for
	 * the next page and appends. Example: after a refresh and two pull-ups, pageIndex is 3 and the
	 * request carries PageIndex 3 with PageSize 10.
	 */
	private void loadPublishedAudios(boolean getMore){
		// The same timestamp goes into params and is also passed as its own argument to
		// postFormToGateway, so both carry one value.
		final String timeString = String.valueOf(AppUtils.getCurrentTime());
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("time", timeString);
		pageIndex = (getMore) ? (pageIndex + 1) : 1;
		params.put("PageIndex", String.valueOf(pageIndex));
		params.put("PageSize", String.valueOf(10));

		// The same params are built in two forms, a sorted JSON object and form pairs, and both go
		// to the gateway call.
		JsonObject jsonObject = RequestHelper
				.toSortedJson(params);

		List<NameValuePair> nameValuePairs = RequestHelper
				.toNameValuePairs(params);

		String url= "taleteling/get-my-list";
		ApiClient.postFormToGateway(this, url, nameValuePairs, jsonObject,
				timeString, new JsonResponseHandler() {

			@Override
			public void onSuccess(int statusCode,
											   Header[] headers, String responseString) {
				Logger.json(responseString);

				try {
					// Ends the pull animation before parsing, so the spinner stops even when the
					// JSON is malformed and the catch runs.
					ownListView.onRefreshComplete();
					JSONObject response = new JSONObject(responseString);
					String responseCode = response.getString("Code");
					String message = response.getString("Message");
					JSONObject result = response.getJSONObject("Result");
					// Rows are used only when Code is OK; otherwise the server's Message is shown
					// as a toast and the list stays unchanged.
					if(responseCode.equals("OK") && !result.toString().equals("null")){
						if(!getMore) {
							// The list is cleared only after a good response, so a failed refresh
							// keeps the old rows on screen.
							ownAudios.clear();
						}
						parseAudioList(response.getJSONObject("Result"));
						ownAdapter.notifyDataSetChanged();
					}else{
						AppUtils.showToast(MyAudioActivity.this, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode,
											   Header[] headers, String responseString,
											   Throwable throwable) {
				AppUtils.log("MyAudioActivity", responseString);
				// Only stops the spinner; pageIndex was already moved when the request was built.
				ownListView.onRefreshComplete();
			}
		});
	}
	
	
	// 绑定本地已录制好的列表
	private void bindListeners() {
		
		// clear() empties the old list object, which the previous localAdapter still holds, and
		// the next lines point the field at a fresh DAO result.
		localAudios.clear();
		AudioBookDao audioBookDao = AudioBookDao.getInstance(this);
		localAudios = audioBookDao.queryAll();

		int len = localAudios.size();
		for(int i = 0; i < len; i++){
			List<String> audioUrls = localAudios.get(i).getAudioUrlList();
			// Entries with no URL, or whose first file is gone from storage, are dropped.
			// Example: for [A, B, C] with B's file missing, B is removed and len drops
			// from 3 to 2. i then steps back so that C, now in slot 1, is still checked.
			if(audioUrls.size() == 0 || !fileExists(audioUrls.get(0))){
				localAudios.remove(i);
				len--;
				// the next entry has moved into slot i
				i--;
			}
		}
		
		// A new adapter is made on each call because localAudios is a new list object each time.
		localAdapter = new MyAudioAdapter(this, localAudios, false);
		localAdapter.setAudioListener(new MyAudioAdapter.AudioActionListener(){
			
			@Override
			public void onPublish(AudioBook audioBook) {
				// 切换tab页到已发布
				viewPager.setCurrentItem(0);
				loadPublishedAudios(false);
				deleteLocalAudio(audioBook);
				AppUtils.showToast(MyAudioActivity.this, "上传录音成功");
			}

			@Override
			public void onDelete(AudioBook audioBook) {
				deleteLocalAudio(audioBook);
				AppUtils.showToast(MyAudioActivity.this, "删除本地录音成功");
			}
			
		});
		localListView.setAdapter(localAdapter);
	}
	
	private void deleteLocalAudio(final AudioBook audioBook){
		// The listener is registered on the shared AudioBookService before the delete request, so
		// the service's onDeleteSuccess callback updates this screen's list.
		AudioBookService.getInstance().setListener(new AudioBookService.AudioBookListener() {
			
			@Override
			public void onUploadSuccess() {
			}
			
			@Override
			public void onDeleteSuccess(AudioBook aBook) {
				// Removes the instance the service reports, matched by equals against localAudios.
				localAudios.remove(aBook);
				localAdapter.notifyDataSetChanged();
			}
		});
		AudioBookService.getInstance().deleteLocalAudio(this, audioBook);
	}
	
	/**
	 * Returns false when the path is absent or when building the File throws, for example on a
	 * null path.
	 */
	private boolean fileExists(String filePath){
		boolean exists = false;
		try{			
			File pngFile = new File(filePath);
			exists = pngFile.exists();
		}catch(Exception e){
			
		}
		return exists;
	}
	
	/**
	 * Appends each entry of Result.TValues to ownAudios. The opt getters fill missing scalar
	 * fields with defaults, but a missing AudioList makes getJSONArray throw, which ends the loop
	 * and keeps the entries added so far.
	 */
	private void parseAudioList(JSONObject jsonResult) {
		try {
			JSONArray jsonArray = jsonResult.getJSONArray("TValues");
			int len = jsonArray.length();
			for(int i = 0; i < len; i++) {
				AudioBook audioBook = new AudioBook();
				JSONObject jsonBook = jsonArray.getJSONObject(i);
				audioBook.setAudioNo(jsonBook.optInt("SysNo"));
				audioBook.setBookName(jsonBook.optString("BookName"));
				audioBook.setAudioBookImg(jsonBook.optString("BookFrontCover"));
				audioBook.setAudioBookISBN(jsonBook.optString("BookISBN"));
				audioBook.setAudioDes(jsonBook.optString("Description"));
				audioBook.setAudioTitle(jsonBook.optString("Title"));
				// CreateDate arrives in seconds and is stored in milliseconds: 1500 becomes
				// 1500000.
				audioBook.setAudioCreateDate(jsonBook.optLong("CreateDate") * 1000);
				// RecordingDate is stored as the audio time that openAudioPlayer later sends as
				// record_book_total_time.
				audioBook.setAudioTime(jsonBook.optInt("RecordingDate"));
				List<String> sList = new ArrayList<String>();
				JSONArray jsonAudioUrl = jsonBook.getJSONArray("AudioList");
				int audioLength = jsonAudioUrl.length();
				for (int j = 0; j < audioLength; j++){
					sList.add(jsonAudioUrl.optString(j));
				}
				audioBook.setAudioUrlList(sList);
				ownAudios.add(audioBook);
			}

	} catch (JSONException e) {
			e.printStackTrace();
		}
}
	
}
