/*
 * Displays a list of flower records as rows in a ListView-style adapter. The constructor keeps the
 * caller's list, and each `getView` call reads one record from it. Rows are built once per
 * recycled view and cached in a `FlowerViewHolder` stored as the view's tag. Each bind builds a
 * title from the record's direction and type, shows the amount as a sign plus its absolute value,
 * and styles the last row differently from the others.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.FlowerRecord;

import com.drabeto.borrow.R;
import com.tencent.android.tpush.logging.TLog;

import java.util.ArrayList;

public class FlowerRecordAdapter extends BaseAdapter {

  private Context context;
  private LayoutInflater inflater;
  /**
   * The empty list is replaced by the constructor argument, so the adapter reads the caller's own
   * list; any change to it shows up on the next refresh.
   */
  private ArrayList<FlowerRecord> records = new ArrayList<>();

  public FlowerRecordAdapter(Context context, ArrayList<FlowerRecord> flowerRecords) {
    this.context = context;
    this.records = flowerRecords;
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
    FlowerViewHolder viewHolder;
    // A new view is inflated only when there is none to recycle; a recycled view brings back its
    // holder through the tag set below.
    if (convertView == null) {
      viewHolder = new FlowerViewHolder();

      convertView = inflater.inflate(R.layout.item_flower_record, null);
      viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_flower_record);
      viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_flower_record_title);
      viewHolder.dateText = (TextView) convertView.findViewById(R.id.tv_flower_record_date);
      viewHolder.amountSignText = (TextView) convertView.findViewById(R.id.tv_flower_num_option);
      viewHolder.amountText = (TextView) convertView.findViewById(R.id.tv_flower_num);
      viewHolder.bottomDivider = convertView.findViewById(R.id.view_bottom);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (FlowerViewHolder) convertView.getTag();
    }
    
    FlowerRecord flowerRecord = records.get(position);

    // The title stays empty when no branch matches, for example a received record with type 2 or a
    // sent record with type 4.
    String recordTitle = "";
    // Sent records have three known types, each with its own title; received records get a title
    // only for type 1, which includes the sender's nickname and the amount.
    if (flowerRecord.isSendFlower()) {
      if (flowerRecord.getRecordType() == 1) {
        recordTitle = "赠送给了" + flowerRecord.getNickName();
      } else if (flowerRecord.getRecordType() == 2) {
        recordTitle = "积分兑换";
      } else if (flowerRecord.getRecordType() == 3) {
        recordTitle = "微信服务号兑换";
      }
    } else {
      if (flowerRecord.getRecordType() == 1) {  //送花记录
        recordTitle = flowerRecord.getNickName() + "送您了" + flowerRecord.getFlowerAmount() + "朵鲜花";
      }
    }
    viewHolder.titleText.setText(recordTitle);

    // The record date goes through `Long.valueOf` and is then formatted to minute precision.
    viewHolder.dateText.setText(AppUtils.formatDate(Long.valueOf(flowerRecord.getRecordDate()), "yyyy-MM-dd HH:mm"));
    // For a sent record the sign follows the amount: -5 shows "-" and 0 shows "+". A received
    // record always shows "+". The next line shows the magnitude, so -5 becomes "-" and "5".
    viewHolder.amountSignText.setText(flowerRecord.isSendFlower() ? (flowerRecord.getFlowerAmount() < 0 ? "-" : "+") : "+");
    viewHolder.amountText.setText(String.valueOf(Math.abs(flowerRecord.getFlowerAmount())));
    // The last row gets a drawable background and no divider. Every other row is explicitly reset
    // to white with a visible divider, because a recycled view may still carry last-row styling.
    if (position == records.size() - 1) {
      TLog.d("devuser", "------------");
      viewHolder.itemLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_kindergarten_introduction));
      viewHolder.bottomDivider.setVisibility(View.GONE);
    } else {
      viewHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
      viewHolder.bottomDivider.setVisibility(View.VISIBLE);
    }

    return convertView;
  }

  class FlowerViewHolder {
    private RelativeLayout itemLayout;
    private TextView titleText;
    private TextView dateText;
    private TextView amountSignText;
    private TextView amountText;
    private View bottomDivider;
  }
}
