/*
 * Builds a card for each pager page from layout_ng_card, coloured with the course's background and
 * text colours. Page 0 shows the course cover and title and does nothing when tapped. Page n shows
 * content n - 1's picture and first title. openContent picks the screen by ContentType and sends
 * it the content as converted by readAs into the class that screen expects. Adding a kind needs a
 * constant, a case and a model class.
 */
package cn.dorreza.library.views.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorreza.library.FancyVideoPlayerActivity;
import cn.dorreza.library.NgAudioActivity;
import cn.dorreza.library.NgFeaturesActivity;
import cn.dorreza.library.NgMediaActivity;
import cn.dorreza.library.NgRecordActivity;
import cn.dorreza.library.NgTopicsActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.Content;
import cn.dorreza.library.model.Course;
import cn.dorreza.library.model.CourseAudio;
import cn.dorreza.library.model.CourseEntity;
import cn.dorreza.library.model.CourseFeatures;
import cn.dorreza.library.model.CourseRecord;
import cn.dorreza.library.model.CourseTopics;
import cn.dorreza.library.model.CourseVideo;

import com.alibaba.fastjson.JSON;
import com.drabeto.borrow.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The cards of one course: page 0 is the course itself, page n is content n - 1. Tapping a
 * content card opens the screen of its ContentType for a result; a RESULT_OK from it moves the
 * details screen on to the next card.
 */
public class CourseContentAdapter extends PagerAdapter {

    /** ContentType of each kind of course page. */
    public static final int TYPE_FEATURES = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_RECORD = 3;
    public static final int TYPE_VIDEO = 4;
    public static final int TYPE_MEDIA = 5;
    public static final int TYPE_TOPICS = 6;

    /** Request code of the content screens; 0 is the unlock screen's. */
    public static final int REQUEST_CONTENT = 1;

    /**
     * The activity both inflates the cards and receives the results of the content screens.
     */
    private Activity activity;
    private List<Content> contents;
    private Course course;
    /**
     * courseId and facadeId are passed on only to the media screen.
     */
    private String courseId;
    private String facadeId;

    public CourseContentAdapter(Activity activity, List<Content> contents, Course course, String courseId, String facadeId) {
        this.activity = activity;
        this.contents = contents;
        this.course = course;
        this.courseId = courseId;
        this.facadeId = facadeId;
    }

    @Override
    public int getCount() {
        // One extra page for the course card placed in front of the contents.
        return contents.size() + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_ng_card, container, false);
        SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.ng_img);
        TextView text = (TextView) view.findViewById(R.id.ng_content_txt);
        View contentLayout = view.findViewById(R.id.ng_content_layout);

        // Color.parseColor throws on a colour string it cannot read, so the course's colours must
        // be valid.
        contentLayout.setBackgroundColor(Color.parseColor(course.getBackgroundColour()));
        text.setTextColor(Color.parseColor(course.getTextColour()));

        if (position == 0) {
            image.setImageURI(AppUtils.getImageUri(course.getBookCover()));
            text.setText(course.getTitle());
        } else {
            // Offset by one because page 0 is the course card; for example, page 3 shows
            // contents.get(2).
            final Content content = contents.get(position - 1);
            image.setImageURI(AppUtils.getImageUri(content.getContentPicture()));
            text.setText(content.getTitle1());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContent(content);
                }
            });
        }
        // The pager expects the view to be added to the container here and removed again in
        // destroyItem.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object from instantiateItem is the view itself, so identity is enough.
        return view == object;
    }

    private void openContent(Content content) {
        Intent intent;
        // Each case builds its own intent. A type with no case returns without opening anything.
        switch (content.getContentType()) {
            case TYPE_FEATURES:
                intent = new Intent(activity, NgFeaturesActivity.class);
                intent.putExtra("Features", readAs(content, CourseFeatures.class));
                break;
            case TYPE_AUDIO:
                intent = new Intent(activity, NgAudioActivity.class);
                intent.putExtra("Audio", readAs(content, CourseAudio.class));
                break;
            case TYPE_RECORD:
                intent = new Intent(activity, NgRecordActivity.class);
                intent.putExtra("Record", readAs(content, CourseRecord.class));
                break;
            case TYPE_VIDEO:
                // A video with no resource has nothing to play, so the tap is ignored.
                CourseVideo video = readAs(content, CourseVideo.class);
                if (video.getResource() == null) {
                    return;
                }
                intent = new Intent(activity, FancyVideoPlayerActivity.class);
                // The player gets a full address built from a fixed host and the resource path.
                intent.putExtra("video_url", "http://v.media-host.example/" + video.getResource().getResourcePath());
                intent.putExtra("video_colse", true);
                break;
            case TYPE_MEDIA:
                intent = new Intent(activity, NgMediaActivity.class);
                // Media keeps the Content type itself and goes through readAs only for the colour
                // defaults. It also carries the ids and the share text and picture.
                intent.putExtra("Media", readAs(content, Content.class));
                intent.putExtra("CourseId", courseId);
                intent.putExtra("FacadeId", facadeId);
                intent.putExtra("share_text", course.getSummary());
                intent.putExtra("share_picture", course.getAlertPicture());
                break;
            case TYPE_TOPICS:
                intent = new Intent(activity, NgTopicsActivity.class);
                intent.putExtra("Topics", readAs(content, CourseTopics.class));
                break;
            default:
                return;
        }
        // Every content screen uses REQUEST_CONTENT, so results come back to the activity's
        // onActivityResult with that code.
        activity.startActivityForResult(intent, REQUEST_CONTENT);
    }

    /**
     * The content read as its own kind, with the course's colours where it has none.
     */
    private <T extends CourseEntity> T readAs(Content content, Class<T> type) {
        // fastjson writes the content to JSON and reads it back as the target class. Fields
        // therefore carry over by matching property names, and the rest keep the target's
        // defaults.
        T entity = JSON.parseObject(JSON.toJSONString(content), type);
        // Example: a content with no text colour, under a course with one, gets the course's
        // value; a content that has its own keeps it.
        if (AppUtils.isEmpty(entity.getTextColour())) {
            entity.setTextColour(course.getTextColour());
        }
        if (AppUtils.isEmpty(entity.getBackgroundColour())) {
            entity.setBackgroundColour(course.getBackgroundColour());
        }
        return entity;
    }
}
