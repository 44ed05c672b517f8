/*
 * Starts the app through SplashActivity against a Backend serving config.json and home.json, then
 * builds MainActivity from the intent the splash starts. splashToMain is the shared driver: it
 * waits for a MainActivity intent and checks that the splash finishes once one appears. The tests
 * cover a new config, which is stored together with its version; a non-JSON reply, after which the
 * splash asks again with the version cleared; and a reply without a config, which leaves the
 * cached config.onez in use.
 */
package onez.kuaiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import onez.Backend;
import onez.common.Onez;
import onez.widget.Footer;
import onez.widget.OnezPage;

/** App, then SplashActivity (config from the backend, cached in config.onez), then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * An inline data URI, used as both icons of each nav entry.
     */
    private static final String ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgAQMAAABJtOi3AAAABlBMVEUAAACZmZl+9SADAAAAAXRSTlMAQObYZgAAAERJREFUeF6lzDERwDAMQ9FvnQePhhAogVIohVCsRRBlzRoNb9DpBGdeREyjYbJNlek0jxsvUHgowVTCUEHrh0/74oYjC+YxBLO72zKbAAAAAElFTkSuQmCC";
    /**
     * Two line pages, home and me. The number of footer cells and which page shows first both
     * follow from this list.
     */
    private static final String NAV = "{\"nav\":["
            + "{\"name\":\"首页\",\"pagetoken\":\"home\",\"action\":\"home\",\"pagetype\":\"line\",\"icon1\":\"" + ICON + "\",\"icon2\":\"" + ICON + "\"},"
            + "{\"name\":\"我的\",\"pagetoken\":\"me\",\"action\":\"me\",\"pagetype\":\"line\",\"icon1\":\"" + ICON + "\",\"icon2\":\"" + ICON + "\"}]}";
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        backend.put("home.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"欢迎\"}]}");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Quotes nav as a JSON string, so the reply's config is a string that holds the nav JSON,
     * followed by a sibling onez_version field. JSONObject.quote escapes "/" as "\/", and the
     * replace undoes that for the data URIs. For example, config(NAV, "7") inside the caller gives
     * {"config":"<nav>","onez_version":"7","muid":"0"}.
     */
    private static String config(String nav, String version) {
        return JSONObject.quote(nav).replace("\\/", "/") + ",\"onez_version\":\"" + version + "\"";
    }

    /** Runs the splash until it starts the main screen; null when it never does. */
    private static Intent splashToMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] main = new Intent[1];
        // The lambda writes into a one-element array because a captured local must be effectively
        // final. Other activities the splash starts are consumed and ignored.
        Backend.until(() -> {
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) main[0] = next;
            return main[0] != null;
        });
        // Checked only when a main intent came, so a null return lets a test assert that none did.
        if (main[0] != null) assertTrue("the splash finishes", splash.isFinishing());
        return main[0];
    }

    @Test
    public void splashOpensMainScreenWithOneFooterCellPerEntryAndTheFirstPage() throws Exception {
        backend.put("config.json", "{\"config\":" + config(NAV, "7") + ",\"muid\":\"0\"}");
        Intent intent = splashToMain();
        assertNotNull("the splash opened no main screen", intent);
        // The config's version is kept in the preferences, and a later config request sends it as
        // onez_version.
        assertEquals("7", Onez.mSharedPreferences.getString("onez_version", ""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        OnezPage home = (OnezPage) Footer.pages.get("home");
        assertTrue("the first page loads", Backend.until(() -> home.record != null));
        assertEquals(View.VISIBLE, home.getVisibility());
        // Only the first nav page is shown; the second one exists but is GONE.
        assertEquals(View.GONE, Footer.pages.get("me").getVisibility());
        GridView cells = main.findViewById(onez.app.R.id.footer);
        // One footer cell per nav entry, so two.
        assertEquals(2, cells.getAdapter().getCount());
        assertTrue(texts(home).contains("欢迎"));

        // Back once warns; the second press would end the process.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The toast is a fixed prompt followed by the app name.
        assertEquals("再按一次退出" + Onez.appname, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configReplyThatIsNotJsonAsksAgainWithTheVersionCleared() throws Exception {
        // A version 5 left by an earlier start goes with the first config request.
        Onez.editor.putString("onez_version", "5").commit();
        backend.put("config.json", "<html>busy</html>");
        // An HTML body is no config, so the splash never opens the main screen.
        assertEquals(null, splashToMain());
        assertTrue(backend.requests("action=config").get(0).contains("onez_version=5&"));
        assertTrue(Backend.until(() -> backend.requests("action=config").size() >= 2));
        // After the bad reply, the next request sends onez_version empty instead of the cached 5.
        assertTrue(backend.requests("action=config").get(1).contains("onez_version=&"));
    }

    @Test
    public void replyWithoutConfigKeepsTheCachedConfig() throws Exception {
        // A cached config.onez holding the full NAV, with version 3, stands for an earlier
        // successful start.
        Onez.WriteOver("config.onez", NAV.getBytes("UTF-8"));
        Onez.editor.putString("onez_version", "3").commit();
        // This reply has a muid but no config key.
        backend.put("config.json", "{\"muid\":\"12\"}");
        assertNotNull(splashToMain());
        // The cached file and the version stay as they were, while muid still sets the uid.
        assertEquals(NAV, Onez.ReadOver("config.onez"));
        assertEquals("3", Onez.mSharedPreferences.getString("onez_version", ""));
        assertEquals("12", Onez.uid);
        // A second nav entry is present, so Onez.config came from the cached file.
        assertFalse(Onez.config.getJSONArray("nav").isNull(1));
    }

    /**
     * Joins the text of every TextView, depth first, one per line. Unlike Launcher's walk, it also
     * takes hidden and empty views.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
