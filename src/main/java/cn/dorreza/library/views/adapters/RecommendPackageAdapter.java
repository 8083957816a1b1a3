/*
 * Shows recommended packages two to a row. getCount halves the list, rounding up. getView takes
 * the left and right packages of a row by index and hides a half that has no package. Tapping
 * either half copies the first background picture, the first home picture and the sysNo into a new
 * RecommendPackageEntity. It then opens RecommendDetailsActivity with that entity under the
 * "package" extra, and any exception on the way shows a toast instead. The constructor keeps the
 * caller's list reference itself.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.RecommendDetailsActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.RecommendPackage;
import cn.dorreza.library.model.RecommendPackageEntity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 推荐书包列表适配器，每行显示两个书包
 */
public class RecommendPackageAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty initial list with the caller's list.
     */
    private List<RecommendPackage> packages = new ArrayList<RecommendPackage>();
    private Context context;

    @Override
    public Object getItem(int i) {
        return getPackage(i);
    }

    @Override
    public int getCount() {
        // Rows hold two packages each, so an odd count needs one extra row. Five packages give 5/2
        // + 1 = 3 rows, four give 2 rows and an empty list gives 0.
        return packages.size() % 2 == 0 ? packages.size() / 2 : packages.size() / 2 + 1;
    }

    /**
     * Takes an index into the package list, not a row number. Row r covers packages 2r and 2r+1.
     */
    public RecommendPackage getPackage(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
        // A fresh view and holder are built on every call and convertView is not reused. Each row
        // therefore starts with both halves visible and no earlier click listener.
        View view = inflater.inflate(R.layout.adapter_package_item, null);
        PackageHolder holder = new PackageHolder(view);
        // With five packages, row 2 shows index 4 on the left. Its right check, 5 < 5, fails, so
        // the right half is hidden.
        if (position * 2 < packages.size()) {
            final RecommendPackage obj = packages.get(position * 2);
            holder.titleLeft.setText(obj.getTitle());
            AppUtils.loadImage(holder.coverLeft, obj.getHomePictures());
            // getShowDate is multiplied by 1000 because java.util.Date takes milliseconds, so the
            // value is treated as seconds.
            holder.dateLeft.setText(AppUtils.formatDate(new Date(obj.getShowDate() * 1000)));

            holder.layoutLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPackageDetail(obj);
                }
            });
        } else {
            // INVISIBLE keeps the half's layout space, so a lone left package stays in its own
            // column instead of stretching.
            holder.layoutLeft.setVisibility(View.INVISIBLE);
        }
        if (position * 2 + 1 < packages.size()) {
            final RecommendPackage obj = packages.get(position * 2 + 1);
            holder.titleRight.setText(obj.getTitle());
            AppUtils.loadImage(holder.coverRight, obj.getHomePictures());
            holder.dateRight.setText(AppUtils.formatDate(new Date(obj.getShowDate() * 1000)));
            holder.layoutRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPackageDetail(obj);
                }
            });
        } else {
            holder.layoutRight.setVisibility(View.INVISIBLE);
        }

        return view;
    }


    /**
     * Only the first background picture and the first home picture go to the details screen. An
     * empty picture list, a non-String element or a failed sysNo conversion throws inside the try.
     * That ends in the "数据异常" toast and no activity is started.
     */
    private void openPackageDetail(RecommendPackage obj) {
        try {
            RecommendPackageEntity value = new RecommendPackageEntity();
            List<String> list1 = new ArrayList<>();
            String packageBackGround = (String) obj.getBackgroundPictures().get(0);
            list1.add(packageBackGround);
            value.setBackgroundPictures(list1);

            List<String> list2 = new ArrayList<>();
            String packageIndex = (String) obj.getHomePictures().get(0);
            list2.add(packageIndex);

            value.setHomePictures(list2);
            value.setSysNo(Integer.valueOf(obj.getSysNo()));

            Intent intent = new Intent(context, RecommendDetailsActivity.class);
            // For putExtra to accept it, RecommendPackageEntity has to be Serializable or
            // Parcelable.
            intent.putExtra("package", value);
            context.startActivity(intent);
        } catch (Exception e) {
            AppUtils.showToast(context,"数据异常");
        }
    }

    public RecommendPackageAdapter(Context context, List<RecommendPackage> packages) {

        this.context = context;
        this.packages = packages;
    }

    /**
     * Looks up both halves' views once per inflated row. It is never stored as a view tag.
     */
    class PackageHolder {
        SimpleDraweeView coverLeft;

        TextView titleLeft;

        TextView dateLeft;

        LinearLayout layoutLeft;

        SimpleDraweeView coverRight;

        TextView titleRight;

        TextView dateRight;

        LinearLayout layoutRight;

        public PackageHolder(View convertView) {
            coverLeft = (SimpleDraweeView) convertView.findViewById(R.id.adapter_package_cover1);
            titleLeft = (TextView) convertView.findViewById(R.id.adapter_package_name1);
            dateLeft = (TextView) convertView.findViewById(R.id.adapter_package_date1);
            layoutLeft = (LinearLayout) convertView.findViewById(R.id.adapter_package_layout1);
            coverRight = (SimpleDraweeView) convertView.findViewById(R.id.adapter_package_cover2);
            titleRight = (TextView) convertView.findViewById(R.id.adapter_package_name2);
            dateRight = (TextView) convertView.findViewById(R.id.adapter_package_date2);
            layoutRight = (LinearLayout) convertView.findViewById(R.id.adapter_package_layout2);
        }
    }

}
