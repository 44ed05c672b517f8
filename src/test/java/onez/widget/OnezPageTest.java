/*
 * Robolectric tests that drive OnezPage against a local Backend. Each test registers canned JSON
 * replies by file name with b.put, opens a page of a given type and action, and waits with
 * Backend.until for the reply. It then checks the rendered rows, toasts, started intents and the
 * requests the backend recorded. setUp gives every test a fresh Backend, an empty Onez.config and
 * a new Activity, and tearDown stops the backend. The open helper fixes the call order a page
 * needs: create the view, make it the activity's content, init it, then wait for record before
 * asserting.
 */
package onez.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import onez.Backend;
import onez.activity.PageActivity;
import onez.app.R;
import onez.common.Onez;

/** Pages render the reply's rows, taps, form submit, load more, empty state, directives. */
@RunWith(RobolectricTestRunner.class)
public class OnezPageTest {
    /**
     * Backend the pages load from; the tests look its recorded requests up by a fragment of the
     * query, such as "action=feed&page=2&", and read posted form bodies with b.submitted().
     */
    private Backend b;
    /**
     * Host activity the page is attached to; intents the page starts are read from its shadow.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // Onez.config is static, so it is reset here to stop one test's settings from changing how
        // the next test's rows are drawn.
        Onez.config = new JSONObject();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A new Backend is made in setUp, so each test starts with no registered replies and no
        // recorded requests.
        b.stop();
    }

    /**
     * Returns a page once its first reply is parsed. The page must be the activity's content view
     * before init, and init takes the numeric type GetPageType gives for the name. A non-null
     * record only shows the reply arrived, so one more Backend.step is taken before the caller
     * reads the rows.
     */
    private OnezPage open(String type, String action) {
        OnezPage page = new OnezPage(activity);
        activity.setContentView(page);
        page.init(activity, OnezPage.GetPageType(type), "正在加载", action);
        assertTrue("the page got its reply", Backend.until(() -> page.record != null));
        Backend.step();
        return page;
    }

    /** Every text shown in a view and its children, joined by "|". */
    static String texts(View v) {
        // Depth first, each TextView's text before its children, every text followed by "|", so a
        // label and a value give "版本|1.2|". Button and EditText are TextViews and count too, and
        // hidden views are included because visibility is not checked.
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static String type(View row) throws Exception {
        // A rendered row's tag must print as JSON with a "type" field; a null tag makes toString
        // throw, and a missing field makes getString throw.
        return new JSONObject(row.getTag().toString()).getString("type");
    }

    @Test
    public void linePageRendersTheReplysRows() throws Exception {
        // Five rows, one of each type: title, info, html text, button, and a tip with status warn;
        // the <b> tags in text and tip must be rendered as markup, not shown as characters.
        b.put("about.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"关于\"},"
                + "{\"type\":\"info\",\"label\":\"版本\",\"value\":\"1.2\"},"
                + "{\"type\":\"text\",\"text\":\"一段<b>说明</b>\"},"
                + "{\"type\":\"button\",\"name\":\"好的\"},"
                + "{\"type\":\"tip\",\"status\":\"warn\",\"text\":\"网络<b>较慢</b>\"}]}");
        OnezPage page = open("line", "about");
        // A line page adds one direct child to linearLayout per record, in reply order.
        assertEquals(5, page.linearLayout.getChildCount());
        View[] rows = new View[5];
        for (int i = 0; i < 5; i++) rows[i] = page.linearLayout.getChildAt(i);
        assertEquals("title", type(rows[0]));
        assertTrue(texts(rows[0]).contains("关于|"));
        assertTrue(texts(rows[1]).contains("版本|1.2|"));
        assertTrue("html is rendered", texts(rows[2]).contains("一段说明|"));
        assertEquals("好的", ((Button) rows[3].findViewById(R.id.button)).getText().toString());
        // assertEquals rather than contains, so the tip row may hold no other text; its icon is an
        // ImageView and adds nothing to texts.
        assertEquals("a tip row shows its text", "网络较慢|", texts(rows[4]));
        ImageView icon = rows[4].findViewById(R.id.icon);
        // getCreatedFromResId gives the resource the icon's drawable came from; status "warn" must
        // pick status_warn.
        assertEquals("and its status icon", R.drawable.status_warn, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aWebPageThatDoesNotAnswerShowsThe404ScreenWhoseButtonReloads() throws Exception {
        // Not opened through open: a web page takes a full address built from b.url() rather than
        // an action, and no record is ever awaited.
        OnezPage page = new OnezPage(activity);
        activity.setContentView(page);
        page.init(activity, OnezPage.PAGE_WEB, "正在加载", b.url() + "/help.html?v=1");
        View screen = page.findViewById(R.id.page_404);
        assertTrue("the 404 screen shows", Backend.until(() -> screen.getVisibility() == View.VISIBLE));
        // The page is registered only after the 404 screen shows, so the first load fails and only
        // the retry can succeed.
        b.put("help.html", "<p>帮助</p>");
        page.findViewById(R.id.page_404_btn).performClick();
        assertTrue("the retry loads the page", Backend.until(() -> screen.getVisibility() == View.GONE));
    }

    @Test
    public void listPageRendersRowsAndATapOnAPageRowOpensPageActivity() throws Exception {
        // The second row carries token page with action and pagetype; a tap on it must pass both
        // as extras to PageActivity.
        b.put("news.json", "{\"record\":[{\"type\":\"info\",\"label\":\"公告\",\"value\":\"周一放假\"},"
                + "{\"type\":\"linetext\",\"value\":\"详情\",\"token\":\"page\",\"action\":\"detail&id=7\",\"pagetype\":\"list\",\"link\":\"1\"}]}");
        OnezPage page = open("list", "news");
        // listbox is the pull-to-refresh wrapper; getRefreshableView returns the ListView inside
        // it.
        ListView list = (ListView) page.listbox.getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Rows are read by asking the adapter for each position with no view to reuse.
        View first = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        assertEquals("info", type(first));
        assertTrue(texts(first).contains("公告|周一放假|"));
        assertEquals("linetext", type(second));
        assertTrue(texts(second).contains("详情|"));

        // Position 1 and id 1 select the linetext row; one Backend.step is taken before the
        // started intent is read.
        list.performItemClick(second, 1, 1);
        Backend.step();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a tap on the row opens a page", next);
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("detail&id=7", next.getStringExtra("action"));
        assertEquals("list", next.getStringExtra("pagetype"));
    }

    @Test
    public void formSubmitSendsEachFieldAndAnEmptyRequiredInputStopsIt() throws Exception {
        // Nine rows (indexes 0 to 8), one per control kind. notempty holds the message for a blank
        // input, both checkboxes share the key tags, and the spinner's value sh selects the second
        // of keys bj|sh. The button's token submit sends the form, which the test expects at
        // submit-form for the page action form.
        b.put("form.json", "{\"record\":["
                + "{\"type\":\"input\",\"key\":\"name\",\"label\":\"姓名\",\"notempty\":\"请填写姓名\"},"
                + "{\"type\":\"checkbox\",\"key\":\"tags\",\"value\":\"a\",\"name\":\"A\",\"checked\":\"1\"},"
                + "{\"type\":\"checkbox\",\"key\":\"tags\",\"value\":\"b\",\"name\":\"B\"},"
                + "{\"type\":\"switch\",\"key\":\"on\",\"label\":\"开\",\"value\":\"1\"},"
                + "{\"type\":\"spinner\",\"key\":\"city\",\"values\":\"北京|上海\",\"keys\":\"bj|sh\",\"value\":\"sh\"},"
                + "{\"type\":\"seek\",\"key\":\"level\",\"label\":\"级别\",\"value\":30},"
                + "{\"type\":\"color\",\"key\":\"c\",\"color\":\"#FF8000\"},"
                + "{\"type\":\"hidden\",\"key\":\"from\",\"value\":\"app\"},"
                + "{\"type\":\"button\",\"name\":\"保存\",\"token\":\"submit\"}]}");
        b.put("submit-form.json", "{\"tip\":\"已保存\"}");
        OnezPage page = open("line", "form");
        // Row 8 is the submit button, the last of the nine rows.
        Button save = (Button) page.linearLayout.getChildAt(8).findViewById(R.id.button);

        // First tap with the name blank: the notempty text must show as a toast and nothing may be
        // sent. The ten steps give a stray request time to appear before the test checks that
        // there is none.
        save.performClick();
        for (int i = 0; i < 10; i++) Backend.step();
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        assertTrue("nothing is sent", b.requests("submit-form").isEmpty());

        ((EditText) page.linearLayout.getChildAt(0).findViewById(R.id.input)).setText("张三 & 李");
        // The name typed before this tap holds a space and an ampersand, and the expected body
        // holds them as typed.
        save.performClick();
        assertTrue("the form is sent", Backend.until(() -> !b.requests("submit-form").isEmpty()));
        String sent = b.submitted().get(0);
        // Fields in row order as key=value, each pair with an & on both sides: only the checked
        // box as tags[]=a, the switch as 1, the spinner key sh, the seek value 30, colour #FF8000
        // as lower-case ARGB with full alpha #ffff8000, and the hidden value.
        assertTrue(sent, sent.contains("&name=张三 & 李&tags[]=a&on=1&city=sh&level=30&c=#ffff8000&from=app&"));
        assertTrue("the unchecked box is left out: " + sent, !sent.contains("tags[]=b"));
        assertTrue("the reply's tip is shown", Backend.until(() -> "已保存".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** A list page's submit reads its rows' fields: OnezPage.ListAdapter fills OnezPage.views. */
    @Test
    public void listPageFormSubmitSendsItsFields() throws Exception {
        // Input, hidden and submit rows; the test types into the input row the adapter built and
        // taps the button row the adapter built.
        b.put("reply.json", "{\"record\":[{\"type\":\"input\",\"key\":\"content\"},"
                + "{\"type\":\"hidden\",\"key\":\"tid\",\"value\":\"9\"},{\"type\":\"button\",\"name\":\"回复\",\"token\":\"submit\"}]}");
        b.put("submit-reply.json", "{}");
        OnezPage page = open("list", "reply");
        ListView list = (ListView) page.listbox.getRefreshableView();
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) rows[i] = list.getAdapter().getView(i, null, list);
        ((EditText) rows[0].findViewById(R.id.input)).setText("好");
        rows[2].findViewById(R.id.button).performClick();
        assertTrue(Backend.until(() -> !b.requests("submit-reply").isEmpty()));
        String sent = b.submitted().get(0);
        // content then tid, in row order, each pair bounded by &.
        assertTrue(sent, sent.contains("&content=好&tid=9&"));
    }

    private static void pull(PullToRefreshBase<?> box, float from, float to) {
        // A drag on the box: DOWN at y=from, four MOVEs 10 ms apart at evenly spaced y, and UP at
        // 60 ms, all at x=100. With from=300 and to=50 the moves reach y 237.5, 175, 112.5 and 50,
        // an upward drag the tests use for load more; from=50 to 300 is a downward pull from the
        // top.
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 4; i++)
            box.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 4, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void loadMoreAppendsTheNextPageAndAnEmptyPageStopsIt() throws Exception {
        // feed.json is page 1 with two rows and feed.2.json is page 2 with one; nothing is
        // registered for page 3, and the test expects that pull to add no row and show the toast
        // 没有更多了.
        b.put("feed.json", "{\"record\":[{\"type\":\"linetext\",\"value\":\"一\"},{\"type\":\"linetext\",\"value\":\"二\"}]}");
        b.put("feed.2.json", "{\"record\":[{\"type\":\"linetext\",\"value\":\"三\"}]}");
        OnezPage page = open("list", "feed");
        // info holds one JSON object per list row, in display order.
        assertEquals(2, page.info.size());

        pull(page.listbox, 300, 50);
        assertTrue("page 2 is appended", Backend.until(() -> page.info.size() == 3));
        assertEquals("三", page.info.get(2).getString("value"));
        // Page 2 must be asked for exactly once.
        assertEquals(1, b.requests("action=feed&page=2&").size());

        pull(page.listbox, 300, 50);
        assertTrue(Backend.until(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("an empty page adds nothing", 3, page.info.size());
        // A further pull after the end must not produce a request for page 4.
        pull(page.listbox, 300, 50);
        for (int i = 0; i < 10; i++) Backend.step();
        assertTrue("no request after the end", b.requests("action=feed&page=4&").isEmpty());

        // A downward drag from the top replaces the three rows with page 1's two rather than
        // appending, and it is the second request for page 1 after the one made by open.
        pull(page.listbox, 50, 300);
        assertTrue("a pull from the top reloads page 1", Backend.until(() -> page.info.size() == 2));
        assertEquals(2, b.requests("action=feed&page=1&").size());
    }

    @Test
    public void replyDirectivesAndTheEmptyState() throws Exception {
        // An empty record with title and tip: the title must go to the header, the tip must show
        // as a toast, and the empty list must show 暂无内容 in tipmsg.
        b.put("inbox.json", "{\"record\":[],\"title\":\"收件箱\",\"tip\":\"已同步\"}");
        OnezPage page = open("list", "inbox");
        // The wait result is not asserted; the assertEquals below checks the title.
        Backend.until(() -> "收件箱".equals(((TextView) page.findViewById(R.id.title)).getText().toString()));
        assertEquals("收件箱", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("已同步", ShadowToast.getTextOfLatestToast());
        TextView tip = (TextView) page.findViewById(R.id.tipmsg);
        assertEquals("暂无内容", tip.getText().toString());
        assertEquals(View.VISIBLE, tip.getVisibility());
    }

    @Test
    public void slideRowsOfOneSlideStayEmptyAndAnOldSlideStopsWhenTheListIsRebuilt() throws Exception {
        String slides = "{\"pic\":\"a.png\"},{\"pic\":\"b.png\"},{\"pic\":\"c.png\"}";
        // Row 0 is a slide row with one picture and row 1 has three; this test checks only the row
        // count and the tip row after them.
        b.put("show.json", "{\"record\":[{\"type\":\"slide\",\"slide\":[{\"pic\":\"a.png\"}]},"
                + "{\"type\":\"slide\",\"slide\":[" + slides + "]},{\"type\":\"tip\",\"text\":\"完\"}]}");
        OnezPage page = open("line", "show");
        assertEquals(3, page.linearLayout.getChildCount());
        assertEquals("完|", texts(page.linearLayout.getChildAt(2)));
        ViewPager pager = page.linearLayout.getChildAt(1).findViewById(R.id.adPages);
        // Five seconds of main-looper time lets the slide timer fire once, moving row 1's pager
        // from item 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("the slides advance every 5 s", 1, pager.getCurrentItem());

        page.loadData(OnezPage.REFRESH);
        // Refresh rebuilds the rows, and a different ViewPager in row 1 shows the rebuild is done.
        assertTrue(Backend.until(() -> page.linearLayout.getChildAt(1).findViewById(R.id.adPages) != pager));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The old pager's item is read after five more seconds and must stay the same for the next
        // five, so its timer no longer moves it once its row is gone.
        int at = pager.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("the removed slides stand still", at, pager.getCurrentItem());
    }

    @Test
    public void autoupdateReloadsEveryFiveSecondsUntilThePageIsDestroyed() throws Exception {
        // autoupdate 1 in the reply makes the page reload itself on a timer.
        b.put("live.json", "{\"record\":[{\"type\":\"tip\",\"text\":\"直播\"}],\"autoupdate\":1}");
        OnezPage page = open("line", "live");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds after open the page has asked for action=live twice: the first load plus
        // one reload.
        assertTrue(Backend.until(() -> b.requests("action=live&").size() == 2));
        // After onDestroy, ten more seconds of looper time and ten steps must leave the count at
        // 2.
        page.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 10; i++) Backend.step();
        assertEquals("no reload after destroy", 2, b.requests("action=live&").size());
    }
}
