/*
 * Shows a list of baby entries to pick from. Each row has a name label and a check box, ticked
 * when the entry's name equals the name given at construction. The list and the selected name are
 * set once in the constructor, and getView reuses rows through a holder kept in the view tag.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dorreza.library.model.BabyModel;

import com.drabeto.borrow.R;

import java.util.List;

/**
 * 选择宝宝列表Adapter
 */
public class BabySelectAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<BabyModel.ResultEntity> babyModels;
    private String selectedBabyName;
    private Context context;

    public BabySelectAdapter(Context context, List<BabyModel.ResultEntity> babyModelList, String selectedBabyName) {
        this.context = context;
        this.babyModels = babyModelList;
        inflater = LayoutInflater.from(context);
        this.selectedBabyName=selectedBabyName;
    }

    @Override
    public int getCount() {
        return babyModels.size();
    }

    @Override
    public Object getItem(int i) {
        return babyModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BabyViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_select_baby, null);
            viewHolder = new BabyViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.baby_name_txt);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.baby_selected_cb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BabyViewHolder) convertView.getTag();
        }
        viewHolder.nameText.setText(babyModels.get(position).getEduName());
        // Every entry whose name string equals selectedBabyName is checked, so several entries
        // sharing that name would all appear checked; getEduName must not return null here.
        viewHolder.checkBox.setChecked(babyModels.get(position).getEduName().equals(selectedBabyName) ? true : false);


        return convertView;
    }

    /**
     * Caches a row's label and check box so findViewById runs only when a row is first inflated.
     */
    private class BabyViewHolder {
        TextView nameText;
        CheckBox checkBox;
    }

}
