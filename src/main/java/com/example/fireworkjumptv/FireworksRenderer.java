/*
 * Draws a fireworks-and-bunny scene at a fixed 1280x720 resolution on a SurfaceView from its own
 * render thread. Callers push state in through setPlayers, setIntensity, jump and setDebug, mostly
 * via volatile fields. Each frame, run calls drawFrame, which spawns automatic rockets from the
 * intensity and moves rockets until they burst into particles. It then draws player frames,
 * bunnies and optional debug overlays. startRendering starts the loop, but frames are drawn only
 * after surfaceCreated has marked the surface ready.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 烟花与小兔渲染：预缩放的兔子精灵 + 背景位图，按固定 1280x720 分辨率绘制。
 */
public class FireworksRenderer extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String TAG = "JumpRender";
    /**
     * Logical canvas size; every normalized 0..1 coordinate from the detector is multiplied by
     * these, and the surface buffer is pinned to it in surfaceCreated and surfaceChanged.
     */
    private static final int RW = 1280;
    private static final int RH = 720;

    /**
     * Pairs a sprite resource with a hue in degrees that tints that player's rockets, burst
     * particles, frame, label chip and spark.
     */
    private static final class BunnyStyle {
        final int drawable;
        final int hue;
        BunnyStyle(int drawable, int hue) { this.drawable = drawable; this.hue = hue; }
    }

    /**
     * Array order defines the style index that styleIndex returns and that bunnySprites,
     * BURST_SPEED and BURST_SIZE are indexed by.
     */
    private static final BunnyStyle[] BUNNY_STYLES = {
            new BunnyStyle(R.drawable.bunny_white, 342),
            new BunnyStyle(R.drawable.bunny_grey, 205),
            new BunnyStyle(R.drawable.bunny_cream, 42),
            new BunnyStyle(R.drawable.bunny_dark, 278),
            new BunnyStyle(R.drawable.bunny_pink, 132)
    };

    // 按兔子样式区分的爆炸速度 / 粒子大小系数
    private static final float[] BURST_SPEED = {1.00f, 1.18f, 0.82f, 1.30f, 0.95f};
    /**
     * Both coefficient arrays are indexed by styleIndex, so each needs one entry per BUNNY_STYLES
     * element (five).
     */
    private static final float[] BURST_SIZE = {1.00f, 0.82f, 1.35f, 0.92f, 0.68f};

    /**
     * Maps player ids to 0..4, with id 1 giving 0; the extra "+ n) % n" keeps negative remainders
     * in range, e.g. id 0 gives ((-1 % 5) + 5) % 5 = 4 and id 6 wraps to 0.
     */
    private static int styleIndex(int playerId) {
        int n = BUNNY_STYLES.length;
        return ((playerId - 1) % n + n) % n;
    }

    private static BunnyStyle styleFor(int playerId) {
        return BUNNY_STYLES[styleIndex(playerId)];
    }

    private final SurfaceHolder holder;
    private final Random random = new Random();
    /**
     * Guarded by its own monitor because spawnRocket is reached both from jump on the calling
     * thread and from drawFrame on the render thread.
     */
    private final List<Rocket> rockets = new ArrayList<>();
    /**
     * Touched only on the render thread (drawFrame and explode, which drawFrame calls), so it is
     * not locked.
     */
    private final List<Particle> particles = new ArrayList<>();

    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rocketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();

    // 点缀绘制（图片之上）
    private final Paint bunnyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Path framePath = new android.graphics.Path();
    private final android.graphics.DashPathEffect candidateDash =
            new android.graphics.DashPathEffect(new float[]{14f, 10f}, 0f);

    /**
     * A slot stays null if its resource fails to decode, and drawBunny then skips that bunny.
     */
    private final Bitmap[] bunnySprites = new Bitmap[BUNNY_STYLES.length];
    private Bitmap background;

    private Thread thread;
    private volatile boolean running;
    private volatile boolean surfaceReady;
    private volatile float intensity;
    /**
     * Written by setDebug on another thread; drawDebug reads it once into a local so one frame
     * sees a single snapshot.
     */
    private volatile JumpDetector.DebugInfo debugInfo;
    private volatile boolean debugEnabled;
    /**
     * Replaced as a whole array by setPlayers rather than mutated, so the drawing methods copy the
     * reference once per frame and iterate a consistent set.
     */
    private volatile JumpDetector.PlayerBox[] people = new JumpDetector.PlayerBox[0];
    private volatile int players;
    /**
     * Fractional count of automatic rockets owed; drawFrame adds intensity times dt and launches
     * one rocket per whole unit.
     */
    private float spawnAccumulator;
    /**
     * Increments once per automatic rocket, cycling the styles in order.
     */
    private int autoIndex;
    /**
     * Zero means no previous tick, which run treats as a default 16 ms step.
     */
    private long lastTickMs;

    private final float[] hopBoost = new float[6]; // 跳跃时兔子的额外抬升，逐帧衰减

    private AudioEngine audio;

    public FireworksRenderer(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        initPaints();
        loadSprites();
    }

    public FireworksRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        initPaints();
        loadSprites();
    }

    /**
     * Pre-renders each style into a 260x260 ARGB bitmap so per-frame drawing only scales a
     * fixed-size sprite rather than the raw resource.
     */
    private void loadSprites() {
        for (int i = 0; i < BUNNY_STYLES.length; i++) {
            Bitmap src = BitmapFactory.decodeResource(getResources(), BUNNY_STYLES[i].drawable);
            if (src == null) continue;
            int size = 260;
            // Uniform fit-inside scale: a 520x390 source gets min(0.5, 0.667) = 0.5 and becomes
            // 260x195.
            float scale = Math.min((float) size / src.getWidth(), (float) size / src.getHeight());
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            // Centers the scaled image; in the 260x195 case it is shifted down by (260 - 195) / 2
            // = 32.5 px and left at x 0.
            m.postTranslate((size - src.getWidth() * scale) / 2f, (size - src.getHeight() * scale) / 2f);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            c.drawBitmap(src, m, p);
            bunnySprites[i] = out;
            // The scaled copy is a separate bitmap, so the decoded source can be recycled to free
            // its memory.
            if (src != out) src.recycle();
        }
    }

    private void initPaints() {
        rocketPaint.setStrokeWidth(4f);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3f);
        textPaint.setTextSize(22f);
        textPaint.setColor(Color.WHITE);
        maskPaint.setColor(Color.rgb(120, 255, 180));
        bunnyPaint.setColor(Color.rgb(255, 252, 246));
        pinkPaint.setColor(Color.rgb(255, 158, 182));
        eyePaint.setColor(Color.rgb(46, 42, 54));
        sparkPaint.setStrokeWidth(4f);
        framePaint.setStyle(Paint.Style.STROKE);
        chipPaint.setStyle(Paint.Style.FILL);
        chipTextPaint.setTextSize(20f);
        chipTextPaint.setFakeBoldText(true);
        // The background is built once here and reused every frame by drawFrame.
        background = buildBackground();
    }

    /**
     * Composes the static backdrop in layers: a vertical four-stop gradient, a warm radial glow
     * low in the center, a cool glow at the upper left, then 42 faint stars.
     */
    private Bitmap buildBackground() {
        // RGB_565 suffices because the backdrop is fully opaque, and it halves memory compared
        // with ARGB_8888.
        Bitmap bg = Bitmap.createBitmap(RW, RH, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bg);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, 0, RH,
                new int[]{0xFF2A2340, 0xFF342744, 0xFF4A3045, 0xFF6B443F},
                null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, RW, RH, p);
        p.setShader(new RadialGradient(RW * 0.5f, RH * 0.86f, RH * 0.7f,
                new int[]{0x66FFB37A, 0x22FF9E7A, 0x00000000}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, RW, RH, p);
        p.setShader(new RadialGradient(RW * 0.12f, RH * 0.1f, RH * 0.55f,
                new int[]{0x338FA7FF, 0x000000}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, RW, RH, p);
        p.setShader(null);
        // Fixed seed makes the star field identical on every build of the backdrop.
        Random r = new Random(20261117L);
        for (int i = 0; i < 42; i++) {
            float sx = r.nextFloat() * RW;
            // Stars are placed only in the upper 70% of the height (y < 504).
            float sy = r.nextFloat() * RH * 0.7f;
            float rad = 1.2f + r.nextFloat() * 1.8f;
            p.setColor(Color.argb(90 + r.nextInt(90), 255, 240, 220));
            c.drawCircle(sx, sy, rad, p);
        }
        return bg;
    }

    public void setAudio(AudioEngine engine) { this.audio = engine; }

    public void setPlayers(JumpDetector.PlayerBox[] detected) {
        // A null input becomes an empty array so the drawing methods can read length without a
        // null check.
        this.people = detected != null ? detected : new JumpDetector.PlayerBox[0];
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Pinning the buffer size lets the system scale the 1280x720 image to the view, so drawing
        // code never depends on the real view size.
        holder.setFixedSize(RW, RH);
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        holder.setFixedSize(RW, RH);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only clears the flag; run then stops locking the canvas but keeps looping while running
        // is true.
        surfaceReady = false;
    }

    /**
     * Synchronized so concurrent calls cannot start two threads; an alive thread is reused and
     * only the flag is set again.
     */
    public synchronized void startRendering() {
        running = true;
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this, "FireworkRenderThread");
            thread.start();
        }
    }

    /**
     * The thread exits after finishing its current frame and sleep, not immediately.
     */
    public void stopRendering() { running = false; }

    /**
     * Converts jump rate into automatic rockets per second. Three players at 2 jumps/s give
     * groupFactor 1.3 and 0.5 + 2 * 2.4 * 1.3 = 6.74, capped at 18. With no players it idles at
     * 0.25, one rocket every four seconds.
     */
    public void setIntensity(float jumpsPerSecond, int playerCount) {
        this.players = playerCount;
        if (playerCount <= 0) intensity = 0.25f;
        else {
            float groupFactor = 1f + (playerCount - 1) * 0.15f;
            intensity = Math.min(18f, 0.5f + jumpsPerSecond * 2.4f * groupFactor);
        }
    }

    public void setDebug(boolean enabled, JumpDetector.DebugInfo info) {
        this.debugEnabled = enabled;
        this.debugInfo = info;
    }

    /**
     * Turns one detected jump into a rocket over the jumper and a hop for that player's bunny,
     * then refreshes the automatic rate from the stats.
     */
    public void jump(JumpDetector.JumpEvent event, JumpDetector.Stats stats) {
        // Keeps x within 20..1260; nx = 0.5 launches at 640.
        float x = Math.max(20, Math.min(RW - 20, event.nx * RW));
        // Bursts 140 px above the jumper's y position, clamped to 60..468; ny = 0.9 gives 648 -
        // 140 = 508, clamped to 468.
        float targetY = Math.max(60, Math.min(RH * 0.65f, event.ny * RH - 140));
        // strength scales power from 1.1 up to a ceiling of 2.7, reached once strength is about
        // 13.3.
        float power = Math.min(1.6f, event.strength * 0.12f) + 1.1f;
        // A negative player id falls back to id 1 for both style and ownership.
        int pid = event.playerId >= 0 ? event.playerId : 1;
        spawnRocket(x, targetY, power, styleFor(pid).hue, pid);
        // Only ids 0..5 fit hopBoost; other ids still launch a rocket but get no hop.
        if (event.playerId >= 0 && event.playerId < hopBoost.length) {
            hopBoost[event.playerId] = 56f;
        }
        setIntensity(stats.jumpsPerSecond, stats.players);
    }

    private void spawnRocket(float x, float targetY, float power, int hue, int ownerId) {
        // Rockets start 10 px below the bottom edge and rise at 480..699 px/s.
        // jump() runs on the UI thread and drawFrame on the render thread, so both lock the list.
        synchronized (rockets) {
            rockets.add(new Rocket(x, RH + 10, -(480f + random.nextInt(220)), targetY, power, hue, ownerId));
            // Caps the in-flight rockets at 40 by dropping the oldest one.
            if (rockets.size() > 40) rockets.remove(0);
        }
        if (audio != null) audio.playLaunch();
    }

    /**
     * Runs inside drawFrame's lock on rockets; creates the burst at the rocket's current position
     * and consumes space in the shared particle pool.
     */
    private void explode(Rocket r) {
        if (audio != null) audio.playBoom();
        int si = styleIndex(r.ownerId);
        float sizeBoost = BURST_SIZE[si];
        // Power 1.1 with a zero random gives 30 + 22 = 52 particles; power 2.7 with random 15
        // gives 99, clamped to 80. Style 1 gets 15% more before the cap.
        int count = (int) Math.min(80, (30 + r.power * 20 + random.nextInt(16)) * (si == 1 ? 1.15f : 1f));
        int baseHue = r.hue;
        int maxPart = 900;
        // Keeps the pool at 900 or fewer: with 880 live and count 60, spare is 20, so the 40
        // oldest are dropped and the burst fills it to exactly 900.
        int spare = maxPart - particles.size();
        if (spare < count) {
            int remove = Math.min(particles.size(), count - Math.max(0, spare));
            particles.subList(0, remove).clear();
        }
        for (int i = 0; i < count; i++) {
            // Spreads particles evenly around the circle, then adds up to ±0.09 rad of jitter so
            // the ring looks less regular.
            float angle = (float) (i * Math.PI * 2d / count) + (random.nextFloat() - 0.5f) * 0.18f;
            float speed = (90f + random.nextFloat() * 180f) * (0.85f + r.power * 0.25f) * BURST_SPEED[si];
            // For style 1, every other particle gets about half the speed, which forms an inner
            // ring inside the outer one.
            if (si == 1 && (i % 2 == 0)) speed *= 0.52f;
            int hueJitter = (int) (random.nextFloat() * 34f);
            // Jitters hue by -17..+16; adding 360 before the modulo keeps it in 0..359, e.g. 342 +
            // 33 - 17 = 358 and 42 + 0 - 17 = 25.
            int hue = (baseHue + hueJitter - 17 + 360) % 360;
            float sat = 0.78f + random.nextFloat() * 0.22f;
            float val = 0.86f + random.nextFloat() * 0.14f;
            int rgb = Color.HSVToColor(new float[]{hue, sat, val});
            // Lifetime is 0.75..1.6 s, also stored as maxLife to drive the fade-out.
            float life = 0.75f + random.nextFloat() * 0.85f;
            particles.add(new Particle(r.x, r.y,
                    (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed,
                    life, rgb, (2.2f + random.nextFloat() * 2.6f) * sizeBoost));
        }
    }

    @Override
    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            // Caps the step at 50 ms so a stall or a pause does not teleport rockets and particles
            // in one frame.
            float dt = lastTickMs == 0 ? 0.016f : Math.min(0.05f, (now - lastTickMs) / 1000f);
            lastTickMs = now;
            Canvas canvas = null;
            try {
                if (surfaceReady && holder.getSurface() != null && holder.getSurface().isValid()) {
                    canvas = holder.lockCanvas();
                    // lockCanvas can return null, for example while the surface is being torn
                    // down, so the frame is skipped.
                    if (canvas != null) drawFrame(canvas, dt);
                }
            } catch (Exception e) {
                Log.e(TAG, "render failed", e);
            } finally {
                // Posting in finally means the canvas is released even if drawFrame throws, so the
                // surface is not left locked.
                if (canvas != null) holder.unlockCanvasAndPost(canvas);
            }
            // A 16 ms sleep after drawing targets roughly 60 frames per second; an interrupt ends
            // the loop.
            try { Thread.sleep(16); } catch (InterruptedException e) { break; }
        }
        // Reset so that after a restart the first tick uses the default step instead of the gap
        // since the last frame.
        lastTickMs = 0;
    }

    private void drawFrame(Canvas canvas, float dt) {
        if (background != null) canvas.drawBitmap(background, 0, 0, null);
        else canvas.drawColor(Color.BLACK);

        // Reads the volatile once so the whole spawn loop uses one value.
        float currentIntensity = intensity;
        if (currentIntensity > 0) {
            // At intensity 6.74 and dt 0.016 this adds about 0.108 per frame, so one automatic
            // rocket launches roughly every nine or ten frames.
            spawnAccumulator += currentIntensity * dt;
            while (spawnAccumulator >= 1f) {
                spawnAccumulator -= 1f;
                BunnyStyle st = BUNNY_STYLES[autoIndex % BUNNY_STYLES.length];
                // Uses pid = autoIndex + 1 so styleIndex(pid) equals autoIndex % 5, and the burst
                // shape matches the hue chosen on the previous line.
                int pid = autoIndex + 1; autoIndex++;
                spawnRocket(80 + random.nextInt(1120), 60 + random.nextFloat() * (RH * 0.45f),
                        0.8f + random.nextFloat() * 0.5f, st.hue, pid);
            }
        } else spawnAccumulator = 0;

        synchronized (rockets) {
            // Iterating backwards lets remove(i) run without skipping the next element.
            for (int i = rockets.size() - 1; i >= 0; i--) {
                Rocket r = rockets.get(i);
                r.y += r.vy * dt;
                rocketPaint.setColor(Color.HSVToColor(220, new float[]{r.hue, 0.9f, 0.98f}));
                // Draws an 18 px trail below the head, since the rocket moves upward with negative
                // vy.
                canvas.drawLine(r.x, r.y + 18, r.x, r.y, rocketPaint);
                // Bursts once the head reaches or passes targetY, which can overshoot by one
                // frame's travel.
                if (r.y <= r.targetY) { explode(r); rockets.remove(i); }
            }
        }

        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            // Gravity of 180 px/s² pulls particles down after launch; the horizontal drag on the
            // next line is applied per frame rather than per second.
            p.vy += 180f * dt;
            p.vx *= 0.986f;
            p.life -= dt;
            if (p.life <= 0) { particles.remove(i); continue; }
            // Fades linearly with remaining life, so a particle at half its lifetime is drawn at
            // alpha 127.
            float alpha = (p.life / p.maxLife) * 255f;
            particlePaint.setColor(Color.argb((int) alpha, Color.red(p.rgb), Color.green(p.rgb), Color.blue(p.rgb)));
            canvas.drawCircle(p.x, p.y, p.size, particlePaint);
        }

        long nowMs = System.currentTimeMillis();
        // Decays each hop by 10% per frame: 56 px falls to about 19.5 px after ten frames.
        for (int i = 0; i < hopBoost.length; i++) hopBoost[i] *= 0.9f;
        // Frames are drawn before bunnies so the bunnies sit on top, and debug draws last over
        // everything.
        drawPlayerFrames(canvas);
        drawBunnies(canvas, nowMs);
        if (debugEnabled) drawDebug(canvas);
    }

    /** 候选框：虚线 + 一次性提示标签（脉动）；确认框：实线、两角标、玩家标签 */
    private void drawPlayerFrames(Canvas canvas) {
        JumpDetector.PlayerBox[] list = people;
        // Candidate boxes get a dashed outline and a single pulsing hint; confirmed boxes get a
        // solid outline in the player's hue, corner marks and a status label.
        if (list.length == 0) return;
        boolean hintShown = false;
        long nowMs = System.currentTimeMillis();
        for (JumpDetector.PlayerBox b : list) {
            float pad = 12f;
            // Box edges come in normalized 0..1 and are padded by 12 px on each side after
            // scaling.
            float minX = b.x1 * RW - pad, minY = b.y1 * RH - pad;
            float maxX = b.x2 * RW + pad, maxY = b.y2 * RH + pad;
            float w = maxX - minX, h = maxY - minY;
            // Boxes smaller than 28x34 px after padding are skipped, so tiny detections draw no
            // frame and no hint.
            if (w < 28f || h < 34f) continue;
            // Corner radius is 24% of the shorter side, capped at 30 px.
            float radius = Math.min(30f, Math.min(w, h) * 0.24f);
            String tag;
            int frameColor;
            if (b.confirmed) {
                BunnyStyle st = styleFor(b.id);
                frameColor = Color.HSVToColor(210, new float[]{st.hue, 0.62f, 1f});
                tag = "P" + b.id + (b.inAir ? " 跳起来啦" : " 已就位");
            } else {
                frameColor = Color.argb(165, 255, 255, 255);
                // Only the first candidate box that passes the size check shows the hint; later
                // candidates get an empty tag and no chip.
                tag = hintShown ? "" : "站好啦，跳一下召唤小兔";
                hintShown = true;
            }

            framePath.reset();
            framePath.addRoundRect(new android.graphics.RectF(minX, minY, maxX, maxY), radius, radius,
                    android.graphics.Path.Direction.CW);
            // 底层宽而淡的描边
            framePaint.setPathEffect(null);
            framePaint.setStrokeWidth(9f);
            framePaint.setColor(Color.argb(b.confirmed ? 40 : 26, Color.red(frameColor), Color.green(frameColor), Color.blue(frameColor)));
            canvas.drawPath(framePath, framePaint);
            // 主描边
            framePaint.setStrokeWidth(b.confirmed ? 4f : 3f);
            framePaint.setColor(frameColor);
            framePaint.setPathEffect(b.confirmed ? null : candidateDash);
            canvas.drawPath(framePath, framePaint);
            framePaint.setPathEffect(null);
            // 确认态左上、右下两个角标
            if (b.confirmed) {
                // Each corner mark runs along both edges from just past the rounded corner to 22%
                // of the shorter side.
                float corner = Math.min(w, h) * 0.22f;
                framePaint.setStrokeWidth(7f);
                canvas.drawLine(minX, minY + corner, minX, minY + radius + 2f, framePaint);
                canvas.drawLine(minX + radius + 2f, minY, minX + corner, minY, framePaint);
                canvas.drawLine(maxX, maxY - corner, maxX, maxY - radius - 2f, framePaint);
                canvas.drawLine(maxX - radius - 2f, maxY, maxX - corner, maxY, framePaint);
            }

            if (!tag.isEmpty()) {
                // Candidate chips pulse between 0.44 and 1.0 of their alpha with a period of about
                // 1.38 s (2π × 220 ms).
                float pulse = b.confirmed ? 1f : 0.72f + 0.28f * (float) Math.sin(nowMs / 220.0);
                chipPaint.setColor(Color.argb((int) (185 * pulse), Color.red(frameColor), Color.green(frameColor), Color.blue(frameColor)));
                float tw = chipTextPaint.measureText(tag);
                float chipW = tw + 26f, chipH = 32f;
                // Keeps the chip on screen horizontally, 8 px from either edge, while aligning it
                // with the box's left side when possible.
                float rx = Math.max(8f, Math.min(RW - chipW - 8f, minX));
                // Places the chip 8 px above the box, but never above y = 8.
                float ry = Math.max(8f, minY - chipH - 8f);
                canvas.drawRoundRect(new android.graphics.RectF(rx, ry, rx + chipW, ry + chipH),
                        chipH / 2f, chipH / 2f, chipPaint);
                chipTextPaint.setColor(Color.argb(240, 30, 26, 40));
                canvas.drawText(tag, rx + 13f, ry + chipH * 0.5f + 7f, chipTextPaint);
            }
        }
    }

    /** 仅画已确认玩家；横轴去重+间距，防粘连 */
    private void drawBunnies(Canvas canvas, long nowMs) {
        JumpDetector.PlayerBox[] list = people;
        if (list.length == 0) return;
        // Bunnies are drawn only for confirmed players, ordered left to right by box center.
        List<JumpDetector.PlayerBox> confirmedOnly = new ArrayList<>(list.length);
        for (JumpDetector.PlayerBox p : list) if (p.confirmed) confirmedOnly.add(p);
        if (confirmedOnly.isEmpty()) return;

        java.util.Collections.sort(confirmedOnly, new java.util.Comparator<JumpDetector.PlayerBox>() {
            @Override public int compare(JumpDetector.PlayerBox a, JumpDetector.PlayerBox b) {
                return Float.compare(a.cx, b.cx);
            }
        });
        List<JumpDetector.PlayerBox> merged = new ArrayList<>();
        for (JumpDetector.PlayerBox p : confirmedOnly) {
            if (!merged.isEmpty()) {
                JumpDetector.PlayerBox last = merged.get(merged.size() - 1);
                // Two boxes whose normalized centers are closer than 0.07 (about 90 px) count as
                // one player; the one with the larger area is kept.
                if (Math.abs(p.cx - last.cx) < 0.07f) {
                    float ap = (p.x2 - p.x1) * (p.y2 - p.y1);
                    float al = (last.x2 - last.x1) * (last.y2 - last.y1);
                    if (ap > al) merged.set(merged.size() - 1, p);
                    continue;
                }
            }
            merged.add(p);
        }

        float cardW = 236f;                 // 单张兔子宽度
        // Minimum center spacing of 271.4 px: centers at 640 and 704 push the second to 911.4.
        float step = cardW * 1.15f;         // 横向最小间距
        float left = 128f;
        float right = RW - 128f;
        float baseY = 435f;                 // 兔子中心基准高度

        float prevX = Float.NEGATIVE_INFINITY;
        for (JumpDetector.PlayerBox b : merged) {
            float x = Math.max(left, Math.min(right, b.cx * RW));
            if (x - prevX < step) x = prevX + step;
            // The right clamp is applied after spacing, so it overrides the spacing at the right
            // edge.
            if (x > right) x = right;
            prevX = x;
            // Idle bob of ±8 px, phase-shifted by id so bunnies do not move in lockstep.
            float idle = (float) Math.sin(nowMs / 210.0 + b.id * 1.7) * 8f;
            float boost = b.id < hopBoost.length ? hopBoost[b.id] : 0f;
            // Subtracting raises the bunny because y grows downward; a fresh hop lifts it 56 px.
            float y = baseY - idle - boost;
            drawBunny(canvas, x, y, b.id, b.inAir, nowMs);
        }
    }

    /**
     * Draws a ground shadow, then the pre-scaled sprite at 236 px, then a twinkling spark at the
     * upper left, all tied to the player's style.
     */
    private void drawBunny(Canvas canvas, float cx, float cy, int playerId, boolean inAir, long nowMs) {
        BunnyStyle st = styleFor(playerId);
        int si = styleIndex(playerId);
        Bitmap sprite = bunnySprites[si];
        if (sprite == null) return;
        float size = 236f;
        float half = size * 0.5f;
        bunnyPaint.setColor(Color.argb(80, 0, 0, 0));
        float footY = cy + half;
        // A narrower shadow while airborne suggests height above the ground.
        float shadowW = inAir ? 32f : 46f;
        canvas.drawOval(cx - shadowW, footY - 8f, cx + shadowW, footY + 10f, bunnyPaint);
        android.graphics.RectF dst = new android.graphics.RectF(cx - half, cy - half, cx + half, cy + half);
        // The shadow left bunnyPaint at alpha 80; resetting it to opaque keeps the sprite from
        // being drawn translucent.
        bunnyPaint.setAlpha(255);
        canvas.drawBitmap(sprite, null, dst, bunnyPaint);
        // 左上方单颗闪烁光点
        float tw = (float) Math.sin(nowMs / 90.0 + playerId * 2.0) * 0.35f + 0.65f;
        float tx = cx - 62f, ty = cy - 30f;
        sparkPaint.setColor(Color.HSVToColor((int) (150 * tw), new float[]{st.hue, 0.9f, 0.85f}));
        canvas.drawCircle(tx, ty, 9f * tw, sparkPaint);
        sparkPaint.setColor(Color.argb((int) (200 * tw), 255, 255, 255));
        canvas.drawCircle(tx, ty, 3f, sparkPaint);
    }

    private void drawDebug(Canvas canvas) {
        JumpDetector.DebugInfo info = debugInfo;
        if (info == null) return;
        // Raw detector boxes are drawn in yellow while airborne and green otherwise, labelled with
        // id and jump count.
        for (JumpDetector.PlayerBox b : info.boxes) {
            boxPaint.setColor(b.inAir ? Color.YELLOW : Color.GREEN);
            android.graphics.Rect r = new android.graphics.Rect(
                    (int) (b.x1 * RW), (int) (b.y1 * RH),
                    (int) (b.x2 * RW), (int) (b.y2 * RH));
            canvas.drawRect(r, boxPaint);
            textPaint.setColor(b.inAir ? Color.YELLOW : Color.GREEN);
            // The label is kept at y ≥ 24 so it stays visible for boxes touching the top edge.
            canvas.drawText("P" + b.id + " x" + b.jumps, r.left, Math.max(24, r.top - 6), textPaint);
        }
        if (info.mask != null) {
            int maskW = JumpDetector.WIDTH, maskH = JumpDetector.HEIGHT; // 调试掩码尺寸
            // Shows the mask at 2x scale, anchored 20 px from the right edge and 90 px from the
            // top.
            int scale = 2, ox = RW - scale * maskW - 20, oy = 90;
            canvas.drawRect(ox - 4, oy - 4, ox + scale * maskW + 4, oy + scale * maskH + 4, boxPaint);
            for (int y = 0; y < maskH; y++)
                for (int x = 0; x < maskW; x++)
                    if (info.mask[y * maskW + x] != 0)
                        canvas.drawRect(ox + x * scale, oy + y * scale,
                                ox + (x + 1) * scale, oy + (y + 1) * scale, maskPaint);
        }
    }

    private static final class Rocket {
        /**
         * A rocket moves only vertically; power and ownerId later set the burst's size and style.
         */
        float x, y, vy, targetY, power; int hue, ownerId;
        Rocket(float x, float y, float vy, float targetY, float power, int hue, int ownerId) {
            this.x = x; this.y = y; this.vy = vy; this.targetY = targetY;
            this.power = power; this.hue = hue; this.ownerId = ownerId;
        }
    }

    private static final class Particle {
        /**
         * maxLife keeps the initial lifetime so drawFrame can compute the fade ratio.
         */
        float x, y, vx, vy, life, maxLife, size; int rgb;
        Particle(float x, float y, float vx, float vy, float life, int rgb, float size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.life = life; this.maxLife = life; this.rgb = rgb; this.size = size;
        }
    }
}
