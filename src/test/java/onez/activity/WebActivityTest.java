/*
 * Tests WebActivity: it loads the intent's url into its Web view, shows the subject as title, and
 * exposes a JS bridge named "win". The helper `js` calls bridge methods reflectively, as a page
 * script would. It also asserts that each called method carries @JavascriptInterface. The main
 * test walks the bridge through setRight, ready, event and close. It checks that close has no
 * effect while the view is on an outside host, and does finish the activity once the view is back
 * on the backend's host. An intent without a url must finish at once.
 */
package onez.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import onez.Backend;
import onez.app.R;
import onez.common.Onez;
import onez.widget.Web;

/** WebActivity and its JS bridge "win". */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Fresh for each test, and the loaded url is built from its address.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // An empty config before each activity is built.
        Onez.config = new JSONObject();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Calls a bridge method as a page's script would: only methods marked @JavascriptInterface are reachable. */
    private static void js(Object bridge, String name, String... args) throws Exception {
        // Takes the first declared method whose name and parameter count match. Overloads of other
        // arities are skipped.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            // Fails if the matched method lacks @JavascriptInterface, since a real page couldn't
            // call it.
            assertTrue(name + " is not exposed to script", m.isAnnotationPresent(JavascriptInterface.class));
            m.setAccessible(true);
            // The cast passes the strings as the argument list instead of as one array argument.
            m.invoke(bridge, (Object[]) args);
            return;
        }
        // Reached when no method has that name and arity.
        throw new AssertionError("the bridge has no " + name);
    }

    @Test
    public void loadsItsUrlAndTheBridgeSetsTheRightButtonRunsEventsAndCloses() throws Exception {
        String url = backend.url() + "/index.php";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", url).putExtra("subject", "帮助");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        Web view = web.findViewById(R.id.web);
        // The view must have loaded exactly the intent's url.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals("帮助", ((TextView) web.findViewById(R.id.title)).getText().toString());

        // The bridge object is fetched from the view under the name "win".
        Object win = shadowOf(view).getJavascriptInterface("win");
        js(win, "setRight", "{\"type\":\"text\",\"subject\":\"保存\",\"token\":\"ok\"}");
        js(win, "ready", "新标题");
        // The header changes are checked only after a Backend.step.
        Backend.step();
        LinearLayout right = web.findViewById(R.id.headerRight);
        assertEquals(1, right.getChildCount());
        assertEquals("保存", ((TextView) right.findViewById(R.id.btn)).getText().toString());
        assertEquals("新标题", ((TextView) web.findViewById(R.id.title)).getText().toString());

        // A "page" event through the bridge must start PageActivity with the event's action,
        // without finishing the web page.
        js(win, "event", "{\"token\":\"page\",\"action\":\"detail\",\"pagetype\":\"list\"}");
        Backend.step();
        Intent page = shadowOf(web).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("detail", page.getStringExtra("action"));
        assertFalse(web.isFinishing());

        // Moves the view to another host. From there `close` must be ignored.
        view.loadUrl("http://elsewhere.example/page.html"); // a link followed to an outside page
        js(win, "close");
        Backend.step();
        assertFalse("an outside page can't use the bridge", web.isFinishing());
        // Back on the backend's host, the same `close` call now finishes the activity.
        view.loadUrl(backend.url() + "/more.html");
        js(win, "close");
        Backend.step();
        assertTrue("close finishes the page", web.isFinishing());
    }

    @Test
    public void withoutUrlItFinishesAtOnce() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)).setup().get();
        // A missing url finishes during setup.
        assertTrue(web.isFinishing());
    }
}
