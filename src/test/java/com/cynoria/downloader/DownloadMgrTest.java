/*
 * Tests the downloader against a local MockWebServer. The DownloadMgr cases cover file and cache
 * targets, failures, sharing one request between listeners of a URL, cancellation, and queueing
 * beyond the thread limit. Rec records callbacks, and await polls until the first one arrives. The
 * last two tests drive SimpleDownloader.LoadThread directly with a handler that handles its
 * messages on the spot.
 */
package com.cynoria.downloader;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.cynoria.filecache.FuDiskLruCache;
import com.cynoria.util.FileUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadMgrTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * A singleton shared by all tests; serve gives each response a fresh URL, so no download joins
     * another test's request.
     */
    private final IDownloader dl = DownloadMgr.getInstance();

    static class Rec implements IDownloadListener {
        final List<Float> progress = new CopyOnWriteArrayList<>();
        final List<String> calls = new CopyOnWriteArrayList<>();
        public void onProgress(float p) { progress.add(p); }
        public void onSuccess(String url, String path) { calls.add("ok " + path); }
        public void onFailed(String url) { calls.add("failed"); }

        /**
         * Polls every 5 ms, fails after 10 seconds, and returns only the first callback.
         */
        String await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; calls.isEmpty(); Thread.sleep(5)) {
                assertTrue("download never ended", System.currentTimeMillis() < end);
            }
            return calls.get(0);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static byte[] body(int n) {
        // Rounds n down to a multiple of ten bytes; body(64000) is exactly 64000 bytes.
        return "0123456789".repeat(n / 10).getBytes();
    }

    // Serves body once; msPer8k > 0 makes it slow.
    private String serve(byte[] body, int status, long msPer8k) {
        // MockWebServer answers queued responses in order whatever the path. With msPer8k 40,
        // 64000 bytes go in 8 chunks of 8192, taking about 320 ms.
        server.enqueue(new MockResponse().setResponseCode(status).setBody(new Buffer().write(body))
                .throttleBody(8192, msPer8k, TimeUnit.MILLISECONDS));
        return server.url("/f" + System.nanoTime()).toString();
    }

    private String newPath() throws Exception {
        return tmp.newFile().getPath();
    }

    @Test
    public void downloadsIntoFileOrCacheAndReportsFailure() throws Exception {
        byte[] body = body(200000);
        String url = serve(body, 200, 0), path = newPath();
        Rec rec = new Rec();
        dl.download(url, path, rec);
        assertEquals("ok " + path, rec.await());
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The last progress report must be 1 to within 0.01.
        assertEquals(1f, rec.progress.get(rec.progress.size() - 1), 0.01f);

        FuDiskLruCache cache = new FuDiskLruCache(tmp.newFolder().getPath(), 1 << 20, "t");
        url = serve(body, 200, 0);
        rec = new Rec();
        dl.download(url, cache, rec);
        // For a cache target the reported path is the cache key, hashKey(url).
        assertEquals("ok " + FileUtils.hashKey(url), rec.await());
        assertArrayEquals(body, new Buffer().readFrom(cache.getInputStream(FileUtils.hashKey(url), null)).readByteArray());

        Rec notFound = new Rec(), unreachable = new Rec();
        dl.download(serve(body, 404, 0), newPath(), notFound);
        // Nothing listens on port 1, so the connection is refused and the download fails.
        dl.download("http://127.0.0.1:1/x" + System.nanoTime(), newPath(), unreachable);
        assertEquals("failed", notFound.await());
        assertEquals("failed", unreachable.await());
    }

    @Test
    public void oneRequestPerUrlAndCancellingOneListenerKeepsTheOthers() throws Exception {
        byte[] body = body(64000);
        String url = serve(body, 200, 40), pathA = newPath(), pathB = newPath();
        Rec a = new Rec(), cancelled = new Rec(), b = new Rec();
        dl.download(url, pathA, a);
        // The same listener added twice must still get only one call, as the later check on
        // a.calls shows.
        dl.download(url, newPath(), a);
        dl.download(url, newPath(), cancelled);
        dl.download(url, pathB, b);
        dl.cancel(url, cancelled);
        // listeners are called in the order added, so a call to "cancelled" would come before b's
        assertEquals("ok " + pathB, b.await());
        assertEquals(List.of("ok " + pathA), a.calls);
        assertArrayEquals(body, Files.readAllBytes(new File(pathA).toPath()));
        assertEquals(List.of(), cancelled.calls);
        // Four downloads of one URL must make a single request.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void cancelledDownloadsGetNoCallback() throws Exception {
        Rec one = new Rec(), all = new Rec();
        dl.download(serve(body(64000), 200, 40), newPath(), all);
        String url = serve(body(64000), 200, 40);
        dl.download(url, newPath(), one);
        dl.cancel(url, one);
        dl.cancelAll();
        Thread.sleep(700); // each body takes about 320 ms: let any late callback arrive
        assertEquals(List.of(), one.calls);
        assertEquals(List.of(), all.calls);
    }

    @Test
    public void queuedDownloadsBeyondTheThreeThreadsAllEnd() throws Exception {
        // many short rounds: a lost dispatch or wake-up leaves a download that never ends
        for (int round = 0; round < 300; round++) {
            List<Rec> recs = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                recs.add(new Rec());
                // Empty 404 responses fail quickly, and eight per round is more than the three
                // threads can take at once.
                dl.download(serve(new byte[0], 404, 0), newPath(), recs.get(i));
            }
            for (Rec r : recs) assertEquals("failed", r.await());
        }
    }

    // Handles a load thread's messages at once, on that thread, and keeps the URLs that ended.
    private static Handler handledAtOnce(SimpleDownloader d, BlockingQueue<String> ended) {
        // All send and post calls of a Handler reach sendMessageAtTime, so this override runs each
        // message inline on the load thread instead of queueing it on the main looper.
        return new SimpleDownloader.NoLeakHandler(d, Looper.getMainLooper()) {
            @Override public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (msg.what == SimpleDownloader.DOWNLOAD_END) ended.add(((SimpleDownloader.ResultParam) msg.obj).url);
                dispatchMessage(msg);
                return true;
            }
        };
    }

    @Test
    public void aTaskDispatchedBeforeTheThreadWaitsIsRun() throws Exception {
        BlockingQueue<String> ended = new LinkedBlockingQueue<>();
        // with no cache a download fails at once, without a request
        SimpleDownloader.LoadThread t = new SimpleDownloader.LoadThread(handledAtOnce(new SimpleDownloader(), ended), null);
        synchronized (t.mTrWaitLock) {
            t.start();
            // the thread found no task and waits for the lock, so this notify comes before its wait
            while (t.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            // Holding the lock keeps the thread from waiting until the task is handed over.
            assertTrue(t.dispatchTask("http://a"));
        }
        assertEquals("http://a", ended.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aThreadWhoseEndIsHandledTakesTheQueuedUrl() throws Exception {
        BlockingQueue<String> ended = new LinkedBlockingQueue<>();
        SimpleDownloader d = new SimpleDownloader();
        SimpleDownloader.LoadThread t = new SimpleDownloader.LoadThread(handledAtOnce(d, ended), null);
        // The other slots are filled with unstarted threads marked busy, so the queued URL can
        // only go to t.
        d.mLoadThreadLst[0] = t;
        for (int i = 1; i < SimpleDownloader.MAXN_THREAD_CNT; i++) {
            d.mLoadThreadLst[i] = new SimpleDownloader.LoadThread(null, null);
            d.mLoadThreadLst[i].mTrCurLoadUrl = "http://busy";
        }
        d.mLoadQueue.add("http://b");
        t.mTrCurLoadUrl = "http://a";
        t.start();
        assertEquals("http://a", ended.poll(5, TimeUnit.SECONDS));
        assertEquals("http://b", ended.poll(5, TimeUnit.SECONDS));
    }
}
