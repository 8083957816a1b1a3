package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.model.NGRecycleViewItem;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the item list. It adds a footer row when load-more is enabled and there
 * are more than five items, and shows a "new" badge on recent unread items.
 */
public class NGRecycleAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> implements
		View.OnClickListener  {

	private ArrayList<NGRecycleViewItem> items;
	private OnItemClickListener listener;
	private LayoutInflater inflater;
	private boolean hidePlayIcon;
	private DataCache cache;
	private final String cacheKey = "ReadItemNG";

    private boolean loadMoreEnabled=true;

	public interface OnItemClickListener {
		void onItemClick(View view, NGRecycleViewItem item);
	}

	public NGRecycleAdapter(Context context,
			ArrayList<NGRecycleViewItem> itemDatas, boolean hidePlayIcon) {
		this.items = itemDatas;
		inflater = LayoutInflater.from(context);
		this.hidePlayIcon = hidePlayIcon;
		this.cache = new DataCache(context);
	}

	public NGRecycleAdapter(Context context,
			ArrayList<NGRecycleViewItem> itemDatas, boolean hidePlayIcon, boolean type) {
		this.items = itemDatas;
		inflater = LayoutInflater.from(context);
		this.hidePlayIcon = hidePlayIcon;
		this.cache = new DataCache(context);
		this.loadMoreEnabled = type;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
		 View view = null;

		// View type 1 is a content row and 2 is the footer. Its layout depends on loadMoreEnabled.
		if (viewType == 1) {
			if(loadMoreEnabled){
                 view = inflater.inflate(
                         R.layout.fragment_ng_recycleview_item, null);
			}else{
				view= inflater.inflate(
						R.layout.activity_ng_loadermore_recycleview_item, parent, false);
			}

		} else {
			view = inflater.inflate(
					R.layout.activity_ng_loadermore_recycleview_item_bootm,
					parent, false);
		}
		// Every row, the footer too, routes clicks through onClick, which reads the item from the
		// view tag.
		view.setOnClickListener(this);
		ItemViewHolder holder = new ItemViewHolder(view);
		holder.coverImage = (SimpleDraweeView) view
				.findViewById(R.id.mom_speak_item_img);
		holder.playIcon = (ImageView) view.findViewById(R.id.playIcon);
		holder.newIcon = (ImageView) view.findViewById(R.id.new_icon);
		holder.titleText = (TextView) view.findViewById(R.id.tv_speak_title);
		holder.descText = (TextView) view.findViewById(R.id.tv_speaker_des);
		holder.timeText = (TextView) view.findViewById(R.id.tv_speak_create_time);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                               int position) {
		if (holder instanceof ItemViewHolder) {
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			int type = getItemViewType(position);
			if (type == 1) {
				NGRecycleViewItem data = items.get(position);
				if (data.getPicUrlList().size() > 0) {
					String urlPath = "http://image.books-app.example/"
							+ data.getPicUrlList().get(0);
					itemHolder.coverImage.setImageURI(Uri.parse(urlPath));
				}
				itemHolder.titleText.setText(data.getTitle());
				itemHolder.descText.setText(data.getDescripte());
                // A non-positive time clears the text, so a recycled holder doesn't keep the
                // previous row's date.
                if (data.getTime()>0) {
                    itemHolder.timeText.setText(AppUtils.formatDate(data.getTime()*1000,
                            "yyyy-MM-dd"));
                }else{
                    itemHolder.timeText.setText("");
                }

				// The flag is fixed for the adapter's life, so it is never set back to visible.
				if (hidePlayIcon) {
					itemHolder.playIcon.setVisibility(View.GONE);
				}


                // Read ids are parsed from the cache again on every bind. The badge shows only in
                // load-more mode, for items less than seven days old whose number is not in that
                // list.
                List<Integer> ids = loadReadIds();
                if(!loadMoreEnabled){
                    itemHolder.newIcon.setVisibility(View.INVISIBLE);
                }else{
                    if(isExpired(data.getCreatTime())){
                        itemHolder.newIcon.setVisibility(View.INVISIBLE);
                    }else if(ids.contains(data.getNo())){
                        itemHolder.newIcon.setVisibility(View.INVISIBLE);
                    }else{
                        itemHolder.newIcon.setVisibility(View.VISIBLE);
                    }
                }

				itemHolder.itemView.setTag(data);
			} else {
				// Footer rows carry no item, so the click listener receives null for them.
				itemHolder.itemView.setTag(null);
			}
		}
	}



	public class ItemViewHolder extends RecyclerView.ViewHolder {

		private SimpleDraweeView coverImage;
		private ImageView playIcon;
		private ImageView newIcon;
		private TextView titleText;
		private TextView descText;
		private TextView timeText;

		public ItemViewHolder(View itemView) {
			super(itemView);
		}
	}

	@Override
	public int getItemCount() {
         // The threshold here (more than 5) must match getItemViewType (at least 6). With 8 items
         // the count is 9 and position 8 is the footer.
         if(loadMoreEnabled){
			 if (items.size() > 5) {
				 // one extra footer row
				 return items.size() + 1;
			 } else {
				 return items.size();
			 }
		 }else{
			 return items.size();
		 }
	}

	@Override
	public int getItemViewType(int position) {
		// In non-load-more mode the count never exceeds the size, so this branch is not reached
		// there.
		if (position == items.size() && items.size() >= 6) {
			return 2;
		} else {
			return 1;
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener != null)
			listener.onItemClick(v, (NGRecycleViewItem) v.getTag());
	}

    private List<Integer> loadReadIds() {
        String json=cache.getString(cacheKey);
        if(AppUtils.isEmpty(json)){
            return new ArrayList<Integer>();
        }
        // Expects the cached value to be a JSON array of integers; an empty or missing value gives
        // an empty list.
        return JSON.parseArray(json,Integer.class);
    }


    // an item counts as new for seven days (in seconds) after creation
    private boolean isExpired(long creatTime){
        // Compared in seconds, and the local clock is shifted by the stored time offset. For
        // example, an item created 700000 s before that adjusted time has passed 604800 and is
        // expired.
        long now = System.currentTimeMillis()/1000 + FFApp.getInstance().getDqcPrefs().getTimeOffset();
        return now-creatTime >= 604800;
    }
}
