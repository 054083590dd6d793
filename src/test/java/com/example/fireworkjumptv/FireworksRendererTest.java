/*
 * Renders FireworksRenderer frames off-screen with Robolectric's native graphics and checks the
 * result. One test draws a single frame with one confirmed player and reads pixels for the hue of
 * the player's frame and for the opaque bunny sprite. The other calls jump from a second thread
 * while frames draw, and expects neither an exception nor more than 40 rockets. Both tests reach
 * the private drawFrame through reflection.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FireworksRendererTest {
    @Test
    public void confirmedPlayerFrameHasPlayersHueAndBunnyIsOpaque() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FireworksRenderer renderer = a.findViewById(R.id.fireworks);
        JumpDetector.PlayerBox p2 = new JumpDetector.PlayerBox();
        p2.id = 2;
        p2.confirmed = true;
        p2.x1 = 0.1f; p2.x2 = 0.3f; p2.cx = 0.2f;
        // In a 1280x720 frame the box spans x 128..384 and y 144..648.
        p2.y1 = 0.2f; p2.y2 = 0.9f;
        renderer.setPlayers(new JumpDetector.PlayerBox[]{p2});

        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Method draw = FireworksRenderer.class.getDeclaredMethod("drawFrame", Canvas.class, float.class);
        draw.setAccessible(true);
        // A single frame is drawn into the bitmap before any pixel is read.
        draw.invoke(renderer, new Canvas(frame), 0.016f);

        // Left edge of the frame: x1 * 1280 less the 12 px pad, halfway down the box.
        float[] hsv = new float[3];
        // Row 396 is the box's vertical middle, (0.2 + 0.9) / 2 x 720.
        Color.colorToHSV(frame.getPixel(116, 396), hsv);
        // The hue must lie within 15 degrees of 205.
        assertTrue("frame hue " + hsv[0], Math.abs(hsv[0] - 205) < 15);
        // The bunny's middle shows the grey sprite of style 2 as it is, not the sky behind it.
        int bunny = frame.getPixel(256, 435);
        // Red 150 and blue 155, each within 3; x 256 is the box centre, cx x 1280.
        assertEquals(150, Color.red(bunny), 3);
        assertEquals(155, Color.blue(bunny), 3);
    }

    @Test
    public void jumpsArrivingWhileFramesDrawKeepTheRocketListWhole() throws Throwable {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FireworksRenderer renderer = a.findViewById(R.id.fireworks);
        final JumpDetector.JumpEvent event = new JumpDetector.JumpEvent();
        event.nx = 0.5f; event.ny = 0.5f; event.playerId = 1;
        final JumpDetector.Stats stats = new JumpDetector.Stats();
        // Holds anything the jumper thread throws, so the test thread can rethrow it after join.
        final Throwable[] failure = new Throwable[1];
        // Cleared in finally, so the jumper loop always ends before join.
        final java.util.concurrent.atomic.AtomicBoolean drawing = new java.util.concurrent.atomic.AtomicBoolean(true);
        // Jumps come from the UI thread in the app; this thread stands for it.
        Thread jumper = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (drawing.get()) renderer.jump(event, stats);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        jumper.start();
        Method draw = FireworksRenderer.class.getDeclaredMethod("drawFrame", Canvas.class, float.class);
        draw.setAccessible(true);
        // A small canvas keeps each frame cheap, so many draws overlap the jumps.
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        try {
            // Two seconds of frames: without a lock the list breaks well within that time.
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end && failure[0] == null) draw.invoke(renderer, canvas, 0.001f);
        } finally {
            drawing.set(false);
            jumper.join();
        }
        // Rethrown here so that a failure on the other thread fails the test.
        if (failure[0] != null) throw failure[0];
        // The list must also stay within 40 entries despite the steady stream of jumps.
        assertTrue(((java.util.List<?>) Frames.field(renderer, "rockets")).size() <= 40);
    }
}
