/*
 * Runs a timed particle burst on the main thread. The builder-style setters fix the look. start
 * adds a full-screen ParticleView to the activity's content and posts the frame Runnable. Every 16
 * ms, frame drops expired particles, emits those now due and invalidates the view, whose onDraw
 * places each particle from its birth time. Once emission time is over and no particle is left,
 * frame calls stop and then the listener. The setters belong before start: start reads the offsets
 * once, and the other settings are read as each particle is born or drawn.
 */
package net.calteno;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A particle animation drawn in a view laid over the activity's content. Particles of one drawable,
 * tinted with the given colours, leave the emitter view's gravity side, fly at the set angle and
 * speed under a constant acceleration, and fade out at the end of their life. Angles are degrees
 * clockwise from the right, as on screen. Speeds are px per ms, accelerations px per ms².
 */
public class Firework {

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Frame interval of roughly 60 frames per second.
     */
    private static final long FRAME_MS = 16;

    private final Activity activity;
    /**
     * Cap on live particles; emission pauses at it and resumes as old particles expire.
     */
    private final int maxParticles;
    /**
     * Lifetime of every particle in ms; a particle at least this old is removed on the next frame.
     */
    private final long timeToLive;
    private final Bitmap bitmap;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Changed only by frame and read by ParticleView.onDraw, both on the main thread, so no
     * locking is used.
     */
    private final List<Particle> particles = new ArrayList<Particle>();

    private float offsetX, offsetY, spreadX, spreadY;
    private float angle;
    private float minSpeed, maxSpeed;
    /**
     * One entry is picked at random for each particle; an empty array would make nextInt throw, so
     * at least one colour is required.
     */
    private int[] colors = {0xFFFFFFFF};
    private long fadeOutMs;
    private Interpolator fadeOutInterpolator;
    private float accelerationX, accelerationY;
    private OnFinishListener finishListener;

    private ParticleView view;
    private float emitX, emitY, emitterWidth, emitterHeight;
    private int particlesPerSecond;
    private long startTime, emittingTime;
    /**
     * Running count of particles emitted since start, compared against the count that is due by
     * now.
     */
    private int emitted;
    private boolean finished;

    public Firework(Activity activity, int maxParticles, int drawableId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.timeToLive = timeToLive;
        this.bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableId);
    }

    /**
     * Where on the gravity side particles start: the side's middle moved by the offsets, plus a
     * random amount within the spreads, each as a fraction of the emitter's width or height.
     */
    public Firework setEmitArea(float offsetX, float offsetY, float spreadX, float spreadY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
        return this;
    }

    public Firework setAngle(float angle) {
        this.angle = angle;
        return this;
    }

    public Firework setSpeedRange(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        return this;
    }

    public Firework setColors(int[] colors) {
        this.colors = colors;
        return this;
    }

    /** Particles fade out over the last fadeOutMs of their life. */
    public Firework setFadeOut(long fadeOutMs, Interpolator interpolator) {
        this.fadeOutMs = fadeOutMs;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    public Firework setAcceleration(float value, float angle) {
        // For example, value 0.001 at angle 90 gives accelerationX near 0 and accelerationY 0.001,
        // pulling particles down the screen.
        double radians = Math.toRadians(angle);
        accelerationX = (float) (value * Math.cos(radians));
        accelerationY = (float) (value * Math.sin(radians));
        return this;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    /**
     * Emits particlesPerSecond from the emitter's gravity side for emittingTime ms. When that has
     * ended and the last particle is gone, the view is removed and the listener told once.
     */
    public void start(View emitter, int gravity, int particlesPerSecond, long emittingTime) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        view = new ParticleView(activity);
        // The overlay fills the content area, so particles can fly beyond the emitter's own
        // bounds.
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int[] emitterAt = new int[2];
        int[] contentAt = new int[2];
        // Both positions are in window coordinates, and their difference places the emitter inside
        // the content view, where the overlay draws. The emitter must already be laid out, because
        // before layout its width and height read 0.
        emitter.getLocationInWindow(emitterAt);
        content.getLocationInWindow(contentAt);
        float left = emitterAt[0] - contentAt[0];
        float top = emitterAt[1] - contentAt[1];
        int width = emitter.getWidth();
        int height = emitter.getHeight();
        emitterWidth = width;
        emitterHeight = height;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // LEFT uses the left edge, RIGHT the right edge and any other horizontal value the middle,
        // and the offset then shifts that point by a fraction of the width. With width 100, centre
        // gravity and offsetX 0.2, the point is 50 + 20 = 70 px right of the emitter's left.
        emitX = left + (horizontal == Gravity.LEFT ? 0 : horizontal == Gravity.RIGHT ? width : width / 2f)
                + offsetX * width;
        emitY = top + (vertical == Gravity.TOP ? 0 : vertical == Gravity.BOTTOM ? height : height / 2f)
                + offsetY * height;

        this.particlesPerSecond = particlesPerSecond;
        this.emittingTime = emittingTime;
        // Emission time and particle ages both use uptimeMillis, the same clock that onDraw reads.
        startTime = SystemClock.uptimeMillis();
        handler.post(frame);
    }

    /** Ends the animation at once, without telling the listener. */
    public void stop() {
        finished = true;
        handler.removeCallbacks(frame);
        particles.clear();
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long elapsed = now - startTime;
            // Walks backwards so removing an element does not shift the ones not yet checked.
            for (int i = particles.size() - 1; i >= 0; i--) {
                if (now - particles.get(i).born >= timeToLive) {
                    particles.remove(i);
                }
            }
            boolean emitting = elapsed < emittingTime;
            if (emitting) {
                // The number of particles that should exist by now, counting one at time 0. At 50
                // per second, elapsed 0 gives 1 and elapsed 100 gives 6. A late frame therefore
                // catches up by emitting the whole backlog at once, limited by maxParticles.
                int due = (int) (elapsed * particlesPerSecond / 1000) + 1;
                while (emitted < due && particles.size() < maxParticles) {
                    particles.add(newParticle(now));
                    emitted++;
                }
            }
            // Redraws every frame, even when nothing new was emitted, because live particles move
            // as time passes.
            view.invalidate();
            // Keeps ticking while emission continues or any particle is alive; the last tick
            // removes the view and then tells the listener.
            if (emitting || !particles.isEmpty()) {
                handler.postDelayed(this, FRAME_MS);
            } else {
                stop();
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
        }
    };

    private Particle newParticle(long now) {
        Particle p = new Particle();
        p.born = now;
        // The start point jitters by up to spread times the emitter size on either side: spreadX
        // 0.5 on a 100 px emitter gives ±50 px.
        p.x = emitX + (random.nextFloat() * 2 - 1) * spreadX * emitterWidth;
        p.y = emitY + (random.nextFloat() * 2 - 1) * spreadY * emitterHeight;
        // Speed is uniform between minSpeed and maxSpeed, while every particle shares the same
        // angle.
        float speed = minSpeed + random.nextFloat() * (maxSpeed - minSpeed);
        double radians = Math.toRadians(angle);
        p.vx = (float) (speed * Math.cos(radians));
        p.vy = (float) (speed * Math.sin(radians));
        // SRC_IN keeps the bitmap's alpha and replaces its colour with the chosen one.
        p.paint.setColorFilter(new PorterDuffColorFilter(colors[random.nextInt(colors.length)],
                PorterDuff.Mode.SRC_IN));
        return p;
    }

    private class Particle {
        long born;
        float x, y, vx, vy;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        void draw(Canvas canvas, long now) {
            // Position comes from the closed-form motion equation in ms since birth, not from
            // step-by-step updates, so dropped frames do not change the path. With vx 0.2 and
            // accelerationX 0.0004 at t 500, px is x + 100 + 50.
            float t = now - born;
            float px = x + vx * t + accelerationX * t * t / 2;
            float py = y + vy * t + accelerationY * t * t / 2;
            float fadeStart = timeToLive - fadeOutMs;
            float alpha = 1f;
            // Fades only over the last fadeOutMs. With timeToLive 1000 and fadeOutMs 200, fading
            // starts at t 800, and at t 900 a linear interpolator gives alpha 0.5, painted as 127.
            // A fadeOutMs of 0 skips this branch, so no interpolator is needed then.
            if (fadeOutMs > 0 && t > fadeStart) {
                alpha = 1f - fadeOutInterpolator.getInterpolation(Math.min(1f, (t - fadeStart) / fadeOutMs));
            }
            paint.setAlpha((int) (255 * alpha));
            // Centres the bitmap on the computed point.
            canvas.drawBitmap(bitmap, px - bitmap.getWidth() / 2f, py - bitmap.getHeight() / 2f, paint);
        }
    }

    private class ParticleView extends View {
        ParticleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            for (Particle particle : particles) {
                particle.draw(canvas, now);
            }
        }
    }
}
