/*
 * Checks the disk-cache helpers in CacheFactory against a real FuDiskLruCache in a temporary
 * folder, using a fixed 3000-byte payload. The first test shows that streamToCache commits a key
 * only after the whole stream is copied. It also covers streamToFile and writing again after
 * tryClearCache. The second test shows that an entry written through FuDiskLruCache can be read
 * through com.cynoria.cache.DiskCache opened on the same directory, with its length reported in
 * CacheInfo.
 */
package com.cynoria.filecache;

import static org.junit.Assert.*;

import com.cynoria.cache.DiskCache;
import com.cynoria.sdk.Wrapper;
import com.cynoria.util.CacheTypes;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import okio.Buffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFactoryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * "0123456789" repeated 300 times gives 3000 bytes, so the length checks below expect 3000.
     */
    private static final byte[] DATA = "0123456789".repeat(300).getBytes();

    private static InputStream data() {
        return new ByteArrayInputStream(DATA);
    }

    private static byte[] read(InputStream is) throws IOException {
        // Buffer.readFrom drains the stream to its end, so the result holds every remaining byte.
        return new Buffer().readFrom(is).readByteArray();
    }

    @Test
    public void streamToCacheCommitsOnlyACompleteCopy() throws Exception {
        FuDiskLruCache cache = new FuDiskLruCache(tmp.newFolder().getPath(), 1 << 20, "t");
        assertTrue(CacheFactory.streamToCache(data(), cache, "k1", true));
        Wrapper.WLong len = new Wrapper.WLong();
        assertArrayEquals(DATA, read(CacheFactory.getInputStream(cache, "k1", len)));
        assertEquals(DATA.length, len.value);

        // Yields byte 7 for 1500 reads and throws on read 1501, half of DATA's size, so the copy
        // fails partway through.
        InputStream broken = new InputStream() {
            int n;
            public int read() throws IOException {
                if (++n > 1500) throw new IOException("cut");
                return 7;
            }
        };
        assertFalse(CacheFactory.streamToCache(broken, cache, "k2", true));
        // The failed write must leave no entry behind, and the same key must then accept a
        // complete write.
        assertFalse(CacheFactory.cacheHaveKey(cache, "k2"));
        assertTrue(CacheFactory.streamToCache(data(), cache, "k2", true));
        assertTrue(CacheFactory.cacheHaveKey(cache, "k2"));

        File file = tmp.newFile();
        assertTrue(CacheFactory.streamToFile(cache.getInputStream("k1", null), file, true));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

        // After clearing, old keys are gone but the cache still accepts new writes.
        cache.tryClearCache();
        assertFalse(CacheFactory.cacheHaveKey(cache, "k1"));
        assertTrue(CacheFactory.streamToCache(data(), cache, "k3", true));
        assertTrue(CacheFactory.cacheHaveKey(cache, "k3"));
    }

    @Test
    public void commonCachesOpenAndDiskCacheReadsEntryWithLength() throws Exception {
        assertNotNull(CacheFactory.getCommonCache());
        assertNotNull(com.cynoria.cache.CacheFactory.getCommonCache());

        File dir = tmp.newFolder();
        assertTrue(CacheFactory.streamToCache(data(), new FuDiskLruCache(dir.getPath(), 1 << 20, "t"), "k", true));
        // Opened with a different name argument ("common" rather than "t") on the same directory,
        // yet it still finds "k".
        DiskCache disk = new DiskCache(dir.getPath(), 1 << 20, "common");
        CacheTypes.CacheInfo info = new CacheTypes.CacheInfo();
        assertArrayEquals(DATA, read(com.cynoria.cache.CacheFactory.openCachedStream(disk, "k", info)));
        assertEquals(DATA.length, info.length);
        // Set to -1 first, so the next assertion shows that a miss returns null without touching
        // length.
        info.length = -1;
        assertNull(com.cynoria.cache.CacheFactory.openCachedStream(disk, "missing", info));
        assertEquals(-1, info.length);
    }
}
