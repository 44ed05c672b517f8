/*
 * Checks Cache's file store under Onez.DataPath. A reply put for page 1 is read back for the same
 * url only. A page-2 put stores nothing. `del` removes the file. The test counts ".data.cache"
 * files before and after, so files left by other tests don't affect it.
 */
package onez.api;

import static org.junit.Assert.assertEquals;

import java.io.File;

import onez.common.Onez;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cache keeps a page's reply under Onez.DataPath, only for page 1. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static int cacheFiles() {
        // `listFiles` returns null when the directory doesn't exist, and that counts as 0.
        File[] files = new File(Onez.DataPath).listFiles((d, name) -> name.endsWith(".data.cache"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void keepsOnlyPageOne() {
        String url = "http://127.0.0.1/onez.php?action=home";
        int before = cacheFiles();

        Cache.put(url, "{\"record\":[1]}", 1);
        assertEquals("{\"record\":[1]}", Cache.get(url, 1));
        // A different url misses and gives "", not null.
        assertEquals("", Cache.get(url + "&x=1", 1));

        Cache.put(url, "{\"record\":[2]}", 2);
        assertEquals("", Cache.get(url, 2));
        // One new file only: the page-2 put created none.
        assertEquals(before + 1, cacheFiles());

        Cache.del(url, 1);
        assertEquals("", Cache.get(url, 1));
        assertEquals(before, cacheFiles());
    }
}
