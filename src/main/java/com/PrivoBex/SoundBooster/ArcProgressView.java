/*
 * Draws one arc that animates between angles, working as a circular progress indicator.
 * animateSweep maps a 0..1 fraction through toArcAngle to an absolute end angle and stores it in
 * sweepAngle. animateStartAngle rotates where the arc begins. onDraw draws from startAngle to that
 * end angle. Each animator's update listener writes its field and calls invalidate, so the next
 * frame shows the latest animated value.
 */
package com.PrivoBex.SoundBooster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ArcProgressView extends View {

    private Paint paint;
    private float startAngle, endAngle;
    /**
     * Holds the absolute angle where the arc ends, not a sweep width; onDraw subtracts startAngle
     * to get the sweep.
     */
    private float sweepAngle;

    private RectF arcBounds;

    private float strokeFraction;

    private TimeInterpolator interpolator;

    // the running animations, cancelled when a new one of the same kind starts
    private ValueAnimator sweepAnimator, startAngleAnimator;

    public ArcProgressView(Context context, Paint paint, float strokeFraction) {
        super(context);

        this.startAngle = 0;
        this.endAngle = 360;
        this.sweepAngle = 0;
        this.strokeFraction = strokeFraction;

        // The paint is copied, so later changes to the caller's Paint do not reach this view;
        // setPaint, by contrast, keeps the object it is given.
        this.paint = new Paint(paint);
        this.arcBounds = new RectF();

        // Canvas angles run clockwise from three o'clock, so 270 puts the start at the top, and
        // endAngle 630 is one full turn later.
        this.startAngle = 270;
        this.endAngle = 630;
        this.sweepAngle = toArcAngle(0);

        interpolator = new LinearInterpolator();
    }

    private float toArcAngle(float fraction) {
        // Maps 0..1 onto startAngle..endAngle using the current startAngle; with 270 and 630,
        // fraction 0.5 gives 450, which onDraw draws as a 180-degree sweep.
        return fraction * (endAngle - startAngle) + startAngle;
    }

    Paint getPaint() {
        return paint;
    }

    void animateSweep(float sweepFraction, int duration) {
        final float endSweepAngle = toArcAngle(sweepFraction);

        if (duration == 0) {
            sweepAngle = endSweepAngle;
            invalidate();
            return;
        } else if (sweepAnimator != null) {
            sweepAnimator.cancel();
        }

        // Starting from the current sweepAngle lets a new call continue from the arc as it is
        // drawn now, instead of jumping.
        ValueAnimator animator = ValueAnimator.ofFloat(this.sweepAngle, endSweepAngle);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(duration);
        animator.start();
        sweepAnimator = animator;
    }

    void animateStartAngle(final float targetStartAngle, int duration, final Runnable onEnd) {
        if (duration == 0) {
            startAngle = targetStartAngle;
            invalidate();
            if(onEnd != null) {
                onEnd.run();
            }
            return;
        }

        if (startAngleAnimator != null) {
            startAngleAnimator.cancel();
        }
        float fromStartAngle = startAngle;

        ValueAnimator animator = ValueAnimator.ofFloat(fromStartAngle, targetStartAngle);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // onEnd also runs when a later call cancels this animator, because cancel triggers
        // onAnimationEnd.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.setDuration(duration);
        animator.start();
        startAngleAnimator = animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The bounds are computed once, on the first draw, as a square based on width alone. For
        // example, width 200, stroke 10 and fraction 0.05 give pad 20 and a rect from 20 to 180.
        if (arcBounds.bottom == 0) {
            float pad = paint.getStrokeWidth() + this.getWidth() * strokeFraction;
            arcBounds.set(pad, pad, this.getWidth() - pad, this.getWidth() - pad);
        }

        canvas.drawArc(arcBounds, startAngle, sweepAngle - startAngle, false, paint);
    }

    void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    void setPaint(Paint paint) {
        this.paint = paint;
        invalidate();
    }


}
