/*
 * Turns a stream of 160x90 gray frames into player tracks and jump events. The first frame only
 * seeds a background. Every later frame marks the pixels that differ from that slowly drifting
 * background, splits the busy columns into up to five figures and matches them to tracks by
 * horizontal centre. onJump fires when a figure's top rises far enough above where it stands, and
 * onStats follows on every frame. All of this runs inside process, under the object's lock and on
 * the caller's thread. The sensitivity level, 1 to 5, picks both the motion threshold and the jump
 * height.
 */
package com.example.fireworkjumptv;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 跳跃检测：160x90 灰度帧与缓慢跟随的背景比较得到运动掩膜，按列切分出至多 5 个人形框，
 * 框顶高出站立高度即为起跳。
 */
public class JumpDetector {
    /** Frame size that CameraEngine delivers and the debug mask has. */
    public static final int WIDTH = 160;
    public static final int HEIGHT = 90;

    private static final int MAX_PLAYERS = 5;
    /** Per level 1..5: pixel difference that counts as motion, and rise in rows that counts as a jump. */
    private static final int[] THRESHOLD = {40, 32, 25, 19, 14};
    private static final int[] RISE = {10, 8, 6, 4, 3};
    /**
     * Each frame the background moves 5% of the way to the new pixel, so a still figure fades out:
     * a difference of 100 falls below 25 after about 28 frames.
     */
    private static final float BACKGROUND_RATE = 0.05f;
    /**
     * How fast the standing top follows a grounded figure, 10% of the gap per frame.
     */
    private static final float STAND_RATE = 0.1f;
    private static final int MIN_COLUMN_PIXELS = 2;
    /**
     * Up to two quiet columns inside a figure keep it whole.
     */
    private static final int MAX_GAP = 2;
    private static final int MIN_FIGURE_WIDTH = 3;
    private static final int MIN_FIGURE_PIXELS = 30;
    /**
     * Fraction of the frame width, 24 columns, that a figure's centre may move between frames and
     * still match its track.
     */
    private static final float MATCH_DISTANCE = 0.15f;
    /**
     * Tracks unseen for longer are dropped, and their id becomes free.
     */
    private static final long DROP_AFTER_MS = 1500;
    private static final long RATE_WINDOW_MS = 3000;

    public interface Listener {
        void onJump(JumpEvent event, Stats stats);

        void onStats(Stats stats);
    }

    /**
     * Coordinates are fractions of the frame; x2 and y2 are the edges just past the last column
     * and row.
     */
    public static class PlayerBox {
        public float x1, y1, x2, y2, cx;
        public int id;
        public boolean confirmed;
        public boolean inAir;
        public int jumps;

        /**
         * Stats hands out these copies, so a listener keeps a snapshot that later frames do not
         * change.
         */
        PlayerBox copy() {
            PlayerBox b = new PlayerBox();
            b.x1 = x1; b.y1 = y1; b.x2 = x2; b.y2 = y2; b.cx = cx;
            b.id = id; b.confirmed = confirmed; b.inAir = inAir; b.jumps = jumps;
            return b;
        }
    }

    public static class JumpEvent {
        public float nx, ny, strength;
        public int playerId;
    }

    public static class DebugInfo {
        public PlayerBox[] boxes;
        public byte[] mask;
    }

    public static class Stats {
        public float jumpsPerSecond;
        public int players;
        public PlayerBox[] people;
        public int totalJumps;
        public int sensitivityLevel;
        public DebugInfo debug;

        /**
         * People seen but not yet confirmed by a first jump.
         */
        public int candidateCount() {
            int n = 0;
            for (PlayerBox b : people) if (!b.confirmed) n++;
            return n;
        }
    }

    /** A tracked figure: its last box, where its top stands on the ground, and when it was last seen. */
    private static final class Track {
        final PlayerBox box = new PlayerBox();
        /**
         * In rows; follows the top only while the figure is on the ground, and is the reference
         * that jumps are measured against.
         */
        float standTop;
        long lastSeenMs;
    }

    private final Listener listener;
    private final float[] background = new float[WIDTH * HEIGHT];
    private final byte[] mask = new byte[WIDTH * HEIGHT];
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Times of the jumps in the last three seconds, oldest first.
     */
    private final ArrayDeque<Long> recentJumps = new ArrayDeque<>();
    private boolean hasBackground;
    private int totalJumps;
    private int sensitivityLevel = 3;
    private boolean debugEnabled;

    public JumpDetector(Listener listener) {
        this.listener = listener;
    }

    public synchronized void process(byte[] gray, long timestampMs) {
        // Pruning against this frame's time keeps the rate current even on frames without figures;
        // it relies on timestamps never going back.
        while (!recentJumps.isEmpty() && timestampMs - recentJumps.peekFirst() >= RATE_WINDOW_MS) {
            recentJumps.removeFirst();
        }
        if (!hasBackground) {
            // Seeding from the first frame means that frame yields no mask, figures or jumps.
            for (int i = 0; i < background.length; i++) background[i] = gray[i] & 0xFF;
            hasBackground = true;
        } else {
            updateMask(gray);
            track(findFigures(), timestampMs);
        }
        listener.onStats(stats());
    }

    private void updateMask(byte[] gray) {
        int threshold = THRESHOLD[sensitivityLevel - 1];
        for (int i = 0; i < background.length; i++) {
            int v = gray[i] & 0xFF;
            // The difference is taken against the background before the background drifts toward
            // this frame.
            mask[i] = (byte) (Math.abs(v - background[i]) > threshold ? 1 : 0);
            background[i] += (v - background[i]) * BACKGROUND_RATE;
        }
    }

    /** Splits the mask into runs of busy columns; returns {firstColumn, lastColumn, top, bottom, pixels} each. */
    private List<int[]> findFigures() {
        int[] columnPixels = new int[WIDTH];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                if (mask[y * WIDTH + x] != 0) columnPixels[x]++;

        List<int[]> figures = new ArrayList<>();
        int start = -1, last = -1, pixels = 0;
        // Runs one past the last column so that a figure touching the right edge still gets
        // closed.
        for (int x = 0; x <= WIDTH; x++) {
            boolean busy = x < WIDTH && columnPixels[x] >= MIN_COLUMN_PIXELS;
            if (busy) {
                if (start < 0) start = x;
                last = x;
                pixels += columnPixels[x];
            } else if (start >= 0 && (x == WIDTH || x - last > MAX_GAP)) {
                // Narrow or sparse runs are dropped; only busy columns add to the pixel count.
                if (last - start + 1 >= MIN_FIGURE_WIDTH && pixels >= MIN_FIGURE_PIXELS) {
                    figures.add(new int[]{start, last, 0, 0, pixels});
                }
                start = -1;
                pixels = 0;
            }
        }
        // More than five figures: the five largest stay, still in left-to-right order.
        while (figures.size() > MAX_PLAYERS) {
            int smallest = 0;
            // Strict < removes the leftmost of equally small figures.
            for (int i = 1; i < figures.size(); i++) if (figures.get(i)[4] < figures.get(smallest)[4]) smallest = i;
            figures.remove(smallest);
        }
        for (int[] f : figures) {
            f[2] = -1;
            for (int y = 0; y < HEIGHT; y++) {
                int row = 0;
                for (int x = f[0]; x <= f[1]; x++) if (mask[y * WIDTH + x] != 0) row++;
                // Top and bottom are the first and last rows with at least two mask pixels inside
                // the figure's columns; if none qualify, top stays -1 and track skips the figure.
                if (row >= MIN_COLUMN_PIXELS) {
                    if (f[2] < 0) f[2] = y;
                    f[3] = y;
                }
            }
        }
        return figures;
    }

    private void track(List<int[]> figures, long now) {
        int rise = RISE[sensitivityLevel - 1];
        // Each track can match at most one figure; figures take the nearest remaining track,
        // greedily from left to right.
        List<Track> unmatched = new ArrayList<>(tracks);
        for (int[] f : figures) {
            if (f[2] < 0) continue;
            // Columns 32..47 give x1 = 0.2, x2 = 0.3 and cx = 0.25.
            float x1 = f[0] / (float) WIDTH, x2 = (f[1] + 1) / (float) WIDTH, cx = (x1 + x2) / 2f;
            Track t = null;
            for (Track candidate : unmatched) {
                float d = Math.abs(candidate.box.cx - cx);
                if (d < MATCH_DISTANCE && (t == null || d < Math.abs(t.box.cx - cx))) t = candidate;
            }
            if (t == null) {
                int id = freeId();
                // All five ids are taken: the extra figure is ignored this frame.
                if (id == 0) continue;
                t = new Track();
                t.box.id = id;
                // The stand starts at the first top seen, so a new figure cannot jump on the frame
                // it appears.
                t.standTop = f[2];
                tracks.add(t);
            } else {
                unmatched.remove(t);
            }
            PlayerBox b = t.box;
            b.x1 = x1; b.x2 = x2; b.cx = cx;
            b.y1 = f[2] / (float) HEIGHT;
            b.y2 = (f[3] + 1) / (float) HEIGHT;
            t.lastSeenMs = now;

            // Rows count downward, so a positive value means the top is above the stand.
            float risen = t.standTop - f[2];
            // Hysteresis: at level 3 a jump counts at 6 rows and the figure lands only when the
            // rise drops below 3, so one jump fires once.
            if (!b.inAir && risen >= rise) {
                b.inAir = true;
                b.confirmed = true;
                b.jumps++;
                totalJumps++;
                recentJumps.addLast(now);
                JumpEvent e = new JumpEvent();
                e.nx = b.cx;
                e.ny = b.y1;
                e.strength = risen;
                e.playerId = b.id;
                // Called before this frame's onStats, with stats that already include the jump.
                listener.onJump(e, stats());
            } else if (b.inAir && risen < rise / 2f) {
                b.inAir = false;
            }
            // Frozen while in the air, so the jump itself does not lift the stand.
            if (!b.inAir) t.standTop += (f[2] - t.standTop) * STAND_RATE;
        }
        for (Track t : unmatched) {
            // Unmatched tracks keep their last box until they are dropped.
            if (now - t.lastSeenMs > DROP_AFTER_MS) tracks.remove(t);
        }
    }

    /**
     * Lowest id from 1 to 5 not held by a track, or 0 when all are taken.
     */
    private int freeId() {
        for (int id = 1; id <= MAX_PLAYERS; id++) {
            boolean used = false;
            for (Track t : tracks) used |= t.box.id == id;
            if (!used) return id;
        }
        return 0;
    }

    private Stats stats() {
        Stats s = new Stats();
        s.people = new PlayerBox[tracks.size()];
        for (int i = 0; i < s.people.length; i++) {
            s.people[i] = tracks.get(i).box.copy();
            if (s.people[i].confirmed) s.players++;
        }
        // Jumps in the window divided by three seconds: one recent jump gives 1/3 per second.
        s.jumpsPerSecond = recentJumps.size() / (RATE_WINDOW_MS / 1000f);
        s.totalJumps = totalJumps;
        s.sensitivityLevel = sensitivityLevel;
        if (debugEnabled) {
            s.debug = new DebugInfo();
            // Shares the copies in people; the mask is cloned so that the next frame does not
            // change it.
            s.debug.boxes = s.people;
            s.debug.mask = mask.clone();
        }
        return s;
    }

    public synchronized void reset() {
        // The next frame re-seeds the background; sensitivity and debug stay as they are.
        hasBackground = false;
        Arrays.fill(mask, (byte) 0);
        tracks.clear();
        recentJumps.clear();
        totalJumps = 0;
    }

    public synchronized void changeSensitivity(int delta) {
        // Clamped to 1..5, e.g. 3 - 9 gives 1, so the table lookups stay in range.
        sensitivityLevel = Math.max(1, Math.min(5, sensitivityLevel + delta));
    }

    public synchronized int getSensitivityLevel() {
        return sensitivityLevel;
    }

    public synchronized void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
