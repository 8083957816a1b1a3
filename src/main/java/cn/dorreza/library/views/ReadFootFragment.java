/*
 * Fragment that shows a paged, pull-to-refresh grid of reading footprints for the id passed as the
 * "Fid" extra of the hosting activity. A header above the grid shows the total count. Pulling down
 * reloads page 1 and pulling up requests the next page of 10. The response handler either replaces
 * or appends to the list shared with the adapter, then tells the adapter to redraw.
 */
package cn.dorreza.library.views;

import cn.dorreza.library.common.Logger;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshGridView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.ReadFootprint;
import cn.dorreza.library.views.adapters.ReadFootprintAdapter;
import cn.dorreza.library.views.controls.HeaderGridView;
import cn.dorreza.library.views.controls.ScrollAbleFragment;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ReadFootFragment extends ScrollAbleFragment {
	private PullToRefreshGridView refreshGridView;
	private HeaderGridView headerGridView;
	private ReadFootprintAdapter adapter;
	private ArrayList<ReadFootprint> readFootprints;
	private TextView readNumView;
	private int pageIndex=1;
	private int totalCount=0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.refresh_gridview, null,  false);
		initViews(view);
		loadData(false);
		// The list and adapter are created here, after the first request has been sent; the
		// response handler writes into both of them.
		initAdapter();
		return view;
	}

	private void initViews(View view){
		refreshGridView= (PullToRefreshGridView) view.findViewById(R.id.gv_book_card);
		// BOTH enables the pull-down and pull-up gestures, which the listener below maps to a
		// reload and a load-more.
		refreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
		headerGridView=refreshGridView.getRefreshableView();
		headerGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		View headerView=LayoutInflater.from(getActivity()).inflate(R.layout.readfoot_top_layout,null,false);
		readNumView=(TextView) headerView.findViewById(R.id.txt_read_num);
		// The header is added to the grid before any adapter is set, and it carries the text view
		// that the first-page response fills in.
		headerGridView.addHeaderView(headerView);
		refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
				loadData(false);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
				loadData(true);
			}
		});
	}

	private void initAdapter() {
		readFootprints = new ArrayList<>();
		adapter = new ReadFootprintAdapter(getActivity(), readFootprints);
		refreshGridView.setAdapter(adapter);
	}

	/**
	 * isMore true asks for the next page, false starts again from page 1. The index changes before
	 * the request is sent, and a failed load-more sets it back.
	 */
	private void loadData(boolean isMore){
		if(isMore){
			pageIndex++;
		}else{
			pageIndex=1;
		}
		// The same timestamp goes into the parameters and is also passed on its own to
		// postFormToGateway.
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String,String> hashMap=new HashMap<>();
		hashMap.put("time",currentTime);
		hashMap.put("PageIndex",pageIndex+"");
		// Example: after the first load pageIndex is 1, so a pull-up sends PageIndex 2. If that
		// fails it drops back to 1, and the next pull-up asks for page 2 again.
		hashMap.put("PageSize","10");
		hashMap.put("FancyId",getActivity().getIntent().getStringExtra("Fid"));
		JsonObject jsonObject= RequestHelper.toSortedJson(hashMap);
		List<NameValuePair> nameValuePairs=RequestHelper.toNameValuePairs(hashMap);
		ApiClient.postFormToGateway(getActivity(), "track/getList-fid", nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				// Called in both outcomes so the pull indicator always stops.
				refreshGridView.onRefreshComplete();
				if(isMore){
					pageIndex--;
				}
			}

			@Override
			public void onSuccess(int i, Header[] headers, String s) {
				refreshGridView.onRefreshComplete();
				Logger.log(s);
				try {
					JSONObject object = new JSONObject(s);
					// Only a Code of "OK" changes anything shown, and any parse or cast error is
					// caught and printed.
					if(object.getString("Code").equals("OK")){
						if(!object.isNull("Result")){
							JSONObject jsonObject=object.getJSONObject("Result");
							totalCount=jsonObject.getInt("TotalCount");
							String jobject=jsonObject.optString("TValues");
							ArrayList<ReadFootprint> list= (ArrayList<ReadFootprint>) com.alibaba.fastjson.JSON.parseArray(jobject, ReadFootprint.class);
							// a fresh first page replaces the entries shown so far
							if(!isMore){
								readFootprints.clear();
							}
							readFootprints.addAll(list);
							// The header text is set only on page-1 loads: a TotalCount of 0 shows
							// a no-records message, while 7 shows a sentence saying 7 books were
							// read.
							if(!isMore){
								if (totalCount==0){
									readNumView.setText("暂无记录!");
								}else{
									readNumView.setText("完成了"+totalCount+"本图书的阅读");
								}
							}
						}

						// Also runs when Result is null, which leaves the list as it was.
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public View getScrollableView() {
		return headerGridView;
	}

}
