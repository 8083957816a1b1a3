/*
 * Binds Notice objects to item_list_notice rows for a ListView. A ViewHolder kept in each row's
 * tag lets recycled rows skip the findViewById lookups.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.Notice;

import com.drabeto.borrow.R;

import java.util.List;

/**
 * The rows of the message list (NoticeActivity): title, time and text of each message. The list
 * is kept by reference, so the screen refills it and calls notifyDataSetChanged.
 */
public class NoticeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Notice> notices;

    public NoticeListAdapter(Context context, List<Notice> notices) {
        this.inflater = LayoutInflater.from(context);
        this.notices = notices;
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no recycled row, inflate against parent to get its layout params but without
        // attaching, because the ListView attaches the row itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_notice, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.notice_title);
            holder.timeText = (TextView) convertView.findViewById(R.id.notice_time);
            holder.contentText = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Notice notice = notices.get(position);
        holder.titleText.setText(notice.getTitle());
        // The creation date is shown with the pattern yyyy-MM-dd HH:mm, so hours use a 24-hour
        // clock.
        holder.timeText.setText(AppUtils.formatDate(notice.getCreateDate(), "yyyy-MM-dd HH:mm"));
        holder.contentText.setText(notice.getContent());
        return convertView;
    }

    /**
     * The row's three TextViews, found once when the row is inflated and reused on every later
     * bind.
     */
    private static class ViewHolder {
        TextView titleText;
        TextView timeText;
        TextView contentText;
    }
}
