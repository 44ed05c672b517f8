/*
 * Loads two tokens, calls `Sound.init` again, and reaches the SoundPool through two private
 * fields: `sound` on Sound, then `pool` on that object. It counts plays per resource on the pool's
 * shadow and checks that a repeated init keeps what was loaded and that an unknown token plays
 * nothing.
 */
package onez.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import onez.app.R;

/** Sound plays the sound loaded under a token, once per play; unknown tokens are ignored. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Test
    public void playsWhatItIsAsked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Sound.init(app);
        // Drawable ids stand in as sound resources, since the shadow pool only records ids.
        Sound.load("ding", R.drawable.a1);
        Sound.load("dong", R.drawable.a2);
        // A second init after loading; the plays below are counted on the pool read afterward.
        Sound.init(app);
        Field f = Sound.class.getDeclaredField("sound");
        f.setAccessible(true);
        Object sound = f.get(null);
        f = Sound.class.getDeclaredField("pool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(sound));
        // Clears any plays recorded so far, so only the plays below are counted.
        pool.clearPlayed();

        Sound.play("ding");
        Sound.play("ding");
        // An unknown token must add no play of either resource.
        Sound.play("nothing");
        // Two plays of "ding" give exactly two playbacks of a1.
        assertEquals("a second init keeps the loaded sounds", 2, pool.getResourcePlaybacks(R.drawable.a1).size());
        assertFalse(pool.wasResourcePlayed(R.drawable.a2));
        Sound.play("dong");
        assertTrue(pool.wasResourcePlayed(R.drawable.a2));
    }
}
