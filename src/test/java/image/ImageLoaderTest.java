package image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import config.AppConfig;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    StubServer server;
    Bitmap bitmap;
    String tag;

    @Before
    public void startStandIn() throws Exception {
        server = new StubServer(8089, Paths.get("stubs/images")).start();
        AppConfig.load(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    void load(String query) {
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        loader.setListener((b, t) -> {
            bitmap = b;
            tag = t;
        });
        loader.load(RuntimeEnvironment.getApplication(), query, "slot1");
        for (int i = 0; i < 1000 && tag == null; i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsAPictureById() {
        load("id=1");
        assertEquals("slot1", tag);
        assertNotNull(bitmap);
        assertEquals(320, bitmap.getWidth());
    }

    @Test
    public void missingIdGivesNull() {
        load("id=99");
        assertEquals("slot1", tag);
        assertNull(bitmap);
    }

    @Test
    public void maintenanceGivesItsTag() throws Exception {
        HttpURLConnection on = (HttpURLConnection) new URL("http://127.0.0.1:8089/maintenance?on=true").openConnection();
        on.setRequestMethod("POST");
        assertEquals(200, on.getResponseCode());
        load("id=1");
        assertEquals("maintenance", tag);
        assertNull(bitmap);
    }
}
