/*
 * Backs a list of gold-tier anchors kept in a caller-supplied ArrayList, which the adapter holds
 * by reference, so changes to that list appear once the list view refreshes. getView reuses rows
 * through an AnchorViewHolder stored in each row's tag. It fills the portrait, name, counts and
 * introduction from the GoldTeacher at the position. It then chooses which of two labels to show
 * from the tier that AppUtils.getMemberType returns.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.GoldTeacher;
import cn.dorreza.library.views.controls.HandyTextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

/**
 * 控制金牌主播页面展示的逻辑
 */

public class AnchorAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<GoldTeacher> anchors;

    /**
     * Keeps the given list by reference. The inflater is built once here and reused for every new
     * row.
     */
    public AnchorAdapter(ArrayList<GoldTeacher> goldTeachers, Context mContext) {
        this.anchors = goldTeachers;
        this.context = mContext;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return anchors.size();
    }

    @Override
    public Object getItem(int position) {
        return anchors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position itself serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnchorViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a fresh row is inflated and a
        // holder is attached to its tag. Otherwise the holder already on the tag is reused, which
        // skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_anchor_item, null);
            viewHolder = new AnchorViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (AnchorViewHolder) convertView.getTag();
        }
        final GoldTeacher goldTeacher=anchors.get(position);
        // The portrait address is the user path with a fixed suffix appended, and AppUtils turns
        // it into an image URI.
        viewHolder.portrait.setImageURI(AppUtils.getImageUri(goldTeacher.getUserPath()+"/sscc_h200_w200"));
        viewHolder.name.setText(goldTeacher.getNickName());
        viewHolder.collectCount.setText(AppUtils.formatCount(goldTeacher.getCollectCount()));
        viewHolder.listenCount.setText(AppUtils.formatCount(goldTeacher.getPlayCount()));
        viewHolder.introduction.setText(goldTeacher.getIntroduction());

        // Tier 8 and above shows the anchor label in yellow. Tiers 5, 6 and 7 show it in yellow,
        // orange and green. Tier 4 shows only the certification label, and anything lower hides
        // both labels. For example, a value of 6 makes the anchor label visible on the orange
        // background and hides the certification label. Both visibilities are set in every branch
        // because the row may be recycled from another anchor.
        int memberType = AppUtils.getMemberType(goldTeacher.getMemberType());
        if (memberType>=8){
            viewHolder.certificationLabel.setVisibility(View.GONE);
            viewHolder.anchorLabel.setVisibility(View.VISIBLE);
            viewHolder.anchorLabel.setBackgroundResource(R.drawable.label_yellow);
        }
        else if (memberType<8&&memberType>=5){
            viewHolder.anchorLabel.setVisibility(View.VISIBLE);
            viewHolder.certificationLabel.setVisibility(View.GONE);
            switch (memberType){
                case 5:
                    viewHolder.anchorLabel.setBackgroundResource(R.drawable.label_yellow);
                    break;
                case 6:
                    viewHolder.anchorLabel.setBackgroundResource(R.drawable.label_orange);
                    break;
                case 7:
                    viewHolder.anchorLabel.setBackgroundResource(R.drawable.label_green);
                    break;
            }
        }
        else if (memberType==4){
            viewHolder.anchorLabel.setVisibility(View.GONE);
            viewHolder.certificationLabel.setVisibility(View.VISIBLE);
        }else {
            viewHolder.anchorLabel.setVisibility(View.GONE);
            viewHolder.certificationLabel.setVisibility(View.GONE);
        }
        // The level text is set on every row, even when the anchor label is hidden, so a recycled
        // row never keeps the previous anchor's level text.
        viewHolder.anchorLabel.setText(AppUtils.getLevelName(memberType));

        return convertView;
    }


    /**
     * Caches the child views of one row so that rebinding a recycled row needs no view lookups.
     * The casts assume the row layout's ids have these view types.
     */
    class AnchorViewHolder{
        SimpleDraweeView portrait;
        HandyTextView name;
        HandyTextView introduction;
        HandyTextView listenCount;
        HandyTextView collectCount;
        TextView anchorLabel;
        TextView certificationLabel;

        public AnchorViewHolder(View view) {
            this.portrait=(SimpleDraweeView)view.findViewById(R.id.img_anchor_portraits);
            this.name=(HandyTextView) view.findViewById(R.id.txt_anchor_name);
            this.introduction=(HandyTextView) view.findViewById(R.id.txt_anchor_introduction);
            this.listenCount=(HandyTextView) view.findViewById(R.id.txt_listen_num);
            this.collectCount=(HandyTextView) view.findViewById(R.id.txt_collect_num);
            this.anchorLabel=(TextView) view.findViewById(R.id.label_anchor);
            this.certificationLabel=(TextView) view.findViewById(R.id.label_anchor_certification);
        }
    }
}
