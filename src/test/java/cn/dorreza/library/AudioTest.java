package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import cn.dorreza.library.database.AudioBookDao;
import cn.dorreza.library.model.AudioBook;
import server.BackendServer;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio stories and recording (jobs G4 J1-J16). A tall screen shows whole lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AudioTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
        // The microphone: a 440 Hz tone, delivered in real time like AudioRecord.read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long t;

            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) {
                    a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (t++) / 44100.0));
                }
                try {
                    Thread.sleep(n * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                return n;
            }
        });
        // The media hosts the app names (*.example) are reached through the stand-in.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost() != null && uri.getHost().endsWith(".example")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) {
            }
        });
        // MediaPlayer: a source plays for the length of the MP3 it names; an unreadable one fails.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String src = ReflectionHelpers.getField(ds, "dataSource");
            byte[] mp3 = read(src);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(mp3 == null ? 1000 : mp3Millis(mp3), 0);
            if (mp3 == null && (src.startsWith("http") || src.startsWith("/"))) {
                info.scheduleErrorAtOffset(0, 1, 0);
            }
            return info;
        });
    }

    // ---- J1, J2: record, save, publish ----

    @Test
    public void recordAStoryForABook() throws Exception {
        AudioBook book = record(1200);
        assertEquals("9787500000372", book.getAudioBookISBN());
        assertEquals("小熊的月亮船", book.getAudioTitle());
        long ms = mp3Millis(read(book.getAudioUrlList().get(0)));
        assertTrue("mp3 " + ms + " ms, recorded " + book.getAudioTime() + " s", ms >= 1000 && Math.abs(ms - book.getAudioTime() * 1000) < 1000);
    }

    @Test
    public void recordingTooShortIsRefusedAndRetakeStartsOver() {
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, bookIntent()).setup().get();
        a.findViewById(R.id.btn_record_start).performClick();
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
        assertTrue("retake file holds " + ms + " ms", ms >= 900 && ms < 2000);
    }

    @Test
    public void saveARecordingLocally() throws Exception {
        AudioBook book = record(1500);
        SaveRecordActivity save = open(SaveRecordActivity.class, new Intent().putExtra("audiobook", book));
        ((EditText) save.findViewById(R.id.book_record_title)).setText("");
        save.findViewById(R.id.right_btn).performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(save.isFinishing());
        ((EditText) save.findViewById(R.id.book_record_title)).setText("睡前的月亮船");
        save.findViewById(R.id.right_btn).performClick();
        Intent next = shadowOf(save).getNextStartedActivity();
        assertEquals(MyAudioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("TabIndex", 0));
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
        assertEquals("10000001", row.get("FancyId").getAsString());
        String served = "http://media.example/" + row.getAsJsonArray("AudioList").get(0).getAsString();
        assertEquals(new File(book.getAudioUrlList().get(0)).length(), read(served).length);
    }


    // ---- J3, J4: my recordings, playing one ----

    @Test
    public void manageMyPublishedRecordings() {
        signIn("10000001");
        JsonObject old = new JsonObject();
        old.addProperty("FancyId", "10000001");
        old.addProperty("BookISBN", "9787500000747");
        old.addProperty("Title", "要删掉的录音");
        old.add("AudioList", new com.google.gson.JsonArray());
        server.store().insert("taletelings", old);
        MyAudioActivity a = open(MyAudioActivity.class, new Intent());
        final ListView list = listOf(a.firstTabView);
        assertTrue(Host.waitFor(() -> position(list, "要删掉的录音") >= 0, 5000));
        assertTrue(position(list, "妈妈讲月亮船") >= 0);
        row(list, position(list, "要删掉的录音")).findViewById(R.id.tv_delete_publish_record).performClick();
        confirm();
        assertTrue(Host.waitFor(() -> "删除已发布录音成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(-1, position(list, "要删掉的录音"));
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
        assertEquals(1, rows);
        a = open(MyAudioActivity.class, new Intent().putExtra("TabIndex", 1));
        local = listOf(a.secondTabView);
        row(local, position(local, "改过名的月亮船")).findViewById(R.id.tv_publish_record).performClick();
        assertTrue(Host.waitFor(() -> "上传录音成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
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
        list.performItemClick(row(list, at), at + list.getHeaderViewsCount(), at);
        RecordAudioPlayActivity a = (RecordAudioPlayActivity) Host.next(1000);
        assertEquals("妈妈讲月亮船", text(a, R.id.tv_audio_title));
        assertEquals("00:02", text(a, R.id.tv_audio_total_time));
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_share_img).getVisibility());
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "player"));
        a.findViewById(R.id.audio_play_img).performClick();
        assertFalse(playing(a, "player"));
        a.findViewById(R.id.audio_play_img).performClick();
        assertTrue(playing(a, "player"));
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(playing(a, "player"));
        a.findViewById(R.id.audio_play_img).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "player"));
    }


    // ---- J5, J6: a book's read-aloud recordings, one user's recording ----

    private static Intent bookAudioIntent() {
        return new Intent().putExtra("isbn", "9787500000372").putExtra("book_name", "小熊的月亮船")
                .putExtra("official_audio_url", "http://v.bookclub.example/api/media/guide-1.mp3")
                .putExtra("book_img_url", "http://image.media.example/book-1.png");
    }

    @Test
    public void browseAndLikeABooksRecordings() {
        AudioActivity guest = open(AudioActivity.class, bookAudioIntent());
        final android.support.v7.widget.RecyclerView rv = guest.findViewById(R.id.rv_audio);
        assertTrue(Host.waitFor(() -> shown(rv).contains("月亮船的晚安故事"), 5000));
        rowView(rv, "爸爸讲小熊的月亮船").findViewById(R.id.rl_like_audio).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        signIn("10000001");
        AudioActivity a = open(AudioActivity.class, bookAudioIntent());
        final android.support.v7.widget.RecyclerView list = a.findViewById(R.id.rv_audio);
        assertTrue(Host.waitFor(() -> shown(list).contains("妈妈讲月亮船"), 5000));
        assertTrue(textOf(rowView(list, "妈妈讲月亮船")).matches("(?s).*第\\d+名.*"));
        String before = ((TextView) rowView(list, "爸爸讲小熊的月亮船").findViewById(R.id.tv_like_audio)).getText().toString();
        rowView(list, "爸爸讲小熊的月亮船").findViewById(R.id.rl_like_audio).performClick();
        assertTrue(Host.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(String.valueOf(Integer.parseInt(before) + 1),
                ((TextView) rowView(list, "爸爸讲小熊的月亮船").findViewById(R.id.tv_like_audio)).getText().toString());
        assertTrue(server.store().find("taletelings", "SysNo", 2).getAsJsonArray("Likes").toString().contains("10000001"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_new_audio_rank).performClick();
        assertTrue(Host.waitFor(() -> shown(list).indexOf("爸爸讲小熊的月亮船") < shown(list).indexOf("月亮船的晚安故事"), 5000));
    }

    @Test
    public void listenToOneUsersRecording() {
        AudioActivity list = open(AudioActivity.class, bookAudioIntent());
        final android.support.v7.widget.RecyclerView rv = list.findViewById(R.id.rv_audio);
        assertTrue(Host.waitFor(() -> shown(rv).contains("月亮船的晚安故事"), 5000));
        final int plays = server.store().find("taletelings", "SysNo", 1).get("PlayCount").getAsInt();
        rowView(rv, "月亮船的晚安故事").findViewById(R.id.rl_audio_content).performClick();
        AudioPopActivity a = (AudioPopActivity) Host.next(1000);
        assertTrue(Host.waitFor(() -> server.store().find("taletelings", "SysNo", 1).get("PlayCount").getAsInt() == plays + 1, 5000));
        assertEquals("星星老师", text(a, R.id.tv_audio_user_name));
        a.findViewById(R.id.audio_play_img).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("00:03", text(a, R.id.tv_audio_total_time));
        assertTrue(playing(a, "audioPlayer"));
        a.findViewById(R.id.audio_play_img).performClick();
        assertFalse(playing(a, "audioPlayer"));
        a.findViewById(R.id.audio_play_img).performClick();
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(playing(a, "audioPlayer"));
        a.findViewById(R.id.audio_play_img).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(playing(a, "audioPlayer"));
    }

    // ---- helpers ----

    private static Intent bookIntent() {
        return new Intent().putExtra("isbn", "9787500000372").putExtra("name", "小熊的月亮船")
                .putExtra("picurl", "http://image.media.example/book-1.png");
    }

    /** Records for about ms on RecordActivity and returns what it hands to SaveRecordActivity. */
    private static AudioBook record(long ms) {
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, bookIntent()).setup().get();
        a.findViewById(R.id.btn_record_start).performClick();
        sleep(ms);
        a.findViewById(R.id.btn_record_start).performClick();
        a.findViewById(R.id.btn_record_complete).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SaveRecordActivity.class.getName(), next.getComponent().getClassName());
        return (AudioBook) next.getSerializableExtra("audiobook");
    }

    private static ListView listOf(View tab) {
        return ((cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView)
                tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** Row of the item whose title shows the text, -1 when none. */
    private static int position(ListView list, String title) {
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
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            out.append(textOf(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Whether the AudioPlayer in the named field of a screen (or adapter) is playing. */
    private static boolean playing(Object owner, String field) {
        cn.dorreza.library.views.controls.AudioPlayer p = ReflectionHelpers.getField(owner, field);
        return p != null && p.player != null && p.player.isPlaying();
    }

    /** The texts a list shows once laid out. */
    private static String shown(View list) {
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        return textOf(list);
    }

    /** The shown row of a RecyclerView whose texts include the given one. */
    private static View rowView(android.support.v7.widget.RecyclerView rv, String text) {
        shown(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (textOf(rv.getChildAt(i)).contains(text)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static AudioBook local(String url) {
        for (AudioBook b : AudioBookDao.getInstance(FFApp.getInstance()).queryAll()) {
            if (b.getAudioUrlList().get(0).equals(url)) {
                return b;
            }
        }
        return null;
    }

    private void signIn(String fid) {
        FFApp.getInstance().getDqcPrefs().setToken(server.store().issueToken(server.store().user(fid)));
        FFApp.getInstance().getDqcPrefs().setFid(fid);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Presses the confirm button of the dialog on top. */
    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_confirm).performClick();
    }

    private static void sleep(long ms) {
        Host.waitFor(() -> false, ms);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The bytes of a file path or URL, or null when there are none. */
    static byte[] read(String src) {
        try {
            InputStream in = src.startsWith("/") ? new FileInputStream(src) : new URL(src).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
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
            i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        while (i + 4 <= b.length) {
            int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
            int ver = (h >>> 19) & 3, rate = (h >>> 12) & 15, freq = (h >>> 10) & 3;
            if ((h >>> 21) != 0x7ff || ver == 1 || ((h >>> 17) & 3) != 1 || rate == 0 || rate == 15 || freq == 3) {
                break;
            }
            int hz = new int[]{11025, 12000, 8000, 0, 0, 0, 22050, 24000, 16000, 44100, 48000, 32000}[ver * 3 + freq];
            int kbps = (ver == 3 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                    : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160})[rate];
            int samples = ver == 3 ? 1152 : 576;
            i += samples / 8 * kbps * 1000 / hz + ((h >>> 9) & 1);
            ms += samples * 1000.0 / hz;
        }
        return (int) ms;
    }
}
