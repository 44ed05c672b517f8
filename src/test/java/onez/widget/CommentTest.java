/*
 * Exercises the two comment forms on a PageActivity built for a "line" page. One is the footer
 * form that a page reply's "comment" object adds; the other is BottomForm, reached from a
 * quan_time row's comment button through a popup menu. Each test loads a page from the fake
 * backend, clicks through with Backend.step after every click, and reads toasts and submitted
 * bodies. A last test covers PageIcons' fallback cell for an unknown icon type.
 */
package onez.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import onez.Backend;
import onez.activity.PageActivity;
import onez.app.R;
import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The comment forms, Comment (a page reply's "comment") and BottomForm (a quan_time row's 评论). */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    private Backend b;
    private PageActivity act;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // The page header reads its colours from Onez.config.
        Onez.config = new JSONObject("{\"info\":{\"header_bgcolor\":\"#2b90d9\",\"header_color\":\"#ffffff\"}}");
        // Starts signed out, so the first click on the form can be refused.
        Onez.uid = "";
    }

    @After
    public void tearDown() {
        // The activity exists only once open() has run, hence the null check.
        if (act != null) act.finish();
        b.stop();
    }

    private OnezPage open(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("pagetype", "line");
        act = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        OnezPage page = act.findViewById(R.id.page);
        // record is filled once the backend reply is parsed; the form is built from that reply.
        assertTrue(Backend.until(() -> page.record != null));
        return page;
    }

    private static void click(View v) {
        v.performClick();
        // The step lets any work the click queued run before the test asserts.
        Backend.step();
    }

    @Test
    public void commentFormRefusesEmptyFieldsAndSendsSubjectAndContent() throws Exception {
        b.put("article.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"文章\"}],"
                + "\"comment\":{\"token\":\"post\",\"action\":\"submit-comment&id=5\",\"is_subject\":\"1\"}}");
        b.put("submit-comment.json", "{\"tip\":\"评论成功\"}");
        OnezPage page = open("article");
        View form = page.findViewById(R.id.footerBox);
        View boxA = form.findViewById(R.id.boxA), boxB = form.findViewById(R.id.boxB);
        EditText subject = form.findViewById(R.id.subject), content = form.findViewById(R.id.content);
        View send = form.findViewById(R.id.sendbtn);

        // With Onez.uid empty the click does nothing visible.
        click(boxA); // no one signed in: the form stays closed
        assertEquals(View.GONE, boxB.getVisibility());
        Onez.uid = "7";
        click(boxA);
        assertEquals(View.VISIBLE, boxB.getVisibility());
        assertEquals(View.GONE, boxA.getVisibility());

        content.setText("Nice post");
        click(send);
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        // The text must stay so the user can fix the subject without retyping.
        assertEquals("a refused send keeps the text", "Nice post", content.getText().toString());
        subject.setText("Good");
        content.setText("   ");
        click(send);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // Both refusals happen before any request, so nothing is submitted.
        assertTrue(b.submitted().isEmpty());

        content.setText("Nice post & more");
        click(send);
        assertTrue(Backend.until(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast())));
        List<String> sent = b.submitted();
        assertEquals(1, sent.size());
        // is_subject "1" puts the subject before the content, and both follow the action's own
        // query.
        assertTrue(sent.get(0), sent.get(0).startsWith("action=submit-comment&id=5&subject=Good&content=Nice post & more&udid="));
        assertEquals("the form closes and clears", View.VISIBLE, boxA.getVisibility());
        assertEquals(View.GONE, boxB.getVisibility());
        assertEquals("", subject.getText().toString());
    }

    @Test
    public void bottomFormRefusesBlankTextAndSendsTheComment() throws Exception {
        b.put("quan.json", "{\"record\":[{\"type\":\"quan_time\",\"time\":\"刚刚\",\"action\":\"quan&id=3\"}]}");
        b.put("submit-quan.json", "{\"comment\":\"我: 好文\"}");
        OnezPage page = open("quan");
        View row = page.linearLayout.getChildAt(0);
        click(row.findViewById(R.id.btn_quan_ping));
        // The comment button opens a popup menu, and its btn2 opens the form as a second popup.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(menu.getContentView().findViewById(R.id.btn2));
        PopupWindow form = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(form != menu && form.isShowing());
        EditText msg = form.getContentView().findViewById(R.id.msg);
        View send = form.getContentView().findViewById(R.id.sendbtn);

        msg.setText("  ");
        click(send);
        // Whitespace-only text counts as blank.
        assertTrue("blank text sends nothing and keeps the form", form.isShowing());
        assertTrue(b.requests("submit-quan").isEmpty());

        msg.setText("好文");
        click(send);
        assertTrue(!form.isShowing());
        TextView comment = row.findViewById(R.id.comment);
        // The reply's "comment" text appears in the row asynchronously.
        assertTrue(Backend.until(() -> comment.getVisibility() == View.VISIBLE));
        assertEquals("我: 好文", comment.getText().toString());
        assertTrue(b.submitted().get(0), b.submitted().get(0).startsWith("action=submit-quan&id=3&type=comment&text=好文&udid="));
    }

    @Test
    public void anIconOfNoKnownTypeGetsACellThatSendsItsItem() throws Exception {
        List<Object> sent = new ArrayList<Object>();
        JSONArray items = new JSONArray("[{\"token\":\"x\"}]");
        PageIcons icons = new PageIcons(RuntimeEnvironment.getApplication());
        // The Handler collects each message's obj, so a cell click can be checked without a page.
        click(icons.new ListAdapter(icons.getContext(), items, new Handler(m -> sent.add(m.obj))).getView(0, null, null));
        // The cell sends the very JSON object it was built from, not a copy.
        assertEquals(items.get(0), sent.get(0));
    }
}
