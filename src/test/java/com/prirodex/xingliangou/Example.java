/*
 * Drives the plug-in the way the web runtime would, printing each step. It builds HostActivity as
 * the page, looks up the UPPayment feature class, and calls three of its actions through execute.
 * It then serves a 4096-byte body from a local HTTP server and confirms an UpdateDialog whose
 * handler starts DownloadApkManager. The class is its own download listener, so download events
 * print and onFinish sets mApk, which the polling loop waits on.
 */
package com.prirodex.xingliangou;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import com.prirodex.xingliangou.dialog.UpdateDialog;
import com.prirodex.xingliangou.util.DownloadApkManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.DHInterface.StandardFeature;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The start: plays the host's part for the plug-in, then the native update. */
@RunWith(RobolectricTestRunner.class)
public class Example implements DownloadApkManager.DownloadListener {

    /**
     * Built only after the server has a port; onPreDownload prints it.
     */
    private String mUrl;
    /**
     * Stays null until onFinish, and the wait loop below polls it; a failed download leaves it
     * null, so the loop runs its full time.
     */
    private File mApk;

    @Test
    public void run() throws Exception {
        System.out.println("1. The host activity and its page");
        // setup() takes the activity through create, start and resume, so it can act as a live
        // page and receive results.
        final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        System.out.println("2. The feature registered as UPPayment");
        // Reads the class name from the dcloud_properties.xml asset and instantiates it; an
        // unregistered name throws IllegalArgumentException.
        StandardFeature feature = host.createFeature("UPPayment");
        feature.onStart(host, null, new String[0]);

        System.out.println("3. getAppVersionNum");
        // execute looks up a public method named after the action with (IWebview, JSONArray)
        // parameters; the first array element is the callback id echoed back through evalJS.
        feature.execute(host, "getAppVersionNum", new JSONArray().put("version"));
        System.out.println("   performUnifyPayment");
        // The second element is a JSON string holding the transaction number under "tn".
        JSONArray payment = new JSONArray().put("pay").put("{\"tn\":\"2018\"}");
        feature.execute(host, "performUnifyPayment", payment);
        // With neither permission granted, the first call is expected to request READ_PHONE_STATE
        // and WRITE_EXTERNAL_STORAGE rather than pay.
        System.out.println("    asks " + Arrays.toString(shadowOf(host).getLastRequestedPermission().requestedPermissions));
        // Removes the one result-awaiting activity queued by the refused call, so the next one
        // peeked below is the payment screen.
        shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("    granted; the page calls again");
        feature.execute(host, "performUnifyPayment", payment);
        // Peek leaves the intent queued, because answerStartedActivity takes it next.
        System.out.println("    opens " + shadowOf(host).peekNextStartedActivityForResult().intent.getExtras());
        // Runs the payment screen and returns its result to onActivityResult, which passes it to
        // the registered feature and so on to the page.
        host.answerStartedActivity();
        System.out.println("   launchMiniProgram");
        // Must come before launchMiniProgram: it installs com.tencent.mm with the certificate the
        // SDK checks and registers the provider that receives the launch.
        WeChatApp.install(host);
        feature.execute(host, "launchMiniProgram", new JSONArray().put("mini").put("pages/goods?id=42"));

        System.out.println("4. The native update");
        // Port 0 lets the system pick a free port, which is read back for mUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Declares exactly 4096 bytes, the length written on the next line.
                exchange.sendResponseHeaders(200, 4096);
                exchange.getResponseBody().write(new byte[4096]);
                exchange.close();
            }
        });
        server.start();
        mUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        // The subclass supplies both handlers; confirming dismisses the dialog, then downloads
        // with this test as listener.
        UpdateDialog dialog = new UpdateDialog(host) {
            @Override
            public void onConfirmClick() {
                dismiss();
                new DownloadApkManager(host).download(mUrl, true, Example.this);
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }
        };
        dialog.setTitle("New version 7.0");
        dialog.setTips("Faster.");
        dialog.show();
        System.out.println("    dialog: " + ((TextView) dialog.findViewById(R.id.title_tv)).getText()
                + ", " + ((TextView) dialog.findViewById(R.id.tips_tv)).getText() + "; confirmed");
        dialog.findViewById(R.id.btn_confirm).performClick();
        // At most 500 rounds of 10 ms: idling the main looper runs the callbacks posted to it, and
        // the sleep gives the download thread time.
        for (int i = 0; i < 500 && mApk == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
        System.out.println("    installer " + shadowOf(host.getApplication()).getNextStartedActivity());
    }

    @Override
    public void onPreDownload(DownloadApkManager manager) {
        System.out.println("    download " + mUrl);
    }

    @Override
    public void onProgressUpdate(long cur, long total) {
        System.out.println("    progress " + cur + " / " + total);
    }

    @Override
    public void onFinish(File file) {
        System.out.println("    finished " + file + ", " + file.length() + " bytes");
        mApk = file;
    }

    @Override
    public void onFailure(Exception e) {
        System.out.println("    failed " + e);
    }
}
