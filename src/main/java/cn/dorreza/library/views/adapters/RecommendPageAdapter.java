/*
 * Feeds a recommendation page in which row 0 is a header image and every later row shows
 * entities.get(position - 1). getView ignores convertView and inflates a fresh layout on every
 * call. The layout depends on resourceType: 0 is a book, 1 an article, 2 a RecommendCommodity, and
 * 3 and 5 are both parsed as RecommendOperation into different layouts. Each of these branches
 * fills its views only when the fastjson parse of the entity's resource is not null. Any other
 * type gets the commodity layout with nothing filled in.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.RecommendArticleEntity;
import cn.dorreza.library.model.RecommendBookEntity;
import cn.dorreza.library.model.RecommendCommodity;
import cn.dorreza.library.model.RecommendEntity;
import cn.dorreza.library.model.RecommendOperation;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.List;

import me.codeboy.android.aligntextview.AlignTextView;

/**
 * 推荐页面的item布局适配器,第一项为顶部图片
 */

public class RecommendPageAdapter extends BaseAdapter {

    /**
     * Image URLs handed to AppUtils.loadImage for the header row.
     */
    private List<String> imageUrls;
    /**
     * Row n, for n of 1 or more, reads element n - 1 of this list.
     */
    private ArrayList<RecommendEntity> entities;
    private LayoutInflater inflater;

    public RecommendPageAdapter(Context context, ArrayList<RecommendEntity> recommendEntities, List<String> imgList) {
        inflater = LayoutInflater.from(context);
        this.entities = recommendEntities;
        this.imageUrls = imgList;
    }

    @Override
    public int getCount() {
        // Three entities give 4 rows: the header plus one per entity. Zero entities give 0 rows,
        // so the header is not shown either.
        return entities.size() == 0 ? entities.size() : entities.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header row has no backing entity, so callers get null for position 0.
        return position == 0 ? null : entities.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position == 0) {
            // Inflating against parent with attachToRoot false keeps the root's XML layout
            // parameters and leaves attaching the view to the list.
            view = inflater.inflate(R.layout.recommend_part1, parent, false);
            SimpleDraweeView homePage = (SimpleDraweeView) view.findViewById(R.id.item_recommend_home_page);
            AppUtils.loadImage(homePage, imageUrls);
        } else {
            RecommendEntity recommendEntity = entities.get(position - 1);
            // Every branch assigns view before it breaks, which Java requires for the return at
            // the end.
            switch (recommendEntity.resourceType) {
                case 0:
                    view = inflater.inflate(R.layout.recommend_part2, parent, false);
                    RecommendBookEntity bookEntity = JSON.parseObject(recommendEntity.resource, RecommendBookEntity.class);
                    SimpleDraweeView topPage = (SimpleDraweeView) view.findViewById(R.id.item2_recommend_img);
                    AlignTextView title = (AlignTextView) view.findViewById(R.id.item2_recommend_name);
                    TextView content = (TextView) view.findViewById(R.id.item2_recommend_content);
                    TextView watchNum = (TextView) view.findViewById(R.id.item2_recommend_watch_num);
                    TextView features = (TextView) view.findViewById(R.id.item2_recommend_features);
                    TextView pagerTitle = (TextView) view.findViewById(R.id.item2_recommend_type);
                    RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item2_recommend_rating_bar);
                    // The views are inflated and looked up before this check, so a book that fails
                    // to parse still yields the bare recommend_part2 layout.
                    if (bookEntity == null) {
                        break;
                    }
                    AppUtils.loadImage(topPage, bookEntity.getPackagePictures());
                    title.setText(bookEntity.getTitle());
                    content.setText(bookEntity.getExpertComment());
                    // A score of 0 is replaced by 7 before halving for the rating bar, while a
                    // score of 8 becomes a rating of 4.
                    ratingBar.setRating((bookEntity.getScore() == 0 ? 7 : bookEntity.getScore()) / 2);
                    pagerTitle.setText(bookEntity.getPackageTitle());
                    // A borrow count of zero hides the number instead of showing 0. String.valueOf
                    // keeps setText from reading the int as a resource id.
                    if (bookEntity.getBorrowCount() != 0) {
                        watchNum.setText(String.valueOf(bookEntity.getBorrowCount()));
                    } else {
                        watchNum.setVisibility(View.GONE);
                    }
                    if (bookEntity.isIsExistBookPart()) {
                        features.setVisibility(View.VISIBLE);
                    } else {
                        features.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    view = inflater.inflate(R.layout.recommend_part3, parent, false);
                    RecommendArticleEntity recommendArticleEntity = JSON.parseObject(recommendEntity.resource, RecommendArticleEntity.class);
                    SimpleDraweeView articletopPage = (SimpleDraweeView) view.findViewById(R.id.item3_recommend_img);
                    AlignTextView title1 = (AlignTextView) view.findViewById(R.id.item3_recommend_name);
                    TextView content1 = (TextView) view.findViewById(R.id.item3_recommend_content);
                    TextView watchNum1 = (TextView) view.findViewById(R.id.item3_recommend_watch_num);
                    TextView praiseNum = (TextView) view.findViewById(R.id.item3_recommend_praise);
                    TextView pagerTitle1 = (TextView) view.findViewById(R.id.item3_recommend_type);
                    if (recommendArticleEntity != null) {
                        AppUtils.loadImage(articletopPage, recommendArticleEntity.getPackagePictures());
                        pagerTitle1.setText(recommendArticleEntity.getPackageTitle());
                        title1.setText(recommendArticleEntity.getTitle());
                        content1.setText(recommendArticleEntity.getDescription());
                        // A read or praise count of 0 hides its label; a nonzero count is shown as
                        // text.
                        if (recommendArticleEntity.getReadCount() == 0) {
                            watchNum1.setVisibility(View.GONE);
                        } else {
                            watchNum1.setText(String.valueOf(recommendArticleEntity.getReadCount()));
                        }
                        if (recommendArticleEntity.getPraiseCount() == 0) {
                            praiseNum.setVisibility(View.GONE);
                        } else {
                            praiseNum.setText(String.valueOf(recommendArticleEntity.getPraiseCount()));
                        }
                    }
                    break;
                case 3:
                    view = inflater.inflate(R.layout.recommend_part4, parent, false);
                    RecommendOperation recommendOperation = JSON.parseObject(recommendEntity.resource, RecommendOperation.class);
                    SimpleDraweeView operationTopPage = (SimpleDraweeView) view.findViewById(R.id.item4_recommend_img);
                    TextView title2 = (TextView) view.findViewById(R.id.item4_recommend_name);
                    TextView content2 = (TextView) view.findViewById(R.id.item4_recommend_content);
                    TextView organizer = (TextView) view.findViewById(R.id.item4_recommend_organizer);
                    TextView place = (TextView) view.findViewById(R.id.item4_recommend_place);
                    TextView time = (TextView) view.findViewById(R.id.item4_recommend_sport_time);
                    TextView originalPrice = (TextView) view.findViewById(R.id.item4_recommend_sport_price);
                    TextView portion = (TextView) view.findViewById(R.id.item4_recommend_portion);
                    TextView pagerTitle3 = (TextView) view.findViewById(R.id.item4_recommend_type);
                    TextView currentPrice = (TextView) view.findViewById(R.id.item4_recommend_sport_expenses);
                    ImageView tag = (ImageView) view.findViewById(R.id.item4_recommend_sport_is_start);
                    if (recommendOperation != null) {
                        AppUtils.loadImage(operationTopPage, recommendOperation.getPackagePictures());
                        title2.setText(recommendOperation.getTitle());
                        pagerTitle3.setText(recommendOperation.getPackageTitle());
                        content2.setText(recommendOperation.getRecommend());
                        organizer.setText(recommendOperation.getSponsor());
                        place.setText(recommendOperation.getActionAddress());
                        time.setText(recommendOperation.getActionDate());
                        // The cast drops any fraction, so 19.9 is shown as ￥19. The current price
                        // below is cut the same way but has no currency sign.
                        originalPrice.setText("￥" + String.valueOf((int) recommendOperation.getOriginalPrice()));
                        //中划线
                        originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        currentPrice.setText(String.valueOf((int) recommendOperation.getCurrentPrice()));
                        portion.setText("累计报名:" + recommendOperation.getAppliedCount());
                        // Both apply dates go through AppUtils.toTimestamp and are compared with
                        // AppUtils.getCurrentTime. Inside the window the badge is hidden; before
                        // the start it shows iv_sport_start, and after the end it shows
                        // iv_sport_end. If the current time equals either bound, no branch matches
                        // and the badge keeps its state from the layout.
                        if (recommendOperation.getApplyStartDate() != null && recommendOperation.getApplyEndDate() != null) {
                            if (AppUtils.toTimestamp(recommendOperation.getApplyStartDate()) < AppUtils.getCurrentTime() && AppUtils.getCurrentTime() < AppUtils.toTimestamp(recommendOperation.getApplyEndDate())) {
                                tag.setVisibility(View.GONE);
                            } else if (AppUtils.toTimestamp(recommendOperation.getApplyStartDate()) > AppUtils.getCurrentTime()) {
                                tag.setVisibility(View.VISIBLE);
                                tag.setImageResource(R.drawable.iv_sport_start);
                            } else if (AppUtils.getCurrentTime() > AppUtils.toTimestamp(recommendOperation.getApplyEndDate())) {
                                tag.setVisibility(View.VISIBLE);
                                tag.setImageResource(R.drawable.iv_sport_end);
                            }
                        } else {
                            // If either apply date is missing, the badge shows the iv_sport_start
                            // image.
                            tag.setVisibility(View.VISIBLE);
                            tag.setImageResource(R.drawable.iv_sport_start);
                        }
                    }
                    break;
                case 2:
                    view = inflater.inflate(R.layout.recommend_part5, parent, false);
                    RecommendCommodity recommendCommodity = JSON.parseObject(recommendEntity.resource, RecommendCommodity.class);
                    if (recommendCommodity != null) {
                        SimpleDraweeView commodityTopPage = (SimpleDraweeView) view.findViewById(R.id.item5_recommend_img);
                        TextView title3 = (TextView) view.findViewById(R.id.item5_recommend_name);
                        TextView content3 = (TextView) view.findViewById(R.id.item5_recommend_content);
                        TextView sellingPoints = (TextView) view.findViewById(R.id.item5_recommend_selling_point);
                        // originalPrice, currentPrice and pagerTitle3 were declared in case 3. All
                        // cases of a switch share one scope, so here they are reassigned to this
                        // layout's views.
                        originalPrice = (TextView) view.findViewById(R.id.item5_recommend_sport_price);
                        currentPrice = (TextView) view.findViewById(R.id.item5_recommend_sport_expenses);
                        pagerTitle3 = (TextView) view.findViewById(R.id.item5_recommend_type);
                        TextView discount = (TextView) view.findViewById(R.id.item5_recommend_portion);
                        title3.setText(recommendCommodity.getTitle());
                        content3.setText(recommendCommodity.getPackageDesc());
                        sellingPoints.setText("•" + recommendCommodity.getSellingPoints());
                        originalPrice.setText("￥" + String.valueOf((int) recommendCommodity.getOriginalPrice()));
                        //中划线
                        originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        currentPrice.setText(String.valueOf((int) recommendCommodity.getCurrentPrice()));
                        // Prices are compared exactly. Any difference shows the discount label,
                        // built from AppUtils.calcDiscount with "折" appended.
                        if (recommendCommodity.getOriginalPrice() == recommendCommodity.getCurrentPrice()) {
                            discount.setVisibility(View.GONE);
                        } else {
                            discount.setVisibility(View.VISIBLE);
                            discount.setText(String.valueOf(AppUtils.calcDiscount(recommendCommodity.getOriginalPrice(), recommendCommodity.getCurrentPrice())) + "折");
                        }
                        pagerTitle3.setText(recommendCommodity.getPackageTitle());
                        AppUtils.loadImage(commodityTopPage, recommendCommodity.getPackagePictures());
                    }
                    break;
                case 5:
                    view = inflater.inflate(R.layout.recommend_part6, parent, false);
                    // Only the package title and pictures are read from the operation model for
                    // this type.
                    RecommendOperation recommendProduct = JSON.parseObject(recommendEntity.resource, RecommendOperation.class);
                    if (recommendProduct != null) {
                        SimpleDraweeView recommendProductImg = (SimpleDraweeView) view.findViewById(R.id.item_recommend_product_img);
                        TextView title3 = (TextView) view.findViewById(R.id.item6_recommend_type);
                        title3.setText(recommendProduct.getPackageTitle());
                        AppUtils.loadImage(recommendProductImg, recommendProduct.getPackagePictures());
                    }
                    break;
                default:
                    // The commodity layout is inflated but never filled, so the row shows its XML
                    // defaults.
                    view = inflater.inflate(R.layout.recommend_part5, parent, false);
                    break;
            }
        }
        return view;
    }
}
