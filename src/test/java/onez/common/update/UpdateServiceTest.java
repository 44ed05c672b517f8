/*
 * Follows the app update path: an "upgrade" message to a page's clickHandler shows a dialog with
 * the server's message, and confirming it asks for UpdateService. The service then downloads the
 * file from the backend into Onez.DataPath, named after the app, posts a done notification, opens
 * the package installer and stops itself. Robolectric only records services that are asked for, so
 * the test takes that intent and starts the service itself with start. The second test points the
 * service at a file the backend lacks and expects a failure toast, no file, no installer and a
 * self-stop.
 */
package onez.common.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The "upgrade" event downloads the new build through UpdateService and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private Backend b;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        b = new Backend();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /**
     * Creates the service with the intent and delivers one start command with flags 0 and start id
     * 1, as the system would after startService.
     */
    private ServiceController<UpdateService> start(Intent intent) {
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void upgradeEventDownloadsAndOpensInstaller() throws Exception {
        // Each byte is its index cast to a byte, a pattern that repeats every 256 bytes, so a
        // truncated or shifted copy fails the byte comparison.
        byte[] build = new byte[50000];
        for (int i = 0; i < build.length; i++) build[i] = (byte) i;
        // Written into the backend's directory so that b.url() + "/new.apk" can serve it.
        Files.write(new File(b.dir, "new.apk").toPath(), build);

        // A row's "upgrade" tap reaches the page's click handler, which asks first.
        Onez.config = new JSONObject("{\"info\":{\"header_bgcolor\":\"#ffffff\",\"header_color\":\"#000000\"}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnezPage page = new OnezPage(activity);
        page.init(activity, OnezPage.GetPageType("line"), "hidden", "home");
        // Message what 0 carries a json whose token is upgrade and whose update object gives the
        // dialog text and the download url.
        page.clickHandler.obtainMessage(0, new JSONObject().put("token", "upgrade")
                .put("update", new JSONObject().put("message", "v2 is out").put("url", b.url() + "/new.apk"))).sendToTarget();
        // One step lets the main looper deliver the message and show the dialog.
        Backend.step();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("v2 is out", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.step();

        ShadowApplication shadowApp = shadowOf(app);
        // The service is only recorded as asked for at this point; it runs once start is called.
        Intent asked = shadowApp.getNextStartedService();
        assertEquals(UpdateService.class.getName(), asked.getComponent().getClassName());
        ServiceController<UpdateService> service = start(asked);

        // The download finishes off the main thread, so the test waits until the installer
        // activity is started.
        assertTrue(Backend.until(() -> shadowApp.peekNextStartedActivity() != null));
        Intent install = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        // The file is saved as the app name plus .apk in Onez.DataPath, whatever the url's file
        // name is. Canonical paths make the comparison ignore differences in how the path is
        // spelled.
        assertEquals(new File(Onez.DataPath, app.getString(R.string.app_name) + ".apk").getCanonicalPath(), file.getCanonicalPath());
        assertArrayEquals(build, Files.readAllBytes(file.toPath()));
        // The file was fetched exactly once.
        assertEquals(1, b.requests("/new.apk").size());
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.down_sucess), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        // The intent is built here with only the app name and download url extras, so the failure
        // path runs without the page and the dialog.
        Intent intent = new Intent(app, UpdateService.class)
                .putExtra("Key_App_Name", "Gone")
                .putExtra("Key_Down_Url", b.url() + "/missing.apk");
        ServiceController<UpdateService> service = start(intent);

        String fail = app.getString(R.string.down_fail);
        assertTrue(Backend.until(() -> fail.equals(ShadowToast.getTextOfLatestToast())));
        // A failed download must leave no Gone.apk behind.
        assertFalse(new File(Onez.DataPath, "Gone.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
