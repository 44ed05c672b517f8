/*
 * Fires a "share" event from a bare activity and unpacks the chooser intent it starts. The chooser
 * wraps an ACTION_SEND intent whose subject is the event's title; its text must carry both the
 * content and the url.
 */
package onez.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import onez.widget.OnezPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "share" event opens the share chooser with the row's title, text and url. */
@RunWith(RobolectricTestRunner.class)
public class SHARETest {

    @Test
    public void shareOpensTheChooserWithTitleAndUrl() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OnezPage.Event(host, new JSONObject("{\"token\":\"share\",\"title\":\"好文\",\"content\":\"快来看\","
                + "\"url\":\"http://example.org/a?id=1\"}"));
        // The chooser is started from the host, but Robolectric records it on the application
        // shadow.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("好文", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only containment is checked, so the way content and url are joined can change freely.
        assertTrue(text, text.contains("快来看") && text.contains("http://example.org/a?id=1"));
    }
}
