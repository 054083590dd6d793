/*
 * Drives JumpDetector directly with synthetic frames and a fake clock that advances 33 ms per
 * frame, recording every jump event and the latest stats.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JumpDetectorTest {
    private final List<JumpDetector.JumpEvent> jumps = new ArrayList<>();
    private JumpDetector.Stats last;
    private final JumpDetector detector = new JumpDetector(new JumpDetector.Listener() {
        @Override
        public void onJump(JumpDetector.JumpEvent event, JumpDetector.Stats stats) {
            jumps.add(event);
        }

        @Override
        public void onStats(JumpDetector.Stats stats) {
            last = stats;
        }
    });
    private long clock;

    private void feed(byte[]... frames) {
        // Timestamps start at 33 and grow by 33 each frame.
        for (byte[] f : frames) detector.process(f, clock += 33);
    }

    @Test
    public void figureIsCandidateUntilItsFirstJump() {
        byte[][] frames = Frames.jump(40, 10);
        // The empty frame plus nine standing frames: one figure is tracked but not yet confirmed.
        feed(java.util.Arrays.copyOfRange(frames, 0, 10));
        assertEquals(1, last.people.length);
        assertFalse(last.people[0].confirmed);
        assertEquals(0, last.players);
        assertEquals(1, last.candidateCount());

        feed(java.util.Arrays.copyOfRange(frames, 10, frames.length));
        assertEquals(1, jumps.size());
        JumpDetector.JumpEvent e = jumps.get(0);
        assertEquals(last.people[0].id, e.playerId);
        // Column 40 covers columns 32..47, whose centre is (0.2 + 0.3) / 2 = 0.25.
        assertEquals(0.25f, e.nx, 0.03f);
        // At least the default level-3 rise of 6 rows.
        assertTrue(e.strength >= 6);
        assertTrue(last.people[0].confirmed);
        assertFalse(last.people[0].inAir);
        assertEquals(1, last.players);
        assertEquals(0, last.candidateCount());
        assertEquals(1, last.totalJumps);
        // One jump in the three-second window.
        assertEquals(1 / 3f, last.jumpsPerSecond, 0.001f);
    }

    @Test
    public void twoFiguresGetTwoIds() {
        feed(Frames.gray(0));
        // The left figure is matched first, so it takes id 1.
        for (int i = 1; i < 6; i++) feed(Frames.gray(i, new int[]{40, 0}, new int[]{115, 0}));
        assertEquals(2, last.people.length);
        assertEquals(1, last.people[0].id);
        assertEquals(2, last.people[1].id);
    }

    @Test
    public void smallJumpCountsOnlyAtHighSensitivity() {
        // Clamped to level 1, where a 5-row lift is below the 10-row rise.
        detector.changeSensitivity(-9);
        assertEquals(1, detector.getSensitivityLevel());
        feed(Frames.jump(80, 5));
        assertEquals(0, last.totalJumps);

        detector.changeSensitivity(9);
        assertEquals(5, detector.getSensitivityLevel());
        // Reset clears the tracks from the first run so the second starts afresh; level 5 needs
        // only a 3-row rise.
        detector.reset();
        feed(Frames.jump(80, 5));
        assertEquals(1, last.totalJumps);
    }

    @Test
    public void resetClearsPlayersAndTotals() {
        feed(Frames.jump(80, 10));
        assertEquals(1, last.totalJumps);
        detector.reset();
        // After reset, this frame only seeds the background.
        feed(Frames.gray(0, new int[]{80, 0}));
        assertEquals(0, last.people.length);
        assertEquals(0, last.totalJumps);
        assertEquals(0f, last.jumpsPerSecond, 0f);
    }
}
