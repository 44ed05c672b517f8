/*
 * Drives PageActivity against the local Backend, which serves each action's JSON file. open builds
 * an activity through setup and waits until its OnezPage has a record. The tests then check
 * rendered rows, long-press menus and the parent/child result cycle. roundTrip runs that cycle
 * once without a choice and once with one.
 */
package onez.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import onez.Backend;
import onez.app.R;
import onez.common.Onez;
import onez.widget.OnezPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** PageActivity shows the page its extras name and takes child pages' results. */
@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {
    private Backend b;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // Replaces any config left by an earlier test with just the header colours.
        Onez.config = new JSONObject("{\"info\":{\"header_bgcolor\":\"#2b90d9\",\"header_color\":\"#ffffff\"}}");
    }

    @After
    public void tearDown() {
        b.stop();
    }

    private static PageActivity open(Intent intent) {
        PageActivity act = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        OnezPage page = act.findViewById(R.id.page);
        // Steps for up to 10 s for the load to fill record; a load that never arrives fails here.
        assertTrue(Backend.until(() -> page.record != null));
        return act;
    }

    private static Intent extras(String action, String pagetype) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("pagetype", pagetype);
        return intent;
    }

    @Test
    public void showsThePageOfItsExtras() throws Exception {
        b.put("detail.json", "{\"title\":\"详情\",\"record\":[{\"type\":\"title\",\"subject\":\"一\"},{\"type\":\"title\",\"subject\":\"二\"}]}");
        PageActivity act = open(extras("detail", "list"));
        OnezPage page = act.findViewById(R.id.page);
        assertEquals(OnezPage.PAGE_LIST, page.pagetype);
        // A list page asks for page 1 of its action.
        assertFalse(b.requests("action=detail&page=1").isEmpty());
        // The adapter can fill after record is set, so its count is awaited as well.
        assertTrue(Backend.until(() -> page.adapter.getCount() == 2));
        // getView with a null convertView builds row 1 afresh, so its subject can be read without
        // the list having laid it out.
        assertEquals("二", ((TextView) page.adapter.getView(1, null, (ViewGroup) page.listbox.getRefreshableView()).findViewById(R.id.subject)).getText().toString());
        act.finish();
    }

    /** A long press on a row with "menus" opens its context menu, whose item runs; a row with "long" gets its own Menu. */
    @Test
    public void longPressOpensTheRowsMenus() throws Exception {
        // Row 0 carries a menus object with one post item; row 1 carries a long list instead.
        b.put("mine.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"帖子\",\"menus\":{\"title\":\"管理\","
                + "\"items\":[{\"name\":\"删除\",\"token\":\"post\",\"action\":\"del&id=3\"}]}},"
                + "{\"type\":\"title\",\"subject\":\"草稿\",\"long\":[{\"name\":\"编辑\"}]}]}");
        PageActivity act = open(extras("mine", "list"));
        ListView list = (ListView) ((OnezPage) act.findViewById(R.id.page)).listbox.getRefreshableView();
        assertTrue(Backend.until(() -> list.getChildCount() == 2));

        // performLongClick returns true only when a listener handled the press.
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        // The trailing & in the awaited uri stops id=3 from matching a longer id such as 30.
        assertTrue("the item's post runs", Backend.until(() -> !b.requests("action=del&id=3&").isEmpty()));

        assertTrue(list.getChildAt(1).performLongClick());
        // Only checks that a different dialog appeared, not what it holds.
        assertNotSame("its own Menu shows", menu, ShadowDialog.getLatestDialog());
        act.finish();
    }

    /**
     * A row with token "page" opens a child PageActivity for a result, remembering the row's position;
     * the child's "callback" row sets result 153 with its items, which the parent merges into that row
     * and shows (an info_pic row reloads its picture). A child closed without a choice changes nothing.
     */
    @Test
    public void childResultUpdatesTheParentsRow() throws Exception {
        // Both pictures are served by the same backend, so their fetches show up in requests.
        String oldPic = b.url() + "/old.png", newPic = b.url() + "/new.png";
        b.put("parent.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"资料\"},{\"type\":\"info_pic\",\"label\":\"头像\",\"pic\":\"" + oldPic
                + "\",\"token\":\"page\",\"action\":\"child\",\"pagetype\":\"line\"}]}");
        b.put("child.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"选这张\",\"token\":\"callback\","
                + "\"items\":[{\"key\":\"pic\",\"value\":\"" + newPic + "\"}]}]}");
        PageActivity parent = open(extras("parent", "line"));
        OnezPage page = parent.findViewById(R.id.page);

        // First without choosing, so the row must keep oldPic.
        roundTrip(parent, page, false);
        assertEquals(oldPic, page.record.getJSONObject(1).getString("pic"));

        roundTrip(parent, page, true);
        assertEquals(newPic, page.record.getJSONObject(1).getString("pic"));
        // position records index 1, the row that opened the child.
        assertEquals(1, page.record.getJSONObject(1).getInt("position"));
        assertTrue("the row reloads its picture", Backend.until(() -> !b.requests("/new.png").isEmpty()));
        parent.finish();
    }

    private static void roundTrip(PageActivity parent, OnezPage page, boolean choose) {
        // Clicks the picture inside row 1, the row with token page. The start is only recorded, so
        // it is read back below.
        page.linearLayout.getChildAt(1).findViewById(R.id.pic).performClick();
        Backend.step();
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(153, started.requestCode);
        assertEquals(PageActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("child", started.intent.getStringExtra("action"));
        assertEquals("line", started.intent.getStringExtra("pagetype"));

        // The recorded intent is launched by hand as the child.
        PageActivity child = open(started.intent);
        if (choose) ((OnezPage) child.findViewById(R.id.page)).linearLayout.getChildAt(0).performClick();
        Backend.step();
        child.finish();
        // The child's result code and intent are passed to the parent by hand; Robolectric leaves
        // that delivery to the test.
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Gives the parent time to merge the result and start any picture reload.
        Backend.step();
    }
}
