/*
 * Backs a list that shows either videos or teachers, switched through setContentType, which also
 * refreshes the list. getView reuses a recycled row only when its tag holds the view holder for
 * the current mode; otherwise it inflates the matching layout, then fills the row from the videos
 * or teachers list. Each teacher item fills two slots: a first teacher, and a second whose fields
 * carry a "one" prefix, with a blank layout shown when the second slot is empty. Taps call the
 * optional OnClickEventListener first and then start the player or teacher activity themselves.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.AnchorCenterActivity;
import cn.dorreza.library.FancyVideoPlayerActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.KindergartenVideo;
import cn.dorreza.library.model.RealKindergartenTeacher;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class KindergartenAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<KindergartenVideo> videos;
    private ArrayList<RealKindergartenTeacher> teachers;
    /**
     * getCount and getItem treat any value other than 1 as teacher mode, but getView binds rows
     * only for 1 or 2.
     */
    private int contentType = 1; //1-视频, 2 老师

    /**
     * Optional; when null, taps still open the video player or teacher page and only the callback
     * is skipped.
     */
    private OnClickEventListener clickListener;

    /**
     * Keeps the given lists by reference, so the caller's changes to them appear after the next
     * notifyDataSetChanged; both must be non-null because getCount reads whichever one the mode
     * selects.
     */
    public KindergartenAdapter(Context context, ArrayList<KindergartenVideo> kindergartenVideos, ArrayList<RealKindergartenTeacher> realKindergartenTeachers) {
        this.context = context;
        videos = kindergartenVideos;
        teachers = realKindergartenTeachers;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Rows built for the other mode are rebuilt in getView on reuse, since their tag no longer
     * matches the new mode.
     */
    public void setContentType(int itemType) {
        contentType = itemType;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contentType == 1 ? videos.size() : teachers.size();
    }

    @Override
    public Object getItem(int position) {
        return contentType == 1 ? videos.get(position) : teachers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // && binds tighter than ||, so a null convertView always gets a video row here whatever
        // the mode; in teacher mode the next block then sees a VideoViewHolder tag and inflates a
        // teacher row in its place. A recycled view is rebuilt here only when its tag is not a
        // VideoViewHolder and the mode is 1.
        if (convertView == null ||
                (convertView != null && !(convertView.getTag() instanceof VideoViewHolder)) &&
                        contentType == 1) {
            VideoViewHolder videoViewHolder = new VideoViewHolder();
            // Inflated with a null parent, so the root's XML layout parameters are not resolved
            // against the list.
            convertView = inflater.inflate(R.layout.item_kindergarten_video, null);
            videoViewHolder.image = (SimpleDraweeView) convertView.findViewById(R.id.kindergarten_video_img);
            videoViewHolder.title = (TextView) convertView.findViewById(R.id.tv_video_name);
            videoViewHolder.publishTime = (TextView) convertView.findViewById(R.id.tv_video_publish_time);
            videoViewHolder.duration = (TextView) convertView.findViewById(R.id.tv_video_duration);
            convertView.setTag(videoViewHolder);
        }

        // Reached with a non-null convertView, so in teacher mode this inflates only when the
        // current tag is not a TeacherViewHolder.
        if (convertView == null ||
                (convertView != null && !(convertView.getTag() instanceof TeacherViewHolder)) &&
                        contentType == 2) {
            TeacherViewHolder teacherViewHolder = new TeacherViewHolder();
            convertView = inflater.inflate(R.layout.item_kindergarten_teacher, null);
            teacherViewHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.kindergarten_teacher_img);
            teacherViewHolder.name = (TextView) convertView.findViewById(R.id.tv_kindergarten_teacher_name);
            teacherViewHolder.level = (TextView) convertView.findViewById(R.id.tv_kindergarten_teacher_level);
            teacherViewHolder.listenCount = (TextView) convertView.findViewById(R.id.tv_kindergarten_teacher_listen);
            teacherViewHolder.collectCount = (TextView) convertView.findViewById(R.id.tv_kindergarten_teacher_collect);
            teacherViewHolder.blankLayout = (RelativeLayout) convertView.findViewById(R.id.rl_kindergarten_teacher_blank);
            teacherViewHolder.teacherLayout = (RelativeLayout) convertView.findViewById(R.id.rl_kindergarten_teacher);

            // blankLayout and oneTeacherLayout are toggled together below, so once bound exactly
            // one of them is visible.
            teacherViewHolder.oneTeacherLayout = (RelativeLayout) convertView.findViewById(R.id.rl_one_kindergarten_teacher);
            teacherViewHolder.oneAvatar = (SimpleDraweeView) convertView.findViewById(R.id.one_kindergarten_teacher_img);
            teacherViewHolder.oneName = (TextView) convertView.findViewById(R.id.tv_one_kindergarten_teacher_name);
            teacherViewHolder.oneLevel = (TextView) convertView.findViewById(R.id.tv_one_kindergarten_teacher_level);
            teacherViewHolder.oneListenCount = (TextView) convertView.findViewById(R.id.tv_one_kindergarten_teacher_listen);
            teacherViewHolder.oneCollectCount = (TextView) convertView.findViewById(R.id.tv_one_kindergarten_teacher_collect);
            convertView.setTag(teacherViewHolder);
        }

        // Binding is skipped unless the tag matches the mode, which after the two blocks above
        // holds in modes 1 and 2.
        if (contentType == 1 && convertView.getTag() instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) convertView.getTag();
            final KindergartenVideo kindergartenVideo = videos.get(position);

            // getVideoUrl supplies the cover image; the playable address comes from getVideoList
            // when the image is tapped.
            videoViewHolder.image.setImageURI(Uri.parse(kindergartenVideo.getVideoUrl()));
            videoViewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onVideoClick(kindergartenVideo.getVideoNo());
                    }

                    // Plays only the first entry of getVideoList, appended to the fixed host
                    // prefix; with an empty list the tap only reaches the listener and nothing
                    // opens.
                    if (kindergartenVideo.getVideoList().size() > 0) {
                        Intent videoIntent = new Intent();
                        videoIntent.putExtra("video_url", "http://v.media.example/" + (String) kindergartenVideo.getVideoList().get(0));
                        videoIntent.setClass(context, FancyVideoPlayerActivity.class);
                        context.startActivity(videoIntent);
                    }
                }
            });

            videoViewHolder.title.setText(kindergartenVideo.getVideoTitle());
            videoViewHolder.publishTime.setText(AppUtils.formatDate(Long.valueOf(kindergartenVideo.getVideoCreateDate()), "yyyy-MM-dd"));
            videoViewHolder.duration.setText(AppUtils.formatDate(Long.valueOf(kindergartenVideo.getVideoDuration()), "mm:ss"));
        }

        // A teacher item with a null first name clears the first slot; one with a null second name
        // shows the blank layout in the second slot.
        if (contentType == 2 && convertView.getTag() instanceof TeacherViewHolder) {
            TeacherViewHolder teacherViewHolder = (TeacherViewHolder) convertView.getTag();
            final RealKindergartenTeacher realKindergartenTeacher = teachers.get(position);

            // A null name marks the slot as empty; the else branch still writes every field, so a
            // recycled row does not keep the previous teacher's text or avatar.
            if (realKindergartenTeacher.getTeacherName() != null) {
                teacherViewHolder.teacherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onTeacherClick(realKindergartenTeacher.getFancyId(), realKindergartenTeacher.getTeacherName());
                        }
                        context.startActivity(new Intent(context, AnchorCenterActivity.class).putExtra("Fid", realKindergartenTeacher.getFancyId()));
                    }
                });

                // The placeholder is set again on each bind because the empty-slot branch clears
                // it to null on this same view.
                teacherViewHolder.avatar.getHierarchy().setPlaceholderImage(R.drawable.defaul_head);
                teacherViewHolder.avatar.setImageURI(Uri.parse(realKindergartenTeacher.getTeacherHeadUrl()));

                teacherViewHolder.name.setText(realKindergartenTeacher.getTeacherName());
                // Same badge as the second slot: shown for member type 5 and above.
                int firstType = AppUtils.getMemberType(realKindergartenTeacher.getMemberTypes());
                teacherViewHolder.level.setVisibility(firstType >= 5 ? View.VISIBLE : View.GONE);
                // Background by type, for example 6 gives orange, 7 green, and 5, 8 or any other
                // value yellow; below 5 the label is hidden, though its text is still set.
                teacherViewHolder.level.setBackgroundResource(firstType == 6 ? R.drawable.label_orange : firstType == 7 ? R.drawable.label_green : R.drawable.label_yellow);
                teacherViewHolder.level.setText(AppUtils.getLevelName(firstType));
                teacherViewHolder.listenCount.setText(AppUtils.formatCount(realKindergartenTeacher.getPlayCount()));
                teacherViewHolder.collectCount.setText(AppUtils.formatCount(realKindergartenTeacher.getCollectCount()));
            } else {
                teacherViewHolder.avatar.getHierarchy().setPlaceholderImage(null);
                teacherViewHolder.avatar.setImageURI((Uri) null);

                teacherViewHolder.name.setText("");
                teacherViewHolder.level.setText("");
                teacherViewHolder.listenCount.setText("");
                teacherViewHolder.collectCount.setText("");
            }

            // When the second teacher is present, the blank layout is hidden and the slot's own
            // layout shown; when the name is null, the reverse.
            if (realKindergartenTeacher.getOneTeacherName() != null) {
                teacherViewHolder.blankLayout.setVisibility(View.GONE);
                teacherViewHolder.oneTeacherLayout.setVisibility(View.VISIBLE);
                teacherViewHolder.oneTeacherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onTeacherClick(realKindergartenTeacher.getOneFancyId(), realKindergartenTeacher.getOneTeacherName());
                        }
                        context.startActivity(new Intent(context, AnchorCenterActivity.class).putExtra("Fid", realKindergartenTeacher.getOneFancyId()));
                    }
                });

                teacherViewHolder.oneAvatar.getHierarchy().setPlaceholderImage(R.drawable.defaul_head);
                teacherViewHolder.oneAvatar.setImageURI(Uri.parse(realKindergartenTeacher.getOneTeacherHeadUrl()));

                teacherViewHolder.oneName.setText(realKindergartenTeacher.getOneTeacherName());

                // Same mapping as the first slot: 8 and above or 5 yellow, 6 orange, 7 green, and
                // 4 or below hidden; for example type 7 shows a green label.
                int memberType = AppUtils.getMemberType(realKindergartenTeacher.getOneMemberTypes());
                if (memberType >= 8) {
                    teacherViewHolder.oneLevel.setVisibility(View.VISIBLE);
                    teacherViewHolder.oneLevel.setBackgroundResource(R.drawable.label_yellow);
                } else if (memberType < 8 && memberType >= 5) {
                    teacherViewHolder.oneLevel.setVisibility(View.VISIBLE);
                    switch (memberType) {
                        case 5:
                            teacherViewHolder.oneLevel.setBackgroundResource(R.drawable.label_yellow);
                            break;
                        case 6:
                            teacherViewHolder.oneLevel.setBackgroundResource(R.drawable.label_orange);
                            break;
                        case 7:
                            teacherViewHolder.oneLevel.setBackgroundResource(R.drawable.label_green);
                            break;
                    }
                } else if (memberType == 4) {
                    teacherViewHolder.oneLevel.setVisibility(View.GONE);
                } else {
                    teacherViewHolder.oneLevel.setVisibility(View.GONE);
                }

                // Text is set whatever the visibility, including for the hidden types below 5.
                teacherViewHolder.oneLevel.setText(AppUtils.getLevelName(memberType));
                teacherViewHolder.oneListenCount.setText(AppUtils.formatCount(realKindergartenTeacher.getOnePlayCount()));
                teacherViewHolder.oneCollectCount.setText(AppUtils.formatCount(realKindergartenTeacher.getOneCollectCount()));
            } else {
                // Hiding oneTeacherLayout also hides its click target; a listener attached on an
                // earlier bind stays but cannot be tapped while the layout is GONE.
                teacherViewHolder.blankLayout.setVisibility(View.VISIBLE);
                teacherViewHolder.oneTeacherLayout.setVisibility(View.GONE);

                teacherViewHolder.oneAvatar.getHierarchy().setPlaceholderImage(null);
                teacherViewHolder.oneAvatar.setImageURI((Uri) null);

                teacherViewHolder.oneName.setText("");
                teacherViewHolder.oneLevel.setText("");
                teacherViewHolder.oneListenCount.setText("");
                teacherViewHolder.oneCollectCount.setText("");
            }
        }

        return convertView;
    }

    /**
     * Its presence as a row's tag marks the row as built from the video layout, which is how
     * getView decides whether a recycled view can be reused.
     */
    class VideoViewHolder {
        SimpleDraweeView image;
        TextView title;
        TextView publishTime;
        TextView duration;

    }

    /**
     * Holds both slots of a teacher row: fields without a prefix belong to the first teacher, the
     * one-prefixed fields and oneTeacherLayout to the second, and blankLayout takes the second
     * slot's place when it is empty.
     */
    class TeacherViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        TextView level;
        TextView listenCount;
        TextView collectCount;
        RelativeLayout blankLayout;
        RelativeLayout teacherLayout;

        RelativeLayout oneTeacherLayout;
        SimpleDraweeView oneAvatar;
        TextView oneName;
        TextView oneLevel;
        TextView oneListenCount;
        TextView oneCollectCount;
    }

    /**
     * Callbacks run before the adapter starts its own activity, so they cannot stop the
     * navigation; onVideoClick gets getVideoNo, and onTeacherClick gets the tapped slot's fancy id
     * and name.
     */
    public interface OnClickEventListener {
        void onVideoClick(int videoNo);

        void onTeacherClick(String fancyId, String name);
    }

    /**
     * Can be set or replaced at any time; click handlers read the field when tapped, so rows
     * already on screen use the new listener.
     */
    public void setOnClickEventListener(OnClickEventListener listener) {
        clickListener = listener;
    }
}
