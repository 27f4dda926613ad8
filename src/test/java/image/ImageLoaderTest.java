/*
 * Checks that ImageLoader, asked for an id it has no image for, still calls its listener with the
 * request's tag and a null bitmap.
 */
package image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.membercard.Screens;
import app.membercard.StandInTest;
import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest extends StandInTest {

    Bitmap bitmap;
    String tag;

    @Before
    public void setUp() {
        AppConfig.load(RuntimeEnvironment.getApplication());
    }

    @Test
    public void missingIdGivesNull() {
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        loader.setListener((b, t) -> {
            bitmap = b;
            tag = t;
        });
        loader.load(RuntimeEnvironment.getApplication(), "id=99", "slot1");
        // The listener is called asynchronously, so the test polls until the tag has been set.
        Screens.waitFor(() -> tag != null);
        assertEquals("slot1", tag);
        assertNull(bitmap);
    }
}
