/*
 * Binds a vertical list of content floors into rows, where each floor is a Map with string keys
 * such as FloorName, FloorID, FloorType, FloorImage and List. Each row has a top image, three
 * sub-category labels, a music button panel and a horizontal nested list driven by
 * NGRecycleAdapter. Label, top-image and nested "more" clicks open NGLoadMoreActivity. Course
 * items open NgKidsDetailsActivity directly. Video and Web items first go through openResource, a
 * signed gateway request whose reply opens a video player or an in-app web page. Opened item
 * numbers are merged by appendReadRecord into a JSON list kept under ReadItemNG in DataCache.
 * Clicks are reported through trackChannelEvent or trackContentClick. Music taps and permission
 * denials go to the optional listeners.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.FancyVideoPlayerActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.NGLoadMoreActivity;
import cn.dorreza.library.NgKidsDetailsActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.TextResponseHandler;
import cn.dorreza.library.model.NGRecycleViewItem;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NgFloorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Each map needs FloorName, FloorID, FloorType, FloorImage, FloorDateShow, MemberName,
     * MemberProductURL and List, because binding and the click handlers call toString or equals on
     * these values without null checks. Binding also writes the holder back into the map under
     * ItemViewHolder.
     */
    public List<Map> items;
    OnMusicClickListener musicListener;
    OnUnlockListener unlockListener;
    /**
     * Holds the ReadItemNG read record, which is read and rewritten when a Course item is opened
     * or a resource lookup succeeds.
     */
    private DataCache readRecordStore;


    /**
     * Receives the view id of whichever of the four music images was tapped, so one receiver can
     * tell them apart by id.
     */
    public interface OnMusicClickListener {
        void onMusicClick(int btnId);
    }

    /**
     * Called when the gateway answers openResource with the code NoPermission.
     */
    public interface OnUnlockListener {
        void onNoPermission();
    }

    /**
     * Looks up every sub-view of ng_recycle_item once, so a rebound row reuses them without
     * searching again.
     */
    class FloorViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        private SimpleDraweeView topImage;
        //咿咿呀呀
        private TextView dialogueText, storyText, animationText;
        private RelativeLayout normalLayout, musicLayout;
        private ImageView musicImage, sleepImage, focusImage, pressImage;

        public FloorViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycle);
            topImage = (SimpleDraweeView) itemView.findViewById(R.id.topImg);
            //咿咿呀呀
            dialogueText = (TextView) itemView.findViewById(R.id.tv_babbling_dialogue);
            storyText = (TextView) itemView.findViewById(R.id.tv_babbling_story);
            animationText = (TextView) itemView.findViewById(R.id.tv_babbling_animation);

            normalLayout = (RelativeLayout) itemView.findViewById(R.id.rl_normal);
            musicLayout = (RelativeLayout) itemView.findViewById(R.id.rl_music);

            //音乐
            musicImage = (ImageView) itemView.findViewById(R.id.music_img);
            sleepImage = (ImageView) itemView.findViewById(R.id.sleep_img);
            focusImage = (ImageView) itemView.findViewById(R.id.focus_img);
            pressImage = (ImageView) itemView.findViewById(R.id.press_img);

        }
    }


    /**
     * Creates a DataCache from the given context for read records and keeps the item list by
     * reference.
     */
    public NgFloorAdapter(Context ctx, List<Map> itemData) {
        context = ctx;
        items = itemData;
        readRecordStore = new DataCache(ctx);
    }

    public void setMusicListener(OnMusicClickListener mOnMusicListener) {
        musicListener = mOnMusicListener;
    }

    public void setUnlockListener(OnUnlockListener mOnUnLockNgListener) {
        unlockListener = mOnUnLockNgListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ng_recycle_item, parent, false);
        FloorViewHolder viewHolder = new FloorViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever creates FloorViewHolder instances, so this cast holds.
        final FloorViewHolder mViewHolder = (FloorViewHolder) holder;
        Map itemMap = items.get(position);
        // Stores the current holder in the item's own map, so the map points at the holder last
        // bound for that position.
        itemMap.put("ItemViewHolder", mViewHolder);
        // Both branches set visibility because holders are recycled: a row that showed the labels
        // for the 咿咿呀呀 floor must hide them when it is rebound to another floor.
        if (itemMap.get("FloorName").toString().equals("咿咿呀呀")) {
            mViewHolder.dialogueText.setVisibility(View.VISIBLE);
            mViewHolder.storyText.setVisibility(View.VISIBLE);
            mViewHolder.animationText.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.dialogueText.setVisibility(View.GONE);
            mViewHolder.storyText.setVisibility(View.GONE);
            mViewHolder.animationText.setVisibility(View.GONE);
        }

        // Only the floor named 欧洲音乐 swaps the normal layout for the music panel; every other floor
        // shows the normal layout.
        if (itemMap.get("FloorName").toString().equals("欧洲音乐")) {// 音乐
            mViewHolder.normalLayout.setVisibility(View.GONE);
            mViewHolder.musicLayout.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.normalLayout.setVisibility(View.VISIBLE);
            mViewHolder.musicLayout.setVisibility(View.GONE);
        }

        // Each label passes its own fixed floor id and name to openFloorMore, not the map's
        // FloorID, while the other extras still come from the item at position.
        mViewHolder.dialogueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackChannelEvent("ngChannel-yyyyClass", "小对话");
                openFloorMore("yyyy-dialogue", "小对话", position);

            }
        });
        mViewHolder.storyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackChannelEvent("ngChannel-yyyyClass", "趣味故事");
                openFloorMore("yyyy-story", "趣味故事", position);
            }
        });
        mViewHolder.animationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackChannelEvent("ngChannel-yyyyClass", "精彩动画");
                openFloorMore("yyyy-animation", "精彩动画", position);
            }
        });
        // 顶部楼层图片
        mViewHolder.topImage.setImageURI(AppUtils.getImageUri(itemMap.get("FloorImage").toString()));
        // Unlike the labels, the top image passes the item's own FloorID and FloorName. The
        // tracked label is the fixed 咿咿呀呀 text for every floor.
        mViewHolder.topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackChannelEvent("ngChannel-yyyyClass", "咿咿呀呀");
                openFloorMore(items.get(position).get("FloorID").toString(), items.get(position).get("FloorName").toString(),position);
            }
        });

        //音乐 btnId
        mViewHolder.musicImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicListener != null) {
                    musicListener.onMusicClick(v.getId());
                }
            }
        });
        mViewHolder.sleepImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicListener != null) {
                    musicListener.onMusicClick(v.getId());
                }
            }
        });
        mViewHolder.focusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicListener != null) {
                    musicListener.onMusicClick(v.getId());
                }
            }
        });
        mViewHolder.pressImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicListener != null) {
                    musicListener.onMusicClick(v.getId());
                }
            }
        });

        // 楼层
        setupRecyclerView(mViewHolder.recyclerView);
        // The List value must be an ArrayList of NGRecycleViewItem, or this cast fails.
        ArrayList<NGRecycleViewItem> floorItems = (ArrayList<NGRecycleViewItem>) itemMap.get("List");
        boolean showTitle;
        // Video floors show no titles under their cells; every other FloorType shows them.
        if (this.items.get(position).get("FloorType").equals("Video"))//音频没有文字
            showTitle = false;
        else
            showTitle = true;
        // A new nested adapter and click listener are attached on every bind.
        final NGRecycleAdapter itemAdapter = new NGRecycleAdapter(context, floorItems, showTitle);
        mViewHolder.recyclerView.setAdapter(itemAdapter);
        itemAdapter.setOnItemClickListener(new NGRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, NGRecycleViewItem viewItem) {
                // The nested adapter reports a null item for its "more" cell. That case opens
                // NGLoadMoreActivity with all floor extras taken from the map.
                if (viewItem == null) {// 点击更多
                    trackChannelEvent("ngChannel-More", items.get(position).get("FloorID").toString());

                    Intent intent = new Intent(NgFloorAdapter.this.context, NGLoadMoreActivity.class);
                    intent.putExtra("FloorType", items.get(position).get("FloorType").toString());
                    intent.putExtra("FloorID", items.get(position).get("FloorID").toString());
                    intent.putExtra("FloorName", items.get(position).get("FloorName").toString());
                    intent.putExtra("FloorDateShow", items.get(position).get("FloorDateShow").toString());

                    intent.putExtra("MemberName", items.get(position).get("MemberName").toString());
                    intent.putExtra("MemberProductURL", items.get(position).get("MemberProductURL").toString());
                    intent.putExtra("IsShowTitle", true);
                    context.startActivity(intent);
                } else {// 点击内容

                    // Content taps are tracked before being dispatched by FloorType. The new_icon
                    // view inside the tapped cell is looked up so it can be hidden once the item
                    // is opened. A FloorType other than Video, Course or Web does nothing after
                    // tracking.
                    trackContentClick("ngChannel-Content", items.get(position).get("FloorID").toString(), viewItem.getNo(), viewItem.getTitle());
                    ImageView newIcon = (ImageView) view.findViewById(R.id.new_icon);
                    // Video and Web need a gateway lookup first, so for these the icon is hidden
                    // and the read record written only on success inside openResource.
                    if (items.get(position).get("FloorType").equals("Video")) {//音频
                        openResource(position, viewItem.getNo(), newIcon, "Video");
                    } else if (items.get(position).get("FloorType").equals("Course")) {//打开园片列表
                        // Course items are marked read and their icon is hidden at once.
                        // NgKidsDetailsActivity then opens with the floor id as FacadeId and the
                        // item number as CourseId.
                        readRecordStore.putString("ReadItemNG", appendReadRecord(viewItem.getNo()));
                        newIcon.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent();
                        intent.putExtra("FacadeId", items.get(position).get("FloorID").toString());
                        intent.putExtra("CourseId", String.valueOf(viewItem.getNo()));
                        intent.putExtra("MemberName", items.get(position).get("MemberName").toString());
                        intent.putExtra("MemberProductURL", items.get(position).get("MemberProductURL").toString());
                        intent.setClass(context, NgKidsDetailsActivity.class);
                        context.startActivity(intent);
                    } else if (items.get(position).get("FloorType").equals("Web")) {//文章链接
                        openResource(position, viewItem.getNo(), newIcon, "Web");
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Builds a request from a timestamp, a channel id and the resource number and posts it to
     * resource/getbyuserid. An OK reply with a non-null Result opens the resource. NoPermission
     * goes to unlockListener, and any other code shows its Message as a toast. The mark argument
     * chooses between the video player and the web page.
     */
    private void openResource(final int position, final int speakPackNo, final ImageView imageView, final String mark) {

        // The same timestamp goes into the request map and is also passed to postFormToGateway as
        // its own argument.
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        //签名数据
        final HashMap<String, String> hashMap = new HashMap<>();
        //加入时间戳
        hashMap.put("time", currentTime);
        //加入页面ID到签名验证数据
        if (items.get(position).get("FloorName").toString().equals("咿咿呀呀")) {
            ArrayList<NGRecycleViewItem> list = (ArrayList<NGRecycleViewItem>) items.get(position).get("List");
            for (int i = 0, length = list.size(); i < length; i++) {
                if (list.get(i).getNo() == speakPackNo) {
                    hashMap.put("ChannelId", list.get(i).getChannelId());
                    break;
                }
            }
        } else {
            // Every other floor uses its FloorID as ChannelId.
            hashMap.put("ChannelId", items.get(position).get("FloorID").toString());//区分其他楼层
        }

        hashMap.put("ResourcePackSysNo", String.valueOf(speakPackNo));

        // The same map is rendered twice, as a sorted JSON object and as form pairs, and both are
        // handed to the gateway call.
        final com.google.gson.JsonObject jsonObject = RequestHelper.toSortedJson(hashMap);
        final List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);

        ApiClient.postFormToGateway(context, "resource/getbyuserid", nameValuePairs, jsonObject, currentTime, new TextResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onSuccess(int i, Header[] headers, String response) {
                AppUtils.log("ChannelId", "==========responseString======" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("Code");
                    String message = json.getString("Message");
                    if (code.equals("OK")) {
                        // getString returns the text null when Result is JSON null, so an empty
                        // result does nothing. A missing Code, Message or Result key throws
                        // JSONException, which is only printed.
                        if (!json.getString("Result").equals("null")) {
                            JSONObject jsonResult = json.getJSONObject("Result");
                            // The player URL joins a fixed host prefix with ResourcePath.
                            String videoPath = "http://v.video-host.example/" + jsonResult.optString("ResourcePath");
                            // The new marker and the read record are updated here, after a
                            // successful lookup, for both Video and Web.
                            imageView.setVisibility(View.INVISIBLE);
                            readRecordStore.putString("ReadItemNG", appendReadRecord(speakPackNo));
                            if (mark.equals("Video")) {
                                Intent intent = new Intent();
                                intent.putExtra("video_url", videoPath);
                                intent.setClass(context, FancyVideoPlayerActivity.class);
                                context.startActivity(intent);
                            } else if (mark.equals("Web")) {
                                String webURL = jsonResult.optString("RequestUrl");
                                openWebPage(webURL);
                            }
                        }
                    } else if (code.equals("NoPermission")) {
                        if (unlockListener != null) {
                            unlockListener.onNoPermission();
                        }
                    } else {
                        AppUtils.showToast(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openWebPage(String url) {
        Intent intent = new Intent(context, MallCommonH5Activity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * The horizontal layout is reapplied on each bind. The spacing decoration is kept in the
     * view's tag, so a recycled RecyclerView gets it only once; without the tag check, a
     * decoration would be added on every rebind and the gaps would keep growing.
     */
    private void setupRecyclerView(RecyclerView mRecyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);// 布局管理器。
        mRecyclerView.setHasFixedSize(true);
        SpaceItemDecoration mItemDecoration = (SpaceItemDecoration) mRecyclerView.getTag();
        if (mItemDecoration == null) {
            SpaceItemDecoration itemDecoration = new SpaceItemDecoration(context, 20);
            mRecyclerView.addItemDecoration(itemDecoration);
            mRecyclerView.setTag(itemDecoration);
        }
    }

    /**
     * Reports a content tap with the user's FID, the floor id under the key Chanel, and the item's
     * number and title.
     */
    private void trackContentClick(String eventId,String chanel, int contentNo, String contentTitle) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("Chanel", chanel);
        prop.put("Sysno", contentNo);
        prop.put("Title", contentTitle);
        AppUtils.trackEvent(context, eventId, prop);
    }

    /**
     * Returns the ReadItemNG list with the item added if it is absent, without storing it, so the
     * caller must write it back. Example: stored [3,5] with item 7 gives [3,5,7]; with item 5 it
     * gives [3,5] unchanged; an empty stored value starts a new list, so item 7 gives [7].
     */
    private String appendReadRecord(int item) {
        String json = readRecordStore.getString("ReadItemNG");
        List<Integer> list;
        if (AppUtils.isEmpty(json)) {
            list = new ArrayList<Integer>();
        } else {
            list = JSON.parseArray(json, Integer.class);
        }
        if (!list.contains(item)) {
            list.add(item);
        }
        json = JSON.toJSONString(list);
        return json;
    }

    /**
     * floorId and floorName are sent as given. FloorType, FloorDateShow, the member extras and the
     * tracked FloorID all come from the item at position.
     */
    private void openFloorMore(String floorId,String floorName,int position) {
        trackChannelEvent("ngChannel-FloorName", items.get(position).get("FloorID").toString());
        Intent intent = new Intent(NgFloorAdapter.this.context, NGLoadMoreActivity.class);
        intent.putExtra("FloorType", items.get(position).get("FloorType").toString());
        intent.putExtra("FloorID", floorId);
        intent.putExtra("FloorName", floorName);
        intent.putExtra("FloorDateShow", items.get(position).get("FloorDateShow").toString());
        intent.putExtra("MemberName", items.get(position).get("MemberName").toString());
        intent.putExtra("MemberProductURL", items.get(position).get("MemberProductURL").toString());
        intent.putExtra("IsShowTitle", true);
        context.startActivity(intent);
    }

    /**
     * Logs and reports a channel event carrying the user's FID and the given channel name.
     */
    private void trackChannelEvent(String eventId,String chanel){
        AppUtils.log("NGmaidian","==eventId==="+eventId+"===chanel====="+chanel);
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ChannelName", chanel);
        AppUtils.trackEvent(context, eventId, prop);
    }

}
