/*
 * Builds MainActivity from an Onez.config holding a "nav" list and checks the footer grid it
 * makes. Each entry gets a page, kept in Footer.pages under its pagetoken. Only the first page
 * loads at start unless an entry sets "preload". Tapping a cell shows its page, hides the others
 * and colours the cell with footer_color2 while the rest keep footer_color1. A "login" entry opens
 * the web login page while Onez.uid is empty.
 */
package onez.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import onez.Backend;
import onez.activity.WebActivity;
import onez.app.R;
import onez.common.Onez;
import onez.kuaiyi.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Footer navigation, one page per "nav" entry, built by MainActivity from Onez.config. */
@RunWith(RobolectricTestRunner.class)
public class FooterTest {
    /**
     * A data-URI PNG used as both the normal and the selected icon of every entry.
     */
    static final String ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * The footer colours: footer_color1 is the unselected text colour and footer_color2 the
     * selected one, as the tap test asserts.
     */
    static final String INFO = "\"info\":{\"header_bgcolor\":\"#2b90d9\",\"header_color\":\"#ffffff\",\"footer_bgcolor\":\"#ffffff\",\"footer_linecolor\":\"#dddddd\",\"footer_color1\":\"#999999\",\"footer_color2\":\"#2b90d9\"}";
    private Backend b;
    private MainActivity main;

    /**
     * "more" is appended raw inside the object, so it must be empty or start with a comma.
     */
    static String entry(String name, String token, String action, String more) {
        return "{\"name\":\"" + name + "\",\"pagetoken\":\"" + token + "\",\"action\":\"" + action + "\",\"pagetype\":\"line\","
                + "\"icon1\":\"" + ICON + "\",\"icon2\":\"" + ICON + "\"" + more + "}";
    }

    /** Sets Onez.config with these nav entries and builds the main screen. */
    static MainActivity start(String... entries) throws Exception {
        // Both page maps are static; without clearing them a previous test's pages would remain.
        Footer.pages.clear();
        OnezPage.pages.clear();
        Onez.config = new JSONObject("{" + INFO + ",\"nav\":[" + String.join(",", entries) + "]}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.step();
        return main;
    }

    static TextView cell(MainActivity main, int i) {
        GridView grid = main.findViewById(R.id.footer);
        // A fresh getView with no recycled view gives a cell that shows the adapter's current
        // state.
        return grid.getAdapter().getView(i, null, grid).findViewById(R.id.text);
    }

    static void tap(MainActivity main, int i) {
        GridView grid = main.findViewById(R.id.footer);
        // performItemClick gets position i and id i; a null view is enough for the click listener.
        grid.performItemClick(null, i, i);
        Backend.step();
    }

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        Onez.uid = "";
        // The "num" of 3 in this reply is what pageReplyNumShowsAsTheEntrysBadge expects on cell
        // 0.
        b.put("home.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"首页\",\"num\":\"3\"}]}");
        b.put("find.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"发现内容\"}]}");
    }

    @After
    public void tearDown() {
        if (main != null) main.finish();
        b.stop();
    }

    /** The pagetoken differs from the action, so a switch by "action" would hide every page. */
    @Test
    public void footerTapShowsThatEntrysPageAndHighlightsIt() throws Exception {
        main = start(entry("首页", "tab_home", "home", ""), entry("发现", "tab_find", "find", ""));
        OnezPage home = (OnezPage) Footer.pages.get("tab_home");
        OnezPage find = (OnezPage) Footer.pages.get("tab_find");
        assertTrue(Backend.until(() -> home.record != null));
        // Without preload, "find" is not requested until its cell is tapped.
        assertTrue("a later entry waits for its tap", b.requests("action=find").isEmpty());

        tap(main, 1);
        assertEquals(View.VISIBLE, find.getVisibility());
        assertEquals(View.GONE, home.getVisibility());
        assertTrue("the tapped page loads", Backend.until(() -> find.record != null));
        assertEquals("发现内容", ((TextView) find.linearLayout.getChildAt(0).findViewById(R.id.subject)).getText().toString());
        assertEquals(Color.parseColor("#2b90d9"), cell(main, 1).getCurrentTextColor());
        assertEquals(Color.parseColor("#999999"), cell(main, 0).getCurrentTextColor());
    }

    /** A row's "num" in a page's reply becomes its footer cell's badge; no "num" shows none. */
    @Test
    public void pageReplyNumShowsAsTheEntrysBadge() throws Exception {
        main = start(entry("首页", "tab_home", "home", ""), entry("发现", "tab_find", "find", ",\"preload\":\"1\""));
        OnezPage find = (OnezPage) Footer.pages.get("tab_find");
        assertTrue("a preload entry loads at once", Backend.until(() -> find.record != null));
        // The home reply carries num "3"; find's reply has no num, so its badge stays hidden.
        assertTrue(Backend.until(() -> "3".equals(dot(0).getText().toString()) && dot(0).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, dot(1).getVisibility());
    }

    private TextView dot(int i) {
        GridView grid = main.findViewById(R.id.footer);
        return grid.getAdapter().getView(i, null, grid).findViewById(R.id.dot);
    }

    /** An entry marked login "1" opens the login page while no one is signed in, and switches once someone is. */
    @Test
    public void loginGatedEntryAsksForLoginUntilSignedIn() throws Exception {
        main = start(entry("首页", "tab_home", "home", ""), entry("我的", "tab_me", "find", ",\"login\":\"1\""));
        OnezPage me = (OnezPage) Footer.pages.get("tab_me");
        tap(main, 1);
        // The login page is started from the activity itself, so its own shadow records it.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(WebActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getStringExtra("url").endsWith("/index.php#login"));
        assertEquals(View.GONE, me.getVisibility());
        // A refused tap leaves the current page, home, on show.
        assertEquals(View.VISIBLE, Footer.pages.get("tab_home").getVisibility());

        Onez.uid = "9";
        tap(main, 1);
        // Once a uid is set the tap switches pages and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, me.getVisibility());
    }
}
