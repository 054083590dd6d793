/*
 * Test helpers: synthetic 160x90 gray frames with checkered figures, a ready-made jump sequence,
 * NV21 pictures for the fake camera, and reflective reads of private fields.
 */
package com.example.fireworkjumptv;

import java.lang.reflect.Field;

/** Frames that the tests make, and a look at the app's private parts. */
final class Frames {
    private Frames() {
    }

    /**
     * A 160x90 frame: a plain dark background, and for each {column, lift} a 16x50 figure of 2x2
     * checks standing on row 85, raised by lift rows. Each phase swaps the checks, so a standing
     * figure still moves, as a person sways.
     */
    static byte[] gray(int phase, int[]... figures) {
        // Background 40 against checks of 230 and 90 gives differences of 190 and 50, above every
        // motion threshold (at most 40).
        byte[] g = new byte[JumpDetector.WIDTH * JumpDetector.HEIGHT];
        java.util.Arrays.fill(g, (byte) 40);
        for (int[] f : figures) {
            // Rows 35 - lift to 84 - lift and columns column - 8 to column + 7, so lift must stay
            // within 0..35 and column within 8..152.
            for (int y = 35 - f[1]; y < 85 - f[1]; y++) {
                for (int x = f[0] - 8; x < f[0] + 8; x++) {
                    // Adding phase flips every check from one frame to the next, so each figure
                    // pixel keeps changing and never fades into the background.
                    g[y * JumpDetector.WIDTH + x] = (byte) (((x / 2 + y / 2 + phase) & 1) == 0 ? 230 : 90);
                }
            }
        }
        return g;
    }

    /** A figure that appears, stands for ten frames, jumps lift rows for three and stands for twenty more. */
    static byte[][] jump(int column, int lift) {
        byte[][] frames = new byte[34][];
        // The empty first frame seeds the detector's background.
        frames[0] = gray(0);
        for (int i = 1; i < frames.length; i++) {
            // Frames 11 to 13 are lifted; frames 1 to 10 and 14 to 33 stand.
            frames[i] = gray(i, new int[]{column, i > 10 && i <= 13 ? lift : 0});
        }
        return frames;
    }

    /** The camera's NV21 picture of a gray frame: its luma plane scaled up, chroma left flat. */
    static byte[] nv21(byte[] gray, int width, int height) {
        byte[] out = new byte[width * height * 3 / 2];
        // 128 is neutral chroma; the luma plane is then overwritten below.
        java.util.Arrays.fill(out, (byte) 128);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out[y * width + x] = gray[(y * JumpDetector.HEIGHT / height) * JumpDetector.WIDTH + x * JumpDetector.WIDTH / width];
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            // Sees only fields declared on the object's own class; failures become assertion
            // errors so the test fails.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
