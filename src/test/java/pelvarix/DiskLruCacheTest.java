package pelvarix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    @Test
    public void leastRecentlyUsedEntryIsEvictedWhenOverMaxSize() throws Exception {
        // A limit of 10 fits two 4-byte entries; a third brings the total to 12 and forces one
        // eviction.
        DiskLruCache cache = new DiskLruCache(RuntimeEnvironment.getApplication(), "lru_test", 10);
        cache.put("https://a", new ByteArrayInputStream(new byte[4]));
        cache.put("https://b", new ByteArrayInputStream(new byte[4]));
        // Reading a makes b the least recently used entry, so b is the one evicted.
        assertNotNull(cache.get("https://a"));

        cache.put("https://c", new ByteArrayInputStream(new byte[4]));

        assertNull(cache.get("https://b"));
        assertNotNull(cache.get("https://a"));
        assertNotNull(cache.getCachedUri("https://c"));
    }
}
