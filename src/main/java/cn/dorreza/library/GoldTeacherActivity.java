/*
 * Lists gold teachers in a refreshable list and gives RefreshActivity the API path, empty request
 * parameters, the title and the page name. setupAdapter wires the adapter, a header view and a
 * footer view, and registers this class as the TextCallback. onSuccess replaces the list with the
 * parsed JSON array, while onFailure appends whatever it parses. Tapping a teacher row records the
 * tap and opens AnchorCenterActivity for that teacher.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.TextCallback;
import cn.dorreza.library.model.GoldTeacher;
import cn.dorreza.library.views.adapters.AnchorAdapter;

import com.alibaba.fastjson.JSON;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class GoldTeacherActivity extends RefreshActivity implements AdapterView.OnItemClickListener,
        TextCallback {


    private ArrayList<GoldTeacher> teachers = new ArrayList<>();
    private AnchorAdapter teacherAdapter;

    private RelativeLayout listViewBg;


    @Override
    protected void initViewsAndListeners() {
        super.initViewsAndListeners();
        applyTitleBarStyle();
        // Despite its name, initListView only sets up the right title text as a link; the list
        // itself is built in setupAdapter.
        initListView();

    }

    @Override
    protected String getApiPath() {
        return "MemberShip/GetUserMakeModel";
    }

    @Override
    protected HashMap<String, String> getRequestParams() {
        return new HashMap<>();
    }

    @Override
    protected String getTitleText() {
        return "金牌老师";
    }

    @Override
    protected String getPageName() {
        return "GoldTeacherActivity";
    }

    @Override
    protected void findViews() {
        super.findViews();
        listViewBg =(RelativeLayout) findViewById(R.id.common_listview_bg);
        listViewBg.setBackgroundResource(R.color.anchor_bg_gray);


    }

    @Override
    protected void setupAdapter() {
        // Pushes the list down with a 15 dp top margin; the cast requires the list's parent to be
        // a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshListView.getLayoutParams();
        layoutParams.setMargins(0, AppUtils.dip2px(this, 15), 0, 0);
        refreshListView.setLayoutParams(layoutParams);


        setOnLoadListener(this);

        teacherAdapter = new AnchorAdapter(teachers, this);
        View headerView = LayoutInflater.from(this).inflate(R.layout.gold_teacher_top, null);

        View footerView = LayoutInflater.from(this).inflate(R.layout.gold_teacher_bottom, null);

        // The header and footer are added before setAdapter, and they shift item positions for the
        // click handler.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setAdapter(teacherAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onFailure(String data) {
        // The failure payload is parsed and appended the same way as a success, without clearing
        // first.
        parseTeachers(data);
    }

    @Override
    public void onSuccess(String data) {
        // Clears first, so a successful load replaces the list instead of appending to it.
        teachers.clear();
        parseTeachers(data);
    }


    private void initListView() {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("成为主播");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(GoldTeacherActivity.this, "http://h5.rrxiu.net/v/myom4f");
            }
        });

    }

    private void parseTeachers(String data) {

        // fastjson parses the whole array into GoldTeacher objects, which are appended before the
        // adapter is told to redraw.
        ArrayList<GoldTeacher> mGoldTeachers = (ArrayList) JSON.parseArray(data, GoldTeacher.class);
        teachers.addAll(mGoldTeachers);
        teacherAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 列表前有两个头部视图，尾部视图不对应老师
        if (position - 2 >= 0 && position - 2 < teachers.size()) {
            GoldTeacher mGoldTeacher = teachers.get(position - 2);
            trackTeacherClick(mGoldTeacher);
            // The teacher's getFancyId value is passed as the Fid extra.
            startActivity(new Intent(this, AnchorCenterActivity.class).putExtra("Fid", mGoldTeacher.getFancyId()));
        }
    }

    /**
     * Records the viewer's FID along with the tapped teacher's FID and nickname under the
     * GoldTeacher-Teacher event.
     */
    private void trackTeacherClick(GoldTeacher mGoldTeacher) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("TeacherFID", mGoldTeacher.getFancyId());
        prop.put("TeacherNickname", mGoldTeacher.getNickName());
        AppUtils.trackEvent(this, "GoldTeacher-Teacher", prop);
    }



}
