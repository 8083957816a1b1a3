/*
 * Shows audition packages as rows with a title, a date given in seconds, and a nested grid of item
 * titles. Recycled rows reuse a holder stored in the view tag, and each bind gives the grid a new
 * TitleGridAdapter. Tapping the row or any grid cell calls openPackageDetails, which builds a
 * RecommendPackageEntity from the package's first background picture, first home picture and sys
 * number, then opens RecommendDetailsActivity. If any of those steps throws, a toast appears
 * instead.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.RecommendDetailsActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.AuditionPackage;
import cn.dorreza.library.model.RecommendPackageEntity;
import cn.dorreza.library.views.controls.MeasureGridView;

import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditionPackageAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the caller's list object itself, so the row count follows that list.
     */
    private ArrayList<AuditionPackage> packages;


    public AuditionPackageAdapter(Context context, ArrayList<AuditionPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AuditionViewHolder holder = null;
        // Inflates and builds a holder only for a new row; a recycled row gets its holder back
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_baby_listen_item, null);
            holder = new AuditionViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AuditionViewHolder) convertView.getTag();
        }

        AuditionPackage ap = packages.get(position);
        holder.titleText.setText(ap.getTitle());
        // The show date is in seconds and is multiplied by 1000 to give the millisecond time Date
        // expects.
        holder.dateText.setText(AppUtils.formatDate(new Date(ap.getShowDate() * 1000L)));
        // A new grid adapter on every bind makes a recycled row show this package's titles, not
        // those of the package it showed before.
        holder.gridView.setAdapter(new TitleGridAdapter(ap.getItemTitleList()));

        // Copied into a final local so both click handlers can capture the package position.
        final int tempPosition = position;
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPackageDetails(tempPosition);
            }
        });

        // Every cell opens the same package, because the grid's own position parameter is ignored.
        holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPackageDetails(tempPosition);
            }
        });


        return convertView;
    }

    /**
     * Inflates a new view for every cell with no recycling and shows one title per cell.
     */
    class TitleGridAdapter extends BaseAdapter {
        private List<String> titles;

        public TitleGridAdapter(List<String> items) {
            this.titles = items;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_audition_gridview_item, null);
            TextView itemName = (TextView) view.findViewById(R.id.audition_package_name);
            itemName.setText(titles.get(position));
            return view;
        }
    }

    class AuditionViewHolder {
        private TextView titleText;
        private TextView dateText;
        private MeasureGridView gridView;
        private LinearLayout itemLayout;

        AuditionViewHolder(View v) {
            titleText = (TextView) v.findViewById(R.id.adapter_listen_title);
            dateText = (TextView) v.findViewById(R.id.adapter_package_date);
            gridView = (MeasureGridView) v.findViewById(R.id.adapter_package_linear);
            itemLayout = (LinearLayout) v.findViewById(R.id.adapter_audition_item);

        }
    }

    /**
     * Any exception, such as an empty picture list, a bad position or Integer.valueOf failing on
     * the sys number, is caught and shown as a toast, so the tap never crashes the list.
     */
    private void openPackageDetails(int position) {
        try {
            AuditionPackage auditionPackage = packages.get(position);

            RecommendPackageEntity value = new RecommendPackageEntity();
            List<String> list = new ArrayList<>();
            // Only the first background picture, and below it the first home picture, are carried
            // into the details entity.
            String packageBackGround = auditionPackage.getBackgroundPictures().get(0);
            list.add(packageBackGround);
            value.setBackgroundPictures(list);

            List<String> list2 = new ArrayList<>();
            String packageIndex = auditionPackage.getHomePictures().get(0);
            list2.add(packageIndex);
            value.setHomePictures(list2);

            value.setSysNo(Integer.valueOf(auditionPackage.getSysNo()));

            Intent intent = new Intent(context, RecommendDetailsActivity.class);
            intent.putExtra("package", value);
            context.startActivity(intent);
        } catch (Exception e) {
            AppUtils.showToast(context, "数据异常");
        }
    }
}
