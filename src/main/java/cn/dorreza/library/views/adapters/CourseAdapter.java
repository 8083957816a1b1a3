/*
 * Shows one cover image per course item, loaded through AppUtils.getImageUri into a
 * SimpleDraweeView. Each cell opens NgKidsDetailsActivity for its course. The extras are the same
 * for every cell except CourseId, which comes from the course's SysNo.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.dorreza.library.NgKidsDetailsActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.OurWorldCourse;

import com.drabeto.borrow.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Grid of Our World courses, one cover each. A tap opens the course pages.
 */
public class CourseAdapter extends BaseAdapter {

    /**
     * Sent as FacadeId with every course. The member name and product address below also go along
     * as fixed extras.
     */
    private static final String FACADE_ID = "ourworld";
    private static final String MEMBER_NAME = "Our World 英语分级阅读课程会员";
    private static final String MEMBER_PRODUCT_URL = "http://mall.readingclub.example/goods/detail.html?goodsId=10000013512";

    private Context context;
    private List<OurWorldCourse.ResultBean> courses;

    public CourseAdapter(Context context, List<OurWorldCourse.ResultBean> courses) {
        this.context = context;
        this.courses = courses;
    }

    @Override
    public int getCount() {
        // The list must not be null; unlike ChoiceAdapter there is no null check.
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_our_world, parent, false);
        }
        // The item is final so the click listener below can capture it.
        final OurWorldCourse.ResultBean course = courses.get(position);
        SimpleDraweeView coverImage = (SimpleDraweeView) convertView.findViewById(R.id.item_our_world_img);
        coverImage.setImageURI(AppUtils.getImageUri(course.getFacadePicture()));
        // The listener is set again on every getView, so a recycled cell opens the course it now
        // shows rather than the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NgKidsDetailsActivity.class);
                intent.putExtra("FacadeId", FACADE_ID);
                // SysNo is sent as text, the form the CourseId extra takes here.
                intent.putExtra("CourseId", String.valueOf(course.getSysNo()));
                intent.putExtra("MemberName", MEMBER_NAME);
                intent.putExtra("MemberProductURL", MEMBER_PRODUCT_URL);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
