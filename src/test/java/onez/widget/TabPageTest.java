/*
 * Robolectric tests for a footer entry that holds tabs. setUp registers replies for hot, latest
 * and me, then starts MainActivity through FooterTest.start with two entries; the first holds two
 * tabs. Footer.pages and OnezPage.pages are static maps keyed by action, and the tests reach the
 * TabPage and each tab's OnezPage through them. The autoupdate test clears both maps before
 * building a second MainActivity, so the lookups return that screen's pages.
 */
package onez.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import onez.Backend;
import onez.app.R;
import onez.common.Onez;
import onez.kuaiyi.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A nav entry with "tabs" becomes a TabPage, one pager page per tab. */
@RunWith(RobolectricTestRunner.class)
public class TabPageTest {
    private Backend b;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        Onez.uid = "";
        b.put("hot.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"热门内容\"}]}");
        // num 2 in latest's reply is the count the badge test expects on the second tab and on the
        // footer entry.
        b.put("latest.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"最新内容\",\"num\":\"2\"}]}");
        b.put("me.json", "{\"record\":[]}");
        // The fourth argument to entry starts with a comma, so it is added inside the entry's JSON
        // after its other fields.
        main = FooterTest.start(
                FooterTest.entry("资讯", "news", "", ",\"tabs\":[{\"name\":\"热门\",\"action\":\"hot\"},{\"name\":\"最新\",\"action\":\"latest\"}]"),
                FooterTest.entry("我的", "me", "me", ""));
    }

    @After
    public void tearDown() {
        // The activity is finished before the backend is stopped.
        main.finish();
        b.stop();
    }

    private static View tabCell(GridView tabs, int i) {
        // Builds a fresh cell from the grid's adapter, so each call shows the adapter's current
        // state rather than a view kept from earlier.
        return tabs.getAdapter().getView(i, null, tabs);
    }

    @Test
    public void tabTapShowsItsPageAndMarksIt() throws Exception {
        TabPage news = (TabPage) Footer.pages.get("news");
        assertEquals(View.VISIBLE, news.getVisibility());
        GridView tabs = news.findViewById(R.id.tab);
        ViewPager pager = news.findViewById(R.id.onezPageBox);
        // latest's page exists before its tab is shown, but its reply is awaited only after the
        // tap.
        OnezPage latest = OnezPage.pages.get("latest");
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // line marks the selected tab; at start only tab 0 has it.
        assertEquals(View.VISIBLE, tabCell(tabs, 0).findViewById(R.id.line).getVisibility());

        // A null view is enough; the call reaches the grid's item click listener for position 1.
        tabs.performItemClick(null, 1, 1);
        Backend.step();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, tabCell(tabs, 0).findViewById(R.id.line).getVisibility());
        assertEquals(View.VISIBLE, tabCell(tabs, 1).findViewById(R.id.line).getVisibility());
        assertTrue(Backend.until(() -> latest.record != null));
        assertEquals("最新内容", ((TextView) latest.linearLayout.getChildAt(0).findViewById(R.id.subject)).getText().toString());
    }

    /** A tab page's "num" shows on its tab and adds up into the footer entry's badge (TabPage branch of Footer.numUpdate). */
    @Test
    public void tabPageNumShowsOnTheTabAndTheFooterEntry() throws Exception {
        TabPage news = (TabPage) Footer.pages.get("news");
        GridView tabs = news.findViewById(R.id.tab);
        GridView footer = main.findViewById(R.id.footer);
        // The wait covers latest's reply arriving; hot's reply has no num, so tab 0's dot must
        // stay hidden.
        assertTrue(Backend.until(() -> news.newMsgNum == 2));
        TextView tabDot = tabCell(tabs, 1).findViewById(R.id.dot);
        assertEquals(View.VISIBLE, tabDot.getVisibility());
        assertEquals("2", tabDot.getText().toString());
        assertEquals(View.GONE, tabCell(tabs, 0).findViewById(R.id.dot).getVisibility());
        // Footer cell 0 is the news entry, and its badge shows the total of its tabs' nums, here 0
        // + 2.
        TextView footerDot = footer.getAdapter().getView(0, null, footer).findViewById(R.id.dot);
        assertEquals("2", footerDot.getText().toString());
        assertEquals(View.VISIBLE, footerDot.getVisibility());
    }

    /** A tab's page whose reply holds autoupdate reloads every five seconds until the main screen is destroyed. */
    @Test
    public void tabPageAutoupdateStopsWithTheMainScreen() throws Exception {
        // The first screen's hot page must finish loading before its reply changes, so only the
        // second screen gets the autoupdate reply.
        OnezPage old = OnezPage.pages.get("hot");
        assertTrue(Backend.until(() -> old.record != null));
        b.put("hot.json", "{\"record\":[],\"autoupdate\":1}");
        Footer.pages.clear();
        OnezPage.pages.clear();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        OnezPage hot = OnezPage.pages.get("hot");
        assertTrue(Backend.until(() -> hot.record != null));
        // The count includes the first screen's requests, so the checks below are relative to it.
        int asked = b.requests("action=hot&").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Backend.until(() -> b.requests("action=hot&").size() == asked + 1));
        // Destroying the new screen must stop its tab's timer: ten more seconds and ten steps
        // leave the count at asked + 1.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 10; i++) Backend.step();
        assertEquals("no reload after the main screen is gone", asked + 1, b.requests("action=hot&").size());
    }
}
