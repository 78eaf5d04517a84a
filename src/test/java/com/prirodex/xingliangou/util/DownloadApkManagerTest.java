/*
 * Runs DownloadApkManager against a local HTTP server that serves 6 KB of seeded random bytes,
 * with the test class as listener. The listener records events in mEvents and stores the file or
 * the failure. One test checks event order, file content and location, and the installer intent.
 * The other checks a missing permission, a non-HTTP URL and an HTTP 404.
 */
package com.prirodex.xingliangou.util;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadApkManagerTest implements DownloadApkManager.DownloadListener {

    /**
     * 6144 bytes, filled in setUp from Random(7), so every run serves the same content.
     */
    private final byte[] mBody = new byte[6 * 1024];
    /**
     * A synchronized list, since listener callbacks may run on threads other than the test's.
     */
    private final List<String> mEvents = new Vector<>();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private String mUrl;
    private File mFile;
    /**
     * Holds the latest failure; later steps overwrite it, which the 404 wait relies on.
     */
    private Exception mFailure;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(mBody);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/app.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length equals the bytes written.
                exchange.sendResponseHeaders(200, mBody.length);
                exchange.getResponseBody().write(mBody);
                exchange.close();
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/app.apk";
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void downloadSavesTheApkAndOpensTheInstaller() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new DownloadApkManager(mApp).download(mUrl, true, this);
        // At most 1000 rounds of 10 ms, ending at the first file or failure; idling the main
        // looper runs callbacks posted to it.
        for (int i = 0; i < 1000 && mFile == null && mFailure == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // "progress" appears once however many updates arrive, and onFinish must run on the main
        // looper.
        assertEquals(Arrays.asList("pre", "progress", "finish on main"), mEvents);
        assertArrayEquals(mBody, Files.readAllBytes(mFile.toPath()));
        // The file is expected in a "files" folder under the external cache directory.
        assertEquals(new File(mApp.getExternalCacheDir(), "files"), mFile.getParentFile());
        Intent installer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's FileProvider authority plus a read
        // grant, not a file path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.prirodex.xingliangou.dc.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void refusalsAndErrorStatusesComeThroughOnFailure() throws Exception {
        new DownloadApkManager(mApp).download(mUrl, true, this);
        // Checked at once without waiting, so the refusal without write permission is expected to
        // be reported synchronously.
        assertTrue(mFailure instanceof IllegalStateException);

        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new DownloadApkManager(mApp).download("ftp://127.0.0.1/app.apk", true, this);
        assertTrue(mFailure instanceof IllegalArgumentException);
        // Neither rejected call reached onPreDownload.
        assertEquals(0, mEvents.size());

        // Only the path contains "app", so the URL becomes /missing.apk, which has no handler; the
        // server answers 404.
        new DownloadApkManager(mApp).download(mUrl.replace("app", "missing"), true, this);
        // Waits up to 5 s for the failure to replace the previous one; the main looper is never
        // idled here, so this failure must arrive without it.
        for (int i = 0; i < 500 && mFailure instanceof IllegalArgumentException; i++) {
            Thread.sleep(10);
        }
        assertEquals("HTTP 404", mFailure.getMessage());
    }

    @Override
    public void onPreDownload(DownloadApkManager manager) {
        mEvents.add("pre");
    }

    @Override
    public void onProgressUpdate(long cur, long total) {
        // Many progress updates collapse into one entry, so the expected sequence does not depend
        // on chunk sizes.
        if (!mEvents.contains("progress")) {
            mEvents.add("progress");
        }
    }

    @Override
    public void onFinish(File file) {
        // Records which thread delivered the result, so the sequence check can require the main
        // looper.
        mEvents.add(Looper.myLooper() == Looper.getMainLooper() ? "finish on main" : "finish");
        mFile = file;
    }

    @Override
    public void onFailure(Exception e) {
        mFailure = e;
    }
}
