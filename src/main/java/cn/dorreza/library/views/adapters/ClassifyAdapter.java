/*
 * Lays out category rows. Each row carries up to three tappable category tiles and an optional
 * section header whose coloured indicator depends on the header text. getView reuses a
 * ClassifyViewHolder, sets the header, then binds each of the three slots through bindItem, which
 * loads the image and attaches a listener from bindClickListener. A tap on a filled tile records a
 * tracking event and opens FancySearchResultActivity with that tile's category id, while empty
 * tiles ignore taps.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.FancySearchResultActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.ClassifyItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.Properties;

/**
 * 控制页面展示的逻辑
 */

public class ClassifyAdapter extends BaseAdapter{
    /**
     * Header texts that the indicator switch recognises. A header must equal one of these exactly
     * to get its colour.
     */
    public static final String LABEL_TEXT_TOP = "顶级品牌";
    public static final String LABEL_TEXT_BIG = "大奖绘本";
    public static final String LABEL_TEXT_BREAK = "闯关阅读";
    public static final String LABEL_TEXT_READ = "均横阅读";
    private Context context;
    private LayoutInflater inflater;
    /**
     * This starting empty list is replaced by the constructor's argument.
     */
    ArrayList<ClassifyItem> items=new ArrayList<ClassifyItem>();


    public ClassifyAdapter(Context context,ArrayList<ClassifyItem> classifyItems) {
        super();
        this.context = context;
        this.items = classifyItems;
        inflater = LayoutInflater.from(context);

    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassifyViewHolder viewHolder;
        ClassifyItem classifyItem = items.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_classify_content, null);
            viewHolder = new ClassifyViewHolder();
            viewHolder.indicateView = convertView.findViewById(R.id.classify_indicate_view);
            viewHolder.labelLayout = (LinearLayout) convertView.findViewById(R.id.ll_classify_label);
            viewHolder.labelText = (TextView) convertView.findViewById(R.id.tv_classify_label);
            viewHolder.oneClassifyImg = (SimpleDraweeView) convertView.findViewById(R.id.one_classify_img);
            viewHolder.oneClassifyName = (TextView) convertView.findViewById(R.id.tv_one_classify_name);
            viewHolder.twoClassifyImg = (SimpleDraweeView) convertView.findViewById(R.id.two_classify_img);
            viewHolder.twoClassifyName = (TextView) convertView.findViewById(R.id.tv_two_classify_name);
            viewHolder.threeClassifyImg = (SimpleDraweeView) convertView.findViewById(R.id.three_classify_img);
            viewHolder.threeClassifyName = (TextView) convertView.findViewById(R.id.tv_three_classify_name);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ClassifyViewHolder) convertView.getTag();
        }

        // The header layout's visibility is set in both branches because a recycled row may have
        // shown a header for another item.
        if (classifyItem.isShowClassifyLabel()){
            viewHolder.labelLayout.setVisibility(View.VISIBLE);
            viewHolder.labelText.setText(classifyItem.getClassifyLabel());
            // A switch on a String compares with equals and throws NullPointerException on null,
            // so a shown header needs non-null text. Labels outside the four constants match no
            // case and leave the indicator background as it was.
            switch (classifyItem.getClassifyLabel()){
                case LABEL_TEXT_TOP:
                    viewHolder.indicateView.setBackgroundResource(R.color.classify_indicate_top);
                    break;
                case LABEL_TEXT_BIG:
                    viewHolder.indicateView.setBackgroundResource(R.color.classify_indicate_big);
                    break;
                case LABEL_TEXT_BREAK:
                    viewHolder.indicateView.setBackgroundResource(R.color.classify_indicate_break);
                    break;
                case LABEL_TEXT_READ:
                    viewHolder.indicateView.setBackgroundResource(R.color.classify_indicate_read);
                    break;
            }
        }else{viewHolder.labelLayout.setVisibility(View.GONE);}

        // A null image address marks an empty slot, and the slot is bound with an empty name,
        // which later makes its click listener do nothing. For example, an item with only two
        // categories binds its third slot this way, so that tile shows no image, no placeholder
        // and no text.
        if (classifyItem.getOneClassifyImageUrl()!=null){
            bindItem(viewHolder.oneClassifyImg,classifyItem.getOneClassifyImageUrl(),viewHolder.oneClassifyName,classifyItem.getOneClassifyName(),classifyItem.getOneClassifyId());
        }
        else {
            bindItem(viewHolder.oneClassifyImg,null,viewHolder.oneClassifyName,"",classifyItem.getOneClassifyId());
        }

        if (classifyItem.getTwoClassifyImageUrl()!=null){
            bindItem(viewHolder.twoClassifyImg,classifyItem.getTwoClassifyImageUrl(),viewHolder.twoClassifyName,classifyItem.getTwoClassifyName(),classifyItem.getTwoClassifyId());
        }
        else {
            bindItem(viewHolder.twoClassifyImg,null,viewHolder.twoClassifyName,"",classifyItem.getTwoClassifyId());
        }

        if (classifyItem.getThreeClassifyImageUrl()!=null){
            bindItem(viewHolder.threeClassifyImg,classifyItem.getThreeClassifyImageUrl(),viewHolder.threeClassifyName,classifyItem.getThreeClassifyName(),classifyItem.getThreeClassifyId());
        }
        else {
            bindItem(viewHolder.threeClassifyImg,null,viewHolder.threeClassifyName,"",classifyItem.getThreeClassifyId());
        }
        return convertView;
    }

    /**
     * Clearing both the placeholder and the image keeps an empty slot blank even on a recycled
     * row. A filled slot shows default_img until its address loads.
     */
    private void bindItem(SimpleDraweeView classifyItemImg,String imgUrl,TextView tvClassifyName,final String classifyName, final int classifyId) {
        if (imgUrl==null){
            classifyItemImg.getHierarchy().setPlaceholderImage(null);
            classifyItemImg.setImageURI((Uri) null);
        }
        else {
            classifyItemImg.getHierarchy().setPlaceholderImage(R.drawable.default_img);
            classifyItemImg.setImageURI(Uri.parse(imgUrl));
        }
        tvClassifyName.setText(classifyName);
        bindClickListener(classifyItemImg,classifyId,classifyName);
    }


    /**
     * Each bind sets a new listener in place of the earlier one, so a recycled tile always carries
     * the current slot's name and id.
     */
    private void bindClickListener(View classifyImg,final int classifyId, final String classifyName) {
        classifyImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only named slots log the Category-ClassB event with the name under ClassBName
                // and start the search screen with the id under category_id.
                if(!classifyName.equals("")){
                    Properties prop = new Properties();
                    prop.put("ClassBName", classifyName);
                    AppUtils.trackEvent(context, "Category-ClassB", prop);
                    Intent intent = new Intent();
                    intent.putExtra("category_id", classifyId);
                    intent.setClass(context, FancySearchResultActivity.class);
                    context.startActivity(intent);
                }
            }
        });
    }


    /**
     * Holds the header views and the three image and name pairs of one row so that recycled rows
     * skip view lookups.
     */
    class ClassifyViewHolder {
        private LinearLayout labelLayout;
        private View indicateView;
        private TextView labelText;
        private SimpleDraweeView oneClassifyImg;
        private TextView oneClassifyName;
        private SimpleDraweeView twoClassifyImg;
        private TextView twoClassifyName;
        private SimpleDraweeView threeClassifyImg;
        private TextView threeClassifyName;
    }


}
