/*
 * Runs a TV jump game in which camera frames feed a jump detector, and the detector's jump and
 * stats callbacks are posted to the main thread to drive the fireworks view and the on-screen
 * text. A single playing flag controls the camera and music. The start button toggles that flag,
 * asking for camera permission first and resuming from the permission result. The renderer draws
 * from creation until destroy, at zero intensity while paused. Other buttons recalibrate, shift
 * sensitivity, toggle debug overlays, check for updates or exit, and one silent update check runs
 * on the first resume.
 */
package com.example.fireworkjumptv;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * Matched in onRequestPermissionsResult, so only the answer to the camera request can start
     * play.
     */
    private static final int REQ_CAMERA = 101;

    private FireworksRenderer renderer;
    private JumpDetector detector;
    private CameraEngine camera;
    private AudioEngine audio;
    private UpdateChecker updateChecker;
    private TextView statsView;
    private TextView statusView;
    private Button startButton;
    private boolean playing;
    private boolean autoUpdateChecked;
    /**
     * Most recent stats, kept so that turning debug on can show the latest debug data at once
     * instead of waiting for the next callback; null until the first stats arrive.
     */
    private JumpDetector.Stats lastStats;
    private boolean debug;
    /**
     * Handler on the main looper; detector and camera callbacks are re-posted through it so views
     * are only touched on the main thread.
     */
    private Handler ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ui = new Handler(Looper.getMainLooper());
        renderer = findViewById(R.id.fireworks);
        audio = new AudioEngine(this);
        renderer.setAudio(audio);
        // Rendering begins immediately at zero intensity and zero players, before any camera input
        // exists.
        renderer.setIntensity(0f, 0);
        renderer.startRendering();
        statsView = findViewById(R.id.stats);
        statusView = findViewById(R.id.status);
        startButton = findViewById(R.id.btn_start);
        updateChecker = new UpdateChecker(this);

        detector = new JumpDetector(new JumpDetector.Listener() {
            @Override
            public void onJump(final JumpDetector.JumpEvent event, final JumpDetector.Stats stats) {
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        renderer.jump(event, stats);
                        updateStats(stats);
                    }
                });
            }

            @Override
            public void onStats(final JumpDetector.Stats stats) {
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        updateStats(stats);
                    }
                });
            }
        });

        camera = new CameraEngine(this, new CameraEngine.FrameCallback() {
            @Override
            public void onFrame(byte[] gray, long timestampMs) {
                // Frames go straight to the detector on whichever thread delivers them; only the
                // detector's listener output is posted to the UI thread.
                detector.process(gray, timestampMs);
            }

            @Override
            public void onError(final String message) {
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setText("摄像头提示：" + message);
                    }
                });
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        findViewById(R.id.btn_calibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the detector's state so detection starts over from the people currently
                // in frame.
                detector.reset();
                statusView.setText("已校准：请让人站在摄像头画面中，然后开始跳");
            }
        });

        findViewById(R.id.btn_sense_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detector.changeSensitivity(-1);
                // The level is read back after the change, so the text shows whatever level the
                // detector actually holds.
                statusView.setText("灵敏度 " + detector.getSensitivityLevel() + "/5（调低可减少误触发）");
            }
        });
        findViewById(R.id.btn_sense_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detector.changeSensitivity(1);
                statusView.setText("灵敏度 " + detector.getSensitivityLevel() + "/5（调高可识别小幅跳跃）");
            }
        });

        findViewById(R.id.btn_debug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debug = !debug;
                detector.setDebugEnabled(debug);
                // Passes the last debug data, or null if no stats have arrived yet.
                renderer.setDebug(debug, lastStats == null ? null : lastStats.debug);
                statusView.setText(debug
                        ? "调试开启：实线框=已确认玩家，虚线框=待确认（跳一下），右上为运动掩膜"
                        : "调试已关闭");
            }
        });

        findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChecker.check();
            }
        });

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        statusView.setText("按遥控器确定键开始；1-5 人站在摄像头前，跳得越快烟花越多");
        // Posted so that focus is requested after onCreate returns, letting the remote's confirm
        // key land on the start button.
        startButton.post(new Runnable() {
            @Override
            public void run() {
                startButton.requestFocus();
            }
        });
    }

    /**
     * Pausing stops the camera and music and drops intensity to zero but leaves the renderer
     * running. Starting without camera permission only requests it and returns, and startPlay is
     * reached later from the permission result.
     */
    private void togglePlay() {
        if (playing) {
            playing = false;
            camera.stop();
            audio.pauseMusic();
            renderer.setIntensity(0f, 0);
            startButton.setText(R.string.btn_start);
            statusView.setText("已暂停");
        } else {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                return;
            }
            startPlay();
        }
    }

    private void startPlay() {
        // Reset on every start so detector state from a previous session does not carry over.
        detector.reset();
        renderer.startRendering();
        camera.start();
        audio.startMusic();
        playing = true;
        startButton.setText(R.string.btn_pause);
        statusView.setText("运行中：一人一只小兔，跳得越快烟花越密，人数越多越热闹");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because a single permission was requested. A denial or
        // an empty result array leaves play stopped and shows where to enable the permission.
        if (requestCode == REQ_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPlay();
        } else {
            statusView.setText("未获得摄像头权限：请在 设置 > 高级设置 > 应用 > 应用权限 中开启");
        }
    }

    /**
     * The renderer is updated on every call. The text then takes one of three forms: candidates
     * seen but nobody confirmed, nobody at all, or the full stats line.
     */
    private void updateStats(JumpDetector.Stats stats) {
        lastStats = stats;
        renderer.setIntensity(stats.jumpsPerSecond, stats.players);
        renderer.setPlayers(stats.people);
        renderer.setDebug(debug, stats.debug);
        int candidates = stats.candidateCount();
        if (stats.players == 0 && candidates > 0) {
            statsView.setText(String.format("已识别 %d 人 · 站好跳一下，小兔就出现啦（灵敏度 %d/5）", candidates, stats.sensitivityLevel));
            return;
        }
        if (stats.players == 0) {
            statsView.setText("站到画面里，跳一下召唤你的小兔");
            return;
        }
        statsView.setText(String.format("人数 %d/5   跳跃 %.1f 次/秒   累计 %d 次   烟花 %.1f 个/秒   灵敏度 %d/5",
                stats.players, stats.jumpsPerSecond, stats.totalJumps, estimateFireworkRate(stats), stats.sensitivityLevel));
    }

    /**
     * Display-only estimate. For example, 2 players at 1.5 jumps/s give groupFactor 1.15, so 0.5 +
     * 1.5 × 2.4 × 1.15 = 4.64 per second, capped at 18. The 0.25 branch is not reached from
     * updateStats, which returns earlier when players is 0.
     */
    private float estimateFireworkRate(JumpDetector.Stats stats) {
        if (stats.players <= 0) return 0.25f;
        float groupFactor = 1f + 0.15f * (stats.players - 1);
        return Math.min(18f, 0.5f + stats.jumpsPerSecond * 2.4f * groupFactor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!autoUpdateChecked) {
            // Set before the check so later resumes skip it for the rest of this activity's life.
            autoUpdateChecked = true;
            updateChecker.checkSilently();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Play that was running when the app was left starts again on return.
        if (playing) {
            camera.start();
            audio.startMusic();
        }
    }

    @Override
    protected void onStop() {
        // Leaving the app releases the camera and pauses the music; onStart picks them up again.
        if (playing) {
            camera.stop();
            audio.pauseMusic();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The camera is stopped here whatever the playing flag says; the renderer and audio are
        // only torn down at destroy.
        camera.stop();
        renderer.stopRendering();
        audio.release();
        super.onDestroy();
    }
}
