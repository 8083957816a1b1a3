/*
 * Lists refund records, showing the institution name, a masked account number, the bank, a status
 * with its color and message, and the modify date. Views are recycled through a RefundHolder
 * stored in the view's tag. The record list is the caller's reference and is read by position on
 * each bind.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.Refund;

import com.drabeto.borrow.R;

import java.util.ArrayList;

/**
 * 退款记录列表适配器
 */
public class RefundAdapter extends BaseAdapter {


    private Context context;

    /**
     * The cast to FFApp requires the application object to be an FFApp, or construction throws
     * ClassCastException. The field is not read by any method here.
     */
    private FFApp app;
    private ArrayList<Refund> refunds ;


    @Override
    public int getCount() {
        return refunds.size();
    }

    public Refund getRefund(int position) {
        return refunds.get(position);
    }

    @Override
    public Object getItem(int i) {
        return this.getRefund(i);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RefundHolder holder;
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_refund_item, parent,false);
            holder = new RefundHolder();
            holder.eduName = (TextView) convertView.findViewById(R.id.refund_edu);
            holder.info = (TextView) convertView.findViewById(R.id.refund_info);
            holder.state = (TextView) convertView.findViewById(R.id.refund_state);
            holder.date = (TextView) convertView.findViewById(R.id.refund_date);
            holder.refundNum = (TextView)convertView.findViewById(R.id.refundNum);
            holder.refundType = (TextView)convertView.findViewById(R.id.refundType);
            convertView.setTag(holder);
        }else{
            holder = (RefundHolder) convertView.getTag();
        }

        Refund refundInfo = refunds.get(position);
        holder.eduName.setText(refundInfo.getEduName());

        // An empty bank name puts "--" in both the account and bank views. Otherwise the account
        // number is masked below.
        if(AppUtils.isEmpty(refundInfo.getBankName())){
            holder.refundNum.setText("--");
            holder.refundType.setText("--");
        }else {
            // Keeps the first three and last four characters around "****". For example,
            // "6222001234567890" becomes "622****7890". The account number needs at least four
            // characters or substring throws.
            holder.refundNum.setText(refundInfo.getAccountNum().substring(0,3)+"****"+refundInfo.getAccountNum().substring(
                    refundInfo.getAccountNum().length()-4,refundInfo.getAccountNum().length()));
            holder.refundType.setText(refundInfo.getBankName());
        }

        // Status codes 0 to 5 each set the label, its color and a sentence quoting the amount from
        // getAccount. Codes 0, 3 and 5 use orange and the rest use skin_black. Codes 3 and 5 show
        // the same rejected text.
        switch (refundInfo.getRefundStatus()){
            case 0:
                holder.state.setText("待受理");
                holder.state.setTextColor(context.getResources().getColor(R.color.orange));
                holder.info.setText("您的"+refundInfo.getAccount() + "元退款申请已提交，请耐心等待客服人员处理");
                break;
            case 1:
                holder.state.setText("受理中");
                holder.state.setTextColor(context.getResources().getColor(R.color.skin_black));
                holder.info.setText("您的"+refundInfo.getAccount() + "元退款申请已经受理，请耐心等待客服人员处理");
                break;
            case 2:
                holder.state.setText("退款完成");
                holder.state.setTextColor(context.getResources().getColor(R.color.skin_black));
                holder.info.setText("您的"+refundInfo.getAccount() + "元退款申请已处理完成，请检查您登记银行卡账户的入账通知，" +
                        "或登录网上银行查询");
                break;
            case 3:
                holder.state.setText("已驳回");
                holder.state.setTextColor(context.getResources().getColor(R.color.orange));
                holder.info.setText("您的"+refundInfo.getAccount() + "元退款申请已被驳回");
                break;
            case 4:
                holder.state.setText("已取消");
                holder.state.setTextColor(context.getResources().getColor(R.color.skin_black));
                holder.info.setText("您的"+refundInfo.getAccount() + "元退款申请已成功取消");
                break;
            case 5:
                holder.state.setTextColor(context.getResources().getColor(R.color.orange));
                holder.state.setText("已驳回");
                holder.info.setText("您的"+refundInfo.getAccount() + "元退款申请已被驳回");
                break;
        }

        // The modify date is shown to the second.
        holder.date.setText(AppUtils.formatDate(refundInfo.getModifyDate(),"yyyy-MM-dd HH:mm:ss"));
        return convertView;
    }
    public RefundAdapter(Context context, ArrayList<Refund> refunds) {

        this.context = context;
        this.app = (FFApp)this.context.getApplicationContext();
        this.refunds = refunds;
    }

    /**
     * Static, so it holds no reference to the adapter.
     */
    static class RefundHolder{
        TextView eduName;
        TextView info;
        TextView date;
        TextView state;
        TextView refundNum;
        TextView refundType;
    }

}
