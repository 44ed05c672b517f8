/*
 * Checks that rows in a "line" page open VideoActivity2 with their `url` in two cases: a "video"
 * row, and a "linetext" row whose token is "playvideo". The test builds an OnezPage in a bare
 * host, loads the "videos" reply from a local Backend and clicks each row. It then reads the
 * intent each click started. Finally it starts the player from the second intent and checks that
 * its VideoView is given that url and started. An error callback must finish the player. The
 * backend is stopped in `finally` so a failed assertion still releases it.
 */
package onez.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import onez.Backend;
import onez.app.R;
import onez.common.Onez;
import onez.widget.OnezPage;

/** "video" rows and "playvideo" taps open VideoActivity2, which plays the url and closes on an error. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivity2Test {

    @Test
    public void videoRowsOpenThePlayerWhichPlaysTheUrl() throws Exception {
        Backend b = new Backend();
        try {
            // An empty config, set before the page is built.
            Onez.config = new JSONObject();
            // The reply has one row of each kind, each with a distinct url, so the intents can be
            // told apart.
            b.put("videos.json", "{\"record\":["
                    + "{\"type\":\"video\",\"pic\":\"\",\"link\":\"1\",\"url\":\"http://v.test/a.mp4\"},"
                    + "{\"type\":\"linetext\",\"value\":\"第二集\",\"token\":\"playvideo\",\"url\":\"http://v.test/b.mp4\"}]}");
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            OnezPage page = new OnezPage(host);
            host.setContentView(page);
            // Loads action "videos" with page type "line". The "hidden" argument is passed as the
            // test's other callers pass it.
            page.init(host, OnezPage.GetPageType("line"), "hidden", "videos");
            // The rows are added after the reply arrives, so clicks wait for both to exist.
            assertTrue(Backend.until(() -> page.linearLayout.getChildCount() == 2));
            LinearLayout rows = page.linearLayout;

            rows.getChildAt(0).performClick();
            // A Backend.step comes after each click, before the started intent is read.
            Backend.step();
            Intent first = shadowOf(host).getNextStartedActivity();
            assertEquals(VideoActivity2.class.getName(), first.getComponent().getClassName());
            assertEquals("http://v.test/a.mp4", first.getStringExtra("url"));

            rows.getChildAt(1).performClick();
            Backend.step();
            Intent second = shadowOf(host).getNextStartedActivity();
            assertEquals(VideoActivity2.class.getName(), second.getComponent().getClassName());
            assertEquals("http://v.test/b.mp4", second.getStringExtra("url"));

            // Builds the player from the intent the "playvideo" row started, so it sees that row's
            // url.
            VideoActivity2 player = Robolectric.buildActivity(VideoActivity2.class, second).setup().get();
            ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
            assertEquals("http://v.test/b.mp4", video.getVideoURIString());
            assertEquals("it plays at once", ShadowVideoView.START, video.getCurrentVideoState());
            assertFalse(player.isFinishing());
            // Fires the view's error listener directly with error code 1. The null player argument
            // means the listener must not need it.
            video.getOnErrorListener().onError(null, 1, 0);
            assertTrue("a playback error closes the player", player.isFinishing());
        } finally {
            // Stops the backend even when an assertion above fails.
            b.stop();
        }
    }
}
