/*
 * Shows a family's reading record: a paged list of read items fetched from the track/getList
 * gateway path, a header line with the total count, and the family members' portraits fetched from
 * Family/Members. onCreate starts both requests, then loadData attaches the load-more footer and
 * the adapter. updateFooter is the pivot of paging: it runs from loadData and whenever the adapter
 * calls refreshFooter, and it either drops the footer, shows it while a request is running, or
 * asks for the next page. The request callbacks and updateFooter share pageIndex, loadingMore and
 * totalCount, which decide what the next page and the footer state will be.
 */
package cn.dorreza.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Child;
import cn.dorreza.library.model.Parent;
import cn.dorreza.library.model.ReadFootprint;
import cn.dorreza.library.model.WXShare;
import cn.dorreza.library.views.adapters.ReadFootprintAdapter2;
import cn.dorreza.library.views.base.listener.CardAdapter;
import cn.dorreza.library.views.controls.ShareDialog;

import cn.dorreza.library.common.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Implements CardAdapter so the adapter can ask for a footer refresh, and ShareListener so the
 * share dialog can report the chosen target to onShare.
 */
public class ReadFootprintActivity extends Activity implements CardAdapter, ShareDialog.ShareListener {
    private ListView listView;
    /**
     * Static, so every instance of this activity shares one page counter; each first-page load
     * resets it to 1.
     */
    private static int pageIndex;
    /**
     * Used only by the adapter constructor; each request sends a PageSize of 10 regardless of this
     * value.
     */
    private final int pageSize = 3;
    private ReadFootprintAdapter2 adapter;
    private View footerView;
    /**
     * True from the moment a request is sent until its success or failure callback runs;
     * updateFooter reads it to avoid starting a second load-more.
     */
    private boolean loadingMore;
    /**
     * Starts at 1 so that hasMore reports true while the adapter is still empty and no response
     * has arrived; each successful response with a Result replaces it with the server's
     * TotalCount.
     */
    private int totalCount = 1;
    private TextView readCountText;
    private ViewStub singlePortraitStub, twoPortraitStub,gridPortraitStub;
	/**
	 * Filled once by loadFamilyMembers, guardians first and then children; the list order decides
	 * which grid cell each portrait lands in.
	 */
	private ArrayList<String> portraitUrls=new ArrayList<String>();
	
    private final String membersPath="Family/Members";
    /**
     * Stays null until a footprint response with a Result arrives, and onShare does nothing while
     * it is null.
     */
    private String shareUrl;
    private final String trackListPath = "track/getList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_footprint);
        // initViews must run before the requests start, because their callbacks write to
        // readCountText, the adapter and the portrait stubs.
        initViews();
        loadFootprints(false);
        loadFamilyMembers(this);
        // loadData runs after loadFootprints(false) has already set loadingMore. With totalCount
        // at 1 and an empty adapter, hasMore is true, so updateFooter shows the footer instead of
        // starting a second request.
        loadData();
    }

    private void initViews() {
        View readFootprintTop=LayoutInflater.from(this).inflate(R.layout.include_read_footprint_top, null);
        readCountText=(TextView)readFootprintTop.findViewById(R.id.family_read_num);
        listView = (ListView) findViewById(R.id.read_list);
        // The header is attached before loadData calls setAdapter, the order older ListView
        // versions require for headers.
        listView.addHeaderView(readFootprintTop);
        adapter = new ReadFootprintAdapter2(getApplicationContext(), pageSize);
        adapter.setListener(this);
        singlePortraitStub=(ViewStub)findViewById(R.id.viewstub_family_portrait_layout);
        twoPortraitStub=(ViewStub)findViewById(R.id.viewstub_family_portrait_layout1);
        gridPortraitStub=(ViewStub)findViewById(R.id.viewstub_family_portrait_layout2);
        
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadFootprintActivity.this.finish();
            }
        });

        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ShareDialog dialogShare=new ShareDialog(ReadFootprintActivity.this);
            	dialogShare.setShareListener(ReadFootprintActivity.this);
            	dialogShare.show();
            }
        });
    }

    protected void loadData() {
        footerView = createLoadMoreFooter();
        // The footer is added before setAdapter for the same reason the header is.
        listView.addFooterView(footerView);
        updateFooter();
        listView.setAdapter(adapter);
    }

    @Override
    public void refreshFooter() {

        // Called by the adapter through the listener set in initViews; it re-runs the footer
        // decision, which may start the next page load.
        updateFooter();
    }

    @SuppressLint("InflateParams")
	protected View createLoadMoreFooter() {

        View loadMoreProgress = LayoutInflater.from(this).inflate(
                R.layout.list_view_foot, null);
        return loadMoreProgress;
    }
    
    protected View createReadFootprintFooter() {

        View loadMoreProgress = LayoutInflater.from(this).inflate(
                R.layout.read_footprint_foot, null);
        return loadMoreProgress;
    }

    protected void updateFooter() {

        // Worked case: totalCount 25 and 20 items loaded keeps the footer. totalCount 0 with
        // nothing loaded removes it for good, since nothing in this class adds it back.
        if (!hasMore()) {
            listView.removeFooterView(footerView);
        } else {

            if (loadingMore) {

                footerView.setVisibility(View.VISIBLE);
            } else {
                // load more.
                loadFootprints(true);
                footerView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Only a status of 0, the size of an empty first page, swaps the load-more footer for the
     * read_footprint_foot view; any other value leaves the footers unchanged.
     */
    protected void showEmptyFooter(int status){
    	if(status==0){
    		listView.removeFooterView(footerView);
    		 listView.addFooterView(createReadFootprintFooter());
    	}
    }
    
    private void loadFootprints(final boolean isMore) {

        // A load-more advances to the next page, while a first-page load (from onCreate or
        // onActivityResult) starts over at 1.
        if (isMore) {
            pageIndex++;
        } else {
            pageIndex = 1;
        }

        loadingMore = true;
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("time", currentTime);
        keyValues.put("PageIndex", pageIndex + "");
        keyValues.put("PageSize", "10");

        // The same key map, with the timestamp and paging values, is turned into both a sorted
        // JSON object and form pairs, and the same timestamp is also passed to the gateway call.
        JsonObject jobj = RequestHelper.toSortedJson(keyValues);
        List<NameValuePair> nameValuePair = RequestHelper.toNameValuePairs(keyValues);

        ApiClient.postFormToGateway(ReadFootprintActivity.this, trackListPath, nameValuePair, jobj, currentTime,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, String responseString,
                            Throwable throwable) {

                        // On failure, the loading state, the page counter of a load-more and the
                        // footer are reset. The list and the count text keep their previous contents.
                        loadingMore = false;
                        // Example: a failed request for page 3 sets the counter back to 2, so the
                        // next load-more asks for page 3 again.
                        if (isMore) pageIndex--;

                        footerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                            Header[] headers, String responseString) {

                    	Logger.log(responseString);
                        loadingMore = false;
                        try {
                            JSONObject jobj = new JSONObject(responseString);
                            // Only a Code of "OK" updates the list; a missing Code key throws and
                            // lands in the catch below.
                            if(jobj.getString("Code").equals("OK")){
                            	if(!jobj.isNull("Result")){
                            		JSONObject objResult=jobj.getJSONObject("Result");
                            		totalCount=objResult.getInt("TotalCount");
                            		
                            		// optString yields an empty string when the key is absent, so
                            		// after any response with a Result, shareUrl is non-null even
                            		// without a ShareURL.
                            		String tValuesString=objResult.optString("TValues");
                            		shareUrl=objResult.optString("ShareURL");
                                              
                            		ArrayList<ReadFootprint> readFootprints= (ArrayList<ReadFootprint>) com.alibaba.fastjson.JSON.parseArray(tValuesString, ReadFootprint.class);

                                    // A first page replaces the adapter contents and checks
                                    // whether it came back empty; a later page is appended.
                                    if (!isMore){
                                        adapter.setData(readFootprints);
                                        showEmptyFooter(readFootprints.size());
                                    }
                                    else{
                                        adapter.addData(readFootprints);
                                    }
                                    // The header shows the server's TotalCount, not the number of
                                    // items loaded so far.
                                    readCountText.setText("一起完成了"+totalCount+"本图书的阅读");	
                            	}else{
                            		// A null Result counts as an empty list, but only on the first
                            		// page; a load-more with a null Result leaves the list and
                            		// header as they are.
                            		if (!isMore){
                            			showEmptyFooter(0);
                            			readCountText.setText("一起完成了0本图书的阅读");
                            		}
                            	   	
                            	}
                            	// The adapter is told to redraw only when Code is "OK"; other
                            	// codes change only the footer and header text.
                            	adapter.notifyDataSetChanged();
                            }else{
                            	// A non-OK code on the first page shows the empty footer and a
                            	// zero count; on a load-more it leaves everything unchanged and
                            	// the page counter keeps its advanced value.
                            	if (!isMore){
                            		showEmptyFooter(0);
                            		readCountText.setText("一起完成了0本图书的阅读");
                            	}   	
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure on a load-more rolls the counter back as the failure
                            // path does; loadingMore was already cleared before the try.
                            if (isMore) pageIndex--;
                        }
                    }
                });
    }

    public boolean hasMore() {

        // This drives both footer removal and load-more, so totalCount must be set before the
        // adapter's count can reach it.
        return adapter.getDataCount() < totalCount;
    }
    
    private void showSinglePortrait(){
    	// A ViewStub can be inflated only once, so each portrait layout method may run just once
    	// per activity; loadFamilyMembers is called only from onCreate.
    	singlePortraitStub.inflate();
    	SimpleDraweeView imgPortrait=(SimpleDraweeView)findViewById(R.id.family_portrait_img);
    	// With no member portraits at all, the current user's own portrait from the stored
    	// preferences is shown instead.
    	if(portraitUrls.size() != 0){
    		imgPortrait.setImageURI(AppUtils.getImageUri(portraitUrls.get(0)));
    	}else{
    		imgPortrait.setImageURI(AppUtils.getImageUri(FFApp.getInstance().getDqcPrefs().getUserInfo().getPortrait()));
    	}
    	
    }
    
    private void showTwoPortraits(){
    	twoPortraitStub.inflate();
    	SimpleDraweeView imgPortrait1=(SimpleDraweeView)findViewById(R.id.family_portrait_img1);
    	SimpleDraweeView imgPortrait2=(SimpleDraweeView)findViewById(R.id.family_portrait_img2);
    	// Called only when exactly two portraits were collected, so indices 0 and 1 both exist.
    	imgPortrait2.setImageURI(AppUtils.getImageUri(portraitUrls.get(1)));
    	imgPortrait1.setImageURI(AppUtils.getImageUri(portraitUrls.get(0)));
    }
    
    // Fills the two-row portrait grid; which cells are used depends on the member count
    private void showGridPortraits(){
    	// Cells 1 to 4 are the first row and cells 5 to 8 the second; only the cells assigned
    	// below are made visible.
    	gridPortraitStub.inflate();
    	SimpleDraweeView imgFamily1=(SimpleDraweeView)findViewById(R.id.row1_family_portrait_img1);
    	SimpleDraweeView imgFamily2=(SimpleDraweeView)findViewById(R.id.row1_family_portrait_img2);
    	SimpleDraweeView imgFamily3=(SimpleDraweeView)findViewById(R.id.row1_family_portrait_img3);
    	SimpleDraweeView imgFamily4=(SimpleDraweeView)findViewById(R.id.row1_family_portrait_img4);
    	SimpleDraweeView imgFamily5=(SimpleDraweeView)findViewById(R.id.row2_family_portrait_img1);
    	SimpleDraweeView imgFamily6=(SimpleDraweeView)findViewById(R.id.row2_family_portrait_img2);
    	SimpleDraweeView imgFamily7=(SimpleDraweeView)findViewById(R.id.row2_family_portrait_img3);
    	SimpleDraweeView imgFamily8=(SimpleDraweeView)findViewById(R.id.row2_family_portrait_img4);
    	// Reached only with three or more portraits. Worked case for 3: portraits 0 and 1 fill the
    	// middle two cells of row one and portrait 2 fills cell two of row two; 4 adds portrait 3
    	// to cell three of row two.
    	switch(portraitUrls.size()){
    	case 3:
    		imgFamily2.setImageURI(AppUtils.getImageUri(portraitUrls.get(0)));
	    	imgFamily3.setImageURI(AppUtils.getImageUri(portraitUrls.get(1)));
	    	imgFamily6.setImageURI(AppUtils.getImageUri(portraitUrls.get(2)));
	    	imgFamily2.setVisibility(View.VISIBLE);
	    	imgFamily3.setVisibility(View.VISIBLE);
	    	imgFamily6.setVisibility(View.VISIBLE);
	    	break;
    	case 4:
    		imgFamily2.setImageURI(AppUtils.getImageUri(portraitUrls.get(0)));
	    	imgFamily3.setImageURI(AppUtils.getImageUri(portraitUrls.get(1)));
	    	imgFamily6.setImageURI(AppUtils.getImageUri(portraitUrls.get(2)));
	    	imgFamily7.setImageURI(AppUtils.getImageUri(portraitUrls.get(3)));
	    	imgFamily2.setVisibility(View.VISIBLE);
	    	imgFamily3.setVisibility(View.VISIBLE);
	    	imgFamily6.setVisibility(View.VISIBLE);
	    	imgFamily7.setVisibility(View.VISIBLE);
	    	break;
    	// Five and six portraits move to the outer cells: row one gets cells 1, 3 and 4, and row
    	// two gets cells 1 and 3, plus 4 when there are six.
    	case 5:
    		imgFamily1.setImageURI(AppUtils.getImageUri(portraitUrls.get(0)));
	    	imgFamily3.setImageURI(AppUtils.getImageUri(portraitUrls.get(1)));
	    	imgFamily5.setImageURI(AppUtils.getImageUri(portraitUrls.get(2)));
	    	imgFamily4.setImageURI(AppUtils.getImageUri(portraitUrls.get(3)));
	    	imgFamily7.setImageURI(AppUtils.getImageUri(portraitUrls.get(4)));
	    	imgFamily1.setVisibility(View.VISIBLE);
	    	imgFamily3.setVisibility(View.VISIBLE);
	    	imgFamily5.setVisibility(View.VISIBLE);
	    	imgFamily7.setVisibility(View.VISIBLE);
	    	imgFamily4.setVisibility(View.VISIBLE);
	    	break;
    	case 6:
    		imgFamily1.setImageURI(AppUtils.getImageUri(portraitUrls.get(0)));
	    	imgFamily3.setImageURI(AppUtils.getImageUri(portraitUrls.get(1)));
	    	imgFamily5.setImageURI(AppUtils.getImageUri(portraitUrls.get(2)));
	    	imgFamily4.setImageURI(AppUtils.getImageUri(portraitUrls.get(3)));
	    	imgFamily7.setImageURI(AppUtils.getImageUri(portraitUrls.get(4)));
	    	imgFamily8.setImageURI(AppUtils.getImageUri(portraitUrls.get(5)));
	    	imgFamily1.setVisibility(View.VISIBLE);
	    	imgFamily3.setVisibility(View.VISIBLE);
	    	imgFamily5.setVisibility(View.VISIBLE);
	    	imgFamily7.setVisibility(View.VISIBLE);
	    	imgFamily4.setVisibility(View.VISIBLE);
	    	imgFamily8.setVisibility(View.VISIBLE);
	    	break;
    	// The seventh portrait, index 6, fills row one cell 2, so the first six keep the positions
    	// they had in the six-member layout.
    	case 7:
    		imgFamily1.setImageURI(AppUtils.getImageUri(portraitUrls.get(0)));
	    	imgFamily3.setImageURI(AppUtils.getImageUri(portraitUrls.get(1)));
	    	imgFamily2.setImageURI(AppUtils.getImageUri(portraitUrls.get(6)));
	    	imgFamily5.setImageURI(AppUtils.getImageUri(portraitUrls.get(2)));
	    	imgFamily4.setImageURI(AppUtils.getImageUri(portraitUrls.get(3)));
	    	imgFamily7.setImageURI(AppUtils.getImageUri(portraitUrls.get(4)));
	    	imgFamily8.setImageURI(AppUtils.getImageUri(portraitUrls.get(5)));
	    	imgFamily1.setVisibility(View.VISIBLE);
	    	imgFamily2.setVisibility(View.VISIBLE);
	    	imgFamily3.setVisibility(View.VISIBLE);
	    	imgFamily5.setVisibility(View.VISIBLE);
	    	imgFamily7.setVisibility(View.VISIBLE);
	    	imgFamily4.setVisibility(View.VISIBLE);
	    	imgFamily8.setVisibility(View.VISIBLE);
	    	break;
    	// Eight or more: all eight cells are filled from indices 0 to 7 in the order 0, 1, 6, 2,
    	// 3, 4, 5, 7 across the cells, and any portraits past the eighth are not shown.
    	default:         	
        	imgFamily1.setImageURI(AppUtils.getImageUri(portraitUrls.get(0)));
        	imgFamily2.setImageURI(AppUtils.getImageUri(portraitUrls.get(1)));
        	imgFamily3.setImageURI(AppUtils.getImageUri(portraitUrls.get(6)));
        	imgFamily4.setImageURI(AppUtils.getImageUri(portraitUrls.get(2)));
        	imgFamily5.setImageURI(AppUtils.getImageUri(portraitUrls.get(3)));
        	imgFamily6.setImageURI(AppUtils.getImageUri(portraitUrls.get(4)));
        	imgFamily7.setImageURI(AppUtils.getImageUri(portraitUrls.get(5)));
        	imgFamily8.setImageURI(AppUtils.getImageUri(portraitUrls.get(7)));
        	imgFamily1.setVisibility(View.VISIBLE);
        	imgFamily2.setVisibility(View.VISIBLE);
        	imgFamily3.setVisibility(View.VISIBLE);
        	imgFamily4.setVisibility(View.VISIBLE);
        	imgFamily5.setVisibility(View.VISIBLE);
        	imgFamily6.setVisibility(View.VISIBLE);
        	imgFamily7.setVisibility(View.VISIBLE);
        	imgFamily8.setVisibility(View.VISIBLE);	
        	break;
    	}
    }
    
    /**
     * The context is the activity itself, used for the toast and error messages.
     */
    private void loadFamilyMembers(final Activity context){
		
    	String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("time", currentTime);

        JsonObject jobj = RequestHelper.toSortedJson(keyValues);
        List<NameValuePair> nameValuePair = RequestHelper.toNameValuePairs(keyValues);

        ApiClient.postFormToGateway(ReadFootprintActivity.this, membersPath, nameValuePair,
                jobj, currentTime, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {

                        Logger.log(responseString);
                        try {
                            JSONObject jobj = new JSONObject(responseString);

                            String status = jobj.getString("Code");
                            // Message is read before the status check, so a response without a
                            // Message key fails even when Code is OK and shows the network error.
                            String msg = jobj.getString("Message");
                            if (status.equals("OK")) {
                            	
                            	JSONObject result = jobj.getJSONObject("Result");
                            	
                            	String kiddies = result.getString("Kiddies");
                            	Logger.log(kiddies);
                            	
                            	String guardians = result.getString("Guardians");
                            	Logger.log(guardians);
                            	
                            	ArrayList<Child> babyList = (ArrayList<Child>) com.alibaba.fastjson.JSON.parseArray(kiddies, Child.class);
                            	ArrayList<Parent> parentList = (ArrayList<Parent>) com.alibaba.fastjson.JSON.parseArray(guardians, Parent.class);
                            	
                            	// Guardians are added before children, which fixes their grid
                            	// positions. Example: 2 guardians and 1 child give three
                            	// portraits, and the child lands in row two.
                            	for (Parent parent : parentList) {
                            		portraitUrls.add(parent.getPortrait());
								}
                            	
                            	for (Child child : babyList) {
                            		portraitUrls.add(child.portrait);
                            	}
                            	
                            	// Layout choice by count: 0 or 1 uses the single view, 2 the pair
                            	// view, and 3 or more the grid.
                            	if(portraitUrls.size()<3){
                            		if(portraitUrls.size() == 2){
                            			showTwoPortraits();
                            		}else{
                            			showSinglePortrait();
                            		}
                            	}else{
                            		showGridPortraits();
                            	}
                            } else {
                                // On a non-OK code the server's own Message is shown, and no
                                // portrait layout is inflated.
                                AppUtils.showToast(context, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }

					// A failed request shows nothing, and all three portrait stubs stay
					// uninflated.
					@Override
					public void onFailure(int statusCode,
							Header[] headers, String responseString,
							Throwable throwable) {
					}
                });
	}

	@Override
	public void onShare(int flag) {
		// The dialog's flag is passed through unchanged; sharing before any footprint Result has
		// arrived does nothing.
		if (shareUrl != null)
			shareFootprint(flag,shareUrl);
	}

	private void shareFootprint(int shareFlag,String shareUrl){
    	WXShare wxShare = new WXShare();
        // The share title reflects the totalCount from the most recent successful response.
        wxShare.title = "我和宝宝已经阅读了"+totalCount+"本书，你们呢？";
        wxShare.content = "载满阅读的记忆，让你更有成就感！";
        Drawable d = getResources().getDrawable(R.drawable.share_icon);
        // The cast requires share_icon to resolve to a bitmap drawable; any other drawable type
        // would throw here.
        BitmapDrawable bit = (BitmapDrawable) d;
        Bitmap bmp = bit.getBitmap();
        wxShare.bitmap = bmp;
        wxShare.webpageUrl = shareUrl;
        // The flag from the dialog and the page link from the server go to the share manager
        // together with the bitmap and texts.
        WeChatShareManager.getInstance().sendWebpage(shareFlag, wxShare, true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any screen started from here that returns RESULT_OK makes the list reload from page 1,
		// which also resets the header count and footer decision.
		if (resultCode==RESULT_OK) {
			loadFootprints(false);
		}
	}
	@Override
	public void finish() {
		// Every way of closing this screen, including the back button and the default back key
		// handling, goes through finish, so the caller always receives RESULT_OK.
		setResult(RESULT_OK);
		super.finish();
	}
}
