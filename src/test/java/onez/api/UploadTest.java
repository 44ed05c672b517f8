/*
 * Tests Upload through the pages' "picture" and "camera" events. A picked gallery row or a taken
 * photo is posted to the local Backend. The reply then reaches the page: an "update" reply reloads
 * it, and an "error" reply shows its text. The test registers a stub media provider under
 * authority "media". That provider answers any query with one row whose `_data` is the picked
 * file. Its `call` records the path it is given in `scanned` and returns the row Uri. The `pick`
 * helper fires an event, checks the request code and answers the started activity. For the camera
 * it first writes the picture bytes to the scanned path.
 */
package onez.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import onez.Backend;
import onez.activity.PageActivity;
import onez.common.Onez;
import onez.kuaiyi.MainActivity;
import onez.widget.OnezPage;

/** A picture picked or taken through the pages' events is posted by Upload, and the reply reaches the pages. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The bytes every posted file is compared with.
     */
    private static final byte[] PICTURE = "a picture's bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Static because the provider, built by Robolectric, reads it.
     */
    private static File picked;
    /**
     * Set by the provider's `call`. Reset in setUp so no earlier test's value is used.
     */
    private static String scanned;
    /**
     * The single row Uri, id 7, that the provider hands out and the picker returns.
     */
    private static final Uri ROW = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
    private Backend backend;

    /** The media store: a picked row has its path in its _data column; a camera's file Uri is scanned into a row (targetSdk 23). */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The camera's file path arrives as `arg` and is remembered. The reply is always ROW under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ROW);
            return out;
        }
        /**
         * Ignores the query's arguments and returns one row, so the `_data` column gives the
         * picked file's path.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_display_name", "_data"});
            c.addRow(new Object[]{7, picked.getName(), picked.getPath()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // "mypics" is the page under test. The upload reply's "update" token for action "mypics"
        // is what triggers the reload.
        backend.put("mypics.json", "{\"record\":[{\"type\":\"title\",\"subject\":\"我的图片\"}]}");
        backend.put("submit-upload.json", "{\"token\":\"update\",\"action\":\"mypics\"}");
        // The picked file sits in the app's files directory and holds PICTURE.
        picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick.jpg");
        Files.write(picked.toPath(), PICTURE);
        Onez.config = new JSONObject();
        scanned = null;
        // Registers the stub under authority "media", where media Uris such as ROW resolve.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private int pageLoads() {
        // Counts page loads as requests whose text contains "action=mypics".
        return backend.requests("action=mypics").size();
    }

    private File uploaded() {
        // Files the backend stored under "uploads". The first one is taken as the upload.
        File[] files = new File(backend.dir, "uploads").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    private static PageActivity page() {
        return Robolectric.buildActivity(PageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("action", "mypics")).setup().get();
    }

    /** Fires the event as a menu row does; the picker or camera answers the request it started. */
    private static void pick(Activity host, String token, int code, int result, Intent data) throws Exception {
        // Passes "&album=2" in xxx, which the upload post must carry.
        OnezPage.Event(host, new JSONObject().put("token", token).put("xxx", "&album=2"));
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        // A camera answers OK without data, so the picture is written at the path passed to the
        // provider's scan first. The handler then reads real bytes there.
        if (result == Activity.RESULT_OK && data == null) Files.write(new File(scanned).toPath(), PICTURE);
        shadowOf(host).receiveResult(request.intent, result, data);
    }

    @Test
    public void pickedPictureIsPostedAndTheReplyReachesThePages() throws Exception {
        PageActivity host = page();
        // Waits for the first page load, so the reload after upload counts as the second.
        assertTrue(Backend.until(() -> pageLoads() == 1));
        pick(host, "picture", PhotoUpload.PICTURE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(ROW));
        assertTrue("the picture is posted", Backend.until(() -> uploaded() != null));
        assertArrayEquals(PICTURE, Files.readAllBytes(uploaded().toPath()));
        String post = backend.requests("action=submit-upload").get(0);
        // The post must be a POST whose text includes the type and the event's album value.
        assertTrue(post, post.startsWith("POST ") && post.contains("&type=image&album=2"));
        // The reply's "update" leads to exactly one more page load.
        assertTrue("the reply's update reloads the page", Backend.until(() -> pageLoads() == 2));

        // an "error" reply shows its text
        new File(backend.dir, "bad").mkdir();
        backend.put("bad/onez.php", "{\"error\":\"图片太大\"}");
        // Points the homepage at "bad", whose onez.php answers with an "error".
        Onez.homepage = backend.url() + "/bad";
        pick(host, "picture", PhotoUpload.PICTURE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(ROW));
        assertTrue(Backend.until(() -> "图片太大".equals(ShadowToast.getTextOfLatestToast())));
        // Still two loads: an error reply must not reload the page.
        assertEquals(2, pageLoads());
    }

    @Test
    public void takenPictureOnTheMainScreenIsPostedAndTheReplyReachesThePages() throws Exception {
        // A nav entry makes the main screen embed the "mypics" page, so its load and reload can be
        // counted.
        Onez.config = new JSONObject("{\"nav\":[{\"name\":\"图片\",\"pagetoken\":\"mypics\",\"action\":\"mypics\",\"pagetype\":\"line\"}]}");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Backend.until(() -> pageLoads() == 1));
        // PHOTO_REQUEST_CODE and null data follow the camera path of `pick`.
        pick(host, "camera", PhotoUpload.PHOTO_REQUEST_CODE, Activity.RESULT_OK, null);
        assertTrue("the photo is posted", Backend.until(() -> uploaded() != null));
        assertArrayEquals(PICTURE, Files.readAllBytes(uploaded().toPath()));
        assertTrue("the reply's update reloads the page", Backend.until(() -> pageLoads() == 2));
    }

}
