package onez.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import onez.Backend;
import onez.common.Onez;
import onez.kuaiyi.wxapi.WXEntryActivity;
import onez.kuaiyi.wxapi.WXPayEntryActivity;
import onez.widget.OnezPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The "wxlogin" and "wxpay" events, answered by the WeChat stand-in through the wxapi activities. */
@RunWith(RobolectricTestRunner.class)
public class WXTest {
    private Backend b;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The refused-login round sets authErrCode to -4, and later tests would inherit it.
        WXAPIFactory.authErrCode = 0;
        Onez.uid = "";
        b.stop();
    }

    /** The intent WeChat's answer started (the stand-in starts it from the event's context). */
    private Intent answer(String activity) {
        // Also checks which activity class was started, so a wrong handler fails here and not
        // later.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity, started.getComponent().getClassName());
        return started;
    }

    private String decoded(String uri) {
        // Request URIs arrive percent-encoded; decoding lets the checks below compare plain
        // values.
        return URLDecoder.decode(uri, StandardCharsets.UTF_8);
    }

    @Test
    public void wxloginSendsTheCodeAndASuccessReplyLogsIn() throws Exception {
        // A reply whose token is "userinfo" with method "login" is expected to sign in uid 42.
        b.put("wxlogin.json", "{\"success\":\"1\",\"token\":\"userinfo\",\"method\":\"login\",\"uid\":\"42\"}");
        OnezPage.Event(host, new JSONObject("{\"token\":\"wxlogin\",\"appid\":\"wxapp1\",\"state\":\"s\"}"));
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class,
                answer(WXEntryActivity.class.getName())).setup().get();
        // The event's appid is stored statically on WXEntryActivity.
        assertEquals("wxapp1", WXEntryActivity.appid);
        assertTrue(Backend.until(() -> Onez.uid.equals("42")));
        assertEquals(1, b.requests("action=wxlogin").size());
        String req = decoded(b.requests("action=wxlogin").get(0));
        assertTrue(req, req.contains("type=get&code=" + WXAPIFactory.authCode + "&udid=" + Onez.udid));
        assertTrue(wx.isFinishing());

        // an "error" reply shows its text and closes
        b.put("wxlogin.json", "{\"error\":\"已绑定\"}");
        OnezPage.Event(host, new JSONObject("{\"token\":\"wxlogin\",\"appid\":\"wxapp1\"}"));
        WXEntryActivity errorReply = Robolectric.buildActivity(WXEntryActivity.class,
                answer(WXEntryActivity.class.getName())).setup().get();
        assertTrue(Backend.until(() -> "已绑定".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(errorReply.isFinishing());

        // a refused login (errCode != 0) asks the backend nothing and closes
        WXAPIFactory.authErrCode = -4;
        OnezPage.Event(host, new JSONObject("{\"token\":\"wxlogin\",\"appid\":\"wxapp1\"}"));
        WXEntryActivity refused = Robolectric.buildActivity(WXEntryActivity.class,
                answer(WXEntryActivity.class.getName())).setup().get();
        // Nothing is waited on, so ten steps give any stray request time to arrive before the
        // count is checked.
        for (int i = 0; i < 10; i++) Backend.step();
        assertTrue(refused.isFinishing());
        assertEquals(2, b.requests("action=wxlogin").size());

        // an answer that WeChat did not send (another app's intent with a code of its own) is refused
        WXEntryActivity forged = Robolectric.buildActivity(WXEntryActivity.class, new Intent(host, WXEntryActivity.class)
                .putExtra("wx_type", 1).putExtra("wx_errcode", 0).putExtra("wx_code", "forged")).setup().get();
        for (int i = 0; i < 10; i++) Backend.step();
        assertTrue(forged.isFinishing());
        assertEquals(2, b.requests("action=wxlogin").size());
    }

    @Test
    public void wxpaySendsTheUnpaidCodeAndTheReplyFiresItsEvent() throws Exception {
        b.put("wxpay.json", "{\"success\":\"1\",\"token\":\"tip\",\"tip\":\"未支付\"}");
        OnezPage.Event(host, new JSONObject("{\"token\":\"wxpay\",\"appid\":\"wxpay1\",\"partnerid\":\"p\","
                + "\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"x\"}"));
        // wxpay also stores its appid on WXEntryActivity, where the pay answer can read it.
        assertEquals("wxpay1", WXEntryActivity.appid);
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class,
                answer(WXPayEntryActivity.class.getName())).setup().get();
        assertTrue(Backend.until(() -> "未支付".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, b.requests("action=wxpay").size());
        assertTrue(b.requests("action=wxpay").get(0),
                b.requests("action=wxpay").get(0).contains("type=get&code=" + WXAPIFactory.payErrCode + "&udid="));
        assertTrue(pay.isFinishing());
    }
}
