/*
 * Checks the search flow: a "search" event from any activity starts SearchActivity, which carries
 * the event's value and hint into its input. A search then starts PageActivity with an action
 * built as "search" + xxx + "&value=" + the url-encoded text. A search fires from the button or
 * from the keyboard's search key, and not from other editor actions.
 */
package onez.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import onez.app.R;
import onez.widget.OnezPage;

/** A "search" event opens SearchActivity; a search opens the page of action "search"+xxx+"&value="+text. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void searchEventOpensTheFieldAndASearchOpensItsPage() throws Exception {
        // A bare Activity is enough as the host, since only the intent it starts is checked.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // `xxx` is appended to "search" unchanged, `value` prefills the field and `hint` becomes
        // its hint.
        OnezPage.Event(host, new JSONObject("{\"token\":\"search\",\"xxx\":\"&type=shop\",\"value\":\"鞋\",\"hint\":\"搜索商品\"}"));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());

        // Starts SearchActivity from the very intent the event produced, so the extras it reads
        // are the event's.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        EditText input = search.findViewById(R.id.input);
        assertEquals("鞋", input.getText().toString());
        assertEquals("搜索商品", input.getHint().toString());

        // Exercises encoding: the space becomes "+", "&" becomes "%26", and each Chinese character
        // becomes its UTF-8 percent bytes.
        input.setText("红 鞋&1");
        search.findViewById(R.id.btn).performClick();
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("the text is url-encoded", "search&type=shop&value=%E7%BA%A2+%E9%9E%8B%261", page.getStringExtra("action"));

        input.setText("书");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // IME_ACTION_DONE must start nothing.
        assertNull("only the keyboard's search key searches", shadowOf(search).getNextStartedActivity());
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("search&type=shop&value=%E4%B9%A6", shadowOf(search).getNextStartedActivity().getStringExtra("action"));
    }
}
