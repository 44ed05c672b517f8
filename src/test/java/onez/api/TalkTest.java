package onez.api;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Talk's emote text, on an EditText rendered as Comment and BottomForm render theirs. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {

    /** Known "[name]"s become pictures over their own text; an unknown one stays as typed, with what follows. */
    @Test
    public void rendersKnownEmotesAndKeepsUnknownNames() {
        EditText msg = new EditText(RuntimeEnvironment.getApplication());
        msg.setText("hi[emoji_3]there[nosuch]rest");
        Talk.HtmlText(msg, 16, true);

        Spanned text = msg.getText();
        assertEquals("hi[emoji_3]there[nosuch]rest", text.toString());
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals("[emoji_3]", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }

    /** Back deletes a whole emote before the cursor, nothing at the start, and without a selection the last character. */
    @Test
    public void backDeletesWholeEmoteOrLastCharacter() {
        EditText msg = new EditText(RuntimeEnvironment.getApplication());
        msg.setText("ab[emoji_3]");
        Talk.HtmlText(msg, 16, true);
        Talk.HtmlDel(msg);
        assertEquals("ab", msg.getText().toString());
        Talk.HtmlDel(msg);
        assertEquals("a", msg.getText().toString());
        msg.setSelection(0);
        Talk.HtmlDel(msg);
        assertEquals("nothing before the cursor, nothing deleted", "a", msg.getText().toString());

        TextView plain = new TextView(RuntimeEnvironment.getApplication());
        plain.setText("xy[emoji_3]abc", TextView.BufferType.EDITABLE);
        assertEquals(-1, plain.getSelectionStart());
        Talk.HtmlDel(plain);
        assertEquals("xy[emoji_3]ab", plain.getText().toString());
        assertEquals(1, ((Spanned) plain.getText()).getSpans(0, plain.length(), ImageSpan.class).length);
    }
}
