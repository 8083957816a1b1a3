/*
 * Shows one row per library account with its balance, any frozen amount and the lock amount,
 * reusing rows through a LibraryViewHolder tag. Each row has a recharge button and a
 * transaction-history button. Both log an analytics event with the user's FID and the library
 * name, then open a screen keyed by the library number. Recharge type 2 shows a toast instead of
 * opening the pay screen.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.dorreza.library.BillActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.LibraryPayActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.model.Library;

import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.Properties;

public class LibraryAdapter extends BaseAdapter {

    private Context context;
    private FFApp app;
    /**
     * Public and held by reference; changes to it show after notifyDataSetChanged.
     */
    public ArrayList<Library> libraries;

    @Override
    public Object getItem(int position) {
        return getLibrary(position);
    }

    public LibraryAdapter(Context context, ArrayList<Library> ls) {
        this.context = context;
        // The cast requires the application to be an FFApp; any other Application class throws
        // ClassCastException here.
        app = (FFApp) this.context.getApplicationContext();
        libraries = ls;
    }

    @Override
    public int getCount() {
        return libraries.size();
    }

    public Library getLibrary(int position) {
        return libraries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LibraryViewHolder holder;
        // Only a null convertView is inflated; a recycled one is read as carrying a
        // LibraryViewHolder tag, which holds because this adapter has a single layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_library_item, null);
            holder = new LibraryViewHolder();
            holder.payDetailButton = (Button) convertView.findViewById(R.id.pay_detail);
            holder.payButton = (Button) convertView.findViewById(R.id.pay_money);
            holder.frozenMoney = (TextView) convertView.findViewById(R.id.library_frozen_money);
            holder.name = ((TextView) convertView.findViewById(R.id.library_name));
            holder.payMoney = ((TextView) convertView.findViewById(R.id.library_pay_money));
            holder.lockMoney = ((TextView) convertView.findViewById(R.id.library_Lock_money));
            convertView.setTag(holder);
        } else {
            holder = (LibraryViewHolder) convertView.getTag();
        }
        final Library itemLibrary = libraries.get(position);
        holder.name.setText(itemLibrary.getLibraryName());
        holder.payMoney.setText(itemLibrary.getBalance() + "");
        // A frozen amount that AppUtils.parseDouble reads as 0.0 hides the label with INVISIBLE,
        // so the row keeps its height; any other amount is shown inside a fixed sentence.
        if (AppUtils.parseDouble(itemLibrary.getFrozenAmount(), 0.0) == 0.0) {
            holder.frozenMoney.setVisibility(View.INVISIBLE);
        } else {
            holder.frozenMoney.setVisibility(View.VISIBLE);
            holder.frozenMoney.setText("其中" + itemLibrary.getFrozenAmount() + "元锁定");
        }
        holder.lockMoney.setText(itemLibrary.getLockAmount() + "");

        // Listeners are replaced on every bind and capture this position's item, so a recycled row
        // acts on the library it currently shows.
        holder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Properties pro = new Properties();
                pro.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
                pro.put("EduName", itemLibrary.getLibraryName());
                AppUtils.trackEvent(context, "MyWallet-Recharge", pro);
                Intent intent = new Intent(context, LibraryPayActivity.class);
                intent.putExtra("eduSysNo", "" + itemLibrary.getLibraryNo());
                intent.putExtra("Name", itemLibrary.getLibraryName());
                intent.putExtra("LimitDisposit", itemLibrary.getLimitDisposit());
                intent.putExtra("RechargeType", itemLibrary.getRechargeType());
                // The event is tracked and the intent built before this check, so type 2 still
                // logs a recharge event but shows a toast instead of opening LibraryPayActivity.
                if (itemLibrary.getRechargeType() == 2) {
                    ToastUtil.showToast(context, "此机构无法通过线上进行充值，请线下联系相关人员充值");
                } else {
                    context.startActivity(intent);
                }
            }
        });
        holder.payDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Properties pro = new Properties();
                pro.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
                pro.put("EduName", itemLibrary.getLibraryName());
                AppUtils.trackEvent(context, "MyWallet-TransactionFlow", pro);
                Intent intent = new Intent(context, BillActivity.class);
                // The library number is passed as a String under the same eduSysNo key the
                // recharge screen uses.
                intent.putExtra("eduSysNo", "" + itemLibrary.getLibraryNo());
                context.startActivity(intent);
            }
        });


        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; one instance is stored as each row's tag.
     */
    static class LibraryViewHolder {
        Button payButton;
        Button payDetailButton;
        TextView name;
        TextView payMoney;
        TextView frozenMoney;
        TextView lockMoney;
    }

}
