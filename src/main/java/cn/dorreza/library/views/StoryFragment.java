/*
 * Fragment that lists stories for one anchor, starting from the Serializable list passed in its
 * arguments, and loads further pages of 10 over the network. The id comes from the hosting
 * activity's "Fid" extra. Items returned by the server are appended to the same list object the
 * adapter was built on, so a notify is enough to show them. On destroy it releases the adapter's
 * player if one exists.
 */
package cn.dorreza.library.views;

import cn.dorreza.library.common.Logger;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Story;
import cn.dorreza.library.views.adapters.StoryAdapter;
import cn.dorreza.library.views.controls.ScrollAbleFragment;
import cn.dorreza.library.views.controls.ScrollHelper;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryFragment extends ScrollAbleFragment implements ScrollHelper.ScrollableContainer {

	private PullToRefreshListView refreshListView;
	private StoryAdapter adapter;
	private ListView listView;
	private int pageIndex=1;//页面index
	/**
	 * Replaced in onCreateView by the list from the arguments; that argument list is the one the
	 * adapter and later appends use.
	 */
	private ArrayList<Story> stories=new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.channel_bookshelf_borrowed, null,  false);
		refreshListView= (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		RelativeLayout.LayoutParams contentParams=(RelativeLayout.LayoutParams) refreshListView.getLayoutParams();
		// Adds a 10dp horizontal margin on each side, converted to pixels for the current screen
		// density.
		contentParams.setMargins(AppUtils.dip2px(getActivity(),10),0,AppUtils.dip2px(getActivity(),10),0);
		refreshListView.setLayoutParams(contentParams);
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Both pull directions call loadData(true), so each pull, including pull-down,
				// asks for the next page and never reloads page 1. Starting from pageIndex 1, the
				// first pull requests page 2.
				loadData(true);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(true);
			}
		});
		ListView actualListView=refreshListView.getRefreshableView();
		listView = actualListView;
		actualListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        actualListView.setBackgroundColor(Color.WHITE);
		String anchorNickName=getArguments().getString("anchorNickName");
		String anchorHeadUrl=getArguments().getString("anchorHeadUrl");
		String anchorFancyId=getArguments().getString("anchorFancyId");
		stories=(ArrayList<Story>)getArguments().getSerializable("anchorStorys");
		adapter = new StoryAdapter(stories,getActivity(), anchorHeadUrl, anchorNickName, anchorFancyId);
        actualListView.setAdapter(adapter);
		return view;
	}

	private void loadData(boolean getMore){
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String,String> hashMap=new HashMap<String,String>();
		hashMap.put("time", currentTime);
		if (getMore){
			pageIndex+=1;
		}else{
			pageIndex=1;
		}
		hashMap.put("PageIndex", String.valueOf(pageIndex));
		hashMap.put("PageSize", String.valueOf(10));
		hashMap.put("FancyId",getActivity().getIntent().getStringExtra("Fid"));
		JsonObject requestJson= RequestHelper.toSortedJson(hashMap);
		List<NameValuePair> reserveNameValuePair=RequestHelper.toNameValuePairs(hashMap);
		// The Result field of the response is read as a JSON array of Story, not as an object.
		ApiClient.postFormToGateway(getActivity(), "taleteling/get-list-Recommended-fid", reserveNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, String s) {
				refreshListView.onRefreshComplete();
				Logger.log(s);
				try {
					JSONObject jsonObject=new JSONObject(s);
					String code=jsonObject.getString("Code");
					String message=jsonObject.getString("Message");
					// For a code other than "OK", the server's Message is shown as a toast and the
					// list is left unchanged.
					if(code.equals("OK")){
						String jsonStory = jsonObject.optString("Result");
						ArrayList<Story>mStorys = (ArrayList<Story>) com.alibaba.fastjson.JSON.parseArray(jsonStory, Story.class);
						// Appends to the list the adapter holds, so notifyDataSetChanged displays
						// the new stories below the existing ones.
						stories.addAll(mStorys);
						adapter.notifyDataSetChanged();
					}else {
						AppUtils.showToast(getActivity(), message);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				refreshListView.onRefreshComplete();
				// Only a failed load-more moves the index back, so a later pull retries the same
				// page.
				if (getMore){
					pageIndex-=1;
				}
			}
		});
	}

	@Override
	public View getScrollableView() {
		return listView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player belongs to the adapter and may never have been created, hence the null check
		// before releasing it.
		if(adapter.player!=null) {
			adapter.player.release();
		}
	}

}
