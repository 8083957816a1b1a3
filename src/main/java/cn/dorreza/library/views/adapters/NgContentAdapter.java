/*
 * Backs a pull-to-refresh `RecyclerView` in which each item is a "floor" described by a raw `Map`.
 * Each row holds a title and a nested two-column grid fed by an `NGRecycleAdapter` built from the
 * map's "List". A grid click is first tracked as an analytics event, then routed by FloorType.
 * Video and Web ask the gateway endpoint resource/getbyuserid for the resource and then open the
 * video player or an H5 page. Course goes straight to `KidsDetailListener`. A NoPermission reply
 * goes to `ContentClickListener`, and any other non-OK reply is shown as a toast with the server's
 * message.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.FancyVideoPlayerActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.NGRecycleViewItem;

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

public class NgContentAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

    private Context context;

    /**
     * Each map must carry non-null FloorType, FloorID, Mark and MemberName, since bind and click
     * code call `equals` or `toString` on them. Binding also writes into these maps.
     */
    public List<Map> items;

      /**
       * The same event id is used for every tracked content click.
       */
      private final String contentEventId = "XXYDJAndOWChannel-Content";
    /**
     * Passed unchanged, along with `memberProductUrl`, to `onCourseClick` for Course floors.
     */
    private String memberName = "";
    private String memberProductUrl = "";

    KidsDetailListener kidsDetailListener;
    ContentClickListener contentClickListener;
    class NgViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        private TextView titleView;

        public NgViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycle);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    public NgContentAdapter(Context context, List<Map> itemData,String memberName,String memberProductUrl){
        this.context = context;
        this.items = itemData;
        this.memberName = memberName;
        this.memberProductUrl = memberProductUrl;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new NgViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // Inflating with the parent and `false` gives the row the parent's layout params without
        // attaching it twice.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_ng_loadermore_item,parent,false);
        NgViewHolder viewHolder = new NgViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, boolean isItem) {

        final NgViewHolder mViewHolder = (NgViewHolder)holder;
        Map itemMap = items.get(position);
        // The current holder is stored back into the floor's map under "ItemViewHolder" and
        // overwritten on every bind.
        itemMap.put("ItemViewHolder", mViewHolder);

        // A fresh two-column `GridLayoutManager` is set on each bind.
        setupGridLayout(mViewHolder.recyclerView);

        // Unchecked cast: "List" must hold an `ArrayList` of `NGRecycleViewItem`.
        final ArrayList<NGRecycleViewItem> ngItems = (ArrayList<NGRecycleViewItem>) itemMap.get("List");
        // `hide` is true for every FloorType except Video and is passed as the third argument to
        // the inner adapter.
        boolean hide = true;
        if (items.get(position).get("FloorType").equals("Video")){
            hide = false;
        }
        // The title is hidden when FloorID contains "yyyy" or MemberName equals one specific
        // string; otherwise it shows the floor's Mark.
        mViewHolder.titleView.setVisibility(items.get(position).get("FloorID").toString().contains("yyyy") || items.get(position).get("MemberName").equals("Our World 英语分级阅读课程会员")?View.GONE:View.VISIBLE);
        mViewHolder.titleView.setText(items.get(position).get("Mark").toString());
        // A new inner adapter is created and attached on every bind.
        NGRecycleAdapter itemAdapter = new NGRecycleAdapter(context,ngItems,hide,false);
        mViewHolder.recyclerView.setAdapter(itemAdapter);
        itemAdapter.setOnItemClickListener(new NGRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, NGRecycleViewItem viewItem) {
                // Tracking runs before routing, so every click is recorded, even for an
                // unrecognized FloorType.
                trackContentClick(contentEventId, items.get(position).get("FloorID").toString(), viewItem.getNo(), viewItem.getTitle());

                // For Course the new-item icon is hidden at once. For Video and Web it is hidden
                // only after an OK response with a non-null Result.
                final ImageView newIcon = (ImageView)view.findViewById(R.id.new_icon);
                if (items.get(position).get("FloorType").equals("Video")) {

                    openResource(position, String.valueOf(items.get(position).get("FloorID")), String.valueOf(viewItem.getNo()),newIcon,"Video");

                }else if (items.get(position).get("FloorType").equals("Course")) {

                    newIcon.setVisibility(View.INVISIBLE);
                    if(kidsDetailListener != null){
                        kidsDetailListener.onCourseClick(items.get(position).get("FloorID").toString(),viewItem,memberName,memberProductUrl);
                    }

                }else if (items.get(position).get("FloorType").equals("Web")) {

                    openResource(position, String.valueOf(items.get(position).get("FloorID")), String.valueOf(viewItem.getNo()),newIcon,"Web");
                }
            }
        });
    }

    @Override
    public int getAdapterItemCount() {
        return items.size();
    }

    private void openResource(final int position, String facadeId, String speakPackNo, final ImageView imageView,final String mark) {
        // One timestamp string goes into the request fields as "time" and is also passed
        // separately to `postFormToGateway`.
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        hashMap.put("ChannelId", items.get(position).get("FloorID").toString());
        hashMap.put("ResourcePackSysNo", speakPackNo);
        //request server
        com.google.gson.JsonObject args = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(context, "resource/getbyuserid", nameValuePairs, args, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                              String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    // `Code` and `Message` are both read first, so a reply missing either one
                    // throws and ends in the catch below, even when the code would be OK.
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        // A JSON null Result reads back from `getString` as the text "null", so
                        // nothing opens in that case.
                        if (!response.getString("Result").equals("null")) {
                            JSONObject jsonObject = response.getJSONObject("Result");
                            // The resource path is prefixed with a fixed video host.
                            final String videoPath = "http://v.media-host.example/" + jsonObject.optString("ResourcePath");
                            imageView.setVisibility(View.INVISIBLE);
                            if (mark.equals("Video")){
                                Intent videoIntent = new Intent();
                                videoIntent.putExtra("video_url", videoPath);
                                videoIntent.setClass(context, FancyVideoPlayerActivity.class);
                                context.startActivity(videoIntent);

                            }else if (mark.equals("Web")) {

                                // Web floors open `RequestUrl` rather than the resource path.
                                final String webURL = jsonObject.optString("RequestUrl");
                                openH5Page(webURL);
                            }

                        }
                    }else if (responseCode.equals("NoPermission")) {

                        if(contentClickListener != null){
                            contentClickListener.onContentClick();
                        }
                    } else {
                            AppUtils.showToast(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {

            }

        });
    }
    private void openH5Page(String url){

        Intent intent = new Intent(context, MallCommonH5Activity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);

    }
    private void setupGridLayout(RecyclerView mRecyclerView) {
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        mRecyclerView.setLayoutManager(layoutManager);
    }
    private void trackContentClick(String eventId, String chanel, int contentNo, String contentTitle) {
        Properties prop = new Properties();
        // `Properties` accepts any object value, so the numeric content number is stored as is,
        // next to the FID read from app preferences.
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("Chanel", chanel);
        prop.put("Sysno", contentNo);
        prop.put("Title", contentTitle);
        AppUtils.trackEvent(context, eventId, prop);
    }
    public void setKidsDetailListener(KidsDetailListener kidsDetailListener) {
        this.kidsDetailListener = kidsDetailListener;
    }
    public void setContentClickListener(ContentClickListener contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    public interface KidsDetailListener {
        /**
         * Receives the floor's FloorID, the clicked grid item, and the member name and product URL
         * given to the constructor.
         */
        void onCourseClick(String courseId,NGRecycleViewItem courseBeand,String courseName,String zipUrl);
    }

    public interface ContentClickListener {
        void onContentClick();
    }
}
