/*
 * Drives Onez's event dispatch, boards and remote data loading against a Backend that is created
 * before each test and stopped after it, with Onez.config reset first. A json whose token has an
 * event set with Onez.SetEvent runs that event in place. Any other json leaves as a broadcast, and
 * each OnezPage's private receiver acts on it when the json names that page's action. A userinfo
 * event updates Onez.uid and the preferences, then runs the callbacks set with SetBoard for its
 * method. GetData "remote" requests onez.php on the backend and answers through a Handler message.
 */
package onez.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import onez.Backend;
import onez.widget.OnezPage;

/** Events: SendToPage, the pages' receiver, Board, and the "remote" data form. */
@RunWith(RobolectricTestRunner.class)
public class OnezTest {
    /**
     * Serves each action's reply from the <action>.json put into it and records the request URIs,
     * which the tests count with requests.
     */
    private Backend b;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // Cleared before every test so pages and data calls read an empty config rather than one
        // set earlier.
        Onez.config = new JSONObject();
    }

    @After
    public void tearDown() {
        // Runs even when an assertion fails, so the backend is released either way.
        b.stop();
    }

    /** The event registered for the json's "token" runs; any other json is broadcast to the pages with it in "data". */
    @Test
    public void sendToPageRunsTheRegisteredEventOrBroadcasts() throws Exception {
        List<JSONObject> got = new ArrayList<>();
        // The event only records what it is given, so the assertions can see whether dispatch
        // reached it.
        Onez.SetEvent("ping", (context, json) -> got.add(json));
        JSONObject ping = new JSONObject("{\"token\":\"ping\",\"n\":1}");
        Onez.SendToPage(app, ping);
        // JSONObject has no equals of its own, so this holds only if the event received the very
        // instance that was sent.
        assertEquals(List.of(ping), got);
        // A token with a registered event runs it in place and sends no broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // "nobody" has no event, so this json falls through to a broadcast, and got keeps its
        // single ping.
        Onez.SendToPage(app, new JSONObject("{\"token\":\"nobody\",\"n\":2}"));
        assertEquals(1, got.size());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("onez.kuaiyi.SendToPage", sent.get(0).getAction());
        // The broadcast carries the json as the string extra "data"; reading n=2 back shows it is
        // the second json.
        assertEquals(2, new JSONObject(sent.get(0).getStringExtra("data")).getInt("n"));
    }

    /**
     * Builds a hidden "line" page for the action in a fresh activity and waits until its reply is
     * parsed into record. The reply is one title row whose subject is the action name. A page
     * whose record never arrives fails here rather than in a later assertion.
     */
    private OnezPage pageIn(String action) throws Exception {
        b.put(action + ".json", "{\"record\":[{\"type\":\"title\",\"subject\":\"" + action + "\"}]}");
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        OnezPage page = new OnezPage(act);
        act.setContentView(page);
        page.init(act, OnezPage.GetPageType("line"), "hidden", action);
        assertTrue(Backend.until(() -> page.record != null));
        return page;
    }

    /**
     * A page reloads on "update" and finishes its activity on "close" only when the event names its own action.
     * Android hands a receiver the activity that registered it as onReceive's context, Robolectric its ContextImpl,
     * so the "close" broadcast is handed to each page's receiver as Android would.
     */
    @Test
    public void pagesActOnUpdateAndCloseForTheirOwnActionOnly() throws Exception {
        OnezPage pa = pageIn("pa"), pb = pageIn("pb");
        Activity hostA = (Activity) pa.getContext(), hostB = (Activity) pb.getContext();
        OnezPage.Event(hostA, new JSONObject("{\"token\":\"update\",\"action\":\"pa\"}"));
        // pa's first load was one request for page 1, and the update makes it ask again, giving
        // two.
        assertTrue("pa reloads", Backend.until(() -> b.requests("action=pa&page=1&").size() == 2));
        // These extra steps give pb the time to reload if it reacted to an update for another
        // action, so its count of one carries weight.
        for (int i = 0; i < 5; i++) Backend.step();
        assertEquals("pb doesn't", 1, b.requests("action=pb&page=1&").size());

        // This event is sent from pa's activity but names pb, so it must go out as a broadcast.
        OnezPage.Event(hostA, new JSONObject("{\"token\":\"close\",\"action\":\"pb\"}"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The close is the newest broadcast, and older ones may sit earlier in the list.
        Intent close = sent.get(sent.size() - 1);
        assertEquals("close", new JSONObject(close.getStringExtra("data")).getString("token"));
        // The receiver is private and is read by reflection, so that onReceive can be called with
        // each page's own activity.
        Field f = OnezPage.class.getDeclaredField("mMessageReceiver");
        f.setAccessible(true);
        ((BroadcastReceiver) f.get(pa)).onReceive(hostA, close);
        ((BroadcastReceiver) f.get(pb)).onReceive(hostB, close);
        // Both receivers got the same intent, and only the page whose action is pb finishes its
        // host.
        assertTrue(hostB.isFinishing());
        assertFalse(hostA.isFinishing());
    }

    /** "userinfo" sets the uid and calls every callback set for the "login" board (then "logout"); an unknown board is nothing. */
    @Test
    public void boardCallsEveryCallbackSetForIt() throws Exception {
        List<String> calls = new ArrayList<>();
        // Two callbacks are set under the same board name. Both must run, in the order they were
        // set, and each reads the uid from the event json.
        Onez.SetBoard("login", (context, json) -> calls.add("one:" + Onez.getStr(json, "uid")));
        Onez.SetBoard("login", (context, json) -> calls.add("two:" + Onez.getStr(json, "uid")));
        Onez.SetBoard("logout", (context, json) -> calls.add("out"));
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        // A login userinfo event from a form activity stores uid 42, runs the login board and
        // finishes the form.
        OnezPage.Event(form, new JSONObject("{\"token\":\"userinfo\",\"method\":\"login\",\"uid\":\"42\"}"));
        assertEquals(List.of("one:42", "two:42"), calls);
        assertEquals("42", Onez.uid);
        assertEquals("42", Onez.mSharedPreferences.getString("uid", ""));
        assertTrue(form.isFinishing());

        calls.clear();
        // Logout carries no uid: uid becomes the empty string, and only the logout callback runs.
        OnezPage.Event(Robolectric.buildActivity(Activity.class).setup().get(), new JSONObject("{\"token\":\"userinfo\",\"method\":\"logout\"}"));
        assertEquals(List.of("out"), calls);
        assertEquals("", Onez.uid);
        // No callback is set for this board, so the call must return without throwing, even with a
        // null json.
        Onez.Board("nobody", app, null);
    }

    /** GetData "remote" asks onez.php for the json's action and answers what 4097 with the reply; an empty, "[cache]" or non-JSON body answers nothing. */
    @Test
    public void remoteDataFormAnswersWithTheReply() throws Exception {
        // Four replies are served: a JSON object, an empty body, the literal "[cache]" and an HTML
        // body. Only the first may lead to a message.
        b.put("shop.json", "{\"record\":[{\"type\":\"title\"}]}").put("empty.json", "").put("cached.json", "[cache]").put("bad.json", "<html>");
        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original once
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        // The action already holds "&page=1", and that text ends up in the query as given.
        Onez.GetData("remote", app, new JSONObject("{\"action\":\"shop&page=1\"}"), handler);
        assertTrue(Backend.until(() -> got.size() == 1));
        // The reply arrives with what 4097 and the parsed JSON object as obj.
        assertEquals(4097, got.get(0).what);
        assertEquals("title", ((JSONObject) got.get(0).obj).getJSONArray("record").getJSONObject(0).getString("type"));
        String uri = b.requests("action=shop").get(0);
        // The URI is onez.php with the action, followed by the app version and the udid.
        assertTrue(uri, uri.contains("/onez.php?action=shop&page=1&version=" + Onez.info("version") + "&udid=" + Onez.udid));

        for (String action : new String[] {"empty", "cached", "bad"})
            Onez.GetData("remote", app, new JSONObject("{\"action\":\"" + action + "\"}"), handler);
        // Waits for the three further requests (four in all, with shop), then steps on so that any
        // late answer would still be counted.
        assertTrue(Backend.until(() -> b.requests("action=").size() == 4));
        for (int i = 0; i < 10; i++) Backend.step();
        assertEquals("nothing more answered", 1, got.size());
        // An unknown form name is ignored without throwing.
        Onez.GetData("no-such-form", app, new JSONObject(), handler);
    }
}
