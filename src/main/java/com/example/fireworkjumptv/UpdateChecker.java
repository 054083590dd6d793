/*
 * Checks for a newer app version on a background thread. It downloads a JSON document from the
 * update_url string resource and compares its versionCode with the installed one. Back on the UI
 * thread, it shows a dialog that offers the download link. A manual check also reports "up to
 * date" or a failure in a toast, while a silent check speaks only when there is an update.
 */
package com.example.fireworkjumptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查更新：从 update_url 取 JSON（versionCode、versionName、url、notes），与已安装版本比较，
 * 有新版本时弹窗并可打开下载地址。
 */
public class UpdateChecker {
    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /** Manual check: also says when the app is up to date or the check failed. */
    public void check() {
        fetch(true);
    }

    /** Automatic check: speaks up only when there is a newer version. */
    public void checkSilently() {
        fetch(false);
    }

    private void fetch(final boolean manual) {
        // Read on the calling thread before the worker starts.
        final String address = activity.getString(R.string.update_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure, from the network, a non-200 reply or JSON without an integer
                    // versionCode, lands in the catch below.
                    final JSONObject info = new JSONObject(download(address));
                    int installed = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // Only a strictly higher code counts; an equal or lower one is treated as up
                    // to date.
                    final boolean newer = info.getInt("versionCode") > installed;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (newer) showUpdate(info);
                            else if (manual) toast("已是最新版本");
                        }
                    });
                } catch (final Exception e) {
                    // Silent checks swallow every error.
                    if (!manual) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("检查更新失败：" + e.getMessage());
                        }
                    });
                }
            }
        }, "UpdateCheck").start();
    }

    private static String download(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // Five seconds to connect and five for each read, so an unresponsive server ends the check
        // with an exception instead of holding the thread.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The status code goes into the message that a manual check shows.
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until the stream ends, keeping the whole body in memory before decoding it as
            // UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike.
            conn.disconnect();
        }
    }

    private void showUpdate(JSONObject info) {
        // optString does not throw on missing fields, so a partial document still produces a
        // dialog.
        final String url = info.optString("url");
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + info.optString("versionName"))
                .setMessage(info.optString("notes"))
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
