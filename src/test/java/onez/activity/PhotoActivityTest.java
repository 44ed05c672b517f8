/*
 * Drives PhotoActivity in Robolectric against a local Backend that serves JSON replies and PNG
 * files. Each test builds the activity from an intent carrying one string extra, "action" or
 * "photo", and then checks the pager `picBox`. With "action", it waits on the album reply and on
 * each picture fetch. With "photo", it checks how large a big local image is decoded. It also
 * checks that a failed request finishes the activity with a toast. Every test gets a fresh Backend
 * from setUp, and tearDown stops it.
 */
package onez.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import onez.Backend;
import onez.app.R;
import onez.widget.ScaleImage;

/** PhotoActivity with an action (a local "photo" is opened by MulPicsTest). */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    /**
     * A new one per test, and its directory holds the files the album's picture urls point at.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // Writes two small 40x30 PNGs into the backend's directory, so that `url()/p1.png` and
        // `url()/p2.png` can be requested in the album test.
        for (String name : new String[]{"p1.png", "p2.png"})
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(backend.dir, name));
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp starts from a new backend.
        backend.stop();
    }

    /**
     * `setup()` takes the activity through create, start and resume, so any loading started there
     * has begun by the time it returns.
     */
    private static PhotoActivity open(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    /** The pager's page that shows text (the pager adds pages in any order). */
    private static View page(PhotoActivity photo, String text) {
        // Searches the pager's attached children by their subject text rather than by index, since
        // a child's index doesn't tell which picture it holds.
        for (int i = 0; i < photo.picBox.getChildCount(); i++) {
            View page = photo.picBox.getChildAt(i);
            if (((TextView) page.findViewById(R.id.subject)).getText().toString().equals(text)) return page;
        }
        throw new AssertionError("no page shows " + text);
    }

    @Test
    public void actionShowsTheRepliesTitleAndOnePagePerPictureLoadedFromTheBackend() throws Exception {
        // The album reply has a title and two pictures whose `pic` urls point back at this
        // backend. Opening action "album" makes the activity request it.
        backend.put("album.json", "{\"title\":\"相册\",\"pics\":["
                + "{\"pic\":\"" + backend.url() + "/p1.png\",\"content\":\"第一张\"},"
                + "{\"pic\":\"" + backend.url() + "/p2.png\",\"content\":\"第二张\"}]}");
        PhotoActivity photo = open("action", "album");
        // The adapter appears only once the reply has arrived, so the title and count are read
        // after this wait.
        assertTrue(Backend.until(() -> photo.picBox.getAdapter() != null));
        assertEquals("相册", ((TextView) photo.findViewById(R.id.title)).getText().toString());
        assertEquals(2, photo.picBox.getAdapter().getCount());
        // Exactly one request per picture: a missing or repeated fetch fails the wait.
        assertTrue("each picture is fetched", Backend.until(() ->
                backend.requests("/p1.png").size() == 1 && backend.requests("/p2.png").size() == 1));
        for (String text : new String[]{"第一张", "第二张"}) {
            View page = page(photo, text);
            // The page's loading box turning GONE marks that its image has been shown. Only then
            // is the drawable checked.
            assertTrue(Backend.until(() -> page.findViewById(R.id.loadingBox).getVisibility() == View.GONE));
            assertNotNull(((ScaleImage) page.findViewById(R.id.pic)).getDrawable());
        }
        assertFalse(photo.isFinishing());
    }

    @Test
    public void aLocalCameraPhotoIsDecodedNoLargerThanTheScreenNeeds() throws Exception {
        File shot = new File(backend.dir, "camera.png");
        // A 4000x3000 image, far larger than a test screen.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", shot);
        PhotoActivity photo = open("photo", shot.getPath());
        Bitmap shown = ((BitmapDrawable) ((ScaleImage) photo.picBox.getChildAt(0).findViewById(R.id.pic)).getDrawable()).getBitmap();
        // Shows the decoded size on failure. For example, with screenWidth 1080 the width must lie
        // in [min(4000,1080)/2, 4000), that is [540, 4000).
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getWidth() < 4000
                && shown.getWidth() >= Math.min(4000, PhotoActivity.screenWidth) / 2);
    }

    @Test
    public void failedRequestClosesIt() {
        // No "missing" reply is served, so the request fails.
        PhotoActivity photo = open("action", "missing");
        assertTrue("a failed request closes the viewer", Backend.until(photo::isFinishing));
        assertEquals("网络连接失败,请稍候重试!", ShadowToast.getTextOfLatestToast());
    }
}
