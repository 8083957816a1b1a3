/*
 * Plays a book's audio from the "AudioUrl" extra while showing the book's strategy pictures,
 * fetched by ISBN, in a swipeable pager. onCreate runs readIntent, initViews, initPlayer,
 * loadStrategy and playAudio in that order, because each step uses fields set by the one before.
 * The page request posts to the gateway, parses "Result" into strategyPages, inflates one picture
 * view per page into pageViews and notifies the adapter. The play, pause and replay images are
 * swapped as playback starts, pauses or ends. A ringing phone stops playback and saves the
 * position, and the idle state resumes it. onDestroy unregisters the call listener and releases
 * the player.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Service;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.StrategyPage;
import cn.dorreza.library.views.controls.AudioPlayer;
import cn.dorreza.library.views.controls.SwipeViewPager;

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

public class StrategyAudioActivity extends Activity implements View.OnClickListener,SwipeViewPager.SwipeOutListener {  
	private ImageView replayButton;
	private ImageView playButton;
	private ImageView pauseButton;
	private ImageView backButton;
	private SwipeViewPager guidePager; // guidePage view ViewPager
	private TextView pageIndicator;
	private ProgressBar progressBar;
	private TextView totalTimeView;
	private TextView runTimeView; 
	private LinearLayout loadTotalLayout;
	private ImageView loadErrorView;
	private RelativeLayout loadingLayout;

	private ArrayList<StrategyPage> strategyPages= new ArrayList<StrategyPage>();
	private ArrayList<View> pageViews = new ArrayList<View>();
	/**
	 * Built at field initialisation and attached to the pager in initPlayer; it reads pageViews,
	 * which is empty until the request succeeds.
	 */
	private StrategyAudioPageAdapter pageAdapter=new StrategyAudioPageAdapter();

	private String isbn; 
	private String audioUrl;
	/**
	 * Created once in initPlayer with the URL and the progress and time views it updates; released
	 * in onDestroy.
	 */
	private AudioPlayer audioPlayer;
	/**
	 * Shared between initPlayer, which registers it, and onDestroy, which unregisters it; both
	 * calls must receive the same instance.
	 */
	private CallStateListener callStateListener;
	@Override	
    protected void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            Window window=getWindow();  
	            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        }
        setContentView(R.layout.activity_strategy_audio); 
         
        readIntent();
		initViews();
		initPlayer();
		loadStrategy();
		// Playback starts right away and does not wait for the page request to finish.
		playAudio();
    }

    @Override
	public void onResume() { 
		super.onResume();
		StatService.trackBeginPage(this, "BookDetailAudio");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(this, "BookDetailAudio");
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TelephonyManager tpm = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
		// LISTEN_NONE detaches the call listener before the player is released, so later
		// call-state changes no longer reach audioPlayer.
		tpm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		audioPlayer.release();
	}
	
	private void readIntent(){ 
		isbn = getIntent().getStringExtra("ISBN");
		audioUrl= getIntent().getStringExtra("AudioUrl"); 
	}
	
	/**
	 * Looks up the controls and sets this activity as the click listener for back, play, pause,
	 * replay and the error image; onClick dispatches them by id.
	 */
	private void initViews(){
		loadTotalLayout = (LinearLayout)findViewById(R.id.layout_load_total);
		loadingLayout = (RelativeLayout)findViewById(R.id.layout_loading);
		loadErrorView = (ImageView)findViewById(R.id.layout_load_error);
		loadErrorView.setOnClickListener(this);
		
		backButton = (ImageView)findViewById(R.id.strategy_back_image_btn);
		backButton.setOnClickListener(this);
		
		guidePager = (SwipeViewPager)findViewById(R.id.guidePages);
		guidePager.setOnSwipeOutListener(this);
		
		progressBar = (ProgressBar)findViewById(R.id.audio_progress_bar);
		playButton=(ImageView) findViewById(R.id.play_audio_img);
		playButton.setOnClickListener(this);
		pauseButton=(ImageView) findViewById(R.id.pause_audio_img);
		pauseButton.setOnClickListener(this);
		replayButton=(ImageView) findViewById(R.id.replay_audio_img);
		replayButton.setOnClickListener(this);
		
		runTimeView = (TextView) findViewById(R.id.run_time);
		totalTimeView = (TextView) findViewById(R.id.total_time);
		
	}
	
	/**
	 * Attaches the adapter and page listener to the pager, then builds the player and the
	 * call-state listener.
	 */
	private void initPlayer(){
		guidePager.setAdapter(pageAdapter);
		guidePager.setOnPageChangeListener(new StrategyAudioPageChangeListener());
		guidePager.setCurrentItem(0);
		
		// The null checks keep a repeated call from creating a second player or listener; the
		// completion listener is set again either way.
		if (audioPlayer==null)
			audioPlayer = new AudioPlayer(this,audioUrl, progressBar, runTimeView, totalTimeView);
		 
		// When the track ends, play and pause are hidden and only the replay button is shown, with
		// the play image.
		audioPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) { 
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
				replayButton.setVisibility(View.VISIBLE);
				replayButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_play));
			}  
        }); 
		 
		// Registers for call-state changes; the listener pauses and resumes audioPlayer.
		TelephonyManager tpm = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);  
		if (callStateListener==null)
			callStateListener = new CallStateListener();
	    tpm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE); 
	}
	
	@Override
	public void onSwipeOut() {
		this.finish();
	}
 
    /**
     * Called from onCreate and again from the error image; shows the spinner and hides the error
     * image before each request.
     */
    private void loadStrategy(){
    	loadTotalLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadErrorView.setVisibility(View.GONE);
		
		// One timestamp is both a request field and a separate argument to the gateway call.
		String currentTime = String.valueOf(AppUtils.getCurrentTime())  ;

		HashMap<String,String> strategyHashMap=new HashMap<String,String>();
		strategyHashMap.put("time", currentTime);
		strategyHashMap.put("BookISBN", String.valueOf(isbn));
		
		JsonObject requestJson = RequestHelper.toSortedJson(strategyHashMap);
		List<NameValuePair> getStrategyNameValuePair = RequestHelper.toNameValuePairs(strategyHashMap);
		String api = "bookPart/Get/BookISBN";
		ApiClient.postFormToGateway(StrategyAudioActivity.this, api,getStrategyNameValuePair ,requestJson ,currentTime, new JsonResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				boolean loadSuccess = false;
				try {
					JSONObject response = new JSONObject(responseString);
					String responseCode = response.getString("Code");
					String message = response.getString("Message");
					// An "OK" with an empty Result still removes the overlay, leaving an empty
					// pager while audio plays.
					if (responseCode.equals("OK")){
						parseStrategyResponse(response);
						if (strategyPages.size()>0){
							showGuidePages(strategyPages);
						} 
						loadSuccess = true;
					} else{
						AppUtils.showToast(StrategyAudioActivity.this,message); 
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
				// A transport failure keeps the overlay up but swaps the spinner for the clickable
				// error image.
				AppUtils.log("StrategyAudioActivity", responseString);
				loadingLayout.setVisibility(View.GONE);
				loadErrorView.setVisibility(View.VISIBLE);
			}   		

		});

    }
    
	/**
	 * Appends one StrategyPage per "Result" element in array order. Missing keys fall back to
	 * optString and optInt defaults. A missing array or a bad element throws; the exception is
	 * printed, and pages added before it are kept.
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
	 * Each page shows only its picture; a fixed suffix is appended to every picture URL before it
	 * is loaded.
	 */
	private void showGuidePages(ArrayList<StrategyPage> strategyPages) {
		for (int i = 0; i < strategyPages.size(); i++) {
			View curView = LayoutInflater.from(this).inflate(R.layout.strategy_audio_info, null);
			
			SimpleDraweeView strategyBookImage = (SimpleDraweeView) curView.findViewById(R.id.strategy_book_image);
			strategyBookImage.setImageURI(Uri.parse(strategyPages.get(i).getPictureUrl()+"/lwh_h400"));
			
			pageViews.add(curView);
		}
		// Only page 0's indicator is filled here, for example "1/4  " for 4 pages; onPageSelected
		// fills the others. The caller ensures the list is non-empty.
		pageIndicator = (TextView)pageViews.get(0).findViewById(R.id.tv_page);
		pageIndicator.setText(1+"/"+pageViews.size()+"  ");
		
		pageAdapter.notifyDataSetChanged();
	}
  
	/**
	 * Used at startup and from the play image: it shows the progress bar and the pause button and
	 * starts the track from the beginning.
	 */
	private void playAudio(){
		progressBar.setVisibility(View.VISIBLE); 
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
		replayButton.setVisibility(View.GONE);
		audioPlayer.playFromStart();
	}
	
	private void togglePause(){
		// If togglePause returns true, the button gets the play image, otherwise the pause image,
		// so one button both pauses and resumes.
		boolean pause = audioPlayer.togglePause();
		pauseButton.setImageDrawable(pause?getResources().getDrawable(R.drawable.audio_play):getResources().getDrawable(R.drawable.audio_pause));
	}
	
	/**
	 * Used from the replay button shown on completion; it brings back the pause button and
	 * restarts the track.
	 */
	private void replayAudio(){
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
		replayButton.setVisibility(View.GONE);
		audioPlayer.restart();
	}
	
	@Override
	public void onClick(View v) { 

		switch (v.getId()) {
		case R.id.strategy_back_image_btn:
			this.finish();
			break;
		case R.id.play_audio_img:
			playAudio();
			break;
		case R.id.pause_audio_img:
			togglePause();
			break;	
		case R.id.replay_audio_img:
			replayAudio();
			break;	
		// There is no break after loadStrategy; control falls into default, which only breaks, so
		// the effect is the same.
		case R.id.layout_load_error:
			loadStrategy();
		default:
			break;	
		}
	}

	/**
	 * 指引页面改监听器
	 */
	class StrategyAudioPageChangeListener implements ViewPager.OnPageChangeListener { 
		@Override
		public void onPageScrollStateChanged(int arg0) { 
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { 
		}

		@Override
		public void onPageSelected(int pageId) { 
			// Fills the indicator in the selected page's own view with a 1-based position, for
			// example "2/4  " for pageId 1.
			pageIndicator = (TextView)pageViews.get(pageId).findViewById(R.id.tv_page);
			pageIndicator.setText((pageId+ 1)+"/"+pageViews.size()+"  ");
		}
	}
	
	/**
	 * Ringing stops playback and saves the position, and idle resumes from the saved position. The
	 * off-hook state leaves the player untouched.
	 */
	private final class CallStateListener extends PhoneStateListener{
		 @Override
		public void onCallStateChanged(int state, String incomingNumber) {
			 switch(state){
			 case TelephonyManager.CALL_STATE_RINGING:
				 audioPlayer.stopAndSavePosition();
				 break;
			 case TelephonyManager.CALL_STATE_OFFHOOK:
				 
				 break;
			 case TelephonyManager.CALL_STATE_IDLE:
				 audioPlayer.resumeFromSavedPosition();
				 break;
			 }
		 }
		
	}
	/**
	 * 指引页面数据适配器
	 */
	class StrategyAudioPageAdapter extends PagerAdapter{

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
	        return super.getItemPosition(object);
	    }
		
		/**
		 * Detaches the view only; it stays in pageViews and is added back when its position is
		 * needed again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
             ((ViewPager) container).removeView(pageViews.get(position)); 
		} 
		
		@Override
		public Object instantiateItem(View container, int position) {
	        ((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		/**
		 * Returning null means the pager keeps no adapter state when the activity's state is
		 * saved.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

}
