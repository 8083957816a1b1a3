/*
 * Lists story audio clips, binding each BookStoryRadio into a recycled row with the presenter's
 * avatar and name, play count, duration, collect count and action texts. Tapping the avatar opens
 * the presenter's page directly. Taps on share, collect, play, flower and load-more are forwarded
 * to the BookStoryRadioListener set through setRelateListener, and are ignored while none is set.
 * Flags on each item decide whether the volume animation runs, which texts appear selected and
 * whether load-more shows, so a row changes only when its item's flags change and the row is bound
 * again.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.AnchorCenterActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.BookStoryRadio;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class BookStoryRadioAdapter extends BaseAdapter {

    /**
     * Callbacks receive the bound item and, where given, its adapter position. onCollectClick also
     * gets the tapped view and its selected state, which is the collected flag as of the last
     * bind.
     */
    public interface BookStoryRadioListener{
        void onShareClick(BookStoryRadio bookStoryRadio);
        void onCollectClick(View v,BookStoryRadio bookStoryRadio,int position,boolean isCollected);
        void onPlayClick(BookStoryRadio bookStoryRadio,int position);
        void onFlowerClick(BookStoryRadio bookStoryRadio);
        void onLoadMoreClick();
    }

    /**
     * Null until setRelateListener is called, and every forwarding click handler checks it first.
     */
    BookStoryRadioListener listener;
    private ArrayList<BookStoryRadio> radios =new ArrayList<BookStoryRadio>();
    private Context context;
    private LayoutInflater inflater;

    public BookStoryRadioAdapter(Context context, ArrayList<BookStoryRadio> bookStoryRadios){
        this.context=context;
        // The caller's list is held by reference, so changes made to it show up the next time rows
        // are bound.
        this.radios =bookStoryRadios;
        // The inflater is created once here and reused for every new row.
        inflater= LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return radios.size();
    }

    @Override
    public Object getItem(int position) {
        return radios.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StoryRadioViewHolder viewHolder;
        // Only a new row is inflated and has its child views looked up; a recycled row gets its
        // holder back from its tag.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.item_book_audio,null);
            viewHolder=new StoryRadioViewHolder();
            viewHolder.teacherHead=(SimpleDraweeView)convertView.findViewById(R.id.teacher_head_img);
            viewHolder.teacherName=(TextView) convertView.findViewById(R.id.tv_teacher_name);
            viewHolder.volumeImage=(ImageView)convertView.findViewById(R.id.volume_img);
            viewHolder.playCountText =(TextView) convertView.findViewById(R.id.tv_story_radio_play_count);
            viewHolder.durationText =(TextView) convertView.findViewById(R.id.tv_story_radio_duration);
            viewHolder.shareText =(TextView) convertView.findViewById(R.id.tv_story_radio_share);
            viewHolder.collectText =(TextView) convertView.findViewById(R.id.tv_story_radio_collect);
            viewHolder.playText =(TextView) convertView.findViewById(R.id.tv_story_radio_play);
            viewHolder.flowerText =(TextView) convertView.findViewById(R.id.tv_book_send_flower);
            viewHolder.loadMoreText=(TextView)convertView.findViewById(R.id.tv_load_book_story_radio_more);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder=(StoryRadioViewHolder) convertView.getTag();

        final BookStoryRadio bookStoryRadio = radios.get(position);
        viewHolder.teacherHead.setImageURI(Uri.parse(bookStoryRadio.getUserPath()));
        viewHolder.teacherName.setText(bookStoryRadio.getTeacherName());
        viewHolder.teacherName.setText(bookStoryRadio.getTeacherName());
        // The animation resource is set on every bind, and the cast to AnimationDrawable below
        // relies on that resource being an animation list.
        viewHolder.volumeImage.setImageResource(R.drawable.animation_volume);

        AnimationDrawable animationDrawable = (AnimationDrawable)viewHolder.volumeImage.getDrawable();
        // The item's flag, not the row's earlier state, decides visibility and whether the
        // animation is started or stopped, because a recycled row may have been animating for
        // another item.
        if(bookStoryRadio.isVolumeVisible()) {
            viewHolder.volumeImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
        else
        {
            viewHolder.volumeImage.setVisibility(View.GONE);
            animationDrawable.stop();
        }

        // The count passes through formatCount and is wrapped in the play and times labels; the
        // duration goes through the date formatter with the pattern mm:ss.
        String playCount="播放"+AppUtils.formatCount(bookStoryRadio.getPlayCount())+"次";
        viewHolder.playCountText.setText(playCount);
        String duration="时长"+AppUtils.formatDate(bookStoryRadio.getDuration(),"mm:ss");
        viewHolder.durationText.setText(duration);
        // The selected state controls how the collect and play texts look, and the collect click
        // passes the collect text's selected state on as isCollected.
        viewHolder.collectText.setSelected(bookStoryRadio.isCollected());
        viewHolder.collectText.setText(bookStoryRadio.getCollectCount()+"");
        viewHolder.playText.setSelected(bookStoryRadio.isCanPlay());
        // Load-more shows only on items whose flag asks for it, and its click is forwarded without
        // any item.
        viewHolder.loadMoreText.setVisibility(bookStoryRadio.isLoadMoreVisible()?View.VISIBLE:View.GONE);

        // The avatar bypasses the listener and opens AnchorCenterActivity with the item's fancy id
        // in the "Fid" extra, so it works even when no listener is set.
        viewHolder.teacherHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, AnchorCenterActivity.class).putExtra("Fid",bookStoryRadio.getFancyId()));
            }
        });

        viewHolder.shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onShareClick(bookStoryRadio);
            }
        });


        // The tapped view's selected state is read at click time, which is the state set from
        // isCollected during the last bind.
        viewHolder.collectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onCollectClick(v,bookStoryRadio,position,v.isSelected());
            }
        });


        viewHolder.playText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onPlayClick(bookStoryRadio,position);
            }
        });


        viewHolder.flowerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onFlowerClick(bookStoryRadio);
            }
        });

        viewHolder.loadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onLoadMoreClick();
            }
        });
        return convertView;
    }

    /**
     * Caches one audio row's child views, stored in the row's tag.
     */
    class StoryRadioViewHolder{
        private SimpleDraweeView teacherHead;
        private TextView teacherName;
        private ImageView volumeImage;
        private TextView playCountText,durationText,shareText,collectText,playText,flowerText,loadMoreText;
    }

    /**
     * The handlers read this field when a click happens, so rows that were bound before this call
     * also reach the new listener.
     */
    public void setRelateListener(BookStoryRadioListener listener){
        this.listener=listener;
    }
}
