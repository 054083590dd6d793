/*
 * Synthesises three mono 16-bit clips at 22050 Hz in memory: a rising whistle, a noise burst and a
 * looping eight-note tune. Each clip is loaded once, at construction, into its own static
 * AudioTrack. Short effects are replayed from their start by stop, reload and play, while the tune
 * loops without end and is only paused or resumed. Every public method is synchronized and checks
 * the released flag, so calls from several threads take turns and any call after release does
 * nothing.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * 音效：应用不带声音文件，升空哨音、爆炸声和背景小曲都在代码里合成为 16 位 PCM 片段，
 * 各自用一个静态 AudioTrack 播放。渲染线程和 UI 线程都会调用。
 */
public class AudioEngine {
    /**
     * Samples per second for every clip and track; a clip's length is seconds times this,
     * truncated, e.g. 0.45 s gives 9922 samples.
     */
    private static final int RATE = 22050;
    /** C D E G E D C G, a few seconds of a simple tune, in Hz. */
    private static final float[] TUNE = {523.25f, 587.33f, 659.25f, 783.99f, 659.25f, 587.33f, 523.25f, 392.00f};

    private final AudioTrack launch;
    private final AudioTrack boom;
    private final AudioTrack music;
    /**
     * Set once by release and never cleared; every other method checks it before touching a track.
     */
    private boolean released;

    public AudioEngine(Context context) {
        launch = track(whistle());
        boom = track(noiseBurst());
        short[] tune = tune();
        music = track(tune);
        // A loop count of -1 repeats the whole buffer, sample 0 to its end, without limit, so the
        // tune keeps going once played.
        music.setLoopPoints(0, tune.length, -1);
    }

    /**
     * Builds a static-mode track whose buffer is exactly the clip's byte size, two bytes per
     * sample, and writes the whole clip into it before returning.
     */
    private static AudioTrack track(short[] pcm) {
        AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.length * 2)
                .build();
        // Little-endian, so each sample lands low byte first in the array handed to the track as
        // 16-bit PCM.
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        t.write(bytes.array(), 0, pcm.length * 2);
        return t;
    }

    /** 0.45 s of a sine sweeping up from 700 to 2100 Hz, fading out. */
    private static short[] whistle() {
        short[] out = new short[(int) (RATE * 0.45f)];
        double phase = 0;
        for (int i = 0; i < out.length; i++) {
            float t = i / (float) out.length;
            // The phase is accumulated rather than computed from time, so the sweeping frequency,
            // 700 Hz at the start rising linearly to just under 2100 Hz, changes without breaks in
            // the wave.
            phase += 2 * Math.PI * (700 + 1400 * t) / RATE;
            // Amplitude 9000 times (1 - t) falls linearly to near silence on the last sample.
            out[i] = (short) (Math.sin(phase) * (1 - t) * 9000);
        }
        return out;
    }

    /** 0.8 s of smoothed noise with a sharp start and an exponential fade. */
    private static short[] noiseBurst() {
        short[] out = new short[(int) (RATE * 0.8f)];
        // Fixed seed: the burst sounds the same on every run.
        Random random = new Random(7);
        float smooth = 0;
        for (int i = 0; i < out.length; i++) {
            // One-pole smoothing: the value moves a quarter of the way toward each random number
            // in -1..1, so it stays in that range and loses the harshest highs.
            smooth += (random.nextFloat() * 2 - 1 - smooth) * 0.25f;
            // The envelope falls from 1 to exp(-5), about 0.0067, and since smooth stays within
            // -1..1 each sample stays within ±26000, inside the short range.
            out[i] = (short) (smooth * Math.exp(-5.0 * i / out.length) * 26000);
        }
        return out;
    }

    /** The tune's notes, 0.4 s each, with a soft start and end so the loop does not click. */
    private static short[] tune() {
        // 8820 samples per note, so the whole loop is 8 x 8820 = 70560 samples.
        int note = (int) (RATE * 0.4f);
        short[] out = new short[note * TUNE.length];
        for (int n = 0; n < TUNE.length; n++) {
            for (int i = 0; i < note; i++) {
                // Linear ramp over 441 samples (0.02 s) at both ends of each note: env is 0 at i =
                // 0, 1 from i = 441, and falls toward 0 near the note's end, so note joins and the
                // loop joint start from silence.
                float env = Math.min(1f, Math.min(i, note - i) / (RATE * 0.02f));
                out[n * note + i] = (short) (Math.sin(2 * Math.PI * TUNE[n] * i / RATE) * env * 4000);
            }
        }
        return out;
    }

    /**
     * For a static track, reloadStaticData puts the play head back at the start; stop comes first
     * so a clip still sounding is cut off and played again from its beginning.
     */
    private static void restart(AudioTrack t) {
        t.stop();
        t.reloadStaticData();
        t.play();
    }

    public synchronized void playLaunch() {
        if (!released) restart(launch);
    }

    public synchronized void playBoom() {
        if (!released) restart(boom);
    }

    public synchronized void startMusic() {
        if (!released) music.play();
    }

    /**
     * Pause keeps the play position, so startMusic resumes the tune where it stopped.
     */
    public synchronized void pauseMusic() {
        if (!released) music.pause();
    }

    /**
     * A second call returns at once.
     */
    public synchronized void release() {
        if (released) return;
        released = true;
        launch.release();
        boom.release();
        music.release();
    }
}
