/*
 * Binds a list of Bill records to rows of the item_list_bill layout, one row per bill in the list
 * passed to the constructor. getView inflates a row only when the list view has none to recycle.
 * It caches the row's four text views in a BillViewHolder stored as the view tag, then fills them
 * from the bill at that position.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.Bill;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class BillAdapter extends BaseAdapter {
    private ArrayList<Bill> bills;
    private Context context;
    private FFApp app;

    @Override
    public Object getItem(int position) {
        return getBill(position);
    }

    /**
     * Keeps the caller's list itself, so changes made to it appear after notifyDataSetChanged. The
     * context's application object is cast to FFApp, so the app must run with that application
     * class.
     */
    public BillAdapter(Context context, ArrayList<Bill> ls) {
        this.context = context;
        app = (FFApp) this.context.getApplicationContext();
        this.bills = ls;
    }

    @Override
    public int getCount() {
        return bills.size();
    }

    public Bill getBill(int position) {
        return bills.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row already carries its holder from an earlier call, so the lookups by id
        // happen once per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.item_list_bill, null);
            BillViewHolder holder = new BillViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.bill_title);
            holder.count = (TextView) convertView.findViewById(R.id.bill_count);
            holder.time = (TextView) convertView.findViewById(R.id.bill_time);
            holder.orderSn = (TextView)convertView.findViewById(R.id.bill_orderSN);
            convertView.setTag(holder);
        }

        final BillViewHolder holder = (BillViewHolder) convertView.getTag();
        final Bill info = bills.get(position);
        holder.orderSn.setText("订单号:"+info.serialNo);
        // The formatted amount picks the text color: any "-" in it, as for a negative amount,
        // selects the first color, and anything else selects the second.
        String money = AppUtils.formatMoney(String.valueOf(info.amount));
        if(money.contains("-")){
            holder.count.setTextColor(Color.parseColor("#fe6000"));
        }else{
            holder.count.setTextColor(Color.parseColor("#41be0f"));
        }
        holder.count.setText(money);
        holder.title.setText(info.orderType);
        // The payment time is turned into a Long and printed with the given date-time pattern.
        holder.time.setText(AppUtils.formatDate(Long.valueOf(info.paymentDate), "yyyy-MM-dd HH:mm:ss"));
        return convertView;
    }

    static class BillViewHolder {
        TextView title;
        TextView count;

        TextView time;
        TextView orderSn;
    }
}
