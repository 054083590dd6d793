/*
 * Drives MainActivity under Robolectric through its buttons, permission answers and lifecycle.
 * ShadowCamera registers a fake camera. Because CameraEngine opens it on its own thread, tests
 * poll until the preview runs. They then push NV21 frames through the shadow's preview callback
 * and idle the main looper so the app's UI updates land. Assertions read the status and stats
 * texts, private fields via Frames.field, AudioTrack play states and whether the shadow camera was
 * released.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Destroys the activity if a test left it alive, so its camera thread and audio tracks are
        // released; clearing the camera info keeps a registered camera from carrying into the next
        // test.
        if (controller != null && !controller.get().isDestroyed()) controller.destroy();
        ShadowCamera.clearCameraInfo();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants the camera, registers one, presses start and waits until the camera thread previews. */
    private MainActivity playing() throws InterruptedException {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity a = launch();
        // Granted before the click, so start goes straight to the camera instead of asking.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(a, R.id.btn_start);
        openedCamera(a, null);
        return a;
    }

    private static Camera openedCamera(MainActivity a, Camera other) throws InterruptedException {
        // Reads the activity's CameraEngine, then its private camera field, which the camera
        // thread sets.
        CameraEngine engine = Frames.field(a, "camera");
        // Polls up to 200 x 10 ms, two seconds; other lets a caller wait for a new camera after a
        // reopen.
        for (int i = 0; i < 200; i++) {
            Camera c = Frames.field(engine, "camera");
            if (c != null && c != other && shadowOf(c).isPreviewing()) return c;
            Thread.sleep(10);
        }
        throw new AssertionError("the camera never started its preview");
    }

    /** Hands frames to the open camera, 33 ms apart, as its preview would. */
    private static void feed(MainActivity a, byte[]... frames) throws InterruptedException {
        Camera c = openedCamera(a, null);
        for (byte[] g : frames) {
            // 640x480 is the size CameraEngine aims for; the shadow calls the app's preview
            // callback with this picture.
            shadowOf(c).invokePreviewCallback(Frames.nv21(g, 640, 480));
            // Advancing the main looper 33 ms lets the app's posted stats and renderer updates run
            // between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
    }

    @Test
    public void launchShowsHintStatsAndFocusedStartButton() {
        MainActivity a = launch();
        // The first screen shows the start hint, keeps the stats visible, labels every button and
        // puts focus on start.
        assertTrue(text(a, R.id.status).startsWith("按遥控器确定键开始"));
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.stats).getVisibility());
        int[] buttons = {R.id.btn_start, R.id.btn_calibrate, R.id.btn_sense_down, R.id.btn_sense_up,
                R.id.btn_debug, R.id.btn_update, R.id.btn_exit};
        for (int id : buttons) assertFalse(text(a, id).isEmpty());
        assertEquals("开始", text(a, R.id.btn_start));
        assertTrue(a.findViewById(R.id.btn_start).hasFocus());
    }

    @Test
    public void startAsksForCameraThenPlaysAndPauses() throws InterruptedException {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity a = launch();
        click(a, R.id.btn_start);
        // Without the permission, start only asks for it and leaves the label unchanged.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("开始", text(a, R.id.btn_start));

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answering the request with a grant starts play at once: the label flips and the camera
        // opens.
        a.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("暂停", text(a, R.id.btn_start));
        Camera c = openedCamera(a, null);
        // The music track sits inside the activity's AudioEngine.
        AudioTrack music = Frames.field(Frames.field(a, "audio"), "music");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, music.getPlayState());

        // A second press pauses: the camera is released and the music is paused rather than
        // stopped.
        click(a, R.id.btn_start);
        assertEquals("开始", text(a, R.id.btn_start));
        assertEquals("已暂停", text(a, R.id.status));
        assertTrue(shadowOf(c).isReleased());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, music.getPlayState());
    }

    @Test
    public void deniedOrEmptyPermissionAnswerShowsSettingsHint() {
        MainActivity a = launch();
        a.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(text(a, R.id.status).startsWith("未获得摄像头权限"));
        assertEquals("开始", text(a, R.id.btn_start));
        ((TextView) a.findViewById(R.id.status)).setText("");
        // Empty arrays, as when a request is cancelled, count as denied.
        a.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertTrue(text(a, R.id.status).startsWith("未获得摄像头权限"));
    }

    @Test
    public void jumpInFrontOfCameraConfirmsPlayerAndShowsInStats() throws InterruptedException {
        MainActivity a = playing();
        byte[][] frames = Frames.jump(60, 10);
        feed(a, java.util.Arrays.copyOfRange(frames, 0, 10));
        // After ten frames the figure counts as a candidate.
        assertTrue(text(a, R.id.stats).startsWith("已识别 1 人"));

        feed(a, java.util.Arrays.copyOfRange(frames, 10, frames.length));
        String stats = text(a, R.id.stats);
        assertTrue(stats, stats.startsWith("人数 1/5"));
        assertTrue(stats, stats.contains("累计 1 次"));
        // The renderer holds the same person, confirmed, with one jump.
        JumpDetector.PlayerBox[] people = Frames.field(Frames.field(a, "renderer"), "people");
        assertEquals(1, people.length);
        assertTrue(people[0].confirmed);
        assertEquals(1, people[0].jumps);
    }

    @Test
    public void calibrateStartsDetectorAfresh() throws InterruptedException {
        MainActivity a = playing();
        feed(a, Frames.jump(60, 10));
        // Calibrating resets the detector, so the next frame only re-seeds the background and the
        // stats fall back to the idle prompt.
        click(a, R.id.btn_calibrate);
        assertTrue(text(a, R.id.status).startsWith("已校准"));
        feed(a, Frames.gray(0, new int[]{60, 0}));
        assertEquals("站到画面里，跳一下召唤你的小兔", text(a, R.id.stats));
    }

    @Test
    public void sensitivityButtonsClampBetweenOneAndFive() {
        MainActivity a = launch();
        // Sensitivity starts at 3, so the third press up is already clamped at 5, and five presses
        // down end at 1.
        for (int i = 0; i < 3; i++) click(a, R.id.btn_sense_up);
        assertEquals("灵敏度 5/5（调高可识别小幅跳跃）", text(a, R.id.status));
        for (int i = 0; i < 5; i++) click(a, R.id.btn_sense_down);
        assertEquals("灵敏度 1/5（调低可减少误触发）", text(a, R.id.status));
    }

    @Test
    public void debugHandsMaskToRendererUntilTurnedOff() throws InterruptedException {
        MainActivity a = playing();
        FireworksRenderer renderer = Frames.field(a, "renderer");
        click(a, R.id.btn_debug);
        assertTrue(text(a, R.id.status).startsWith("调试开启"));
        // The first frame seeds the background and the second yields one figure, so the debug info
        // has a full mask and one box.
        feed(a, Frames.gray(0), Frames.gray(1, new int[]{60, 0}));
        JumpDetector.DebugInfo info = Frames.field(renderer, "debugInfo");
        assertEquals(160 * 90, info.mask.length);
        assertEquals(1, info.boxes.length);

        click(a, R.id.btn_debug);
        assertEquals("调试已关闭", text(a, R.id.status));
        // One frame after switching off, the renderer has dropped its debug info.
        feed(a, Frames.gray(2, new int[]{60, 0}));
        assertFalse((Boolean) Frames.field(renderer, "debugEnabled"));
        assertNull(Frames.field(renderer, "debugInfo"));
    }

    @Test
    public void noCameraShowsCameraHint() throws InterruptedException {
        // No camera info is registered, so the engine finds no camera and reports an error.
        MainActivity a = launch();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(a, R.id.btn_start);
        // The error comes from the camera thread, so the loop sleeps and idles the main looper
        // until the hint appears, for up to two seconds.
        for (int i = 0; i < 200 && !text(a, R.id.status).startsWith("摄像头提示："); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(a, R.id.status), text(a, R.id.status).startsWith("摄像头提示："));
    }

    @Test
    public void startAfterPauseOpensCameraAgain() throws InterruptedException {
        MainActivity a = playing();
        Camera first = openedCamera(a, null);
        // Pause, then start again; stop joins the camera thread, so the first camera is already
        // released when the second opens.
        click(a, R.id.btn_start);
        click(a, R.id.btn_start);
        Camera second = openedCamera(a, first);
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isReleased());
    }

    @Test
    public void leavingTheAppReleasesCameraAndMusicAndReturningResumesThem() throws InterruptedException {
        MainActivity a = playing();
        Camera first = openedCamera(a, null);
        AudioTrack music = Frames.field(Frames.field(a, "audio"), "music");
        // Leaving the foreground releases the camera and pauses the music; returning opens a new
        // camera, resumes the music and leaves the button reading as pause.
        controller.pause().stop();
        assertTrue(shadowOf(first).isReleased());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, music.getPlayState());
        controller.start().resume();
        openedCamera(a, first);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, music.getPlayState());
        assertEquals("暂停", text(a, R.id.btn_start));
    }

    @Test
    public void exitFinishesAndReleasesEverything() throws InterruptedException {
        MainActivity a = playing();
        Camera c = openedCamera(a, null);
        // Exit finishes the activity; the full teardown then releases the camera and stops the
        // renderer.
        click(a, R.id.btn_exit);
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(c).isReleased());
        // After this assertion, playLaunch on the released engine must return quietly, because the
        // released flag skips the track calls.
        assertFalse((Boolean) Frames.field(Frames.field(a, "renderer"), "running"));
        ((AudioEngine) Frames.field(a, "audio")).playLaunch();
    }
}
