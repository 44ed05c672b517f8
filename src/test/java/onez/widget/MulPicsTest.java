/*
 * Loads a "post" form page whose mulpics row takes pictures by local broadcast. Pressing the
 * submit button uploads each picture through submit-upload and then submits the form, with the
 * uploaded urls joined into the "pics" value. Picture files are real PNGs written with ImageIO
 * into the app's files directory. The second test turns off Robolectric's lenient image decoding,
 * so an undecodable file behaves as it would on a device.
 */
package onez.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import onez.Backend;
import onez.activity.PageActivity;
import onez.activity.PhotoActivity;
import onez.app.R;
import onez.common.Onez;

/** A form's "mulpics" row uploads its local pictures on submit, then submits their urls. */
@RunWith(RobolectricTestRunner.class)
public class MulPicsTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // An empty config, so the page is built without header colours.
        Onez.config = new JSONObject();
        backend.put("post.json", "{\"record\":[{\"type\":\"mulpics\",\"key\":\"pics\"},"
                + "{\"type\":\"button\",\"name\":\"发布\",\"token\":\"submit\"}]}");
        // An empty reply is enough for the submit to complete.
        backend.put("submit-post.json", "{}");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // Searches depth first and returns the first match. A non-null text casts to Button, so it
        // is used only when type is Button.
        if (type.isInstance(v) && (text == null || ((Button) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** The picture cell i (cells fill rows of three; the "add" cell comes last). */
    private static View cell(MulPics pics, int i) {
        LinearLayout rows = (LinearLayout) pics.getChildAt(0);
        // Cell i sits in row i / 3, column i % 3; for example i = 4 is row 1, column 1.
        return ((ViewGroup) rows.getChildAt(i / 3)).getChildAt(i % 3);
    }

    private static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /** The "post" page, once its pictures row is up. */
    private static PageActivity postPage() {
        PageActivity host = Robolectric.buildActivity(PageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("action", "post")).setup().get();
        // The row appears only after the page reply is parsed.
        assertTrue(Backend.until(() -> find(host.getWindow().getDecorView(), MulPics.class, null) != null));
        return host;
    }

    @Test
    public void submitUploadsEachLocalPictureThenSubmitsTheirUrlsAndALocalPictureOpensTheViewer() throws Exception {
        PageActivity host = postPage();
        MulPics pics = find(host.getWindow().getDecorView(), MulPics.class, null);

        // PageActivity hands a picked or taken picture to the row by this in-app broadcast; another app's is not taken
        String a = picture("a.png"), b = picture("b.png");
        for (String path : new String[]{a, b})
            LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("onez.uploadpic").putExtra("fileurl", path));
        // Sent as a global broadcast, which the row does not pick up, so it holds only a and b.
        host.sendBroadcast(new Intent("onez.uploadpic").putExtra("fileurl", picture("private.png")));
        // The step delivers the queued local broadcasts before the cells are read.
        Backend.step();

        cell(pics, 0).performClick();
        // Tapping a picture cell opens a dialog whose "查看大图" button starts the viewer.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Button.class, "查看大图").performClick();
        Intent viewer = shadowOf(host).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(a, viewer.getStringExtra("photo"));
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, viewer).setup().get();
        assertEquals("the viewer shows the picture", 1, photo.picBox.getAdapter().getCount());
        assertNotNull(((ImageView) photo.picBox.getChildAt(0).findViewById(R.id.pic)).getDrawable());

        find(host.getWindow().getDecorView(), Button.class, "发布").performClick();
        assertTrue("the form is submitted after the uploads", Backend.until(() -> backend.requests("action=submit-post").size() == 1));
        // One upload for each of the two accepted pictures; the third picture is not uploaded.
        assertEquals(2, backend.requests("action=submit-upload").size());
        List<String> sent = backend.submitted();
        assertEquals(1, sent.size());
        Matcher m = Pattern.compile("pics=\\|(http://[^|&]+/uploads/\\d+-a\\.png)\\|(http://[^|&]+/uploads/\\d+-b\\.png)(&|$)").matcher(sent.get(0));
        assertTrue(sent.get(0), m.find());
    }

    @Test
    public void aPictureThatCannotBeDecodedGetsAnEmptyCellAndAThumbnailSizedOneStaysDrawable() throws Exception {
        PageActivity host = postPage();
        MulPics pics = find(host.getWindow().getDecorView(), MulPics.class, null);
        // Without this, Robolectric returns a bitmap even for data that is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from a file that is no picture
        File bad = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.png"), exact = new File(bad.getParent(), "exact.png");
        Files.write(bad.toPath(), "not a picture".getBytes());
        // A 160 x 160 picture stands for one already at thumbnail size.
        ImageIO.write(new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB), "png", exact);
        for (String path : new String[]{bad.getPath(), exact.getPath()})
            LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("onez.uploadpic").putExtra("fileurl", path));
        Backend.step();
        // The undecodable file still gets a cell, but its drawable holds no bitmap.
        assertEquals(null, ((BitmapDrawable) ((ImageView) cell(pics, 0).findViewById(R.id.pic)).getDrawable()).getBitmap());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) cell(pics, 1).findViewById(R.id.pic)).getDrawable();
        // The shown thumbnail's bitmap must still be usable, not recycled.
        assertFalse("the shown thumbnail is not recycled", shown.getBitmap().isRecycled());
    }
}
