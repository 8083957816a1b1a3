/*
 * Lists the user's audio recordings in one of two modes fixed at construction: local (not yet
 * published) or published. Each row shows a cover, a duration, a title, a description and a
 * creation date, plus action buttons whose visibility depends on the mode. Edit opens
 * `SaveRecordActivity` with the book. Both deletes go through a confirmation dialog. Publish and
 * remote delete call the `AudioBookService` singleton and then register a callback on it. Outcomes
 * go to the `AudioActionListener` set through `setAudioListener`, and the adapter leaves any list
 * changes to that listener.
 */
package cn.dorreza.library.views.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.SaveRecordActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.AudioBookService;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.model.AudioBook;
import cn.dorreza.library.views.controls.CustomTipDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.io.Serializable;
import java.util.ArrayList;

public class MyAudioAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<AudioBook> audioBooks;
    private LayoutInflater inflater;
    /**
     * Chosen once for every row. It decides which cover URL is built and which action buttons are
     * visible.
     */
    private boolean published;
    /**
     * Must be set through `setAudioListener` before a confirmed delete or a successful publish,
     * because those callbacks call it directly.
     */
    AudioActionListener listener;
    @Override
    public Object getItem(int position) {
        return getAudioBook(position);
    }

    public MyAudioAdapter(Activity context, ArrayList<AudioBook> audioBooks, boolean isPublished) {
        this.activity = context;
        this.audioBooks = audioBooks;
        this.published = isPublished;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return audioBooks.size();
    }

    /**
     * Typed accessor over the same list; `getItem` delegates to it.
     */
    public AudioBook getAudioBook(int position) {
        return audioBooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final AudioViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_audio, null);
            viewHolder = new AudioViewHolder();
            viewHolder.cover = (SimpleDraweeView) convertView.findViewById(R.id.audio_book_img);
            viewHolder.playIcon = (ImageView) convertView.findViewById(R.id.audio_play_img);
            viewHolder.durationText = (TextView) convertView.findViewById(R.id.tv_record_time);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_record_title);
            viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.tv_record_des);
            viewHolder.createDateText = (TextView) convertView.findViewById(R.id.tv_record_create_date);
            viewHolder.editText = (TextView) convertView.findViewById(R.id.tv_edit_record);
            viewHolder.localDeleteText = (TextView) convertView.findViewById(R.id.tv_delete_local_record);
            viewHolder.publishText = (TextView) convertView.findViewById(R.id.tv_publish_record);
            viewHolder.publishDeleteText = (TextView) convertView.findViewById(R.id.tv_delete_publish_record);
            viewHolder.publishShareText = (TextView) convertView.findViewById(R.id.tv_share_publish_record);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AudioViewHolder) convertView.getTag();
        }

        // Published books treat `getAudioBookImg` as a full base URL. Local books prefix
        // `getAudioBookImg2` with a fixed image host. Both append the same size suffix.
        viewHolder.cover.setImageURI(published?Uri.parse(audioBooks.get(position).getAudioBookImg()+ "/sscc_h350_w280"):
                Uri.parse("http://image.media-host.example/" + audioBooks.get(position).getAudioBookImg2() + "/sscc_h350_w280"));
        // The duration is kept in seconds.
        viewHolder.durationText.setText(AppUtils.formatDuration(audioBooks.get(position).getAudioTime() * 1000));
        viewHolder.titleText.setText(audioBooks.get(position).getAudioTitle());
        viewHolder.descriptionText.setText(audioBooks.get(position).getAudioDes());
        // The creation date is converted with `Long.valueOf` and shown as a date only.
        viewHolder.createDateText.setText(AppUtils.formatDate(Long.valueOf(audioBooks.get(position).getAudioCreateDate()), "yyyy-MM-dd"));
        // The two button sets are mutually exclusive. Local mode shows edit, local delete and
        // publish. Published mode shows remote delete and share.
        viewHolder.editText.setVisibility(published ?View.GONE :View.VISIBLE);
        viewHolder.localDeleteText.setVisibility(published ?View.GONE :View.VISIBLE);
        viewHolder.publishText.setVisibility(published? View.GONE:View.VISIBLE);
        viewHolder.publishDeleteText.setVisibility(published? View.VISIBLE:View.GONE);
        viewHolder.publishShareText.setVisibility(published?View.VISIBLE:View.GONE);
        viewHolder.editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开录音界面
                Intent intent = new Intent();
                // The cast requires `AudioBook` to be `Serializable`; otherwise it throws
                // `ClassCastException` on click.
                intent.putExtra("audiobook", (Serializable) audioBooks.get(position));
                // The recording is already stored, so saving updates its row.
                intent.putExtra("isEdit", true);
                intent.setClass(activity, SaveRecordActivity.class);
                activity.startActivity(intent);
            }
        });
        viewHolder.localDeleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出提示框 删除本地录音
                final CustomTipDialog dlg = new CustomTipDialog(activity, "删除本地录音", "确定删除这本书的录音",
                        "取消","确定");
                dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                    @Override
                    public void onResult(Boolean obj) {
                        // Only a true dialog result triggers the delete. The local removal itself
                        // is left to the listener.
                        if (obj) {
                            listener.onDelete(audioBooks.get(position));
                        }
                    }
                });
                dlg.show();
            }
        });
        viewHolder.publishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 发布录音
                AudioBookService.getInstance().publishAudioBook(activity, audioBooks.get(position));
                // The publish request is started first, then a callback is registered. Only
                // `onUploadSuccess` acts here, forwarding the book at this row's captured
                // position.
                AudioBookService.getInstance().setListener(new AudioBookService.AudioBookListener() {
                    @Override
                    public void onUploadSuccess() {
                       listener.onPublish(audioBooks.get(position));
                    }

                    @Override
                    public void onDeleteSuccess(AudioBook audioBook) {

                    }
                });
            }
        });
        viewHolder.publishDeleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出提示框 删除已发布录音
                final CustomTipDialog dlg = new CustomTipDialog(activity, "删除已发布录音", "确定删除这本书的录音",
                        "取消","确定");
                dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                    @Override
                    public void onResult(Boolean obj) {
                        if (obj) {
                            // 删除远程录音
                            AudioBookService.getInstance().deleteAudioBook(activity, audioBooks.get(position));
                            // After the remote delete request, `onDeleteSuccess` forwards the
                            // `AudioBook` the service reports rather than the row's book, while
                            // upload callbacks are ignored.
                            AudioBookService.getInstance().setListener(new AudioBookService.AudioBookListener() {
                                @Override
                                public void onUploadSuccess() {

                                }

                                @Override
                                public void onDeleteSuccess(AudioBook audioBook) {
                                    listener.onDelete(audioBook);
                                }
                            });
                        }
                    }
                });
                dlg.show();
            }
        });

        viewHolder.publishShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioBook audioBook = audioBooks.get(position);
                // Shares using the book's name, cover path and audio number, with an empty string
                // as the second argument.
                WeChatShareManager.getInstance().shareAudioBook(activity, "", audioBook.getBookName(), audioBook.getAudioBookImg(), audioBook.getAudioNo());
            }
        });

        return convertView;
    }

    public void setAudioListener(AudioActionListener listener) {
        this.listener = listener;
    }

    /**
     * `onPublish` follows a successful upload. `onDelete` follows either a confirmed local delete
     * or a successful remote delete.
     */
    public interface AudioActionListener {
        void onPublish(AudioBook audioBook);
        void onDelete(AudioBook audioBook);
    }

    class AudioViewHolder{
        private SimpleDraweeView cover;
        private ImageView playIcon;
        private TextView durationText;
        private TextView titleText;
        private TextView descriptionText;
        private TextView createDateText;
        private TextView editText;
        private TextView localDeleteText;
        private TextView publishText;
        private TextView publishDeleteText;
        private TextView publishShareText;

    }
}
