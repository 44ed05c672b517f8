package onez.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import onez.Backend;
import onez.activity.PageActivity;
import onez.api.Loading;
import onez.api.URL;
import onez.app.R;
import onez.common.Onez;

/** The widgets the pages use: Header, Menu, Switch, Loading, URL links (Toolbar: no page uses it; IcoButton: plain setters). */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Backend b;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // header_bgcolor #336699 is expected back from the header background as the opaque colour
        // 0xFF336699.
        Onez.config = new JSONObject("{\"info\":{\"header_bgcolor\":\"#336699\",\"header_color\":\"#000000\"}}");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    private OnezPage open(String action, String reply) throws Exception {
        b.put(action + ".json", reply);
        OnezPage page = new OnezPage(host);
        host.setContentView(page);
        page.init(host, OnezPage.GetPageType("line"), "标题", action);
        assertTrue(Backend.until(() -> page.record != null));
        Backend.step();
        return page;
    }

    private String nextAction() {
        // getNextStartedActivity returns null when nothing was started, so the getComponent call
        // fails the test in that case.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("action");
    }

    /** Colours from config "info" (black title drawn white); the reply's left/right buttons fire their events; a reload replaces them. */
    @Test
    public void headerButtonsFireTheirEvents() throws Exception {
        // left is a back button; right opens post as a page, and its new 1 is what the test
        // expects to show the dot on the right button.
        OnezPage page = open("me", "{\"record\":[],\"left\":{\"type\":\"back\",\"subject\":\"返回\",\"token\":\"back\"},"
                + "\"right\":{\"subject\":\"发布\",\"token\":\"page\",\"action\":\"post\",\"new\":\"1\"}}");
        assertEquals(0xFF336699, ((ColorDrawable) page.findViewById(R.id.header).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) page.findViewById(R.id.title)).getCurrentTextColor());

        LinearLayout left = page.findViewById(R.id.headerLeft), right = page.findViewById(R.id.headerRight);
        assertEquals(View.VISIBLE, right.findViewById(R.id.dot).getVisibility());
        right.findViewById(R.id.btn).performClick();
        Backend.step();
        assertEquals("post", nextAction());

        List<Integer> back = new ArrayList<>();
        // Replaces the page's handler with one that only records message codes, so the back tap
        // can be checked without closing anything.
        page.pageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                back.add(msg.what);
            }
        };
        assertEquals("返回", ((TextView) left.findViewById(R.id.btn)).getText().toString());
        left.findViewById(R.id.btn).performClick();
        Backend.step();
        assertEquals("back closes the page", List.of(1), back);

        // After the refresh's second request for page 1, each side must hold one button, not the
        // old one plus the new one.
        page.loadData(OnezPage.REFRESH);
        assertTrue(Backend.until(() -> b.requests("action=me&page=1").size() == 2));
        for (int i = 0; i < 5; i++) Backend.step();
        assertEquals("a reload replaces the buttons", 1, right.getChildCount());
        assertEquals(1, left.getChildCount());
    }

    /** A "menu" event shows one row per entry with dividers between; a tap closes it and fires the row's event. */
    @Test
    public void menuRowFiresItsEvent() throws Exception {
        // Two entries: one with a tip event and one that opens report as a page.
        OnezPage.Event(host, new JSONObject("{\"token\":\"menu\",\"menus\":[{\"name\":\"分享\",\"token\":\"tip\",\"tip\":\"好\"},"
                + "{\"name\":\"举报\",\"token\":\"page\",\"action\":\"report\"}]}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ViewGroup rows = (ViewGroup) shadowOf(dialog).getView();
        // Rows and dividers alternate, so the second entry is at index 2.
        assertEquals("row, divider, row", 3, rows.getChildCount());
        assertEquals("举报", ((TextView) rows.getChildAt(2)).getText().toString());
        rows.getChildAt(2).performClick();
        Backend.step();
        assertFalse(dialog.isShowing());
        assertEquals("report", nextAction());
    }

    /** A switch row toggles its value on each tap and sends it to submit-<submit>; without "submit" it sends nothing. */
    @Test
    public void switchTogglesAndSendsItsValue() throws Exception {
        OnezPage page = open("settings", "{\"record\":[{\"type\":\"switch\",\"label\":\"推送\",\"key\":\"push\",\"value\":\"1\",\"submit\":\"notify\"},"
                + "{\"type\":\"switch\",\"label\":\"静音\",\"key\":\"mute\",\"value\":\"0\"}]}");
        Switch push = (Switch) page.linearLayout.getChildAt(0).findViewById(R.id.switch_btn);
        Switch mute = (Switch) page.linearLayout.getChildAt(1).findViewById(R.id.switch_btn);
        // Value 1 shows the checked drawable and 0 shows the normal one.
        assertEquals("1", push.getValue());
        assertEquals(R.drawable.checkbox_checked, shadowOf(push.getDrawable()).getCreatedFromResId());

        push.performClick();
        assertEquals("0", push.getValue());
        assertEquals(R.drawable.checkbox_normal, shadowOf(push.getDrawable()).getCreatedFromResId());
        // Each toggle sends action=submit-notify with the switch's key and its new value.
        assertTrue(Backend.until(() -> !b.requests("action=submit-notify&key=push&value=0&").isEmpty()));
        push.performClick();
        assertTrue(Backend.until(() -> !b.requests("action=submit-notify&key=push&value=1&").isEmpty()));

        // mute has no submit: the tap changes its value to 1, but five steps later no request with
        // key=mute may exist.
        mute.performClick();
        assertEquals("1", mute.getValue());
        for (int i = 0; i < 5; i++) Backend.step();
        assertTrue(b.requests("key=mute").isEmpty());
    }

    /** Loading: a "post" tap shows it until the reply; one box at a time; text() and hide() are no-ops once hidden. */
    @Test
    public void loadingShowsUntilTheReply() throws Exception {
        b.put("like.json", "{\"tip\":\"已赞\"}");
        OnezPage page = open("feed", "{\"record\":[]}");
        // A post event for like is handled through clickHandler, and the Loading box shows at once
        // with its default text.
        page.clickHandler.dispatchMessage(page.clickHandler.obtainMessage(0, new JSONObject("{\"token\":\"post\",\"action\":\"like\"}")));
        TextView shown = page.findViewById(R.id.text);
        assertEquals("加载中,请稍候...", shown.getText().toString());
        // pic belongs to the Loading box, so the lookup returns null once the like reply removes
        // the box.
        assertTrue(Backend.until(() -> page.findViewById(R.id.pic) == null));

        FrameLayout box = new FrameLayout(host);
        LayoutInflater inflater = LayoutInflater.from(host);
        // Loading is driven by static calls, so text and hide act on the box most recently shown,
        // here the one in box.
        Loading.show(box, inflater, "一");
        Loading.show(box, inflater, "二");
        assertEquals("a second show replaces the first", 1, box.getChildCount());
        Loading.text("正在上传...50%");
        assertEquals("正在上传...50%", ((TextView) box.findViewById(R.id.text)).getText().toString());
        Loading.hide();
        assertEquals(0, box.getChildCount());
        // Called after hide, text and hide must not throw.
        Loading.text("x");
        Loading.hide();
    }

    /** onez:// links in a row's html become events ("__" is "/"); with the page's handler or straight to OnezPage.Event; http links do nothing. */
    @Test
    public void onezLinksInTextBecomeEvents() throws Exception {
        // The quotes are escaped twice, once for Java and once for the JSON string; key=value
        // pairs are separated by /, so detail__7 arrives as detail/7.
        String link = "<a href=\\\"onez://token=page/action=detail__7\\\">详情</a>";
        OnezPage page = open("article", "{\"record\":[{\"type\":\"info\",\"label\":\"说明\",\"value\":\"见" + link + "\"},"
                + "{\"type\":\"text\",\"text\":\"<a href=\\\"http://x.test/\\\">外链</a>" + link + "\"}]}");
        TextView info = page.linearLayout.getChildAt(0).findViewById(R.id.value);
        TextView text = page.linearLayout.getChildAt(1).findViewById(R.id.content);

        // The info row's value holds one link, so it has one URL span.
        URL[] spans = ((Spanned) info.getText()).getSpans(0, info.length(), URL.class);
        assertEquals(1, spans.length);
        spans[0].onClick(info);
        Backend.step();
        assertEquals("detail/7", nextAction());

        spans = ((Spanned) text.getText()).getSpans(0, text.length(), URL.class);
        // The test takes span 0 as the http link and span 1 as the onez link.
        assertEquals(2, spans.length);
        spans[0].onClick(text);
        Backend.step();
        assertNull("an http link opens nothing", shadowOf(host).getNextStartedActivity());
        spans[1].onClick(text);
        assertEquals("detail/7", nextAction());
    }
}
