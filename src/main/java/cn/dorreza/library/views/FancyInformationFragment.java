/*
 * Inflates the information channel layout and reports the page's visible time to the statistics
 * service, with begin and end calls in onResume and onPause. It also keeps state for a top
 * carousel. showTopInfo copies one entry of topInfos into the title, type, reader count, price
 * count and date fields. The selection listener maps a carousel position onto one of the indicator
 * dots and onto that entry.
 */
package cn.dorreza.library.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.TopInfo;

import com.drabeto.borrow.R;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 资讯频道分页Fragment
 */
public class FancyInformationFragment extends Fragment{

		/**
		 * Page name reported with trackBeginPage and trackEndPage.
		 */
		private final String pageName = "资讯";

		private final String infoListPath = "info/GetInfoList/";
		private final String infoListCacheKey = "GetInfoList";

		private static boolean firstLoad2 = true;
	    /**
	     * Static flag shared by all instances; onDestroyView sets it back to false.
	     */
	    protected static boolean firstLoad = false;

	    //顶部轮播
	    private TextView titleText;
	    private TextView typeText;
	    private TextView readerNumText;
	    private TextView priceNumText;
	    private TextView dateText;
	    private LinearLayout indicatorLayout;

	    private int currentPage = 1;
	    private AtomicInteger requestCounter = new AtomicInteger(0);

	    private int selectedIndex = 0;
	    private ArrayList<TopInfo> topInfos = new ArrayList<>();
	    private ArrayList<TopInfo> infoList = new ArrayList<>();

	    @Override
	    public View onCreateView(LayoutInflater inflater,
	                             ViewGroup container, Bundle savedInstanceState) {
	        View inforMationView = inflater.inflate(
	                R.layout.channel_information, container, false);
	        
	        return inforMationView;
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        StatService.trackBeginPage(getActivity(), pageName);
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        StatService.trackEndPage(getActivity(), pageName);
	    }
	    
	    @Override
	    public void onDestroyView() {
	        firstLoad = false;
	        super.onDestroyView();
	    }


	    /**
	     * 重置所有显示内容
	     * @param position
	     */
	    private void showTopInfo(int position) {
	        // A position past the end of topInfos leaves every field unchanged.
	        if (topInfos.size() > position) {
	            TopInfo obj = topInfos.get(position);
	            priceNumText.setText(String.valueOf(obj.getPriceNum()));
	            // createDate is read as milliseconds since the epoch by the Date constructor, then
	            // formatted by AppUtils.
	            dateText.setText(AppUtils.formatDate(new Date(obj.getCreateDate())));
	            readerNumText.setText(String.valueOf(obj.getReaderNum()));
	            titleText.setText(obj.getTitle());
	            String type = "";
	            // Type 2 hides the label and leaves its text empty, and only type 4 makes it
	            // visible again; other types keep the current visibility. Unknown types set an
	            // empty label.
	            switch (obj.getInfoType()) {
	                case 1://图书
	                    type = "图书";
	                    break;
	                case 2:
	                    typeText.setVisibility(View.GONE);
	                    break;
	                case 3://公共
	                    type = "公共";
	                    break;
	                case 4://推广
	                    typeText.setVisibility(View.VISIBLE);
	                    type = "推广";
	                    break;
	                case 5://作业
	                    type = "作业";
	                    break;
	            }
	            typeText.setText(type);
	        }
	    }
	    
	    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            if (indicatorLayout.getChildCount() == 0) return;

	            // Wraps the position onto the dots; for example, position 7 with 3 dots shows
	            // entry 1. The early return above keeps the modulo from dividing by zero when
	            // there are no dots.
	            int pos = position % indicatorLayout.getChildCount();
	            showTopInfo(pos);

	            // Marks only the dot for the selected entry as active and resets all the others.
	            for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
	                ImageView image = (ImageView)indicatorLayout.getChildAt(i);
	                if (pos == i) {
	                    image.setImageResource(R.drawable.banner_pagemark_pre);
	                } else {
	                    image.setImageResource(R.drawable.banner_pagemark_no);
	                }
	            }

	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }

	    };

	    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int pos,
	                long id) {
	            if (parent.getAdapter().getCount() > 0) {
	            }

	        }
	        
	    };

	    private final Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        }
	    };
	}
