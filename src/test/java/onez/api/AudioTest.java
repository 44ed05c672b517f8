package onez.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import onez.app.R;
import onez.common.Onez;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** Voice takes with their seconds, and the play toggle of a voice bubble. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final List<Message> got = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            got.add(Message.obtain(m));
        }
    };

    private static int takes() {
        String[] names = new File(Onez.DataPath).list((d, n) -> n.startsWith("audio") && n.endsWith(".amr"));
        return names == null ? 0 : names.length;
    }

    /** Audio's recorder or player of the moment. */
    private static Object current(String field) throws Exception {
        java.lang.reflect.Field f = Audio.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Records for the given time on the app's clock, stops with OK and gives the reply. */
    private JSONObject take(long millis) throws Exception {
        got.clear();
        int before = takes();
        Audio.record(handler);
        // The recorder starts on its own thread: wait for it in real time, the app's clock standing still.
        for (int i = 0; i < 200 && takes() == before; i++) Thread.sleep(50);
        Thread.sleep(300);
        for (long t = 0; t < millis; t += 500) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Audio.stop(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(1, got.get(0).what);
        return (JSONObject) got.get(0).obj;
    }

    /** Each take reports its own whole seconds; stop ends the counter, so a take right after doesn't count double. */
    @Test
    public void twoTakesReportTheirOwnSeconds() throws Exception {
        JSONObject first = take(3500);
        assertEquals(3, first.getInt("sec"));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        MediaRecorder firstRecorder = (MediaRecorder) current("audioRecord");

        JSONObject second = take(2500);
        assertEquals("the next take releases the last recorder", ShadowMediaRecorder.STATE_RELEASED, shadowOf(firstRecorder).getState());
        assertEquals(2, second.getInt("sec"));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        File one = (File) first.get("file"), two = (File) second.get("file");
        assertNotEquals(one, two);
        assertEquals(new File(Onez.DataPath).getCanonicalFile(), two.getParentFile().getCanonicalFile());
        assertTrue(two.exists());
    }

    /** A stop before the recorder has started cancels the take: reply 0, no file left, and the next take records. */
    @Test
    public void stopBeforeTheRecorderStartsCancelsTheTake() throws Exception {
        int before = takes();
        synchronized (Audio.class) { // holds the recorder's start until the stop has run
            Audio.record(handler);
            Audio.stop(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(0, got.get(0).what);
        Thread.sleep(500);
        assertEquals(before, takes());
        assertEquals(3, take(3500).getInt("sec"));
    }

    private static JSONObject bubble(String msgid, String url) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return new JSONObject().put("msgid", msgid).put("url", url);
    }

    private static int restingIcon(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** A tap plays a bubble; tapping another switches to it; a second tap on the playing one stops it. */
    @Test
    public void secondTapOnPlayingBubbleStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject mine = bubble("1", "http://127.0.0.1/mine.amr");
        JSONObject theirs = bubble("2", "http://127.0.0.1/theirs.amr");
        View a = new View(app), b = new View(app);

        Audio.play(a, true, mine);
        assertTrue(a.getBackground() instanceof AnimationDrawable);

        MediaPlayer first = (MediaPlayer) current("mediaPlayer");
        Audio.play(b, false, theirs);
        assertEquals(R.drawable.a3, restingIcon(a));
        assertEquals("a stopped player is released", ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(b.getBackground() instanceof AnimationDrawable);

        Audio.play(b, false, theirs);
        assertEquals(R.drawable.b3, restingIcon(b));

        Audio.play(b, false, theirs);
        assertTrue(b.getBackground() instanceof AnimationDrawable);
        Audio.stop();
    }
}
