package cn.dorreza.library.views.adapters;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.ViewPairListener;
import cn.dorreza.library.model.Discover;
import cn.dorreza.library.model.MallCategory;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the discover list. Each item's resource type picks one of several row layouts
 * (article, goods, offline activity, activity, navigation), and each layout keeps its views in a
 * holder stored as the row's tag.
 */
public class DiscoverAdapter extends BaseAdapter {

	Activity activity;
	LayoutInflater inflater;
	List<Discover> discoveries;
	private ViewPairListener listener;
    /**
     * Cache key under which the ids of read items are kept as a JSON array of Long values.
     */
    private final String cacheKey = "ReadItemDiscover";
    DataCache store;
	
	/**
	 * The list is held by reference, not copied, so changes made by the caller show after
	 * notifyDataSetChanged(). The callback receives clicks on the navigation images.
	 */
	public DiscoverAdapter(Activity context, List<Discover> ls, ViewPairListener callback) {
		super();
        store = new DataCache(context);
        activity = context;
		inflater = LayoutInflater.from(activity);
		discoveries = ls;
		listener = callback;
	}

	@Override
	public int getCount() {
		return discoveries.size();
	}
	
	/**
	 * Typed accessor for the item at position; it throws for an index out of range, like List.get.
	 */
	public Discover getDiscover(int position){
		return discoveries.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getDiscover(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The resource type from the model doubles as the view type, so it must stay within 0 to
	 * getViewTypeCount() - 1, and each value must always map to the same layout, or recycled views
	 * get mismatched holders.
	 */
	@Override
	public int getItemViewType(int position) {
		Discover discover = discoveries.get(position);

		if (discover != null) {
			return discover.getResourceType();

		} else {
			return super.getItemViewType(position);
		}
	}

	@Override
	public int getViewTypeCount() {
		// Seven types allow resource type values 0 through 6; the branches in getView use 1, 2, 3,
		// 5 and 6.
		return 7;
	}


	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final Discover discover = discoveries.get(position);

		Discover mallCateDiscover;

		// the mall categories come from the second item, or the only one if there is just one
		if (discoveries.size() >= 2) {
			mallCateDiscover = discoveries.get(1);
		} else {
			mallCateDiscover = discoveries.get(0);
		}

		List<MallCategory> mallCategories = mallCateDiscover.getMallCategories();


        List<Long> ids = loadReadIds();


		// 活动分类
		ArticleHolder viewHolderArticle;
		GeneralActivityHolder viewHolderGeneralActivity;
		GoodsListActivityHolder viewHolderGoodsListActivity;
		OfflineActivityHolder viewHolderOfflineActivity;
		// 商品分类
		GoodsHolder viewHolderGoods;

		NavHolder viewHolderNav;

		String discoverImgUri = null;
		String sponsorImgUri = null;

		// Only the first picture of each list is used; with no pictures the URI stays null.
		if (discover.getDiscoverPictures() != null && discover.getDiscoverPictures().size() > 0)
			discoverImgUri = discover.getDiscoverPictures().get(0);

		if (discover.getSponsorPictures() != null && discover.getSponsorPictures().size() > 0)
			sponsorImgUri = discover.getSponsorPictures().get(0);

		AppUtils.log("列表","" + getItemViewType(position) + "========discoverImgUri=======" +  discoverImgUri + "======" + discover.getType());

		// 1: article
		if (getItemViewType(position) == 1) {
			if (convertView == null) {
				convertView=inflater.inflate(R.layout.adapter_discovery_article, parent, false);

				viewHolderArticle = new ArticleHolder();

				viewHolderArticle.posterImg = (SimpleDraweeView)convertView.findViewById(R.id.discovery_article_poster_img);
				viewHolderArticle.titleTxt = (TextView)convertView.findViewById(R.id.discovery_article_title_txt);
				viewHolderArticle.subTitleTxt = (TextView)convertView.findViewById(R.id.discovery_article_sub_title_txt);
				viewHolderArticle.readLayout = (LinearLayout)convertView.findViewById(R.id.discovery_article_read_layout);
				viewHolderArticle.readNum = (TextView)convertView.findViewById(R.id.discovery_article_read_num);
				viewHolderArticle.praiseLayout = (LinearLayout)convertView.findViewById(R.id.discovery_article_praise_layout);
				viewHolderArticle.praiseNum = (TextView)convertView.findViewById(R.id.discovery_article_praise_num);
				viewHolderArticle.footerParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_article_footer_parent_layout);
				viewHolderArticle.lastFooterParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_article_last_footer_parent_layout);
				viewHolderArticle.footerSeparator = convertView.findViewById(R.id.discovery_article_footer_separator);

				Log.e("convertView = ", "NULL TYPE_ARTICLE");

				convertView.setTag(viewHolderArticle);
			} else {
				viewHolderArticle = (ArticleHolder)convertView.getTag();
				Log.e("convertView !!!!!= ", "NULL viewHolderArticle");
			}

			viewHolderArticle.posterImg.setImageURI(AppUtils.getImageUri(discoverImgUri));
			viewHolderArticle.titleTxt.setText(discover.getTitle());
			viewHolderArticle.subTitleTxt.setText(discover.getDescription());

			// The read and praise blocks are hidden when the count is zero or less, so a zero
			// never shows in the list.
			if (discover.getReadCount() <= 0){
				viewHolderArticle.readLayout.setVisibility(View.GONE);
			} else {
				viewHolderArticle.readLayout.setVisibility(View.VISIBLE);
				viewHolderArticle.readNum.setText("" + discover.getReadCount());
			}
			if (discover.getPraiseCount() <= 0){
				viewHolderArticle.praiseLayout.setVisibility(View.GONE);
			} else {
				viewHolderArticle.praiseLayout.setVisibility(View.VISIBLE);
				viewHolderArticle.praiseNum.setText("" + discover.getPraiseCount());
			}
			// Only the last row swaps its normal footer for the closing footer.
			if (discoveries.size() == position + 1) {
				viewHolderArticle.footerParentLayout.setVisibility(View.GONE);
				viewHolderArticle.lastFooterParentLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolderArticle.footerParentLayout.setVisibility(View.VISIBLE);
				viewHolderArticle.lastFooterParentLayout.setVisibility(View.GONE);
			}
			// The first row never shows the closing footer, even when it is also the last row.
			// With a one-item list the item is both first and last, so footerParentLayout and
			// lastFooterParentLayout both end up GONE.
			if (position == 0) {
				// The separator under the first row is hidden only when exactly three mall
				// categories exist, which is the same condition under which the nav row gets its
				// images.
				if (mallCategories != null && mallCategories.size() == 3) {
					viewHolderArticle.footerSeparator.setVisibility(View.GONE);
				} else {
					viewHolderArticle.footerSeparator.setVisibility(View.VISIBLE);
				}
				viewHolderArticle.lastFooterParentLayout.setVisibility(View.GONE);
			}

		// 5: activity
		} else if (getItemViewType(position) == 5) {

			// Only sub-types 0 and 1 are bound here; for any other type value the passed
			// convertView is returned as it came in.
			if (discover.getType() == 0) {
				// 普通活动

				if (convertView != null && convertView.getTag() instanceof GeneralActivityHolder) {
					viewHolderGeneralActivity = (GeneralActivityHolder)convertView.getTag();
				} else {
					convertView = inflater.inflate(R.layout.adapter_discovery_general_activity, parent, false);

					viewHolderGeneralActivity = new GeneralActivityHolder();

					viewHolderGeneralActivity.posterImg = (SimpleDraweeView)convertView.findViewById(R.id.discovery_general_activity_poster_img);
					viewHolderGeneralActivity.footerParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_general_activity_footer_parent_layout);
					viewHolderGeneralActivity.lastFooterParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_general_activity_last_footer_parent_layout);
					viewHolderGeneralActivity.footerSeparator = convertView.findViewById(R.id.discovery_general_activity_footer_separator);

					Log.e("convertView = ", "NULL TYPE_ACTIVITY_GENERAL");

					convertView.setTag(viewHolderGeneralActivity);
				}

				if (discoveries.size() == position + 1) {
					viewHolderGeneralActivity.footerParentLayout.setVisibility(View.GONE);
					viewHolderGeneralActivity.lastFooterParentLayout.setVisibility(View.VISIBLE);
				} else {
					viewHolderGeneralActivity.footerParentLayout.setVisibility(View.VISIBLE);
					viewHolderGeneralActivity.lastFooterParentLayout.setVisibility(View.GONE);
				}
				if (position == 0) {
					if (mallCategories != null && mallCategories.size() == 3) {
						viewHolderGeneralActivity.footerSeparator.setVisibility(View.GONE);
					} else {
						viewHolderGeneralActivity.footerSeparator.setVisibility(View.VISIBLE);
					}
					viewHolderGeneralActivity.lastFooterParentLayout.setVisibility(View.GONE);
				}
				viewHolderGeneralActivity.posterImg.setImageURI(AppUtils.getImageUri(discoverImgUri));

			} else if (discover.getType() == 1) {


				AppUtils.log("列表", "===========商品活动==");
                // 商品列表活动


				if (convertView != null && convertView.getTag() instanceof GoodsListActivityHolder) {
					viewHolderGoodsListActivity = (GoodsListActivityHolder)convertView.getTag();
					Log.e("convertView !!!!!= ", "NULL viewHolderGoodsListActivity");
				} else {
					convertView = inflater.inflate(R.layout.adapter_discovery_goods_list_activity, parent, false);
					viewHolderGoodsListActivity = new GoodsListActivityHolder();

					viewHolderGoodsListActivity.posterImg = (SimpleDraweeView)convertView.findViewById(R.id.discovery_goods_list_activity_poster_img);
					viewHolderGoodsListActivity.item1Img = (SimpleDraweeView)convertView.findViewById(R.id.discovery_goods_list_activity_item1_img);
					viewHolderGoodsListActivity.item2Img = (SimpleDraweeView)convertView.findViewById(R.id.discovery_goods_list_activity_item2_img);
					viewHolderGoodsListActivity.item3Img = (SimpleDraweeView)convertView.findViewById(R.id.discovery_goods_list_activity_item3_img);
					viewHolderGoodsListActivity.markTxt = (TextView)convertView.findViewById(R.id.discovery_goods_list_activity_mark_txt);
					viewHolderGoodsListActivity.posterSubTitleTxt = (TextView)convertView.findViewById(R.id.discovery_goods_list_activity_poster_sub_title_txt);
					viewHolderGoodsListActivity.posterTitleTxt = (TextView)convertView.findViewById(R.id.discovery_goods_list_activity_poster_title_txt);
					viewHolderGoodsListActivity.markLayout = (FrameLayout)convertView.findViewById(R.id.discovery_goods_list_activity_mark_layout);
					viewHolderGoodsListActivity.itemsLayout = (LinearLayout)convertView.findViewById(R.id.discovery_goods_list_activity_layout);
					viewHolderGoodsListActivity.footerParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_goods_list_activity_footer_parent_layout);
					viewHolderGoodsListActivity.lastFooterParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_goods_list_activity_last_footer_parent_layout);
					viewHolderGoodsListActivity.footerSeparator = convertView.findViewById(R.id.discovery_goods_list_activity_footer_separator);

					Log.e("convertView = ", "NULL TYPE_ACTIVITY_GOODS_LIST");

					convertView.setTag(viewHolderGoodsListActivity);
				}

                // hide the "NEW" mark for items already read or not created today
                if(ids.contains(discover.getSysNo())){
                    viewHolderGoodsListActivity.markLayout.setVisibility(View.INVISIBLE);
                }else {
                    if(!isAfterToday(discover.getCreateDate())){
                        viewHolderGoodsListActivity.markLayout.setVisibility(View.INVISIBLE);
                    }
                }

				if (discoveries.size() == position + 1) {
					viewHolderGoodsListActivity.footerParentLayout.setVisibility(View.GONE);
					viewHolderGoodsListActivity.lastFooterParentLayout.setVisibility(View.VISIBLE);
				} else {
					viewHolderGoodsListActivity.footerParentLayout.setVisibility(View.VISIBLE);
					viewHolderGoodsListActivity.lastFooterParentLayout.setVisibility(View.GONE);
				}
				if (position == 0) {
					if (mallCategories != null && mallCategories.size() == 3) {
						viewHolderGoodsListActivity.footerSeparator.setVisibility(View.GONE);
					} else {
						viewHolderGoodsListActivity.footerSeparator.setVisibility(View.VISIBLE);
					}
					viewHolderGoodsListActivity.lastFooterParentLayout.setVisibility(View.GONE);
				}

				viewHolderGoodsListActivity.posterImg.setImageURI(AppUtils.getImageUri(discoverImgUri));
				// The mark text is set on every bind; whether it shows depends on the read check
				// above.
				viewHolderGoodsListActivity.markTxt.setText("NEW");
				viewHolderGoodsListActivity.posterSubTitleTxt.setText(discover.getDescription());
				viewHolderGoodsListActivity.posterTitleTxt.setText(discover.getTitle());

				viewHolderGoodsListActivity.itemsLayout.setVisibility(View.VISIBLE);

				List<String> contentImgs;

				contentImgs = discover.getContentPictures();


				// Up to three content pictures fill the three item images; fewer pictures hide the
				// spare slots, and no pictures hides the whole strip.
				if (
						contentImgs != null
								&&
								(
										contentImgs.size() > 0
								)) {
					viewHolderGoodsListActivity.item1Img.setImageURI(AppUtils.getImageUri(contentImgs.get(0)));

					if (contentImgs.size() < 2) {
						viewHolderGoodsListActivity.item2Img.setVisibility(View.GONE);
					} else {
						viewHolderGoodsListActivity.item2Img.setImageURI(AppUtils.getImageUri(contentImgs.get(1)));
					}

					if (contentImgs.size() < 3) {
						viewHolderGoodsListActivity.item3Img.setVisibility(View.GONE);
					} else {
						viewHolderGoodsListActivity.item3Img.setImageURI(AppUtils.getImageUri(contentImgs.get(2)));
					}
				} else {
					viewHolderGoodsListActivity.itemsLayout.setVisibility(View.GONE);
				}
			}


		// 3: offline activity
		} else if (getItemViewType(position) == 3) {

			AppUtils.log("列表", "===========线下活动==");

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_discovery_offline_activity, parent, false);
				viewHolderOfflineActivity = new OfflineActivityHolder();

				viewHolderOfflineActivity.locationTxt = (TextView)convertView.findViewById(R.id.discovery_offline_activity_location_txt);
				viewHolderOfflineActivity.sponsorTxt = (TextView)convertView.findViewById(R.id.discovery_offline_activity_sponsor_txt);
				viewHolderOfflineActivity.sponsorImg = (SimpleDraweeView)convertView.findViewById(R.id.discovery_offline_activity_sponsor_img);
				viewHolderOfflineActivity.descTxt = (TextView)convertView.findViewById(R.id.discovery_offline_activity_desc_txt);
				viewHolderOfflineActivity.originalPriceTxt = (TextView)convertView.findViewById(R.id.discovery_offline_activity_original_price_txt);
				viewHolderOfflineActivity.salesPriceTxt = (TextView)convertView.findViewById(R.id.discovery_offline_activity_sales_price_txt);
				viewHolderOfflineActivity.posterImg = (SimpleDraweeView)convertView.findViewById(R.id.discovery_offline_activity_poster_img);
				viewHolderOfflineActivity.rangeTxt = (TextView)convertView.findViewById(R.id.discovery_offline_activity_range_txt);
				viewHolderOfflineActivity.titleTxt = (TextView)convertView.findViewById(R.id.discovery_offline_activity_title_txt);
				viewHolderOfflineActivity.salesQtyNum = (TextView)convertView.findViewById(R.id.discovery_offline_activity_sales_qty_num);
				viewHolderOfflineActivity.footerParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_offline_activity_footer_parent_layout);
				viewHolderOfflineActivity.lastFooterParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_offline_activity_last_footer_parent_layout);
				viewHolderOfflineActivity.footerSeparator = convertView.findViewById(R.id.discovery_offline_activity_footer_separator);

				Log.e("convertView = ", "NULL TYPE_ACTIVITY_OFFLINE");

				convertView.setTag(viewHolderOfflineActivity);
			} else {
				viewHolderOfflineActivity = (OfflineActivityHolder)convertView.getTag();
				Log.e("convertView !!!!!= ", "NULL viewHolderOfflineActivity");
			}

			viewHolderOfflineActivity.locationTxt.setText(discover.getActionAddress());
			viewHolderOfflineActivity.sponsorImg.setImageURI(AppUtils.getImageUri(sponsorImgUri));
			viewHolderOfflineActivity.descTxt.setText("已办" + discover.getPackageTitle() + discover.getHoldCount() + "场");
			viewHolderOfflineActivity.originalPriceTxt.setText(strikeThrough(discover.getOriginalPrice().toString()));
			viewHolderOfflineActivity.salesPriceTxt.setText("\u00a5" + discover.getCurrentPrice().toString());
			viewHolderOfflineActivity.posterImg.setImageURI(AppUtils.getImageUri(discoverImgUri));


			viewHolderOfflineActivity.rangeTxt.setText(discover.getActionDate());
			viewHolderOfflineActivity.titleTxt.setText(discover.getTitle());

			// INVISIBLE keeps the space of the signup count when there are no signups.
			if (discover.getAppliedCount() <= 0){
				viewHolderOfflineActivity.salesQtyNum.setVisibility(View.INVISIBLE);


			} else {
				viewHolderOfflineActivity.salesQtyNum.setVisibility(View.VISIBLE);
				viewHolderOfflineActivity.salesQtyNum.setText("累计报名：" + discover.getAppliedCount());
			}

			if (discoveries.size() == position + 1) {
				viewHolderOfflineActivity.footerParentLayout.setVisibility(View.GONE);
				viewHolderOfflineActivity.lastFooterParentLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolderOfflineActivity.footerParentLayout.setVisibility(View.VISIBLE);
				viewHolderOfflineActivity.lastFooterParentLayout.setVisibility(View.GONE);
			}

			if (position == 0) {
				if (mallCategories != null && mallCategories.size() == 3) {
					viewHolderOfflineActivity.footerSeparator.setVisibility(View.GONE);
				} else {
					viewHolderOfflineActivity.footerSeparator.setVisibility(View.VISIBLE);
				}
				viewHolderOfflineActivity.lastFooterParentLayout.setVisibility(View.GONE);
			}
		// 2: goods
		} else if (getItemViewType(position) == 2) {
			AppUtils.log("列表", "===========s商品==");
			// 商品分类

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_discovery_goods, parent, false);

				viewHolderGoods = new GoodsHolder();

				viewHolderGoods.posterImg = (SimpleDraweeView)convertView.findViewById(R.id.discovery_goods_poster_img);
				viewHolderGoods.boughtNum = (TextView)convertView.findViewById(R.id.discovery_goods_bought_num);
				viewHolderGoods.boughtTxt = (TextView)convertView.findViewById(R.id.discovery_goods_bought_txt);
				viewHolderGoods.rmbSignTxt = (TextView)convertView.findViewById(R.id.discovery_goods_rmb_sign_txt);
				viewHolderGoods.descTxt = (TextView)convertView.findViewById(R.id.discovery_goods_desc_txt);
				viewHolderGoods.discountNum = (TextView)convertView.findViewById(R.id.discovery_goods_discount_num);
				viewHolderGoods.markTxt = (TextView)convertView.findViewById(R.id.discovery_goods_mark_txt);
				viewHolderGoods.rmbSignTxt = (TextView)convertView.findViewById(R.id.discovery_goods_rmb_sign_txt);
				viewHolderGoods.origPriceNum = (TextView)convertView.findViewById(R.id.discovery_goods_orig_price_num);
				viewHolderGoods.salesPriceNum = (TextView)convertView.findViewById(R.id.discovery_goods_sales_price_num);
				viewHolderGoods.subTitleTxt = (TextView)convertView.findViewById(R.id.discovery_goods_sub_title_txt);
				viewHolderGoods.titleTxt = (TextView)convertView.findViewById(R.id.discovery_goods_title_txt);
				viewHolderGoods.markLayout = (FrameLayout)convertView.findViewById(R.id.discovery_goods_mark_layout);
				viewHolderGoods.footerParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_goods_footer_parent_layout);
				viewHolderGoods.lastFooterParentLayout = (LinearLayout)convertView.findViewById(R.id.discovery_goods_last_footer_parent_layout);
				viewHolderGoods.footerSeparator = convertView.findViewById(R.id.discovery_goods_footer_separator);

				Log.e("convertView = ", "NULL TYPE_GOODS");
				convertView.setTag(viewHolderGoods);
			} else {
				viewHolderGoods = (GoodsHolder)convertView.getTag();
				Log.e("convertView !!!!!= ", "NULL viewHolderGoods");
			}

            // hide the "NEW" mark for items already read or not created today
            if(ids.contains(discover.getSysNo())){
				viewHolderGoods.markLayout.setVisibility(View.INVISIBLE);
            }else {
                if(!isAfterToday(discover.getCreateDate())){
					viewHolderGoods.markLayout.setVisibility(View.INVISIBLE);
                }
            }

			if (discoveries.size() == position + 1) {
				viewHolderGoods.footerParentLayout.setVisibility(View.GONE);
				viewHolderGoods.lastFooterParentLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolderGoods.footerParentLayout.setVisibility(View.VISIBLE);
				viewHolderGoods.lastFooterParentLayout.setVisibility(View.GONE);
			}

			if (position == 0) {
				if (mallCategories != null && mallCategories.size() == 3) {
					viewHolderGoods.footerSeparator.setVisibility(View.GONE);
				} else {
					viewHolderGoods.footerSeparator.setVisibility(View.VISIBLE);
				}
				viewHolderGoods.lastFooterParentLayout.setVisibility(View.GONE);
			}
			viewHolderGoods.posterImg.setImageURI(AppUtils.getImageUri(discoverImgUri));

			// The bought count and its label go INVISIBLE rather than GONE, so they keep their
			// space and the row layout does not shift.
			if (discover.getBoughtCount() <= 0) {
				viewHolderGoods.boughtNum.setVisibility(View.INVISIBLE);
				viewHolderGoods.boughtTxt.setVisibility(View.INVISIBLE);
			} else {
				viewHolderGoods.boughtNum.setVisibility(View.VISIBLE);
				viewHolderGoods.boughtTxt.setVisibility(View.VISIBLE);
				viewHolderGoods.boughtNum.setText("" + discover.getBoughtCount());
			}
			if(discover.isShowDiscount()){
				viewHolderGoods.discountNum.setVisibility(View.VISIBLE);
				// The discount text is AppUtils.calcDiscount of the original and current price
				// with "折" appended; the view is shown only when the item asks for it.
				viewHolderGoods.discountNum.setText(AppUtils.calcDiscount(Double.valueOf(discover.getOriginalPrice().doubleValue()), Double.valueOf(discover.getCurrentPrice().doubleValue())) +"折");
			}else {
				viewHolderGoods.discountNum.setVisibility(View.GONE);
			}
			viewHolderGoods.origPriceNum.setText(strikeThrough(discover.getOriginalPrice().toString()));
			viewHolderGoods.salesPriceNum.setText(discover.getCurrentPrice().toString());

			viewHolderGoods.markTxt.setText("NEW");
			viewHolderGoods.subTitleTxt.setText(discover.getSellingPoints());
			viewHolderGoods.descTxt.setText(discover.getDescription());
			viewHolderGoods.titleTxt.setText(discover.getTitle());

		// 6: navigation
		} else if (getItemViewType(position) == 6) {
			// 导航分类

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_discovery_nav, parent, false);
				viewHolderNav = new NavHolder();

				viewHolderNav.imageView1 = (SimpleDraweeView)convertView.findViewById(R.id.discovery_nav_image_view_1);
				viewHolderNav.imageView2 = (SimpleDraweeView)convertView.findViewById(R.id.discovery_nav_image_view_2);
				viewHolderNav.imageView3 = (SimpleDraweeView)convertView.findViewById(R.id.discovery_nav_image_view_3);

				Log.e("convertView = ", "NULL TYPE_GOODS");
				convertView.setTag(viewHolderNav);
			} else {
				viewHolderNav = (NavHolder)convertView.getTag();
				Log.e("convertView !!!!!= ", "NULL viewHolderGoods");
			}
			// The three images are bound only for exactly three categories; with any other count
			// the row keeps what the recycled view last showed.
			if (mallCategories != null && mallCategories.size() == 3) {
				viewHolderNav.imageView1.setImageURI(AppUtils.getImageUri(mallCategories.get(0).getImage()));
				viewHolderNav.imageView2.setImageURI(AppUtils.getImageUri(mallCategories.get(1).getImage()));
				viewHolderNav.imageView3.setImageURI(AppUtils.getImageUri(mallCategories.get(2).getImage()));

				// The listeners are set again on every bind because the row view is reused. Each
				// callback gets the clicked view, the list, this row's position and the id of the
				// clicked image, which is how the receiver tells the three images apart.
				final int p = position;
				final int one = viewHolderNav.imageView1.getId();
				viewHolderNav.imageView1.setOnClickListener(
						new View.OnClickListener(){
							@Override
							public void onClick(View v){
								listener.onViewPairChanged(v, parent, p, one);
							}
						}
				);

				final int two = viewHolderNav.imageView2.getId();
				viewHolderNav.imageView2.setOnClickListener(
						new View.OnClickListener(){
							@Override
							public void onClick(View v){
								listener.onViewPairChanged(v, parent, p, two);
							}
						}
				);
				final int three = viewHolderNav.imageView3.getId();
				viewHolderNav.imageView3.setOnClickListener(
						new View.OnClickListener(){
							@Override
							public void onClick(View v){
								listener.onViewPairChanged(v, parent, p, three);
							}
						}
				);
			}
		}

		return convertView;
	}

	/**
	 * View holders cache the findViewById lookups for each layout so that a recycled row only
	 * needs rebinding.
	 */
	class ArticleHolder {
		SimpleDraweeView posterImg;
		TextView titleTxt;
		TextView subTitleTxt;
		LinearLayout readLayout;
		TextView readNum;
		LinearLayout praiseLayout;
		TextView praiseNum;
		LinearLayout lastFooterParentLayout;
		LinearLayout footerParentLayout;
		View footerSeparator;
	}

    /**
     * Reads the cached JSON array of read item ids under cacheKey. A missing or empty value gives
     * an empty list, so the contains() checks in getView simply find nothing. It is called once
     * per getView, so every bound row reads the cache again.
     */
    private List<Long> loadReadIds(){
        String json = store.getString(cacheKey);
        List<Long> list;
        if(AppUtils.isEmpty(json)){
            list = new ArrayList<>();
        }else{
			list = JSON.parseArray(json, Long.class);
        }
        return list;
    }

	class GeneralActivityHolder {
		SimpleDraweeView posterImg;
		LinearLayout footerParentLayout;
		LinearLayout lastFooterParentLayout;
		View footerSeparator;
	}

	class GoodsListActivityHolder {
		FrameLayout markLayout;
		LinearLayout itemsLayout;
		LinearLayout footerParentLayout;
		LinearLayout lastFooterParentLayout;
		SimpleDraweeView posterImg;
		SimpleDraweeView item1Img;
		SimpleDraweeView item2Img;
		SimpleDraweeView item3Img;
		TextView markTxt;
		TextView posterTitleTxt;
		TextView posterSubTitleTxt;
		View footerSeparator;
	}

	class OfflineActivityHolder {
		SimpleDraweeView posterImg;
		SimpleDraweeView sponsorImg;
		LinearLayout footerParentLayout;
		LinearLayout lastFooterParentLayout;
		TextView sponsorTxt;
		TextView descTxt;
		TextView titleTxt;
		TextView salesPriceTxt;
		TextView originalPriceTxt;
		TextView locationTxt;
		TextView rangeTxt;
		TextView salesQtyNum;
		View footerSeparator;
	}

	class GoodsHolder {
		FrameLayout markLayout;
		SimpleDraweeView posterImg;
		LinearLayout footerParentLayout;
		LinearLayout lastFooterParentLayout;
		TextView markTxt;
		TextView titleTxt;
		TextView subTitleTxt;
		TextView discountNum;
		TextView salesPriceNum;
		TextView origPriceNum;
		TextView boughtNum;
		TextView descTxt;
		TextView rmbSignTxt;
		TextView boughtTxt;
		View footerSeparator;
	}

	class NavHolder {
		SimpleDraweeView imageView1;
		SimpleDraweeView imageView2;
		SimpleDraweeView imageView3;
	}

	/**
	 * Prefixes the yuan sign and strikes through the whole string, sign included; for example
	 * "12.5" becomes a five-character span "¥12.5".
	 */
	private SpannableString strikeThrough(String str) {
		SpannableString goodsSp = new SpannableString("\u00a5" +  str);

		goodsSp.setSpan(new StrikethroughSpan(), 0, goodsSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return goodsSp;
	}


	/**
	 * Returns true only when time falls after today's local midnight. A null or empty string
	 * returns false. A "T" between date and time is turned into a space so that strings in the
	 * "yyyy-MM-dd'T'HH:mm:ss" form parse with the plain pattern.
	 */
	private static boolean isAfterToday(String time){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(time==null||"".equals(time)){
			return false;
		}
		Date d=null;

		try {
			if(time.contains("\\.")){
                d=sdf.parse(time.replace("T"," "));
			}else{
				d=sdf1.parse(time.replace("T"," "));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Starts from the current local time and zeroes the hour, minute and second to get today's
		// midnight.
		Calendar dataBeforeCalendar = Calendar.getInstance();

		Calendar tc = Calendar.getInstance();
		tc.set(Calendar.YEAR, dataBeforeCalendar.get(Calendar.YEAR));
		tc.set(Calendar.MONTH, dataBeforeCalendar.get(Calendar.MONTH));// 注意,Calendar对象默认一月为0
		tc.set(Calendar.DAY_OF_MONTH, dataBeforeCalendar.get(Calendar.DAY_OF_MONTH));
		tc.set(Calendar.HOUR_OF_DAY,0);//24小时
		tc.set(Calendar.MINUTE,0);
		tc.set(Calendar.SECOND,0);
		// The same Calendar object is reused to hold the parsed creation time for the comparison.
		dataBeforeCalendar.setTime(d);
		if(dataBeforeCalendar.after(tc)){
			return true;
		}
		return false;
	}

}
