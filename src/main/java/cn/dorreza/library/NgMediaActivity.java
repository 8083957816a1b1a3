/*
 * Gathers up to three gallery photos, one recording and one picked video for a course, uploads
 * each kind in turn and hands the results to the edit pages. findViews reads the course extras,
 * styles the page from them and wires up the photo grid, the recorder and the Next button. Next
 * runs uploadNext, a step sequence driven by CourseMediaManager's onSaved callback. After the last
 * kind, openEditPages fills the static mediaViews list and then starts NgMediaEditActivity. The
 * later screens reach this screen's state through the static mediaViews and instance fields, so
 * those must be set before they start.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.CacheDirs;
import cn.dorreza.library.common.CourseMediaManager;
import cn.dorreza.library.common.ImagePicker;
import cn.dorreza.library.model.Content;
import cn.dorreza.library.model.NgMediaViewHolder;
import cn.dorreza.library.recorder.MaxDurationListener;
import cn.dorreza.library.recorder.RecorderController;

import com.drabeto.borrow.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

/**
 * The course page where the family shows its own work: up to three photos, one recording and one
 * video. Next uploads them to the course (CourseMediaManager) and opens NgMediaEditActivity, which
 * pages through mediaViews to comment on each kind and then share.
 */
public class NgMediaActivity extends BaseActivity implements View.OnClickListener, CourseMediaManager.MediaCallback {
    /**
     * Limits both the photos added and the grid's add tile; openEditPages also has layouts for
     * only this many.
     */
    private static final int MAX_PHOTOS = 3;
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_PREVIEW = 2;
    private static final int REQUEST_VIDEO = 3;

    /**
     * The pages for NgMediaEditActivity, one per kind added, each tagged with its
     * NgMediaViewHolder (position 1 photos, 2 recording, 3 video).
     */
    public static ArrayList<View> mediaViews = new ArrayList<View>();
    /** Closed by NgMediaEditActivity and the share page when the flow ends. */
    public static NgMediaActivity instance;

    /**
     * The course content passed as the Media extra. The title, picture, description and colours
     * all come from it.
     */
    private Content media;
    private String courseId;
    private String facadeId;
    /**
     * Holds file Uris built from the picked paths; the grid, the preview screen and the photo
     * upload all read this list.
     */
    private ArrayList<Uri> photoList = new ArrayList<Uri>();
    private PhotoAdapter photoAdapter;
    /**
     * Kept so onActivityResult can pass it, with the returned data, to ImagePicker.getSourcePath.
     */
    private Intent galleryIntent;
    private TextView recordTimeText;
    private RecorderController recorder;
    /**
     * Set as soon as a take starts, so Next counts the recording even when Next itself is what
     * stops it.
     */
    private String audioPath;
    /**
     * Whole seconds as text, which is the form the upload takes; it is 0 until the take is
     * stopped.
     */
    private String audioDuration;
    private String videoPath;
    private String videoDuration;
    private CourseMediaManager mediaManager;
    /** The kind being uploaded: 1 photos, 2 recording, 3 video. */
    private int uploadStep;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ng_media;
    }

    @Override
    protected String getTitleText() {
        return media.getTitle1();
    }

    @Override
    protected String getPageName() {
        return "CourseMedia";
    }

    @Override
    protected void findViews() {
        // Read before super.findViews(), which calls getTitleText.
        instance = this;
        media = (Content) getIntent().getSerializableExtra("Media");
        courseId = getIntent().getStringExtra("CourseId");
        facadeId = getIntent().getStringExtra("FacadeId");
        super.findViews();

        SimpleDraweeView pictureView = (SimpleDraweeView) findViewById(R.id.ng_img);
        TextView contentText = (TextView) findViewById(R.id.ng_content_txt);
        GridView photoGrid = (GridView) findViewById(R.id.image_grid);
        recordTimeText = (TextView) findViewById(R.id.txt_record_time);

        pictureView.setImageURI(AppUtils.getImageUri(media.getContentPicture()));
        contentText.setText(media.getDescription());
        titleText.setTextColor(Color.parseColor(media.getTextColour()));
        contentText.setTextColor(Color.parseColor(media.getTextColour()));
        findViewById(R.id.rl_content_bg).setBackgroundColor(Color.parseColor(media.getBackgroundColour()));

        photoAdapter = new PhotoAdapter();
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cells below photoList.size() are photos and open the previewer at that index.
                // The cell past the end is the add tile, which exists only while fewer than three
                // photos are chosen.
                if (position < photoList.size()) {
                    Intent intent = new Intent(NgMediaActivity.this, ImagePageActivity.class);
                    // The preview screen gets the whole list so it can page through it and delete
                    // photos; REQUEST_PREVIEW reads back what remains.
                    intent.putParcelableArrayListExtra("imageList", photoList);
                    intent.putExtra("pagerIndex", position);
                    startActivityForResult(intent, REQUEST_PREVIEW);
                } else {
                    galleryIntent = ImagePicker.createGalleryIntent();
                    startActivityForResult(galleryIntent, REQUEST_PHOTO);
                }
            }
        });

        findViewById(R.id.fl_play_audio).setOnClickListener(this);
        findViewById(R.id.img_video_play).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);

        mediaManager = new CourseMediaManager();
        mediaManager.setCallback(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_play_audio:
                if (recorder != null && recorder.getState() == 2) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            case R.id.img_video_play:
                // The system picker returns a content Uri, which onActivityResult turns into a
                // file path and a duration.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                startActivityForResult(intent, REQUEST_VIDEO);
                break;
            case R.id.btn_next:
                // With nothing to upload, Next stops before any server call.
                if (photoList.isEmpty() && audioPath == null && videoPath == null) {
                    AppUtils.showToast(this, "请先添加照片、录音或视频");
                    return;
                }
                // A running take is closed first, so its file and duration are final before the
                // upload reads them.
                if (recorder != null && recorder.getState() == 2) {
                    stopRecording();
                }
                // Reset so that uploadNext starts at photos. Tapping Next again after onError
                // starts over from the first kind.
                uploadStep = 0;
                uploadNext();
                break;
        }
    }

    /** A new take replaces the earlier one. It ends on a second tap or after 60 seconds. */
    private void startRecording() {
        // Named by the current time under the cache root. The earlier file stays on disk; only the
        // path is replaced.
        audioPath = CacheDirs.rootDir + AppUtils.getCurrentTimeString() + ".mp3";
        audioDuration = "0";
        recorder = new RecorderController(this, null);
        // After 60 seconds the listener stops the take, the same way a second tap does.
        recorder.setMaxDuration(60);
        recorder.setOutputPath(audioPath);
        recorder.setMaxDurationListener(new MaxDurationListener() {
            @Override
            public void onMaxDurationReached() {
                stopRecording();
            }
        });
        recorder.start();
        recorder.pause();
        recordTimeText.setText("录音中…");
    }

    private void stopRecording() {
        // stop() returns when the MP3 file is complete.
        recorder.stop();
        // getRecordedDuration is in milliseconds and whole division drops the rest, so 12800 ms
        // uploads as 12.
        audioDuration = String.valueOf(recorder.getRecordedDuration() / 1000);
        recordTimeText.setText(AppUtils.formatDuration(recorder.getRecordedDuration()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PHOTO) {
            String path = ImagePicker.getSourcePath(this, galleryIntent, data);
            // A null path, or a fourth photo, is dropped without a message.
            if (path != null && photoList.size() < MAX_PHOTOS) {
                photoList.add(Uri.fromFile(new File(path)));
                photoAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_PREVIEW && data != null) {
            // ImagePageActivity returns the photos left after deleting.
            ArrayList<Uri> rest = data.getParcelableArrayListExtra("imageList");
            // Replaced rather than merged, so the order the preview screen left is kept.
            photoList.clear();
            if (rest != null) {
                photoList.addAll(rest);
            }
            photoAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_VIDEO && data != null && data.getData() != null) {
            // Asks only for the file path and the duration in milliseconds; only the first row is
            // used.
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        videoPath = cursor.getString(0);
                        // Whole division by 1000, so 45900 ms gives 45.
                        videoDuration = String.valueOf(cursor.getLong(1) / 1000);
                        AppUtils.showToast(this, "已选择视频");
                    }
                } finally {
                    // Closed in finally, so a failed read still frees the cursor.
                    cursor.close();
                }
            }
        }
    }

    /**
     * Uploads the kinds one after another, replacing what the course held at the same attach
     * index; each onSaved starts the next, and after the last the edit pages open.
     */
    private void uploadNext() {
        // Each call moves at least one step and skips kinds with nothing to send, so the step
        // number always matches the attach index used. For example, with only a video, one call
        // moves from 0 through 1 and 2 to 3 and starts the video upload; its onSaved then moves to
        // 4 and opens the edit pages.
        uploadStep++;
        if (uploadStep == 1) {
            if (!photoList.isEmpty()) {
                // Photos go up as a list through deleteMediaThenUpload with a duration of 0. The
                // recording and the video each go as one file through deleteMedia, with its
                // duration.
                mediaManager.deleteMediaThenUpload(this, photoList, 1, "1", courseId, facadeId, "0");
                return;
            }
            uploadStep++;
        }
        if (uploadStep == 2) {
            if (audioPath != null) {
                mediaManager.deleteMedia(this, 2, "2", audioPath, courseId, facadeId, audioDuration);
                return;
            }
            uploadStep++;
        }
        if (uploadStep == 3) {
            if (videoPath != null) {
                mediaManager.deleteMedia(this, 3, "3", videoPath, courseId, facadeId, videoDuration);
                return;
            }
        }
        // Reached once nothing is left to send, including right after the last kind has finished.
        openEditPages();
    }

    @Override
    public void onSaved() {
        uploadNext();
    }

    @Override
    public void onError(String path) {
        // CourseMediaManager has shown the server's message; Next tries again.
    }

    private void openEditPages() {
        // A new list each time, so pages from an earlier Next do not pile up.
        mediaViews = new ArrayList<View>();
        LayoutInflater inflater = LayoutInflater.from(this);
        if (!photoList.isEmpty()) {
            // ng_edit_photo holds one layout for each number of photos; the matching one shows.
            int count = Math.min(photoList.size(), MAX_PHOTOS);
            int[] layouts = {R.id.edit_photo_1, R.id.edit_photo_2, R.id.edit_photo_3};
            int[] images = {R.id.media_photo_1, R.id.media_photo_2, R.id.media_photo_3};
            View page = inflater.inflate(R.layout.ng_edit_photo, null);
            for (int i = 0; i < layouts.length; i++) {
                // Only the layout at index count - 1 stays visible; two photos show edit_photo_2
                // and hide the other two.
                page.findViewById(layouts[i]).setVisibility(i == count - 1 ? View.VISIBLE : View.GONE);
            }
            // Images are looked up inside the visible layout, because each layout holds its own
            // media_photo views.
            View shown = page.findViewById(layouts[count - 1]);
            for (int i = 0; i < count; i++) {
                ((SimpleDraweeView) shown.findViewById(images[i])).setImageURI(photoList.get(i));
            }
            page.setTag(newHolder(1, null));
            mediaViews.add(page);
        }
        if (audioPath != null) {
            View page = inflater.inflate(R.layout.ng_edit_record, null);
            page.setTag(newHolder(2, audioPath));
            mediaViews.add(page);
        }
        if (videoPath != null) {
            // The video reuses the recording page layout; only the holder's position 3 sets it
            // apart from the recording page.
            View page = inflater.inflate(R.layout.ng_edit_record, null);
            page.setTag(newHolder(3, videoPath));
            mediaViews.add(page);
        }

        Intent intent = new Intent(this, NgMediaEditActivity.class);
        // The share extras are passed through unchanged from this screen's own intent.
        intent.putExtra("share_text", getIntent().getStringExtra("share_text"));
        intent.putExtra("share_picture", getIntent().getStringExtra("share_picture"));
        startActivity(intent);
    }

    /** A fresh upload has no comment yet (SysNo 0). */
    private NgMediaViewHolder newHolder(int position, String mediaPath) {
        NgMediaViewHolder holder = new NgMediaViewHolder();
        holder.setPosition(position);
        // The attach index is the position as text, the same value uploadNext sent for that kind.
        holder.setAttachIndex(String.valueOf(position));
        holder.setCourseId(courseId);
        holder.setFacadeId(facadeId);
        holder.setComment("");
        holder.setMediaPath(mediaPath);
        return holder;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A take still running when the screen closes is stopped, so its file is finished.
        if (recorder != null && recorder.getState() == 2) {
            recorder.stop();
        }
    }

    /** The chosen photos, then an add tile while fewer than three are chosen. */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell for the add tile until there are three photos, so two photos give
            // three cells, and three photos also give three.
            return photoList.size() < MAX_PHOTOS ? photoList.size() + 1 : photoList.size();
        }

        @Override
        public Object getItem(int position) {
            return position < photoList.size() ? photoList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every cell is a bare SimpleDraweeView, so a recycled view is reused directly.
            SimpleDraweeView photoView = (SimpleDraweeView) convertView;
            if (photoView == null) {
                photoView = new SimpleDraweeView(NgMediaActivity.this);
                photoView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(NgMediaActivity.this, 90)));
            }
            if (position < photoList.size()) {
                photoView.getHierarchy().setPlaceholderImage(R.drawable.default_img);
                photoView.setImageURI(photoList.get(position));
            } else {
                photoView.getHierarchy().setPlaceholderImage(R.drawable.community_add);
                // Clearing the Uri lets the add placeholder show instead of a recycled photo.
                photoView.setImageURI((Uri) null);
            }
            return photoView;
        }
    }
}
