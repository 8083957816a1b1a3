/*
 * Shows a list of point records, one row per record with a title, a date and a signed point value.
 * Rows reuse views through a `PointViewHolder` kept as the view's tag. Each bind sets both the
 * point text and its color, so recycled rows never keep stale styling. The divider is hidden on
 * the last row only.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.PointRecord;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class PointRecordAdapter extends BaseAdapter {

  /**
   * Replaced by the constructor argument, so the adapter reads the caller's list directly.
   */
  private ArrayList<PointRecord> records = new ArrayList<>();
  private LayoutInflater inflater;
  
  public PointRecordAdapter(Context context, ArrayList<PointRecord> pointRecords) {
    this.records = pointRecords;
    inflater = LayoutInflater.from(context);
    
  }
  
  @Override
  public int getCount() {
    return records.size();
  }

  @Override
  public Object getItem(int position) {
    return records.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PointViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new PointViewHolder();
      
      convertView = inflater.inflate(R.layout.item_my_point, null);
      viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_point_record_title);
      viewHolder.dateText = (TextView) convertView.findViewById(R.id.tv_point_record_date);
      viewHolder.pointText = (TextView) convertView.findViewById(R.id.tv_point_num);
      viewHolder.divider = convertView.findViewById(R.id.view_point_bottom);
      
      convertView.setTag(viewHolder);

    } else {
      viewHolder = (PointViewHolder) convertView.getTag();
    }
    
    PointRecord pointRecord = records.get(position);
    viewHolder.titleText.setText(pointRecord.getPointRecordTitle());
    // The point date is converted with `Long.valueOf` and formatted as a date only.
    viewHolder.dateText.setText(AppUtils.formatDate(Long.valueOf(pointRecord.getPointDate()), "yyyy-MM-dd"));
    String point;
    // Only a strictly positive value gets a "+" prefix and the first color. For example, 10 shows
    // "+10", while -3 shows "-3" and 0 shows "0", both in the second color.
    if (pointRecord.getPointNumber() > 0) {
      point = "+" + pointRecord.getPointNumber();
      viewHolder.pointText.setTextColor(Color.parseColor("#ff5f00"));
    } else {
      point = String.valueOf(pointRecord.getPointNumber());
      viewHolder.pointText.setTextColor(Color.parseColor("#666666"));
    }
    viewHolder.pointText.setText(point);
    // The divider is set both ways, because a recycled view may come from the former last row.
    viewHolder.divider.setVisibility(position == records.size()-1?View.GONE:View.VISIBLE);
    
    return convertView;
  }

  class PointViewHolder {
    private TextView titleText;
    private TextView dateText;
    private TextView pointText;
    private View divider;
  }
}
