/*
 * Robolectric tests for UI, which loads row templates from the backend's ui reply into the static
 * UIList and builds views from them for record types that use them. setUp clears UIList and
 * Onez.config. Each test calls UI.Init and waits for the card template before opening a page or
 * building a view with UI.get. The second test also checks that the template version is kept in
 * Onez.mSharedPreferences and sent on the next Init.
 */
package onez.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import onez.Backend;
import onez.common.Onez;

/** Server templates (ui.php through UI.Init / UI.ParseList) build the rows of unknown types. */
@RunWith(RobolectricTestRunner.class)
public class UITest {
    private static final String TEMPLATES = "{\"onez_uiversion\":\"3\",\"list\":[{\"key\":\"card\",\"value\":"
            + "{\"token\":\"line\",\"dir\":\"h\",\"height\":\"48\",\"subs\":["
            + "{\"token\":\"text\",\"key\":\"name\",\"value\":\"无名\",\"size\":\"14\",\"lineheight\":\"6\",\"weight\":0.5},"
            + "{\"token\":\"button\",\"key\":\"go\",\"value\":\"看看\",\"weight\":1.5}]}}]}";
    private Backend b;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        Onez.config = new JSONObject();
        UI.UIList.clear();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    private static View find(View v, String text) {
        // Depth-first search for the first TextView, including a Button, whose text equals the
        // given string; returns null when no view matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void serverTemplateWithATextChildRendersTheRowsValue() throws Exception {
        b.put("ui.json", TEMPLATES);
        UI.Init(RuntimeEnvironment.getApplication());
        assertTrue("the template arrives", Backend.until(() -> UI.UIList.containsKey("card")));

        b.put("cards.json", "{\"record\":[{\"type\":\"card\",\"name\":\"张三\"},{\"type\":\"card\",\"name\":\"李四\"},"
                + "{\"type\":\"tip\",\"text\":\"完\"}]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnezPage page = new OnezPage(activity);
        activity.setContentView(page);
        page.init(activity, OnezPage.GetPageType("line"), "hidden", "cards");
        assertTrue(Backend.until(() -> page.record != null));
        View row = page.linearLayout.getChildAt(0);

        TextView name = (TextView) find(row, "张三");
        assertNotNull("the text child shows the row's value", name);
        assertFalse(name instanceof Button);
        // The text's parent is the template root, whose height of 48 is dp and must equal
        // dip2px(48) pixels.
        assertEquals("the template's root keeps its height", Onez.dip2px(activity, 48), ((View) name.getParent()).getLayoutParams().height);
        assertEquals("lineheight is read, not size", Onez.dip2px(activity, 6), name.getLineSpacingExtra(), 0.01f);
        assertEquals("a fractional weight stays", 0.5f, ((LinearLayout.LayoutParams) name.getLayoutParams()).weight, 0.001f);
        View go = find(row, "看看");
        // The row has no go key, so the button keeps the template's value 看看.
        assertTrue("a key missing from the row keeps the default", go instanceof Button);
        assertEquals(1.5f, ((LinearLayout.LayoutParams) go.getLayoutParams()).weight, 0.001f);
        // The second card row has its own views, and the first still shows 张三 after it is built.
        assertNotNull("a second row of the template has its own view and value", find(page.linearLayout.getChildAt(1), "李四"));
        assertNotNull("the first keeps its value", find(row, "张三"));
        assertNotNull("a row of another type follows", find(page.linearLayout.getChildAt(2), "完"));
    }

    @Test
    public void templatesComeBackFromTheCacheAndTheirVersionIsSent() throws Exception {
        b.put("ui.json", TEMPLATES);
        UI.Init(RuntimeEnvironment.getApplication());
        assertTrue(Backend.until(() -> UI.UIList.containsKey("card")));
        // The version from the reply is stored under onez_uiversion.
        assertEquals("3", Onez.mSharedPreferences.getString("onez_uiversion", ""));

        UI.UIList.clear();
        // An empty ui reply after the cache is written; Init must fill UIList from the stored copy
        // before any reply arrives.
        b.put("ui.json", "");
        UI.Init(RuntimeEnvironment.getApplication());
        assertTrue("read from ui.onez at once", UI.UIList.containsKey("card"));
        // The next request carries the saved version as onez_uiversion=3.
        assertTrue(Backend.until(() -> !b.requests("onez_uiversion=3").isEmpty()));
        for (int i = 0; i < 5; i++) Backend.step();
        // The empty JSONObject has no name, so the card built after the empty reply shows the
        // template default 无名.
        assertNotNull("an empty reply keeps them", find(UI.get("card", new JSONObject()), "无名"));
    }
}
