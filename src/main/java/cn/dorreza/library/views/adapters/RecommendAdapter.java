/*
 * Renders a mixed recommendation feed in which each RecommendEntity carries a numeric resourceType
 * and a JSON string in resource. getView recycles one row layout that holds book, article and live
 * sections, shows only the section for the item's type, and parses the JSON with fastjson into the
 * matching model to fill it. Book rows also build a tag strip; tapping a tag logs a Recommend-Tag
 * event and opens FancySearchResultActivity with that tag. A resourceType other than 0, 1 or 6
 * leaves the recycled row's visibility and content as they were.
 */
package cn.dorreza.library.views.adapters;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.FancySearchResultActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.RecommendArticleEntity;
import cn.dorreza.library.model.RecommendBookEntity;
import cn.dorreza.library.model.RecommendEntity;
import cn.dorreza.library.model.RecommendLive;
import cn.dorreza.library.views.FlowLayout.FlowLayout;
import cn.dorreza.library.views.FlowLayout.TagAdapter;
import cn.dorreza.library.views.FlowLayout.TagFlowLayout;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.List;
import java.util.Properties;

public class RecommendAdapter extends BaseAdapter {
    /**
     * Event name sent on every tag tap, together with the tapped tag under the TagName key.
     */
    private final String eventName = "Recommend-Tag";//用户行为分析自定义事件
    private Activity activity;
    /**
     * Kept by reference from the caller; positions passed to getView, getItem and getEntity index
     * it directly.
     */
    private List<RecommendEntity> entities;

    public RecommendAdapter(Activity context, List<RecommendEntity> ls) {
        this.activity = context;
        entities = ls;
    }


    @Override
    public int getCount() {
        return entities.size();
    }

    /**
     * Typed accessor behind getItem; a position out of range throws, just as List.get does.
     */
    public RecommendEntity getEntity(int position) {
        return entities.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getEntity(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecommendViewHolder holder;
        // Every section view is looked up once, when a row is inflated, because the single row
        // layout contains all three sections and the item's type picks which ones are visible.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_recommend_item, null);
            holder = new RecommendViewHolder();
            holder.articleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_article);
            holder.articleImage = (SimpleDraweeView) convertView.findViewById(R.id.article_img);
            holder.articleDesc = (TextView) convertView.findViewById(R.id.tv_article_desc);
            holder.articleTime = (TextView) convertView.findViewById(R.id.tv_article_publish_time);
            holder.articleViews = (TextView) convertView.findViewById(R.id.tv_article_view);
            holder.liveLayout = (RelativeLayout) convertView.findViewById(R.id.course_live_layout);
            holder.liveName = (TextView) convertView.findViewById(R.id.course_live_name_txt);
            holder.liveTime = (TextView) convertView.findViewById(R.id.course_live_time_txt);
            holder.liveImage = (SimpleDraweeView) convertView.findViewById(R.id.course_live_img);
            holder.recommendImage = (SimpleDraweeView) convertView.findViewById(R.id.adapter_recommend_img);
            holder.title = (TextView) convertView.findViewById(R.id.adapter_recommend_title);
            holder.comeFrom = (TextView) convertView.findViewById(R.id.adapter_recommend_come_from);
            holder.introduction = (TextView) convertView.findViewById(R.id.adapter_recommend_introduction);
            holder.patriarchComment = (TextView) convertView.findViewById(R.id.adapter_recommend_comment);
            holder.expertComment = (TextView) convertView.findViewById(R.id.adapter_recommend_introduction);
            holder.recommendLayout = (LinearLayout) convertView.findViewById(R.id.adapter_recommend_layout);
            holder.tagFlow = (TagFlowLayout) convertView.findViewById(R.id.article_flow);
            holder.divider = convertView.findViewById(R.id.recommend_line);
            convertView.setTag(holder);
        } else {
            holder = (RecommendViewHolder) convertView.getTag();
        }
        RecommendEntity obj = entities.get(position);
        // Each handled branch sets all three section visibilities, because a recycled row may have
        // shown a different type last time.
        switch (obj.resourceType) {
            case 0:
                holder.recommendLayout.setVisibility(View.VISIBLE);
                holder.liveLayout.setVisibility(View.GONE);
                holder.articleLayout.setVisibility(View.GONE);
                // The resource JSON is parsed again on every bind. When parsing returns null, the
                // book section stays visible with whatever the recycled row held.
                final RecommendBookEntity recommendBookEntity = JSON.parseObject(obj.resource, RecommendBookEntity.class);
                if (recommendBookEntity != null) {
                    AppUtils.loadImage(holder.recommendImage, recommendBookEntity.getRecommendPictures());
                    // A fixed width-to-height ratio of 2.2, so an image view 440 px wide is drawn
                    // 200 px tall.
                    holder.recommendImage.setAspectRatio(2.2f);
                    holder.title.setText(recommendBookEntity.getTitle());
                    holder.comeFrom.setText(recommendBookEntity.getExpertName());
                    holder.expertComment.setText(recommendBookEntity.getExpertComment());
                    holder.patriarchComment.setText(recommendBookEntity.getPatriarchComment());

                    final TagFlowLayout tagLayout = holder.tagFlow;
                    final List<String> tags = recommendBookEntity.getTags();
                    // A new TagAdapter is made on each bind. Each tag is inflated into its own
                    // TextView with the flow layout as parent but not attached, so TagFlowLayout
                    // does the attaching.
                    TagAdapter<String> tagAdapter = new TagAdapter<String>(tags) {
                        @Override
                        public View getView(FlowLayout parent, int position, String s) {
                            TextView tv = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_articles_label,
                                    tagLayout, false);
                            tv.setText(s);
                            return tv;
                        }
                    };
                    tagLayout.setAdapter(tagAdapter);
                    // The listener closes over this item's tags list, so the position it receives
                    // indexes the same list the adapter drew from.
                    tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                        @Override
                        public boolean onTagClick(View view, int position, FlowLayout parent) {
                            Properties prop = new Properties();
                            prop.put("TagName", tags.get(position));
                            AppUtils.trackEvent(activity, eventName, prop);
                            Intent resultIntent = new Intent();
                            resultIntent.setClass(activity, FancySearchResultActivity.class);
                            // The tag text travels as book_tag, alongside is_book_tag set to true.
                            resultIntent.putExtra("is_book_tag", true);
                            resultIntent.putExtra("book_tag", tags.get(position));
                            activity.startActivity(resultIntent);
                            return true;
                        }
                    });
                }
                break;
            case 1:
                holder.recommendLayout.setVisibility(View.GONE);
                holder.liveLayout.setVisibility(View.GONE);
                holder.articleLayout.setVisibility(View.VISIBLE);
                RecommendArticleEntity recommendArticleEntity = JSON.parseObject(obj.resource, RecommendArticleEntity.class);
                if (recommendArticleEntity != null) {
                    AppUtils.loadImage(holder.articleImage, recommendArticleEntity.getRecommendPictures());
                    holder.articleDesc.setText(recommendArticleEntity.getTitle());
                    // The creation timestamp is formatted by AppUtils.formatDate with the MM-dd
                    // pattern.
                    holder.articleTime.setText(AppUtils.formatDate(recommendArticleEntity.getTsCreateDate(), "MM-dd"));
                    // Appending an empty string turns the count into a String; an int passed
                    // straight to setText would be read as a string resource id.
                    holder.articleViews.setText(recommendArticleEntity.getReadCount() + "");
                }
                break;
            case 6:
                // The raw live JSON is logged under the Adapter tag before it is parsed.
                Logger.log("Adapter", obj.resource);
                holder.recommendLayout.setVisibility(View.GONE);
                holder.articleLayout.setVisibility(View.GONE);
                holder.liveLayout.setVisibility(View.VISIBLE);

                RecommendLive recommendLive = JSON.parseObject(obj.resource, RecommendLive.class);
                if (recommendLive != null) {
                    AppUtils.loadImage(holder.liveImage, recommendLive.getRecommendPictures());
                    holder.liveName.setText(recommendLive.getTitle());
                    String startTime = recommendLive.getStartTime();
                    String endTime = recommendLive.getEndTime();
                    // The first 10 characters of endTime are taken as its day part. If startTime
                    // contains that text, the row shows the day once through formatDateLabel,
                    // followed by characters 10 to 16 of each time; otherwise it shows the first
                    // 16 characters of both. A time that is null or shorter than 16 characters
                    // throws here.
                    String date = endTime.substring(0, 10);
                    if (startTime.contains(date)) {
                        holder.liveTime.setText(AppUtils.formatDateLabel(date)
                                + "  " + startTime.substring(10, 16) + "  -" +
                                endTime.substring(10, 16));

                    } else {
                        holder.liveTime.setText(startTime.substring(0, 16) + "  -  " +
                                endTime.substring(0, 16));
                    }
                }
                break;
            default:
                break;

        }

        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter or its Activity; one lives in each
     * inflated row's tag.
     */
    static class RecommendViewHolder {
        SimpleDraweeView liveImage, recommendImage, articleImage;
        TextView liveName, liveTime, title, comeFrom, introduction, articleDesc, articleTime, articleViews, patriarchComment, expertComment;
        RelativeLayout liveLayout, articleLayout;
        LinearLayout recommendLayout;
        TagFlowLayout tagFlow;
        View divider;
    }

}
