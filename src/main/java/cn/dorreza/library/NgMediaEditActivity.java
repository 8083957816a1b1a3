/*
 * Steps through media pages built earlier by NgMediaActivity in a NoSlideViewPager, one page at a
 * time. Pages are moved by the next and previous buttons and the back key, with currentIndex and
 * isLastPage tracking the position. Each page has a comment field capped at 50 characters. An
 * empty or unchanged comment moves on at once, and a changed one is sent through
 * CourseMediaManager and moves on only when onSaved is called back. Pages with position 2 play
 * audio in one shared MediaPlayer, and position 3 opens a video player. On the last page, next
 * opens a web page with a share URL built from course/share/parameter using the course ids held
 * statically by NgKidsDetailsActivity.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.CourseMediaManager;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.NgMediaViewHolder;
import cn.dorreza.library.views.adapters.MediaPagerAdapter;
import cn.dorreza.library.views.controls.NoSlideViewPager;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class NgMediaEditActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener, CourseMediaManager.MediaCallback {
    /**
     * Index of the page the buttons track: it starts at 0, goNextOrShare increments it and
     * goPrevious decrements it, and reaching -1 closes the screen.
     */
    private int currentIndex = 0;
    /**
     * Set in findViews so other classes can reach the running screen through this static field.
     */
    public static NgMediaEditActivity instance;
    private NoSlideViewPager viewPager;
    private ArrayList<View> pages;
    private MediaPagerAdapter pagerAdapter;
    private int pageCount;
    /**
     * Becomes true when currentIndex reaches pageCount - 1, or at the start when there is only one
     * page; goPrevious clears it.
     */
    private boolean isLastPage = false;
    private RelativeLayout rootLayout;
    private TextView previousButton, nextButton;
    private EditText editText;
    private MediaPlayer mediaPlayer;
    /**
     * Shared and reassigned from the current page's tag by most handlers, so it always reflects
     * whichever handler ran last.
     */
    private NgMediaViewHolder currentHolder;
    private CourseMediaManager commentUploader;
    private String shareUrl;
    private String shareText, sharePicture;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ng_media_edit;
    }

    @Override
    protected String getTitleText() {
        return "编辑";
    }

    @Override
    protected String getPageName() {
        return null;
    }

    /**
     * The buttons are looked up before initPages, because initPages may change nextButton's label
     * when there is a single page.
     */
    @Override
    protected void findViews() {
        super.findViews();
        instance = this;

        rootLayout = (RelativeLayout) findViewById(R.id.rl_ng_media);
        rootLayout.setBackgroundColor(Color.parseColor("#f2f2f3"));
        // titleText is inherited and set up by super.findViews, which is why that call comes
        // first.
        titleText.setTextColor(Color.parseColor("#3c3c3c"));

        viewPager = (NoSlideViewPager) findViewById(R.id.view_pager_media);
        nextButton = (TextView) findViewById(R.id.btn_next);
        previousButton = (TextView) findViewById(R.id.btn_previous);

        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        initPages();
        initMediaPlayer();
        loadShareUrl();
        readShareExtras();
    }

    private void readShareExtras() {
        shareText = getIntent().getStringExtra("share_text");
        sharePicture = getIntent().getStringExtra("share_picture");
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
    }

    private void initPages() {
        commentUploader = new CourseMediaManager();
        commentUploader.setCallback(this);

        // Takes the same list object that NgMediaActivity.mediaViews refers to, not a copy. Every
        // view's tag must be an NgMediaViewHolder for the casts below.
        pages = NgMediaActivity.mediaViews;
        pageCount = pages.size();

        pagerAdapter = new MediaPagerAdapter(this, pages);
        viewPager.setAdapter(pagerAdapter);

        // With one page, the first press of next already shares, so its label reads 完成 from the
        // start.
        if (pageCount == 1) {
            isLastPage = true;
            nextButton.setText("完成");
        }

        // Only pages with position 2 or 3 get the edit icon's click wired; the loop leaves
        // currentHolder on the last page's holder.
        for (View view : pages) {
            currentHolder = (NgMediaViewHolder) view.getTag();
            if (currentHolder.getPosition() == 2 || currentHolder.getPosition() == 3) {
                if(view.findViewById(R.id.img_edit_icon) != null) {
                    view.findViewById(R.id.img_edit_icon).setOnClickListener(this);
                }
            }
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                View currentView = pagerAdapter.getCurrentView();
                currentHolder = (NgMediaViewHolder) currentView.getTag();
                // Each time a page is selected, its comment field gets the 50-character filter.
                editText = findEditText(currentHolder, currentView);
                editText.setFilters(new InputFilter[] { new MaxLengthFilter(50) } );
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void playAudio(String sources) {
        try {
            // reset returns the player to its idle state, which setDataSource requires when a
            // previous clip was loaded. prepare blocks until the source is ready, and any failure
            // is only printed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(sources);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                View currentView = pagerAdapter.getCurrentView();
                currentHolder = (NgMediaViewHolder) currentView.getTag();
                editText = findEditText(currentHolder, currentView);
                // An empty field or one equal to the saved comment moves on at once. For a saved
                // comment hi, typing hello sends the text with the page's attach index, SysNo and
                // ids instead, and the move waits for onSaved.
                String currentText = editText.getText().toString();

                if (currentText.equals("") || currentText.equals(currentHolder.getComment())) {
                    goNextOrShare();
                } else {
                    commentUploader.deleteComment(this, currentHolder.getAttachIndex(), String.valueOf(currentHolder.getSysNo()), currentHolder.getCourseId(), currentHolder.getFacadeId(), currentText);
                }
                // Runs whether or not the page moved.
                stopPlaybackIcon();
                break;
            case R.id.btn_previous:
                goPrevious();
                break;
            case R.id.img_edit_icon:
                // The holder comes from the pager's current page; only that page's icon can be
                // tapped.
                ImageView playIcon = (ImageView) view;
                currentView = pagerAdapter.getCurrentView();
                currentHolder = (NgMediaViewHolder) currentView.getTag();

                // Position 2 toggles audio: when idle it shows the recording icon and plays the
                // media path, otherwise it pauses and restores the play icon. Other wired pages
                // have position 3 and open the path in FancyVideoPlayerActivity.
                if (currentHolder.getPosition() == 2) {
                    if (!mediaPlayer.isPlaying()) {
                        playIcon.setImageResource(R.drawable.movie_recording);
                        playAudio(currentHolder.getMediaPath());
                    } else {
                        mediaPlayer.pause();
                        playIcon.setImageResource(R.drawable.ng_play);
                    }
                } else {
                    Intent videoIntent = new Intent(this, FancyVideoPlayerActivity.class);
                    videoIntent.putExtra("video_url", currentHolder.getMediaPath());
                    startActivity(videoIntent);
                }
                break;
        }
    }

    private EditText findEditText(NgMediaViewHolder currentHolder, View currentView) {
        EditText editText;
        // Position 1 pages hold three photo edit blocks; the first visible of blocks 1, 2 and 3
        // supplies the field, falling back to block 3 when none is visible. Other pages have a
        // single et_content field.
        if (currentHolder.getPosition() == 1) {
            View photoEdit1 = currentView.findViewById(R.id.edit_photo_1);
            View photoEdit2 = currentView.findViewById(R.id.edit_photo_2);
            View photoEdit3 = currentView.findViewById(R.id.edit_photo_3);

            if (photoEdit1.getVisibility() == View.VISIBLE) {
                editText = (EditText) photoEdit1.findViewById(R.id.et_content);
            } else if (photoEdit2.getVisibility() == View.VISIBLE) {
                editText = (EditText) photoEdit2.findViewById(R.id.et_content);
            } else {
                editText = (EditText) photoEdit3.findViewById(R.id.et_content);
            }
        } else {
            editText = (EditText) currentView.findViewById(R.id.et_content);
        }
        return editText;
    }

    private void goNextOrShare() {
        // shareUrl is passed as it stands, and it is still null if the share reply has not yet
        // succeeded.
        if (isLastPage) {
            Intent intent = new Intent(this, MallCommonH5Activity.class);
            intent.putExtra("url", shareUrl);
            intent.putExtra("courseShareText", shareText);
            intent.putExtra("courseSharePicture", sharePicture);
            startActivity(intent);
        } else {
            currentIndex++;

            // With 3 pages, next moves 0 to 1, then 1 to 2 and marks the last page, and the
            // following press shares.
            if ((pageCount - 1) == currentIndex) isLastPage = true;
            viewPager.setCurrentItem(currentIndex);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Resets the icon once the audio clip finishes playing.
        stopPlaybackIcon();
    }

    public void stopPlaybackIcon() {
        View currentView = pagerAdapter.getCurrentView();
        currentHolder = (NgMediaViewHolder) currentView.getTag();
        // Only pages with position 2 or 3 carry the play icon; the player is paused and the icon
        // reset only when that icon exists.
        if (currentHolder.getPosition() == 2 || currentHolder.getPosition() == 3) {
            ImageView playIcon = (ImageView) currentView.findViewById(R.id.img_edit_icon);
            if (playIcon != null) {
                mediaPlayer.pause();
                playIcon.setImageResource(R.drawable.ng_play);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back one page instead of leaving, and super is not called, so the default
        // back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goPrevious();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void goPrevious() {
        // From page 0 the index becomes -1 and the screen finishes. Otherwise the last-page flag
        // and the next label are reset, so from page 2 of 3 the pager goes to page 1.
        currentIndex--;
        if (currentIndex == -1) {
            currentIndex = -1;
            finish();
        } else {
            isLastPage = false;
            nextButton.setText("下一步");
            viewPager.setCurrentItem(currentIndex);
        }
        stopPlaybackIcon();
    }

    @Override
    protected void onBackAction() {
        super.onBackAction();
        // Also closes the earlier NgMediaActivity through its static instance, which must still be
        // set.
        NgMediaActivity.instance.finish();
        finish();
    }

    private void loadShareUrl() {
        final String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        // Reads NgKidsDetailsActivity's static ids, so the link is for the course opened there
        // most recently.
        params.put("FacadeId", NgKidsDetailsActivity.facadeId);
        params.put("CourseId", NgKidsDetailsActivity.courseId);

        JsonObject json = RequestHelper.toSortedJson(params);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);

        ApiClient.postFormToGateway(this,
                "course/share/parameter",
                pairs,
                json,
                time,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int code, Header[] headers, String response) {
                        Logger.json(response);
                        try {
                            JSONObject jo = new JSONObject(response);
                            String resultCode = jo.getString("Code");
                            String message = jo.getString("Message");

                            if (resultCode.equals("OK")) {
                                String shareId = getIntent().getStringExtra("shareId");
                                // A Result of p with a shareId extra of 7 gives
                                // coursepack?Parameters=p&shareId=7; a null or empty shareId adds
                                // nothing.
                                shareUrl = "http://m.coursehub.example/coursepack?Parameters=" + jo.getString("Result");
                                if (shareId != null && !shareId.equals("")) {
                                    shareUrl = shareUrl + "&shareId=" + shareId;
                                }
                                Logger.log("ngShareUrl" + shareUrl);
                            } else {
                                AppUtils.showToast(NgMediaEditActivity.this, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(NgMediaEditActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(int code, Header[] headers, String response, Throwable throwable) {

                    }
                }
        );
    }

    @Override
    public void onSaved() {
        // Called back by CourseMediaManager after a changed comment is sent, and only then does
        // the page advance.
        goNextOrShare();
    }

    @Override
    public void onError(String errorMessage) {

    }

    /**
     * Caps a field at max characters, e.g. 50 for new MaxLengthFilter(50). A toast appears
     * whenever input gets cut.
     */
    class MaxLengthFilter implements InputFilter {
        private int maxLength;

        public MaxLengthFilter(int max) {
            maxLength = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // keep is the room left once the replaced range is removed. With maxLength 50, 46
            // characters present, nothing selected and 10 typed, keep = 50 - 46 = 4, so only the
            // first 4 go in.
            int keep = maxLength - (dest.length() - (dend - dstart));
            // Warns whenever the typed or pasted text is longer than the room left, even when the
            // insertion is rejected entirely.
            if (keep < end - start) {
                AppUtils.showToast(NgMediaEditActivity.this, "只能输入50个字的评论");
            }
            // An empty string drops the insertion, null keeps the source unchanged, and a
            // subsequence keeps only the part that fits. With 50 characters present and one typed,
            // keep is 0 and nothing goes in. A deletion has an empty source and keep at least 0,
            // so it is always allowed.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null;
            } else {
                return source.subSequence(start, start + keep);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            // Frees the player's native resources; the reference is cleared so the released player
            // is not reused.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
