package onez.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.Tencent;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import onez.Backend;
import onez.widget.OnezPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The "qqlogin" event, answered by the QQ stand-in, ends in the backend's qqlogin request. */
@RunWith(RobolectricTestRunner.class)
public class QQTest {
    private Backend b;

    @After
    public void tearDown() {
        UserInfo.nickname = "QQ用户";
        b.stop();
    }

    @Test
    public void qqloginSendsOpenidAndNicknameAndTheReplyFiresItsEvent() throws Exception {
        b = new Backend();
        b.put("qqlogin.json", "{\"success\":\"1\",\"token\":\"tip\",\"tip\":\"欢迎\"}");
        // The '&' and the space would split or break the query if the nickname were sent raw.
        UserInfo.nickname = "Q&Q 用户";  // must reach the backend whole: it is url-encoded
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OnezPage.Event(host, new JSONObject("{\"token\":\"qqlogin\"}"));
        // The toast is the only sign that the reply was handled, so the test waits on it before
        // reading the request log.
        assertTrue(Backend.until(() -> "欢迎".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, b.requests("action=qqlogin").size());
        String uri = b.requests("action=qqlogin").get(0);
        assertTrue(uri, uri.contains("type=verify&openid=" + Tencent.openid + "&"));
        // Takes the text after "&nickname=" (10 characters) up to the next '&' and decodes it. An
        // encoded "Q%26Q+..." comes back whole, while a raw '&' would cut it to "Q".
        assertEquals(uri, "Q&Q 用户", URLDecoder.decode(uri.substring(uri.indexOf("&nickname=") + 10).split("&")[0],
                StandardCharsets.UTF_8));

        // an "error" reply shows its text
        b.put("qqlogin.json", "{\"error\":\"登录失败\"}");
        OnezPage.Event(host, new JSONObject("{\"token\":\"qqlogin\"}"));
        assertTrue(Backend.until(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast())));
        // The request log keeps the first request, so the count grows from 1 to 2.
        assertEquals(2, b.requests("action=qqlogin").size());
    }
}
