/*
 * Covers two QR features: the scanner that the "qrcode" event opens, and the code image that the
 * "myqrcode" event opens. Scanning feeds CaptureActivity.decode synthetic camera frames and reads
 * which activity, if any, the decoded text starts. The "my code" tests serve the backend folder on
 * the fixed qrcode_service port, then read back the link that qrcode.php was asked to draw.
 * Onez.uid is static, so tearDown clears it along with stopping the backend.
 */
package onez.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import onez.Backend;
import onez.activity.PageActivity;
import onez.activity.WebActivity;
import onez.app.R;
import onez.common.Onez;
import onez.widget.OnezPage;
import stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Scanning (the "qrcode" event's CaptureActivity) and my QR code (the "myqrcode" event's QrcodeActivity). */
@RunWith(RobolectricTestRunner.class)
public class QrcodeTest {
    private Backend b;
    private Activity host;
    /**
     * Robolectric's application, whose shadow records started activities and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A test sets Onez.uid = "9", which would leak into later tests without this reset.
        Onez.uid = "";
        b.stop();
    }

    /** A camera frame (NV21: the Y plane, then grey chroma) showing text as a QR code. */
    private static byte[] frame(String text, int size) throws Exception {
        // NV21 takes width*height bytes of luma plus half as many of chroma. For size 240 that is
        // 57600 + 28800 = 86400 bytes.
        byte[] data = new byte[size * size * 3 / 2];
        // The value 128 makes every pixel grey and the chroma neutral, so a null text leaves a
        // blank frame.
        Arrays.fill(data, (byte) 128);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) data[y * size + x] = m.get(x, y) ? 0 : (byte) 255;
        }
        return data;
    }

    private CaptureActivity scanner() throws Exception {
        // Granted before the event, so the event can go on to start the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OnezPage.Event(host, new JSONObject("{\"token\":\"qrcode\"}"));
        // Taking the started intent off the queue also clears it, so later null checks see only
        // new starts.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
    }

    @Test
    public void aScannedCodeOpensItsPageItsWebPageOrShowsItsText() throws Exception {
        CaptureActivity scan = scanner();
        // a frame without a code is passed over and the scanner stays open
        assertFalse(scan.decode(frame(null, 240), 240, 240));
        assertFalse(scan.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // the link QrcodeActivity encodes (it starts with http too) opens the page of its action
        String link = b.url() + "/download.php?code=017&onez=page/contact&type=viewuser&userid=7";
        assertTrue(scan.decode(frame(link, 240), 240, 240));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        // The extra holds everything after "onez=page/", with the rest of the query kept.
        assertEquals("contact&type=viewuser&userid=7", page.getStringExtra("action"));
        assertTrue(scan.isFinishing());

        // any other http(s) link opens the web page
        assertTrue(scanner().decode(frame("https://example.org/x", 240), 240, 240));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/x", web.getStringExtra("url"));

        // plain text is shown
        assertTrue(scanner().decode(frame("hello 你好", 240), 240, 240));
        assertEquals("hello 你好", ShadowToast.getTextOfLatestToast());
        // Plain text only raises a toast, so nothing is queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The image service is the qrcode_service setting, fixed at 127.0.0.1:8765: the test serves the
     * backend's folder there too (it can't point the setting at the Backend's own port).
     */
    private HttpServer imageService() throws Exception {
        // Only the port of the configured service URI is used; the stub serves b.dir there.
        URI service = URI.create(app.getString(R.string.qrcode_service));
        // StubServer.requests is static and would still hold entries from an earlier test.
        StubServer.requests.clear();
        return StubServer.start(b.dir, service.getPort());
    }

    /** The link a qrcode.php request asks to draw. */
    private String drawn() {
        String uri = b.requests("/qrcode.php?").get(0);
        // The drawn link is the value after "&text=" (6 characters), cut at the next '&'. The
        // link's own '&'s must therefore arrive encoded for this to decode it whole.
        String text = uri.substring(uri.indexOf("&text=") + 6).split("&")[0];
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private QrcodeActivity myQrcode(String event) throws Exception {
        OnezPage.Event(host, new JSONObject(event));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QrcodeActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(QrcodeActivity.class, started).setup().get();
    }

    @Test
    public void myqrcodeShowsNicknameAndSignAndAsksForTheLink() throws Exception {
        HttpServer service = imageService();
        try {
            // The nickname carries HTML markup, and the screen is expected to show only its text.
            QrcodeActivity qr = myQrcode("{\"token\":\"myqrcode\",\"userid\":\"7\",\"nickname\":\"<b>小明</b>\","
                    + "\"sign\":\"天天向上\",\"action\":\"contact&type=viewuser&userid=7\"}");
            assertEquals("小明", ((TextView) qr.findViewById(R.id.nickname)).getText().toString());
            assertEquals("天天向上", ((TextView) qr.findViewById(R.id.sign)).getText().toString());
            ImageView code = qr.findViewById(R.id.qrcode);
            // The image loads asynchronously, so the test waits for a drawable before it reads the
            // request.
            assertTrue(Backend.until(() -> code.getDrawable() != null));
            assertEquals(b.url() + "/download.php?code=017&onez=page/contact&type=viewuser&userid=7", drawn());
        } finally {
            // Stopped in finally so the fixed port is free for the next test even when an
            // assertion fails.
            service.stop(0);
        }
    }

    /** QrcodeActivity's defaults (the signed-in user, his contact page) for an event without userid and action. */
    @Test
    public void myqrcodeWithoutUseridShowsTheSignedInUsersCode() throws Exception {
        HttpServer service = imageService();
        try {
            Onez.uid = "9";
            myQrcode("{\"token\":\"myqrcode\",\"nickname\":\"我\"}");
            // With no image to wait on, the test waits for the qrcode.php request itself.
            assertTrue(Backend.until(() -> !b.requests("/qrcode.php?").isEmpty()));
            assertEquals(b.url() + "/download.php?code=019&onez=page/contact&type=viewuser&userid=9", drawn());
        } finally {
            service.stop(0);
        }
    }
}
