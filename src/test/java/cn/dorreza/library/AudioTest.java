/*
 * Drives the app's audio screens under Robolectric. Each test opens activities, presses their
 * views, and then checks toasts, shown text, player state and the rows held in the backend
 * server's store. setUp replaces the microphone with a real-time sine tone. It also gives every
 * MediaPlayer source a duration measured from the MP3 it names, so recordings become real MP3
 * files whose length mp3Millis can check, and played clips end on schedule. The helpers at the end
 * find rows by their shown text, reach private players through reflection, and sign users in by
 * writing a server-issued token straight into the app's preferences.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import cn.dorreza.library.database.AudioBookDao;
import cn.dorreza.library.model.AudioBook;
import cn.dorreza.library.views.controls.CustomListView;
import server.BackendServer;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import static cn.dorreza.library.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio stories and recording. A tall screen shows whole lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AudioTest {
    /**
     * Server handle returned by Host in setUp. Tests seed and inspect its store directly rather
     * than going through the app.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
        // The microphone: a 440 Hz tone, delivered in real time like AudioRecord.read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter shared across reads, so the sine's phase carries on from one buffer
            // to the next instead of restarting. It is never reset, and t/44100 is the elapsed
            // time in seconds.
            long t;

            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) {
                    // An amplitude of 8000 keeps the tone well inside the short range of ±32767,
                    // so the cast never wraps.
                    a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (t++) / 44100.0));
                }
                try {
                    // Paces delivery at 44100 samples per second. For example, a read of 4410
                    // samples sleeps 4410000/44100 = 100 ms, so a take's length follows wall-clock
                    // time and the tests' sleeps decide how long each file runs.
                    Thread.sleep(n * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupt reports zero samples read.
                    return 0;
                }
                return n;
            }
        });
        Host.reachExampleHostsThroughStandIn();
        // MediaPlayer: a source plays for the length of the MP3 it names; an unreadable one fails.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // The provider only receives the DataSource object, so the path or URL is taken from
            // its private dataSource field by reflection.
            String src = ReflectionHelpers.getField(ds, "dataSource");
            byte[] mp3 = read(src);
            // A readable source lasts as long as its MP3 frames add up to. An unreadable one still
            // gets 1000 ms. The second argument is a zero preparation delay, so prepare completes
            // at once.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(mp3 == null ? 1000 : mp3Millis(mp3), 0);
            // Only failing file paths and http URLs get an error, scheduled 1 ms into playback.
            // Any other unreadable source just plays silently for 1000 ms.
            if (mp3 == null && (src.startsWith("http") || src.startsWith("/"))) {
                info.scheduleErrorAtOffset(1, 1, 0);
            }
            return info;
        });
    }

    @After
    public void animationsBackOn() {
        // Undoes the zero duration scale set in listenToACourseAudioLesson. The scale is static on
        // ValueAnimator, so leaving it at 0 would carry into later tests run in the same process.
        ReflectionHelpers.callStaticMethod(android.animation.ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 1f));
    }

    // ---- record, save, publish ----

    @Test
    public void recordAStoryForABook() throws Exception {
        AudioBook book = record(1200);
        // These values come from bookIntent's isbn and name extras, which the recorder copies into
        // the AudioBook it hands on.
        assertEquals("9787500000372", book.getAudioBookISBN());
        assertEquals("小熊的月亮船", book.getAudioTitle());
        long ms = mp3Millis(read(book.getAudioUrlList().get(0)));
        // getAudioTime is in seconds. For example, a 1200 ms file reported as 1 s passes, since
        // |1200 − 1000| = 200 < 1000. The file must also hold at least one second.
        assertTrue("mp3 " + ms + " ms, recorded " + book.getAudioTime() + " s", ms >= 1000 && Math.abs(ms - book.getAudioTime() * 1000) < 1000);
    }

    @Test
    public void recordingTooShortIsRefusedAndRetakeStartsOver() {
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, bookIntent()).setup().get();
        a.findViewById(R.id.btn_record_start).performClick();
        // The second press comes right after the first, so almost no audio is taken and complete
        // must refuse it.
        a.findViewById(R.id.btn_record_start).performClick();
        a.findViewById(R.id.btn_record_complete).performClick();
        assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_record_start).performClick();
        sleep(1500);
        a.findViewById(R.id.btn_record_start).performClick();
        a.findViewById(R.id.btn_record_retake).performClick();
        confirm();
        sleep(1200);
        a.findViewById(R.id.btn_record_start).performClick();
        a.findViewById(R.id.btn_record_complete).performClick();
        AudioBook book = (AudioBook) shadowOf(a).getNextStartedActivity().getSerializableExtra("audiobook");
        long ms = mp3Millis(read(book.getAudioUrlList().get(0)));
        // The 900–2000 ms window admits only the roughly 1200 ms taken after the retake. Keeping
        // the first 1500 ms as well would give about 2700 ms.
        assertTrue("retake file holds " + ms + " ms", ms >= 900 && ms < 2000);
    }

    @Test
    public void saveARecordingLocally() throws Exception {
        AudioBook book = record(1500);
        SaveRecordActivity save = open(SaveRecordActivity.class, new Intent().putExtra("audiobook", book));
        ((EditText) save.findViewById(R.id.book_record_title)).setText("");
        save.findViewById(R.id.right_btn).performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        // A refused save must leave the screen open, with nothing saved.
        assertFalse(save.isFinishing());
        ((EditText) save.findViewById(R.id.book_record_title)).setText("睡前的月亮船");
        save.findViewById(R.id.right_btn).performClick();
        Intent next = shadowOf(save).getNextStartedActivity();
        assertEquals(MyAudioActivity.class.getName(), next.getComponent().getClassName());
        // Index 1 is the local-recordings tab, which manageMyLocalRecordings also checks through
        // the pager.
        assertEquals(1, next.getIntExtra("TabIndex", 0));
        // The saved row is found by its first audio path, which is the file RecordActivity wrote.
        AudioBook row = local(book.getAudioUrlList().get(0));
        assertEquals("睡前的月亮船", row.getAudioTitle());
    }

    @Test
    public void publishARecording() throws Exception {
        signIn("10000001");
        AudioBook book = record(1500);
        SaveRecordActivity save = open(SaveRecordActivity.class, new Intent().putExtra("audiobook", book));
        ((EditText) save.findViewById(R.id.book_record_title)).setText("小雨讲月亮船");
        ((EditText) save.findViewById(R.id.book_record_content)).setText("第一次录");
        save.findViewById(R.id.book_record_upload).performClick();
        Activity mine = Host.next(5000);
        assertTrue(mine instanceof MyAudioActivity);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        JsonObject row = server.store().find("taletelings", "Title", "小雨讲月亮船");
        // The stored row must carry the signed-in user's FancyId.
        assertEquals("10000001", row.get("FancyId").getAsString());
        // AudioList holds a path relative to the media host. Matching byte counts show the whole
        // local file reached the server.
        String served = "http://media.example/" + row.getAsJsonArray("AudioList").get(0).getAsString();
        assertEquals(new File(book.getAudioUrlList().get(0)).length(), read(served).length);
    }


    // ---- my recordings, playing one ----

    @Test
    public void manageMyPublishedRecordings() {
        signIn("10000001");
        JsonObject old = new JsonObject();
        old.addProperty("FancyId", "10000001");
        old.addProperty("BookISBN", "9787500000747");
        old.addProperty("Title", "要删掉的录音");
        old.add("AudioList", new com.google.gson.JsonArray());
        // Seeded straight into the store, so the list can only show it by fetching from the
        // server.
        server.store().insert("taletelings", old);
        MyAudioActivity a = open(MyAudioActivity.class, new Intent());
        final ListView list = listOf(a.firstTabView);
        assertTrue(Host.waitFor(() -> position(list, "要删掉的录音") >= 0, 5000));
        // 妈妈讲月亮船 is expected to be already in the server's data for user 10000001.
        assertTrue(position(list, "妈妈讲月亮船") >= 0);
        row(list, position(list, "要删掉的录音")).findViewById(R.id.tv_delete_publish_record).performClick();
        confirm();
        assertTrue(Host.waitFor(() -> "删除已发布录音成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(-1, position(list, "要删掉的录音"));
        // Deletion must reach the server's store, not just the list.
        assertEquals(null, server.store().find("taletelings", "Title", "要删掉的录音"));
    }

    @Test
    public void manageMyLocalRecordings() throws Exception {
        signIn("10000001");
        AudioBook book = record(1500);
        SaveRecordActivity save = open(SaveRecordActivity.class, new Intent().putExtra("audiobook", book));
        ((EditText) save.findViewById(R.id.book_record_title)).setText("本地的月亮船");
        save.findViewById(R.id.right_btn).performClick();
        MyAudioActivity a = (MyAudioActivity) Host.open(shadowOf(save).getNextStartedActivity());
        // Saving opens the next screen on its second tab, index 1.
        assertEquals(1, a.viewPager.getCurrentItem());
        ListView local = listOf(a.secondTabView);
        int at = position(local, "本地的月亮船");
        row(local, at).findViewById(R.id.tv_edit_record).performClick();
        SaveRecordActivity edit = (SaveRecordActivity) Host.next(1000);
        ((EditText) edit.findViewById(R.id.book_record_title)).setText("改过名的月亮船");
        edit.findViewById(R.id.right_btn).performClick();
        assertEquals("改过名的月亮船", local(book.getAudioUrlList().get(0)).getAudioTitle());
        int rows = 0;
        for (AudioBook b : AudioBookDao.getInstance(FFApp.getInstance()).queryAll()) {
            rows += b.getAudioUrlList().get(0).equals(book.getAudioUrlList().get(0)) ? 1 : 0;
        }
        // Editing must update the existing row in place. Counting rows by file path catches a
        // rename that inserts a second copy.
        assertEquals(1, rows);
        // Reopened on tab 1 so the list reloads and shows the renamed row.
        a = open(MyAudioActivity.class, new Intent().putExtra("TabIndex", 1));
        local = listOf(a.secondTabView);
        row(local, position(local, "改过名的月亮船")).findViewById(R.id.tv_publish_record).performClick();
        assertTrue(Host.waitFor(() -> "上传录音成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Publishing a local recording moves it. The pager jumps to the published tab, the server
        // gains the row, and the local row and its file are both removed.
        assertEquals(0, a.viewPager.getCurrentItem());
        assertNotNull(server.store().find("taletelings", "Title", "改过名的月亮船"));
        assertEquals(null, local(book.getAudioUrlList().get(0)));
        assertFalse(new File(book.getAudioUrlList().get(0)).exists());
        final ListView published = listOf(a.firstTabView);
        assertTrue(Host.waitFor(() -> position(published, "改过名的月亮船") >= 0, 5000));
    }

    @Test
    public void playOneOfMyRecordings() {
        signIn("10000001");
        MyAudioActivity mine = open(MyAudioActivity.class, new Intent());
        final ListView list = listOf(mine.firstTabView);
        assertTrue(Host.waitFor(() -> position(list, "妈妈讲月亮船") >= 0, 5000));
        int at = position(list, "妈妈讲月亮船");
        // Passes the row built by row() so that the list's item-click listener runs as it would
        // for a tap.
        list.performItemClick(row(list, at), at, at);
        RecordAudioPlayActivity a = (RecordAudioPlayActivity) Host.next(1000);
        assertEquals("妈妈讲月亮船", text(a, R.id.tv_audio_title));
        // 00:02 comes from the served clip's MP3 frames, measured by the MediaInfoProvider in
        // setUp.
        assertEquals("00:02", text(a, R.id.tv_audio_total_time));
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_share_img).getVisibility());
        // Playback only starts once the main looper has run the prepare callback.
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "player"));
        a.findViewById(R.id.audio_play_img).performClick();
        assertFalse(playing(a, "player"));
        a.findViewById(R.id.audio_play_img).performClick();
        assertTrue(playing(a, "player"));
        // Idling 3 seconds runs past the end of the 2-second clip, so the player stops. The next
        // press must start it again.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(playing(a, "player"));
        a.findViewById(R.id.audio_play_img).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "player"));
    }


    // ---- a book's read-aloud recordings, one user's recording ----

    /** The page of the seeded audio book 萤火虫的灯笼, opened with "ISBN" as the app opens it. */
    private static BookInfoActivity audioBookPage() {
        BookInfoActivity page = open(BookInfoActivity.class, new Intent().putExtra("ISBN", "9787500100042"));
        // layout_load_total turning GONE marks the book page as loaded.
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.layout_load_total).getVisibility() == View.GONE, 5000));
        return page;
    }

    /** The audio page the book page's play icon opens. */
    private static AudioActivity bookAudio() {
        BookInfoActivity page = audioBookPage();
        assertTrue(page.findViewById(R.id.media_play_img).isShown());
        page.findViewById(R.id.media_play_img).performClick();
        return (AudioActivity) Host.open(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void browseAndLikeABooksRecordings() {
        AudioActivity guest = bookAudio();
        final android.support.v7.widget.RecyclerView rv = guest.findViewById(R.id.rv_audio);
        assertTrue(Host.waitFor(() -> shown(rv).contains("小灯笼亮晶晶"), 5000));
        rowView(rv, "爸爸讲萤火虫").findViewById(R.id.rl_like_audio).performClick();
        // A guest's like opens the login screen instead of liking.
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        signIn("10000001");
        AudioActivity a = bookAudio();
        final android.support.v7.widget.RecyclerView list = a.findViewById(R.id.rv_audio);
        assertTrue(Host.waitFor(() -> shown(list).contains("妈妈讲萤火虫"), 5000));
        // The first row shows its rank as 第N名, where N is one or more digits.
        assertTrue(textOf(rowView(list, "妈妈讲萤火虫")).matches("(?s).*第\\d+名.*"));
        String before = ((TextView) rowView(list, "爸爸讲萤火虫").findViewById(R.id.tv_like_audio)).getText().toString();
        rowView(list, "爸爸讲萤火虫").findViewById(R.id.rl_like_audio).performClick();
        assertTrue(Host.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The count must rise by exactly one in the shown row, without a reload.
        assertEquals(String.valueOf(Integer.parseInt(before) + 1),
                ((TextView) rowView(list, "爸爸讲萤火虫").findViewById(R.id.tv_like_audio)).getText().toString());
        // The like must also land on server row SysNo 6, as this user's FancyId in its Likes
        // array.
        assertTrue(server.store().find("taletelings", "SysNo", 6).getAsJsonArray("Likes").toString().contains("10000001"));

        // The rank button sits in the header item at adapter position 0. After it is pressed, the
        // liked recording must be listed before 小灯笼亮晶晶.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_new_audio_rank).performClick();
        assertTrue(Host.waitFor(() -> shown(list).indexOf("爸爸讲萤火虫") < shown(list).indexOf("小灯笼亮晶晶"), 5000));
    }

    @Test
    public void listenToTheBooksAudioAndOneUsersRecording() {
        AudioActivity list = bookAudio();
        final android.support.v7.widget.RecyclerView rv = list.findViewById(R.id.rv_audio);
        assertTrue(Host.waitFor(() -> shown(rv).contains("小灯笼亮晶晶"), 5000));
        View head = rv.findViewHolderForAdapterPosition(0).itemView;
        head.findViewById(R.id.item_audio_play_img).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("00:04", text(head, R.id.tv_audio_total_time));
        // The header's player belongs to the adapter, not the activity, so reflection reads it
        // from audioListAdapter.
        assertTrue(playing(ReflectionHelpers.getField(list, "audioListAdapter"), "audioPlayer"));
        final int plays = server.store().find("taletelings", "SysNo", 5).get("PlayCount").getAsInt();
        rowView(rv, "小灯笼亮晶晶").findViewById(R.id.rl_audio_content).performClick();
        // Opening one recording must stop the book audio that is playing in the list.
        assertFalse(playing(ReflectionHelpers.getField(list, "audioListAdapter"), "audioPlayer"));
        AudioPopActivity a = (AudioPopActivity) Host.next(1000);
        // Opening a recording counts one play on its server row, SysNo 5.
        assertTrue(Host.waitFor(() -> server.store().find("taletelings", "SysNo", 5).get("PlayCount").getAsInt() == plays + 1, 5000));
        assertEquals("星星老师", text(a, R.id.tv_audio_user_name));
        a.findViewById(R.id.audio_play_img).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("00:03", text(a, R.id.tv_audio_total_time));
        assertTrue(playing(a, "audioPlayer"));
        a.findViewById(R.id.audio_play_img).performClick();
        assertFalse(playing(a, "audioPlayer"));
        a.findViewById(R.id.audio_play_img).performClick();
        // Idling 4 seconds passes the end of the 3-second recording, so playback has stopped.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(playing(a, "audioPlayer"));
        a.findViewById(R.id.audio_play_img).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "audioPlayer"));
    }


    // ---- a book's guide pages and guide audio ----

    @Test
    public void readABooksGuidePages() {
        BookInfoActivity page = audioBookPage();
        page.findViewById(R.id.btn_book_preview).performClick();
        StrategyActivity a = (StrategyActivity) Host.open(shadowOf(page).getNextStartedActivity());
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.layout_load_total).getVisibility() == View.GONE, 5000));
        android.support.v4.view.ViewPager pages = a.findViewById(R.id.guidePages);
        // This book has two guide pages, and the page counter shows which one is current.
        assertEquals(2, pages.getAdapter().getCount());
        assertTrue(shown(pages).contains("找一找，小灯笼藏在哪一页？"));
        assertTrue(shown(pages).contains("1/2"));
        pages.setCurrentItem(1);
        assertTrue(shown(pages).contains("2/2"));

        // A blank ISBN must show the error layout, with the server's message as a toast.
        StrategyActivity none = open(StrategyActivity.class, new Intent().putExtra("ISBN", " "));
        assertTrue(Host.waitFor(() -> none.findViewById(R.id.layout_load_error).getVisibility() == View.VISIBLE, 5000));
        assertEquals("缺少参数BookISBN", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenToABooksGuideAudio() {
        StrategyAudioActivity a = open(StrategyAudioActivity.class, new Intent().putExtra("ISBN", "9787500000372")
                .putExtra("AudioUrl", "http://v.media.example/api/media/guide-1.mp3"));
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.layout_load_total).getVisibility() == View.GONE, 5000));
        assertEquals(2, ((android.support.v4.view.ViewPager) a.findViewById(R.id.guidePages)).getAdapter().getCount());
        assertEquals("00:04", text(a, R.id.total_time));
        // Playback starts without any press once the page has loaded.
        assertTrue(playing(a, "audioPlayer"));
        a.findViewById(R.id.pause_audio_img).performClick();
        assertFalse(playing(a, "audioPlayer"));
        a.findViewById(R.id.pause_audio_img).performClick();
        // Idling 5 seconds runs past the 4-second guide clip. When it ends, the replay icon
        // appears.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.replay_audio_img).getVisibility());
        a.findViewById(R.id.replay_audio_img).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "audioPlayer"));

        StrategyAudioActivity missing = open(StrategyAudioActivity.class, new Intent().putExtra("ISBN", "9787500000372")
                .putExtra("AudioUrl", "http://v.media.example/api/media/none.mp3"));
        // none.mp3 cannot be read, so setUp schedules its error at 1 ms. Idling 100 ms lets the
        // error fire and the screen toast.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("无法播放此音频文件", ShadowToast.getTextOfLatestToast());
    }

    // ---- the story radio station ----

    @Test
    public void storyRadioStation() {
        StoryRadioSetActivity a = open(StoryRadioSetActivity.class, new Intent());
        final ListView list = a.findViewById(R.id.lv_story_radio_set);
        assertTrue(Host.waitFor(() -> shown(list).contains("月亮船的晚安故事"), 5000));
        assertTrue(shown(list).contains("森林里的音乐会"));
        // This story appears only under the new-stories list, so the first list must not show it.
        assertFalse(shown(list).contains("爸爸讲小熊的月亮船"));
        // a next page that fails keeps the stories shown
        Host.answerOnce("taleteling/get-list-Channel", r -> { throw new IllegalStateException("offline"); });
        ((CustomListView.OnLoadMoreListener) ReflectionHelpers.getField(list, "loadMoreListener")).onLoadMore();
        assertTrue(Host.waitFor(() -> "系统错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The failed page must not clear the stories already shown.
        assertTrue(shown(list).contains("月亮船的晚安故事"));
        final int plays = server.store().find("taletelings", "SysNo", 3).get("PlayCount").getAsInt();
        listRow(list, "森林里的音乐会").findViewById(R.id.rl_book).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "audioPlayer"));
        // Tapping a story counts one play on its server row, SysNo 3.
        assertTrue(Host.waitFor(() -> server.store().find("taletelings", "SysNo", 3).get("PlayCount").getAsInt() == plays + 1, 5000));
        listRow(list, "森林里的音乐会").findViewById(R.id.tv_send_flower).performClick();
        // A guest sending a flower is sent to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.tv_new_story).performClick();
        // Switching to new stories replaces the list rather than appending to it.
        assertTrue(Host.waitFor(() -> shown(list).contains("爸爸讲小熊的月亮船") && !shown(list).contains("森林里的音乐会"), 5000));

        signIn("10000003");
        listRow(list, "爸爸讲小熊的月亮船").findViewById(R.id.tv_story_radio_collect).performClick();
        assertTrue(Host.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The collect button stays selected after a successful collect.
        assertTrue(listRow(list, "爸爸讲小熊的月亮船").findViewById(R.id.tv_story_radio_collect).isSelected());
        a.findViewById(R.id.tv_my_collect).performClick();
        assertTrue(Host.waitFor(() -> shown(list).contains("爸爸讲小熊的月亮船") && !shown(list).contains("月亮船的晚安故事"), 5000));
        a.findViewById(R.id.tv_play_all).performClick();
        // The collection holds one story. After play-all has run for 3 seconds there is no next
        // story, which brings the last-track toast.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("该音频已经是最后一首", ShadowToast.getTextOfLatestToast());
        listRow(list, "爸爸讲小熊的月亮船").findViewById(R.id.rl_book).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "audioPlayer"));
        a.findViewById(R.id.tv_play_all).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing play-all while a story plays must leave a player playing.
        assertTrue(playing(a, "audioPlayer"));
    }


    // ---- anchors ----

    @Test
    public void viewAnAnchorsHomePage() {
        AnchorCenterActivity a = open(AnchorCenterActivity.class, new Intent().putExtra("Fid", "10000009"));
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.id_stickynavlayout_indicator).getVisibility() == View.VISIBLE, 5000));
        assertEquals("星星老师的个人主页", text(a, R.id.txt_title));
        assertEquals("主播", text(a, R.id.label_level));
        assertEquals("金牌主播", text(a, R.id.txt_personal_intro));
        assertEquals("星河幼儿园", text(a, R.id.txt_personal_kindergarten));
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_personal_img2).getVisibility());
        // Two photos: the second is shown and the third is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.img_personal_img3).getVisibility());
        assertEquals(2, ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        a.findViewById(R.id.img_personal_img2).performClick();
        Intent photos = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePageActivity.class.getName(), photos.getComponent().getClassName());
        // pagerIndex is zero-based, so tapping the second photo opens the viewer at 1.
        assertEquals(1, photos.getIntExtra("pagerIndex", -1));

        AnchorCenterActivity parent = open(AnchorCenterActivity.class, new Intent().putExtra("Fid", "10000002"));
        assertTrue(Host.waitFor(() -> parent.findViewById(R.id.id_stickynavlayout_indicator).getVisibility() == View.VISIBLE, 5000));
        assertEquals("乐乐爸爸·宝宝5岁", text(parent, R.id.txt_personal_name));
        // This parent account's name shows the child's age, and the certification mark is shown.
        assertEquals(View.VISIBLE, parent.findViewById(R.id.txt_personal_certification).getVisibility());
    }

    @Test
    public void playCollectAnAnchorsStories() {
        signIn("10000002");
        AnchorCenterActivity a = open(AnchorCenterActivity.class, new Intent().putExtra("Fid", "10000009"));
        // The story fragment is added only after loading, so the test waits for any fragment
        // before taking the first one.
        assertTrue(Host.waitFor(() -> a.getSupportFragmentManager().getFragments().size() > 0, 5000));
        cn.dorreza.library.views.StoryFragment stories = (cn.dorreza.library.views.StoryFragment) a.getSupportFragmentManager().getFragments().get(0);
        final ListView list = (ListView) stories.getScrollableView();
        assertTrue(shown(list).contains("月亮船的晚安故事") && shown(list).contains("森林里的音乐会"));
        final int plays = server.store().find("taletelings", "SysNo", 3).get("PlayCount").getAsInt();
        listRow(list, "森林里的音乐会").findViewById(R.id.img_media_play).performClick();
        ShadowLooper.idleMainLooper();
        // The list has header or footer views, so getAdapter returns a HeaderViewListAdapter. The
        // player lives on the adapter it wraps.
        assertTrue(playing(((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), "player"));
        assertTrue(Host.waitFor(() -> server.store().find("taletelings", "SysNo", 3).get("PlayCount").getAsInt() == plays + 1, 5000));
        listRow(list, "森林里的音乐会").findViewById(R.id.txt_media_like).performClick();
        assertTrue(Host.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(server.store().find("taletelings", "SysNo", 3).getAsJsonArray("Collects").toString().contains("10000002"));
        listRow(list, "森林里的音乐会").findViewById(R.id.txt_media_like).performClick();
        // The same button toggles. The second press cancels the collect and removes the FancyId
        // from Collects.
        assertTrue(Host.waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(server.store().find("taletelings", "SysNo", 3).getAsJsonArray("Collects").toString().contains("10000002"));
        listRow(list, "森林里的音乐会").findViewById(R.id.txt_book_name).performClick();
        // Tapping the book name opens the book with the story's ISBN.
        assertEquals("9787500000747", shadowOf(a).getNextStartedActivity().getStringExtra("ISBN"));
    }

    @Test
    public void browseGoldAnchors() {
        // fastjson accepts the unquoted keys and single quotes used here. Each MemberType list
        // leads to a different label. [5,8] shows the 主播 label. [4] shows the certification label
        // with the anchor label hidden. [6] labels the anchor 老师.
        java.util.ArrayList<cn.dorreza.library.model.GoldTeacher> anchors = new java.util.ArrayList<>(com.alibaba.fastjson.JSON.parseArray(
                "[{FancyId:'10000009',NickName:'星星老师',Introduction:'每晚一个睡前故事',PlayCount:38,CollectCount:12000,MemberType:[5,8]},"
                        + "{FancyId:'10000002',NickName:'乐乐爸爸',PlayCount:12,CollectCount:0,MemberType:[4]},"
                        + "{FancyId:'10000004',NickName:'园长妈妈',PlayCount:3,CollectCount:1,MemberType:[6]}]",
                cn.dorreza.library.model.GoldTeacher.class));
        ListView list = new ListView(FFApp.getInstance());
        // The adapter is tested on a bare ListView with no activity, and its rows are built
        // directly through getView.
        list.setAdapter(new cn.dorreza.library.views.adapters.AnchorAdapter(anchors, FFApp.getInstance()));
        View gold = row(list, 0), parent = row(list, 1), teacher = row(list, 2);
        assertTrue(textOf(gold).contains("星星老师") && textOf(gold).contains("38"));
        assertEquals("主播", ((TextView) gold.findViewById(R.id.label_anchor)).getText().toString());
        assertEquals(View.VISIBLE, gold.findViewById(R.id.label_anchor).getVisibility());
        assertEquals(View.VISIBLE, parent.findViewById(R.id.label_anchor_certification).getVisibility());
        assertEquals(View.GONE, parent.findViewById(R.id.label_anchor).getVisibility());
        assertEquals("老师", ((TextView) teacher.findViewById(R.id.label_anchor)).getText().toString());
    }

    // ---- course audio and course speaking answer ----

    @Test
    public void listenToACourseAudioLesson() {
        Intent card = courseCard("听故事");
        // The spinning cover is an endless animation; with animations off the looper can idle.
        ReflectionHelpers.callStaticMethod(android.animation.ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        NgAudioActivity a = (NgAudioActivity) Host.open(card);
        ShadowLooper.idleMainLooper();
        assertEquals("听故事", text(a, R.id.txt_title));
        assertEquals("星期一，它吃了一个苹果。", text(a, R.id.tv_audio_content));
        assertEquals("00:03", text(a, R.id.tv_audio_total_time));
        assertTrue(playing(a, "audioPlayer"));
        a.findViewById(R.id.audio_play_img).performClick();
        assertFalse(playing(a, "audioPlayer"));
        a.findViewById(R.id.audio_finish_btn).performClick();
        // The finish button closes the lesson with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void recordAndSubmitACourseSpeakingAnswer() {
        signIn("10000001");
        Intent card = courseCard("跟读");
        NgRecordActivity nothing = (NgRecordActivity) Host.open(card);
        assertEquals("读一读：The caterpillar is hungry.", text(nothing, R.id.ng_book_content_txt));
        // Completing without recording still returns RESULT_OK.
        nothing.findViewById(R.id.btn_complete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(nothing).getResultCode());

        NgRecordActivity a = (NgRecordActivity) Host.open(card);
        a.findViewById(R.id.ng_record_start).performClick();
        sleep(1500);
        // Here, pressing the progress bar ends the current take before the retake and the
        // completion that follow.
        a.findViewById(R.id.rl_progressbar).performClick();
        a.findViewById(R.id.btn_record_retake).performClick();
        confirm();
        sleep(1500);
        a.findViewById(R.id.rl_progressbar).performClick();
        a.findViewById(R.id.btn_complete).performClick();
        assertTrue(Host.waitFor(a::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject row = server.store().find("courseRecordings", "CourseId", "102");
        assertEquals("xxydj", row.get("FacadeId").getAsString());
        int ms = mp3Millis(read("http://media.example/" + row.get("Path").getAsString()));
        // A 1000–2500 ms file and a Duration of at least 1 mean only the second 1500 ms take was
        // kept. Both takes together would run about 3000 ms.
        assertTrue(row.get("Duration").getAsInt() >= 1 && ms >= 1000 && ms < 2500);
    }

    // ---- the music player ----

    @Test
    public void musicPlayerSharesToUnlockPlaysAndDownloads() {
        signIn("10000003");
        Intent intent = new Intent().putExtra("tab_music", 0)
                .putExtra("Sleep", musics("901", "摇篮曲", "902", "月光")).putExtra("Attention", musics("903", "晨曲"))
                .putExtra("Pressure", musics());
        org.robolectric.android.controller.ActivityController<NGMusicActivity> c = Robolectric.buildActivity(NGMusicActivity.class, intent).setup();
        NGMusicActivity a = c.get();
        // tab_music 0 opens on the Sleep list and its two tracks.
        assertTrue(shown(a.findViewById(R.id.viewpager)).contains("全部播放(共2首)"));
        a.findViewById(R.id.img_music_play).performClick();
        // Playing locked music asks for an unlock through a screen started for a result. If none
        // appears within 5 s, unlock is null and the next assert fails.
        Intent unlock = Host.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000)
                ? shadowOf(a).getNextStartedActivityForResult().intent : null;
        assertEquals(UnLockActivity.class.getName(), unlock.getComponent().getClassName());
        shadowOf(a).receiveResult(unlock, Activity.RESULT_OK, new Intent().putExtra("wei_xin_share_type", 1));
        // After the share result is delivered, the activity runs back through restart and resume,
        // as on returning from the unlock screen. After that, a membership row must appear for the
        // user.
        c.pause().stop().restart().start().resume();
        assertTrue(Host.waitFor(() -> server.store().find("memberships", "FancyId", "10000003") != null, 5000));

        a.findViewById(R.id.img_music_play).performClick();
        // The looper is idled inside the poll because the player's prepare and start callbacks run
        // on the main looper.
        assertTrue(Host.waitFor(() -> { ShadowLooper.idleMainLooper(); return playing(a, "player"); }, 5000));
        assertEquals("00:03", text(a, R.id.tv_music_total_time));
        a.findViewById(R.id.img_music_next).performClick();
        assertTrue(Host.waitFor(() -> { ShadowLooper.idleMainLooper(); return playing(a, "player"); }, 5000));
        a.findViewById(R.id.img_music_next).performClick();
        // With two tracks, a second next press from the last track brings the last-song toast.
        assertEquals("当前已经是最后一首歌曲了", ShadowToast.getTextOfLatestToast());

        final ListView list = a.findViewById(R.id.music_listview);
        listRow(list, "月光").findViewById(R.id.music_download_flayout).performClick();
        // Downloads are saved under cacheDir, named by the track's SysNo.
        final File saved = new File(cn.dorreza.library.common.CacheDirs.cacheDir + "902");
        assertTrue(Host.waitFor(() -> saved.length() > 0
                && listRow(list, "月光").findViewById(R.id.music_played_icon).getVisibility() == View.VISIBLE, 5000));
        // The saved file must hold exactly as many bytes as the served one.
        assertEquals(read("http://v.media.example/api/media/music-2.mp3").length, saved.length());
        a.findViewById(R.id.music_all_download_txt).performClick();
        final File first = new File(cn.dorreza.library.common.CacheDirs.cacheDir + "901");
        // Download-all must also fetch the first track, 901.
        assertTrue(Host.waitFor(() -> first.length() > 0, 5000));
    }

    /**
     * Takes an even count of arguments: id, title, id, title. No arguments gives an empty list,
     * while an odd count makes pairs[i + 1] run past the end.
     */
    private static java.util.ArrayList<cn.dorreza.library.model.NGMusic> musics(String... pairs) {
        java.util.ArrayList<cn.dorreza.library.model.NGMusic> list = new java.util.ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            cn.dorreza.library.model.NGMusic m = new cn.dorreza.library.model.NGMusic();
            m.setSysNo(pairs[i]);
            m.setPackTitle(pairs[i + 1]);
            list.add(m);
        }
        return list;
    }

    // ---- helpers ----

    /** What the card with that title starts on the free course 好饿的毛毛虫, opened as the club's course list opens it. */
    private static Intent courseCard(String title) {
        // The CourseId and FacadeId given here are the values the submitted answer is later stored
        // under in courseRecordings.
        NgKidsDetailsActivity course = open(NgKidsDetailsActivity.class, new Intent().putExtra("CourseId", "102").putExtra("FacadeId", "xxydj")
                .putExtra("MemberName", "小小阅读家会员").putExtra("MemberProductURL", "http://mall.service.example/goods/detail.html?goodsId=10000019013"));
        final android.support.v4.view.ViewPager pager = course.findViewById(R.id.card_view_pager);
        assertTrue(Host.waitFor(() -> pager.getAdapter() != null, 5000));
        // Jumps to the last card and idles through shown(), so the pager's laid-out children
        // include the card that is wanted.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shown(pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Every laid-out card whose texts include the title is clicked.
            if (textOf(pager.getChildAt(i)).contains(title)) pager.getChildAt(i).performClick();
        }
        // Cards start their screens for a result, so the intent is returned for the test to open
        // with Host.open.
        return shadowOf(course).getNextStartedActivityForResult().intent;
    }

    private static Intent bookIntent() {
        return new Intent().putExtra("isbn", "9787500000372").putExtra("name", "小熊的月亮船")
                .putExtra("picurl", "http://image.media.example/book-1.png");
    }

    /** Records for about ms on RecordActivity and returns what it hands to SaveRecordActivity. */
    private static AudioBook record(long ms) {
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, bookIntent()).setup().get();
        a.findViewById(R.id.btn_record_start).performClick();
        sleep(ms);
        // The second start press ends the take before complete, as in the retake test.
        a.findViewById(R.id.btn_record_start).performClick();
        a.findViewById(R.id.btn_record_complete).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SaveRecordActivity.class.getName(), next.getComponent().getClassName());
        // The first entry in the AudioBook's audio list is the path of the recorded file.
        return (AudioBook) next.getSerializableExtra("audiobook");
    }

    private static ListView listOf(View tab) {
        // The tab holds a pull-to-refresh wrapper, and the rows live in its inner ListView.
        return ((cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView)
                tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** Row of the item whose title shows the text, -1 when none. */
    private static int position(ListView list, String title) {
        // Each row is built fresh from the adapter, so items are found whether or not they are
        // laid out. A missing adapter gives -1. The first row whose texts contain the title wins,
        // even if it merely contains it inside a longer title.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (textOf(row).contains(title)) {
                return i;
            }
        }
        return -1;
    }

    /** The texts a view and its children show. */
    private static String textOf(View v) {
        // Each TextView adds its text and a newline, then children are added depth-first. The
        // newline keeps texts from neighbouring views from joining into false matches.
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            out.append(textOf(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate and bind a new row on every call. Clicks on
        // that row run the listeners bound in getView, but it is not the row shown on screen.
        return list.getAdapter().getView(i, null, list);
    }

    /** Whether the AudioPlayer in the named field of a screen (or adapter) is playing. */
    private static boolean playing(Object owner, String field) {
        cn.dorreza.library.views.controls.AudioPlayer p = ReflectionHelpers.getField(owner, field);
        // Returns false when the field holds no AudioPlayer or its inner player is not created
        // yet.
        return p != null && p.player != null && p.player.isPlaying();
    }

    /** The texts a list shows once laid out. */
    private static String shown(View list) {
        // 50 ms of main-looper time lets pending layout and posted updates run before texts are
        // read.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        return textOf(list);
    }

    /** The shown row of a RecyclerView whose texts include the given one. */
    private static View rowView(android.support.v7.widget.RecyclerView rv, String text) {
        shown(rv);
        // Unlike position(), this searches only laid-out children, which the tall screen keeps
        // complete.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (textOf(rv.getChildAt(i)).contains(text)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The shown row of a ListView whose texts include the given one. */
    private static View listRow(ListView list, String text) {
        shown(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static AudioBook local(String url) {
        for (AudioBook b : AudioBookDao.getInstance(FFApp.getInstance()).queryAll()) {
            // Matches on the first audio path. Returning null when no row matches is how the tests
            // show that a local recording was deleted.
            if (b.getAudioUrlList().get(0).equals(url)) {
                return b;
            }
        }
        return null;
    }

    private void signIn(String fid) {
        // Signs in without the login screen by storing a token the server's store issues for that
        // user, along with the user's fid.
        FFApp.getInstance().getDqcPrefs().setToken(server.store().issueToken(server.store().user(fid)));
        FFApp.getInstance().getDqcPrefs().setFid(fid);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start, resume and visible, so it has already
        // begun loading when this returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Presses the confirm button of the dialog on top. */
    private static void confirm() {
        // Takes the most recently shown dialog, so call this right after the press that opens it.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_confirm).performClick();
    }

    private static void sleep(long ms) {
        // The condition is never true, so the wait lasts its full ms. Real time passes, so the
        // microphone source keeps delivering samples.
        Host.waitFor(() -> false, ms);
    }

    /** The bytes of a file path or URL, or null when there are none. */
    static byte[] read(String src) {
        try {
            // A leading "/" means a local file. Any other string is opened as a URL.
            InputStream in = src.startsWith("/") ? new FileInputStream(src) : new URL(src).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // An empty source and any failure both give null. The MediaInfoProvider treats either
            // as unreadable.
            return out.size() == 0 ? null : out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Play length of an MP3 (MPEG 1/2/2.5 layer III frames), 0 when it holds no frames. */
    static int mp3Millis(byte[] b) {
        int i = 0;
        double ms = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            // Skips an ID3v2 tag: a 10-byte header plus a size spread over 7 bits of each of bytes
            // 6–9. For example, bytes 0,0,2,1 give 2<<7|1 = 257, so frames start at 267.
            i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        while (i + 4 <= b.length) {
            // Reads the next four bytes as one big-endian frame header.
            int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
            int ver = (h >>> 19) & 3, rate = (h >>> 12) & 15, freq = (h >>> 10) & 3;
            // Stops at anything that is not a Layer III frame: a missing 11-bit sync, a reserved
            // version, another layer, a free or invalid bitrate, or a reserved sample rate. A
            // trailing tag or garbage therefore ends the count.
            if ((h >>> 21) != 0x7ff || ver == 1 || ((h >>> 17) & 3) != 1 || rate == 0 || rate == 15 || freq == 3) {
                break;
            }
            // The index is ver*3+freq. Version 3 (MPEG-1) with freq 0 gives index 9, which is
            // 44100. The zero entries belong to version 1, which was rejected above.
            int hz = new int[]{11025, 12000, 8000, 0, 0, 0, 22050, 24000, 16000, 44100, 48000, 32000}[ver * 3 + freq];
            // MPEG-1 uses the first bitrate table, and MPEG-2 and 2.5 use the second. For example,
            // MPEG-1 with rate 9 gives 128 kbps.
            int kbps = (ver == 3 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                    : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160})[rate];
            int samples = ver == 3 ? 1152 : 576;
            // Frame length in bytes plus the padding bit. For example, MPEG-1 at 128 kbps and
            // 44100 Hz gives 144*128000/44100 = 417 by integer division, or 418 with padding.
            i += samples / 8 * kbps * 1000 / hz + ((h >>> 9) & 1);
            // Each frame adds its own play time. For example, 1152 samples at 44100 Hz add about
            // 26.12 ms, so a one-second file holds about 38 frames.
            ms += samples * 1000.0 / hz;
        }
        // Truncates the summed milliseconds, so a file without valid frames gives 0.
        return (int) ms;
    }
}
