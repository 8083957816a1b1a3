/*
 * Shows a list of NGMusic items passed in the fragment arguments, with a header row offering
 * play-all and download-all. onCreateView reads "Music", "tab_music" and "ChannelId" from the
 * arguments to build MusicListAdapter, so arguments must be set before the view is created. Header
 * clicks are forwarded to the adapter, playMusic marks the playing row, and getScrollableView
 * exposes the list to the ScrollHelper container.
 */
package cn.dorreza.library.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorreza.library.common.ProgressListener;
import cn.dorreza.library.model.NGMusic;
import cn.dorreza.library.views.adapters.MusicListAdapter;
import cn.dorreza.library.views.controls.ScrollAbleFragment;
import cn.dorreza.library.views.controls.ScrollHelper;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class MusicListFragment extends ScrollAbleFragment implements View.OnClickListener, ScrollHelper.ScrollableContainer {

    public ProgressListener selectMusicListener;
    private ArrayList<NGMusic> musicList;
    private MusicListAdapter musicAdapter;
    private ListView musicListView;
    private TextView playAllText;
    private TextView downloadAllText;

    /**
     * No arguments are attached here; the caller must call setArguments, or getArguments() in
     * onCreateView returns null and throws.
     */
    public static MusicListFragment newInstance() {
        MusicListFragment listFragment = new MusicListFragment();
        return listFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list, container, false);
        musicListView = (ListView) view.findViewById(R.id.music_listview);
        // The serializable value is cast without a check; initTopViews calls size() on it, so the
        // key must hold a list.
        musicList = (ArrayList<NGMusic>) getArguments().getSerializable("Music");
        musicAdapter = new MusicListAdapter(getArguments().getInt("tab_music"), getArguments().getString("ChannelId"), this, musicList);
        View mTopLayout = LayoutInflater.from(getActivity()).inflate(R.layout.include_ngmusic_top, null);
        initTopViews(mTopLayout);
        // The header is added before setAdapter, the order that older ListView versions require.
        musicListView.addHeaderView(mTopLayout);
        musicListView.setAdapter(musicAdapter);
        return view;
    }

    private void initTopViews(View view) {
        playAllText = (TextView) view.findViewById(R.id.music_all_play_name_txt);
        downloadAllText = (TextView) view.findViewById(R.id.music_all_download_txt);
        // Shows the total count, e.g. twelve items give "全部播放(共12首)".
        playAllText.setText("全部播放(共" + musicList.size() + "首)");
        playAllText.setOnClickListener(this);
        downloadAllText.setOnClickListener(this);
    }


    public void setSelectMusicListener(ProgressListener mSelectMusicImpl) {
        this.selectMusicListener = mSelectMusicImpl;
    }

    public void playMusic(int playIndex) {

        // The adapter exists only after onCreateView, so calls made before then are ignored.
        if (musicAdapter != null) {
            musicAdapter.setCurrentPlayPosition(playIndex);
        }
    }

    @Override
    public View getScrollableView() {
        return musicListView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.music_all_play_name_txt:
                // Play-all starts at adapter position 0, the first song.
                musicAdapter.playMusicAt(0);
                break;
            case R.id.music_all_download_txt:
                musicAdapter.downloadAll();
                break;
        }
    }

}
