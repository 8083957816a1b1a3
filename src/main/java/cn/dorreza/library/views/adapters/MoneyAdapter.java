/*
 * Backs a list of recharge amounts. getView shows each Money's amount as a price with its
 * selection state, and setSelected rewrites the isSelect flags on the shared objects before
 * redrawing.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.Money;

import com.drabeto.borrow.R;

import java.util.ArrayList;

/**
 * Rows of pay_select_item, one per recharge amount; the amount whose isSelect is set is shown
 * selected. The list is held by reference.
 */
public class MoneyAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Money> moneys;

    public MoneyAdapter(Context context, ArrayList<Money> moneys) {
        this.context = context;
        this.moneys = moneys;
    }

    /** Marks the amount at position as the only selected one and redraws the rows. */
    public void setSelected(int position) {
        for (int i = 0; i < moneys.size(); i++) {
            // Every other flag is cleared, so at most one amount is selected; a position outside
            // the list leaves none selected.
            moneys.get(i).isSelect = i == position;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return moneys.size();
    }

    @Override
    public Object getItem(int position) {
        return moneys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pay_select_item, parent, false);
            // The tag holds the amount TextView itself, so a recycled row skips the lookup.
            convertView.setTag(convertView.findViewById(R.id.activity_pay_select_btn));
        }
        TextView moneyView = (TextView) convertView.getTag();
        Money money = moneys.get(position);
        // The yuan sign and a space come before the amount as AppUtils.formatMoney renders it.
        moneyView.setText("￥ " + AppUtils.formatMoney(money.money));
        // The TextView's selected state lets state-aware backgrounds or colours from the row
        // layout show which amount is chosen.
        moneyView.setSelected(money.isSelect);
        return convertView;
    }
}
