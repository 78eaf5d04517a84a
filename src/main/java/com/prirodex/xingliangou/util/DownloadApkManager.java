/*
 * Downloads an APK over HTTP or HTTPS with OkHttp into a cache directory and can start the system
 * installer. A caller creates an instance, may set the directory and file name, then calls
 * download with a DownloadListener. The listener gets onPreDownload, throttled onProgressUpdate
 * calls, then onFinish or onFailure. Reading runs on an OkHttp worker thread, so progress and
 * network failures are reported off the main thread. onFinish and the install run on the main
 * looper through the handler. mCall and mApk persist between calls: a new download cancels the
 * previous call and deletes the previous file.
 */
package com.prirodex.xingliangou.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadApkManager {
    private static final String TAG = DownloadApkManager.class.getSimpleName();

    /**
     * Application context, so the manager never keeps an Activity alive.
     */
    private final Context mContext;
    /**
     * Handler on the main looper. It delivers onFinish and starts the install.
     */
    private Handler handler;
    private OkHttpClient mHttpClient;
    private File mDownloadDir;
    /**
     * Defaults to "<package>_<millis at construction>.apk". Repeated downloads on one instance
     * therefore reuse the same name unless setApkName changes it.
     */
    private String mApkName;
    /**
     * Target of the current or last download. It is null until download first runs.
     */
    private File mApk;
    /**
     * The request in flight, kept so that cancel and the next download can stop it.
     */
    private Call mCall;
    private DownloadListener mDownloadListener;


    public DownloadApkManager(Context context) {
        mContext = context.getApplicationContext();
        mDownloadDir = new File(context.getExternalCacheDir() + "/files");
        mApkName = mContext.getPackageName() + "_" + System.currentTimeMillis() + ".apk";
        mHttpClient = new OkHttpClient();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The early failures (missing permission, bad URL) and onPreDownload run synchronously on the
     * caller's thread. url must be non-null, because url.length() is called before any other
     * check.
     */
    public void download(
            String url, final boolean isAutoInstall, DownloadListener listener
    ) {
        mDownloadListener = listener;

        // Removes the previous download's file before the new target is chosen.
        if (mApk != null && mApk.exists()) {
            mApk.delete();
        }

        mApk = new File(mDownloadDir, mApkName);

        // mkdir creates only the last directory level, so the parent directory must already exist.
        if (!mDownloadDir.exists()) {
            mDownloadDir.mkdir();
        }


        // On Android 6.0 and later, the download is refused when the write permission is not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            if (null != mDownloadListener) {
                mDownloadListener.onFailure(new IllegalStateException(Manifest.permission.WRITE_EXTERNAL_STORAGE + " is denied."));
            }
            return;
        }


        if (url.length() == 0 ||
                !(url.startsWith("http://") || url.startsWith("https://"))) {

            if (null != mDownloadListener) {
                mDownloadListener.onFailure(new IllegalArgumentException("The BASE_URL '" + url + "' is not valid"));
            }
            return;
        }

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        // Cancelling an older call usually ends it with an IOException. That failure reaches
        // whatever mDownloadListener holds now, which is already the new listener.
        if (mCall != null) {
            mCall.cancel();
        }

        mCall = mHttpClient.newCall(request);

        if (mDownloadListener != null) {
            mDownloadListener.onPreDownload(this);
        }

        try {
            mCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != mDownloadListener) {
                        mDownloadListener.onFailure(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // A non-2xx response is closed and sent to onFailure. For example, a 404
                    // reports "HTTP 404".
                    if (!response.isSuccessful()) {
                        response.close();
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    ResponseBody body = response.body();
                    // A null body ends the callback without notifying the listener.
                    if (body != null) {
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;

                        try {
                            inputStream = body.byteStream();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // contentLength is -1 when the server sends no length, so listeners must
                        // accept a total of -1.
                        long total = 0;
                        try {
                            total = body.contentLength();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (inputStream != null) {
                            // Starting at 0 makes the first chunk always produce a progress
                            // report.
                            long lastTimeMillis = 0;
                            byte[] buffer = new byte[1024];
                            int len;
                            int process = 0;


                            try {
                                Log.d(TAG, "onResponse: apkFile=" + mApk.toString());

                                if (!mApk.exists()) {
                                    mApk.createNewFile();
                                }

                                fileOutputStream = new FileOutputStream(mApk);

                                // Copies in 1024-byte chunks and reports progress at most once per
                                // 30 ms or more. Chunks read within 30 ms of the last report are
                                // not reported, so the final progress value can stay below total.
                                // onFinish marks completion.
                                while ((len = inputStream.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, len);
                                    process += len;
                                    long currentTimeMillis = System.currentTimeMillis();

                                    if (mDownloadListener != null && currentTimeMillis - lastTimeMillis > 30) {
                                        mDownloadListener.onProgressUpdate(process, total);
                                        lastTimeMillis = currentTimeMillis;
                                    }
                                }

                                // The listener and installer run on the main thread. isAutoInstall
                                // is captured from the download call.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mDownloadListener != null) {
                                            mDownloadListener.onFinish(mApk);
                                        }

                                        if (isAutoInstall && mApk.isFile() && mApk.exists()) {
                                            install(mContext, mApk);
                                        }
                                    }
                                });

                                fileOutputStream.flush();

                            } catch (Exception e) {
                                if (null != mDownloadListener) {
                                    mDownloadListener.onFailure(e);
                                }
                            } finally {
                                // Both streams are closed on every path. Errors while closing are
                                // only logged.
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    Log.e(TAG, Log.getStackTraceString(e));
                                }
                                try {
                                    if (fileOutputStream != null) {
                                        fileOutputStream.close();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, Log.getStackTraceString(e));
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (mDownloadListener != null) {
                mDownloadListener.onFailure(e);
            }
        }
    }

    /**
     * Affects only later downloads, because the target file is fixed when download starts.
     */
    public void setFileCacheDir(String path) {
        mDownloadDir = new File(path);
    }

    public void setFileCacheDir(File fileCacheDir) {
        this.mDownloadDir = fileCacheDir;
    }

    /**
     * Must be set before download to take effect. delete() still targets the file chosen at that
     * time.
     */
    public void setApkName(String apkName) {
        this.mApkName = apkName;
    }

    /**
     * An interrupted download usually ends in the listener's onFailure.
     */
    public void cancel() {
        if (this.mCall != null) {
            this.mCall.cancel();
        }
    }

    /**
     * Requires a prior download call, because mApk is null before one.
     */
    public void delete() {
        if (this.mApk.exists()) {
            this.mApk.delete();
        }
    }

    private void install(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because an application context, not an Activity, starts the
        // installer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri data;
        // 判断版本大于等于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context, context.getPackageName() + ".dc.fileprovider", apk);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
        } else {
            // Before 7.0, a plain file URI is accepted by the installer.
            data = Uri.fromFile(apk);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }


    /**
     * Callback threads differ: onPreDownload and the early failures run on the caller's thread,
     * progress and network failures on OkHttp's thread, and onFinish on the main thread.
     */
    public interface DownloadListener {
        void onPreDownload(DownloadApkManager manager);

        void onProgressUpdate(long cur, long total);

        void onFinish(File file);

        void onFailure(Exception e);
    }
}
