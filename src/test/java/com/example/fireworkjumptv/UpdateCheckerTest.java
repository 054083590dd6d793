package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Against the update server stand-in from stubs/, run on this machine at the address update_url names. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private Process server;
    private ActivityController<MainActivity> controller;

    private void serve(int versionCode) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the single-source server with the versionCode and a versionName of that code plus
        // ".0", so serve(2) advertises 2.0 and a download url ending FireworkJumpTV-2.0.apk.
        server = new ProcessBuilder(java, "stubs/UpdateServer.java", String.valueOf(versionCode), versionCode + ".0").start();
        // Polls the port until a connection succeeds; 300 tries at 50 ms gives about 15 seconds
        // before failing.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("the update server stand-in did not start");
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) controller.destroy();
        if (server != null) {
            server.destroy();
            // Waiting for the process to exit frees port 8765, so the next test's probe cannot
            // reach a dying server.
            server.waitFor();
        }
    }

    /** Starts the activity, whose first resume checks silently, and lets that check finish. */
    private MainActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        finishChecks();
        return controller.get();
    }

    private static void finishChecks() throws InterruptedException {
        // Joins every live thread named UpdateCheck so the network result exists before idling;
        // idling then runs whatever was posted to the main thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("UpdateCheck")) t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressUpdate(MainActivity a) throws InterruptedException {
        a.findViewById(R.id.btn_update).performClick();
        finishChecks();
    }

    @Test
    public void newerVersionShowsDialogWhoseButtonOpensDownload() throws Exception {
        MainActivity a = launch();
        // The server starts only after launch, so the silent check found none and the button's
        // check is the first to see version 2.
        serve(2);
        pressUpdate(a);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().contains("2.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8765/FireworkJumpTV-2.0.apk", view.getDataString());
    }

    @Test
    public void installedVersionIsUpToDate() throws Exception {
        // The server starts before launch, so the silent first-resume check also sees versionCode
        // 1 and must stay quiet.
        serve(1);
        MainActivity a = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        pressUpdate(a);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noServerSaysCheckFailed() throws Exception {
        MainActivity a = launch();
        // With nothing listening, the silent check shows no failure toast; only the button press
        // does.
        assertNull(ShadowToast.getLatestToast());
        pressUpdate(a);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检查更新失败："));
    }
}
