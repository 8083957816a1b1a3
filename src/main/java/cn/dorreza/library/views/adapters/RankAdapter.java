/*
 * Shows a reading ranking in a plain list view. The top entry gets a special layout, which can
 * include a horizontal strip of recommended books. Each row shows portrait, name, read count and
 * praise count, and the view's position plus one as the rank. The adapter is itself the click
 * handler and tells views apart by their id. A tap on a praise icon sends a praise request for
 * that item. A tap on the top entry's body opens RankDetailsActivity. A tap on a recommended cover
 * logs an event and opens BookInfoActivity. A successful praise changes the item in place and
 * redraws the list.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.RankDetailsActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Rank;

import cn.dorreza.library.common.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class RankAdapter  extends BaseAdapter implements View.OnClickListener   {

    private List<Rank.ResultEntity.ItemsEntity> items;
    private Context context;
    private ArrayList<String> books;
    /**
     * Passed on to RankDetailsActivity when the top entry's body is tapped.
     */
    private String rankSysNo;
    private final String praiseUrl = "ranking/read/praise";
    /**
     * The event name reported, with ISBN and book name, when a recommended cover is tapped.
     */
    private final String coverEventName = "Ranking-BookCover";

    /**
     * books holds comma-separated strings; setupGridView reads fields 1 and 2 from each. books may
     * be null, in which case the strip is hidden.
     */
    public RankAdapter(Context context, List<Rank.ResultEntity.ItemsEntity> items,ArrayList<String> books, String rankSysNo) {
        this.context = context;
        this.items = items;
        this.books = books;
        this.rankSysNo = rankSysNo;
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
        Rank.ResultEntity.ItemsEntity itemsEntity = items.get(position);
        View view;
        if (position == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_rank_item_first, null);
            GridView horizontalGridView = (GridView) view.findViewById(R.id.rank_horizontal_gridview);
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.rank_hs_borrow_pager);

            ImageView praiseImg = (ImageView) view.findViewById(R.id.rank_first_praise);
            LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.rank_first_item);
            SimpleDraweeView rankHead = (SimpleDraweeView) view.findViewById(R.id.rank_first_head);
            TextView rankName = (TextView) view.findViewById(R.id.rank_first_name);
            TextView rankPraiseNum = (TextView) view.findViewById(R.id.rank_first_praise_num);
            TextView rankReadNum = (TextView) view.findViewById(R.id.rank_first_read_num);

            // The strip is hidden when books is null or empty. Otherwise the grid gets its adapter
            // and is then sized by setupGridView.
            if (books != null && books.size() > 0) {
                horizontalScrollView.setVisibility(View.VISIBLE);
                horizontalGridView.setAdapter(new RecommendBookAdapter(context, books));
                setupGridView(horizontalGridView);
            } else {
                horizontalScrollView.setVisibility(View.GONE);
            }
            if (itemsEntity.isMyPraise())
                praiseImg.setImageResource(R.drawable.rank_praiseed);
            else
                praiseImg.setImageResource(R.drawable.rank_praise);
            rankReadNum.setText("共阅读" + itemsEntity.getBorrowCount() + "本");
            rankPraiseNum.setText(String.valueOf(itemsEntity.getPraiseCount()));
            rankHead.setImageURI(AppUtils.getImageUri(itemsEntity.getKiddiePortrait()));
            rankName.setText(itemsEntity.getKiddieName());

            // The praise icon here gets no tag, because onClick handles rank_first_praise as item
            // 0.
            itemLayout.setOnClickListener(this);
            praiseImg.setOnClickListener(this);


        } else {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_rank_item, null);
            ImageView praiseImg = (ImageView) view.findViewById(R.id.rank_praise);
            TextView rankPosition = (TextView) view.findViewById(R.id.rank_position);
            SimpleDraweeView rankHead = (SimpleDraweeView) view.findViewById(R.id.rank_head);
            TextView rankName = (TextView) view.findViewById(R.id.rank_name);
            TextView rankPraiseNum = (TextView) view.findViewById(R.id.rank_praise_num);
            TextView rankReadNum = (TextView) view.findViewById(R.id.rank_read_num);
            rankReadNum.setText("共阅读" + itemsEntity.getBorrowCount() + "本");
            rankPraiseNum.setText(String.valueOf(itemsEntity.getPraiseCount()));
            rankHead.setImageURI(AppUtils.getImageUri(itemsEntity.getKiddiePortrait()));
            // The rank shown is one-based, so position 3 shows "4".
            rankPosition.setText(String.valueOf(position + 1));
            rankName.setText(itemsEntity.getKiddieName());
            if (itemsEntity.isMyPraise())
                praiseImg.setImageResource(R.drawable.rank_praiseed);
            else
                praiseImg.setImageResource(R.drawable.rank_praise);

            praiseImg.setOnClickListener(this);
            // onClick reads this tag back to find the item for rank_praise.
            praiseImg.setTag(position);
        }

        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rank_praise:
                // Unboxes the Integer tag set in getView.
                int position = (int) v.getTag();
                Rank.ResultEntity.ItemsEntity item = items.get(position);
                // Items already marked as praised send no request.
                if (!item.isMyPraise())
                    praiseItem(item);

                break;
            case R.id.rank_first_praise:
                Rank.ResultEntity.ItemsEntity itemFirst = items.get(0);
                if (!itemFirst.isMyPraise())
                    praiseItem(itemFirst);
                break;
            case R.id.rank_first_item:
                Rank.ResultEntity.ItemsEntity itemsEntity = items.get(0);
                context.startActivity(new Intent(context, RankDetailsActivity.class).putExtra("rankSysNo", rankSysNo).putExtra("kiddieId", itemsEntity.getKiddieSysNo()).putExtra("kiddieName", itemsEntity.getKiddieName()));
                break;
        }
    }

    /**
     * Sends a praise for one item. The current time and the item's SysNo are sent both as
     * name-value pairs and as a JSON object, and the same time string is also passed to
     * sendRequest as a separate argument.
     */
    private void praiseItem(final Rank.ResultEntity.ItemsEntity item) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("ItemSysNo", String.valueOf(item.getSysNo()));

        com.google.gson.JsonObject jsonObject = RequestHelper.toJsonObject(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);

        ApiClient.sendRequest(context, praiseUrl, nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {

            // On failure nothing happens: the item stays unpraised and no message is shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Only a Code of "OK" updates the item. It is marked as praised, its count
                    // goes up by one, and notifyDataSetChanged rebuilds the rows. Any other code
                    // shows a failure toast, and a parse error is printed while the item stays
                    // unchanged.
                    if (jsonObject.getString("Code").equals("OK")) {
                        item.setMyPraise(true);
                        item.setPraiseCount(item.getPraiseCount() + 1);
                        notifyDataSetChanged();
                    } else {
                        AppUtils.showToast(context,"操作失败");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        });

    }
    /**
     * Lays the grid out as one horizontal row. Its width is books × 115 dp, so 4 books give 460 dp
     * converted to px. Each book gets its own column of 110 dp, with 10 px spacing. The grid is
     * wider than the screen and scrolls inside the HorizontalScrollView.
     */
    private void setupGridView(GridView horizontalGridView) {
        int size = books.size();
        int allWidth = AppUtils.dip2px(context, size * 115);
        int itemWidth = AppUtils.dip2px(context, 110);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        horizontalGridView.setLayoutParams(params);
        horizontalGridView.setColumnWidth(itemWidth);
        horizontalGridView.setHorizontalSpacing(10);
        horizontalGridView.setStretchMode(GridView.NO_STRETCH);
        horizontalGridView.setNumColumns(size);
        horizontalGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * @param parent
             * @param view     点击的view
             * @param position 点击的图片位置
             * @param id
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each book string is split on commas. Field 1 is used as the ISBN and field 2 as
                // the name, so "a,b,c" gives ISBN "b" and name "c".
                String[] mBookInfo = books.get(position).split(",");

                Properties prop = new Properties();
                prop.put("ISBN", mBookInfo[1]);
                prop.put("BookName", mBookInfo[2]);

                AppUtils.trackEvent(context, coverEventName, prop);
                Intent bookIntent = new Intent(context, BookInfoActivity.class);
                bookIntent.putExtra("ISBN", String.valueOf(mBookInfo[1]));
                context.startActivity(bookIntent);
            }
        });
    }
}
