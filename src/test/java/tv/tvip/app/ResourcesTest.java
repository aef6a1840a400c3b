/*
 * Checks JavaProxy.installResources, which unpacks a resource set into the app's cache directory
 * and writes the version it unpacked, 1 here, to a lastversion file there. A marker holding the
 * current version leaves the cache as it is, extra files included; a marker holding another
 * version leads to stale files being removed and the set unpacked again; an empty marker also
 * leads to a new unpack.
 */
package tv.tvip.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * The Application's cache directory, which holds both the unpacked files and the lastversion
     * marker.
     */
    private File cache;

    @Before
    public void startApp() throws Exception {
        Device.startApp();
        cache = TvipApplication.getInstance().getCacheDir();
    }

    @Test
    public void unpacksOncePerVersion() throws Exception {
        JavaProxy.installResources();

        assertTrue(new File(cache, "placeholder.txt").isFile());
        // On a first run there is no marker, so the set is unpacked and the marker then holds
        // exactly "1", with no newline.
        assertEquals("1", read("lastversion"));

        File added = new File(cache, "added.txt");
        assertTrue(added.createNewFile());
        JavaProxy.installResources();
        // The file added after the first run survives the second call, so a marker that matches
        // skips both the clearing and the unpack.
        assertTrue(added.exists());
    }

    @Test
    public void replacesTheSetOfAnotherVersion() throws Exception {
        // A marker of 0, which differs from the current version 1.
        Files.write(new File(cache, "lastversion").toPath(), "0".getBytes());
        File stale = new File(cache, "stale.txt");
        assertTrue(stale.createNewFile());

        JavaProxy.installResources();

        // The cache is cleared before unpacking, so a file that isn't in the set is gone.
        assertFalse(stale.exists());
        assertTrue(new File(cache, "placeholder.txt").isFile());
        assertEquals("1", read("lastversion"));
    }

    @Test
    public void reinstallsAfterAnEmptyMarker() throws Exception {
        // An empty marker counts as no version, not as a match.
        Files.write(new File(cache, "lastversion").toPath(), new byte[0]);

        JavaProxy.installResources();

        assertTrue(new File(cache, "placeholder.txt").isFile());
        assertEquals("1", read("lastversion"));
    }

    private String read(String name) throws Exception {
        // The marker is read raw, without trim, so a newline after the version would fail the
        // equals.
        return new String(Files.readAllBytes(new File(cache, name).toPath()));
    }
}
