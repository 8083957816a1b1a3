package cn.dorreza.library;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.dorreza.library.model.AudioBook;

import com.drabeto.borrow.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Before
    public void setUp() {
        Host.pointAtStandIn();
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
    }

    @Test
    public void recordAStoryForABook() throws Exception {
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, new Intent()
                .putExtra("isbn", "9787500000372").putExtra("name", "小熊的月亮船")).setup().get();
        a.findViewById(R.id.btn_record_start).performClick();
        Host.waitFor(() -> false, 1500);
        a.findViewById(R.id.btn_record_start).performClick();
        a.findViewById(R.id.btn_record_complete).performClick();
        Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        AudioBook book = (AudioBook) next.getSerializableExtra("audiobook");
        File mp3 = new File(book.getAudioUrlList().get(0));
        System.out.println("mp3 " + mp3 + " " + mp3.length() + " time " + book.getAudioTime());
        assertTrue(mp3.length() > 1000);
    }
}
