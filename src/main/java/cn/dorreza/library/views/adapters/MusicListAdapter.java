/*
 * Backs a list of audio tracks with rows that show each track's number and title, whether its file
 * is already in the cache directory, whether it is the track playing, and a circular progress ring
 * while it downloads. Tapping a title reports the selection to the fragment's listener and
 * highlights that row. Tapping the download area asks the gateway for the track's resource path,
 * then streams the file into a temporary file that is renamed into the cache on success.
 * Downloading every track is driven through getView: a flag set by downloadAll, or by the end of
 * each transfer, makes the next bound row start the download at downloadIndex.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.CacheDirs;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.FileResponseHandler;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.NGMusic;
import cn.dorreza.library.views.MusicListFragment;
import cn.dorreza.library.views.controls.CircleProgressBar;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import cn.dorreza.library.common.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the one click listener for every row, and each clicked view carries its list
 * position in its tag.
 */
public class MusicListAdapter extends BaseAdapter implements View.OnClickListener {
    private List<NGMusic> musicList;
    private Context context;
    private MusicListFragment fragment;

    /**
     * With -1 no row shows the playing layout; otherwise this is the position whose playLayout is
     * visible.
     */
    private int currentPlayIndex = -1;
    /**
     * Picks the tab label sent with the tracking event in onClick (0, 1 or 2) and is passed back
     * to the listener with each selection.
     */
    private int tabType = 0;
    /**
     * When true, the next getView call starts one download and clears the flag; transfer callbacks
     * set it again to continue the chain.
     */
    private boolean downloadingAll = false;
    /**
     * An entry is true while progress callbacks for that position's transfer are arriving; getView
     * reads it to choose between the download text and the progress ring.
     */
    private HashMap<Integer, Boolean> downloadStates;

    private String channelId;
    /**
     * Index of the next track the download-all chain will request; it advances once per chained
     * getView call, including calls past the end.
     */
    private int downloadIndex = 0;

    public MusicListAdapter(int type, String channelId, MusicListFragment fragment, List<NGMusic> musicList) {
        tabType = type;
        this.musicList = musicList;
        context = fragment.getActivity();
        this.channelId = channelId;
        this.fragment = fragment;
        downloadStates = new HashMap();

        // Seeds a false entry for each position present now, because getView unboxes the entry
        // directly for a row whose file is missing.
        for (int i = 0; i < this.musicList.size(); i++)
        {
            downloadStates.put(i, false);
        }
    }

    /**
     * Caches the child views of one inflated row so recycled rows skip the findViewById lookups;
     * it is stored as the row view's tag.
     */
    class MusicViewHolder {
        FrameLayout layout;
        RelativeLayout noDownloadLayout;
        RelativeLayout playLayout;
        RelativeLayout progressLayout;
        CircleProgressBar progressBar;
        TextView nameText;
        TextView playNameText;
        TextView positionText;
        ImageView playIcon;
        ImageView playedIcon;
        TextView downloadText;
        FrameLayout downloadLayout;
        TextView downloadedText;

        public MusicViewHolder(View view) {
            layout = (FrameLayout) view.findViewById(R.id.music_layout);
            noDownloadLayout = (RelativeLayout) view.findViewById(R.id.music_no_download_layout);
            playLayout = (RelativeLayout) view.findViewById(R.id.music_play_layout);
            progressLayout = (RelativeLayout)view.findViewById(R.id.progressbar_layout);
            progressBar = (CircleProgressBar)view.findViewById(R.id.progressbar1);

            nameText = (TextView) view.findViewById(R.id.music_name_txt);
            playNameText = (TextView) view.findViewById(R.id.music_play_name_txt);
            positionText = (TextView) view.findViewById(R.id.music_position_txt);
            playIcon = (ImageView) view.findViewById(R.id.music_play_icon);
            playedIcon = (ImageView) view.findViewById(R.id.music_played_icon);
            downloadText = (TextView) view.findViewById(R.id.music_download_txt);
            downloadLayout = (FrameLayout) view.findViewById(R.id.music_download_flayout);
            downloadedText = (TextView) view.findViewById(R.id.music_downloaded_txt);
        }
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the boxed position, not the track; this class reads tracks from musicList
        // directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MusicViewHolder holder = null;
        // A new row is inflated only when the list has none to recycle; otherwise the holder saved
        // in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_music_item, null);
            holder = new MusicViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MusicViewHolder) convertView.getTag();
        }

        NGMusic ngMusic = musicList.get(position);
        // Displayed numbers start at 1, so position 0 shows "1".
        holder.positionText.setText(String.valueOf(position + 1));
        holder.nameText.setText(ngMusic.getPackTitle());
        holder.playNameText.setText(ngMusic.getPackTitle());

        // A file named by the track's sys number in the cache directory marks the track as
        // downloaded; downloadAudio renames finished transfers to this same path, and the result
        // is copied into the model with setIsDown.
        if (AppUtils.fileExists(CacheDirs.cacheDir + ngMusic.getSysNo())) {
            // 已下载的状态
            holder.downloadText.setVisibility(View.GONE);
            holder.downloadedText.setVisibility(View.GONE);

            holder.playIcon.setVisibility(View.VISIBLE);
            holder.progressLayout.setVisibility(View.GONE);
            holder.playedIcon.setVisibility(View.VISIBLE);
            ngMusic.setIsDown(true);
        } else {
            // 未下载的状态
            holder.downloadText.setVisibility(View.VISIBLE);
            holder.playIcon.setVisibility(View.GONE);
            holder.playedIcon.setVisibility(View.GONE);
            ngMusic.setIsDown(false);


            // While a transfer for this row is reporting progress, the ring replaces the download
            // text.
            if (!downloadStates.get(position)) {
                holder.progressLayout.setVisibility(View.GONE);
                holder.downloadText.setVisibility(View.VISIBLE);
            } else {
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.downloadText.setVisibility(View.GONE);
            }


        }

        // Only the row at currentPlayIndex shows the playing layout.
        if (currentPlayIndex == position) {
            holder.playLayout.setVisibility(View.VISIBLE);
            holder.noDownloadLayout.setVisibility(View.GONE);
        } else {
            holder.playLayout.setVisibility(View.GONE);
            holder.noDownloadLayout.setVisibility(View.VISIBLE);
        }

        // The chained download consumes the flag at once, so of all rows bound in one pass only
        // the first starts a transfer, and that row's progress ring is the one handed over,
        // whichever track the row shows.
        if (downloadingAll) {
            downloadingAll = false;

            // Example: with three tracks, chained calls with downloadIndex 0, 1 and 2 start
            // transfers; at 3 the chain only refreshes the list.
            if (downloadIndex < musicList.size()) {
                holder.downloadText.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.VISIBLE);
                NGMusic downngMusic = musicList.get(downloadIndex);
                requestResourceAndDownload(channelId, true, downloadIndex, downngMusic, holder.progressBar);

            } else {
                // 全部下载完毕
                notifyDataSetChanged();
            }
            downloadIndex++;

            // The row that started a chained download is disabled and, skipping the other branch,
            // gets no click listeners or position tags in this pass.
            holder.layout.setEnabled(false);
        } else {
            holder.layout.setEnabled(true);
            // Boolean.TRUE.equals treats a missing entry, as left after a successful download, the
            // same as false.
            holder.downloadLayout.setEnabled(!Boolean.TRUE.equals(downloadStates.get(position)));
            holder.playNameText.setTag(Integer.valueOf(position));
            holder.playNameText.setOnClickListener(this);
            holder.nameText.setTag(Integer.valueOf(position));
            holder.nameText.setOnClickListener(this);
            holder.downloadLayout.setTag(Integer.valueOf(position));
            holder.downloadLayout.setOnClickListener(this);

        }

        return convertView;
    }

    /**
     * Highlights a row without notifying the listener, unlike playMusicAt.
     */
    public void setCurrentPlayPosition(int index) {
        currentPlayIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Reports the selection with the tab type, then redraws with the row highlighted; onClick does
     * the same and also sends a tracking event.
     */
    public void playMusicAt(int index) {
        if (fragment.selectMusicListener != null) {
            fragment.selectMusicListener.onProgress(tabType, index);
        }
        currentPlayIndex = index;
        notifyDataSetChanged();
    }

    /**
     * The chain restarts at index 0 only if at least one cache file is missing; tracks already
     * present are skipped later by downloadAudio, which re-arms the flag without a transfer.
     */
    public void downloadAll() {
        boolean hasUndownloaded = false;
        for (NGMusic music : musicList) {
            if (!AppUtils.fileExists(CacheDirs.cacheDir + music.getSysNo())) {
                hasUndownloaded = true;
            }
        }
        if (hasUndownloaded) {
            downloadIndex = 0;
            downloadingAll = true;

            notifyDataSetChanged();
        } else {
            AppUtils.showToast(context.getApplicationContext(), "已全部下载");
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position set in getView on every view registered with this
        // listener.
        int position = (Integer) v.getTag(); // 条目的下标
        NGMusic ngMusic = musicList.get(position); // 专辑信息
        // These lookups search inside the clicked view and are used only in the download case.
        RelativeLayout rlProgress = (RelativeLayout) v.findViewById(R.id.progressbar_layout);
        CircleProgressBar downLoadProgs = (CircleProgressBar) v.findViewById(R.id.progressbar1);
        TextView tvDownlaodMusicName = (TextView) v.findViewById(R.id.music_download_txt);
        switch (v.getId()) {
            // Falls through, so the position text behaves like the name text.
            case R.id.music_position_txt:

            case R.id.music_name_txt:
                if (fragment.selectMusicListener != null) {
                    // Each tab type maps to its own tab label in the tracking event; any other
                    // value sends no event.
                    if (tabType == 0) {
                        trackEvent("EurMusicList-Audio", "帮助睡眠",ngMusic.getPackTitle());
                    }else if (tabType == 1) {
                        trackEvent("EurMusicList-Audio", "提神专注力",ngMusic.getPackTitle());
                    }else if (tabType == 2){
                            trackEvent("EurMusicList-Audio", "减缓压力",ngMusic.getPackTitle());
                    }

                    fragment.selectMusicListener.onProgress(tabType, position);
                }
                currentPlayIndex = position;
                notifyDataSetChanged();
                break;
            case R.id.music_download_flayout:
                // Disabling the clicked area blocks a second request for the same track until
                // getView rebinds the row.
                v.setEnabled(false);
                tvDownlaodMusicName.setVisibility(View.GONE);
                rlProgress.setVisibility(View.VISIBLE);
                requestResourceAndDownload(channelId, false, position, ngMusic, downLoadProgs);
                break;
        }

    }

    /**
     * Runs after the gateway returns a path; isAll tells whether the outcome should advance the
     * download-all chain.
     */
    private void downloadAudio(final boolean isAll, final int position, final NGMusic ngMusic, String audioName, final CircleProgressBar downLoadProgs) {

        // An already-cached track needs no transfer; in a chain it only re-arms the flag and
        // refreshes, so the next getView moves on to the next index.
        if (AppUtils.fileExists(CacheDirs.cacheDir + ngMusic.getSysNo())) {
            if (isAll) {
                notifyDataSetChanged();
                downloadingAll = true;
            }
        } else {
            // An empty temporary file is created before the transfer, and the handler writes into
            // it; it is renamed to the target file on success.
            File tmpFile = new File(CacheDirs.cacheDir + ngMusic.getSysNo() + ".tmp");
            if (!tmpFile.exists()) {
                try {
                    tmpFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The resource path returned by the gateway is appended to a fixed base URL.
            ApiClient.downloadImageWithProgress("http://v.books-app.example/" + audioName, tmpFile, new FileResponseHandler(tmpFile) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    AppUtils.showToast(MusicListAdapter.this.context, "下载失败");
                    // The partial temporary file is not kept.
                    file.delete();

                    // Clearing the state brings back the download text on rebind; in a chain the
                    // flag is set again so the next track is still tried.
                    downloadStates.put(position, false);
                    if (isAll) {
                        downLoadProgs.setVisibility(View.GONE);
                        notifyDataSetChanged();
                        downloadingAll = true;
                    } else {
                        notifyDataSetChanged();
                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // After the rename the cache file exists, which is what getView checks.
                    file.renameTo(new File(CacheDirs.cacheDir + ngMusic.getSysNo()));
                    if (isAll) {
                        // The chain stops after the last position succeeds: with three tracks,
                        // success at position 2 clears the flag, while success at 0 or 1 sets it.
                        if (position == musicList.size() - 1) {
                            downloadingAll = false;
                        } else {
                            downloadingAll = true;
                        }
                    }

                    downloadStates.put(position, false);
                    // The entry is dropped rather than left false; since the file now exists,
                    // getView reads it only through Boolean.TRUE.equals.
                    downloadStates.remove(position);
                    notifyDataSetChanged();
                }

                @Override
                public void onProgress(int uploaded, int total) {
                    // The percentage is truncated to an int: 512 of 2048 gives 25, and 100 of 300
                    // gives 33.
                    final int pressage = (int) (((double) uploaded * 1d / total) * 100);
                    downLoadProgs.setProgress(pressage);
                    // Each progress callback marks the row as downloading, so a rebind keeps
                    // showing the ring.
                    downloadStates.put(position, true);
                }
            });
        }
    }

    private void requestResourceAndDownload(final String channelId, final boolean isAll, final int position, final NGMusic ngMusic, final CircleProgressBar downLoadProgs) {

        // The same timestamp goes into the parameters and to postFormToGateway, so both describe
        // one request.
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("ResourcePackSysNo",ngMusic.getSysNo());
        requestParams.put("ChannelId",channelId);
        requestParams.put("time", currentTime);
        // The parameters are sent twice, as sorted JSON and as form pairs.
        JsonObject json = RequestHelper.toSortedJson(requestParams);
        List<NameValuePair> param = RequestHelper.toNameValuePairs(requestParams);
        ApiClient.postFormToGateway(context, "resource/getbyuserid", param, json, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.log(responseString);

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Only a Code of "OK" leads to a transfer; any other code calls the listener's
                    // onComplete and leaves the download state unchanged.
                    if (jsonObject.getString("Code").equals("OK")) {
                        String audioName = jsonObject.getJSONObject("Result").getString("ResourcePath");
                        downloadAudio(isAll, position, ngMusic, audioName, downLoadProgs);
                    } else {
                        if ( fragment.selectMusicListener != null) {
                            fragment.selectMusicListener.onComplete();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.showToast(MusicListAdapter.this.context, "下载失败");
                // A gateway failure resets the row and, in a chain, re-arms the flag so the chain
                // continues with the next index.
                downloadStates.put(position, false);
                if (isAll) {
                    downloadingAll = true;
                }
                notifyDataSetChanged();
            }
        });
    }
    /**
     * Sends one analytics event tagged with the stored FID, the tab label and the track title.
     */
    private void trackEvent(String eventId, String ActionPage,String audioName) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("TabName", ActionPage);
        prop.put("AudioName", audioName);
        AppUtils.trackEvent(context, eventId, prop);
    }
}
