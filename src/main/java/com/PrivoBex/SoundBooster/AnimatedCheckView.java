/*
 * Draws a 330-degree arc with a straight line running on from its end, and animates that stroke
 * being traced in or erased. setActive calls show or hide, and both reset dashOffset. onDraw then
 * moves dashOffset forward by dashStep on each frame and invalidates again, using a DashPathEffect
 * to reveal or hide that much of the stroke. onLayout must run before drawing, because it sizes
 * the paint and builds both paths and pathLength from the view's smaller side.
 */
package com.PrivoBex.SoundBooster;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;

/**
 * Animates a tick mark in and out linearly
 *
 */
public class AnimatedCheckView extends View
{
    /**
     * Stroke width is a fraction of size. insetRatio is roughly half of it, so the arc sits about
     * half a stroke in from the edges.
     */
    private float strokeRatio = 0.055f;
    private float insetRatio = strokeRatio / 1.9f;
    private int startAngle = 0;
    private int sweepAngle = 330;
    /**
     * dashStep is pathLength / 2000 * 100, which is one twentieth of pathLength per frame, so a
     * full trace or erase takes about twenty frames.
     */
    private int speedDivisor = 2000; // overall speed up/slow down
    private int animationDuration = 1500; //for color change


    private Boolean active;
    private Boolean pathsVisible;
    private boolean animated;

    private final int activeColor = Color.parseColor("#FF3C89C5");
    private final int inactiveColor = Color.parseColor("#FFD3D3D3");


    private Paint paint;
    private Path primaryPath;
    private Path secondaryPath;
    private float dashOffset;
    private float dashStep;
    private float pathLength;
    private RectF bounds;
    private int size;

    public AnimatedCheckView(Context context)
    {
        super(context);
        paint = new Paint();
        bounds = new RectF();
        dashOffset = 0;
        active = false;
        pathsVisible = false;
    }

    /**
     * Mixes each channel linearly: ratio 0 returns color1 and ratio 1 returns color2. Alpha is
     * dropped, because Color.rgb returns an opaque color.
     */
    private int blendColor(int color1, int color2, float ratio)
    {
        final float inverseRatio = 1f - ratio;
        final float r = (Color.red(color2) * ratio)
                + (Color.red(color1) * inverseRatio);

        final float g = (Color.green(color2) * ratio)
                + (Color.green(color1) * inverseRatio);

        final float b = (Color.blue(color2) * ratio)
                + (Color.blue(color1) * inverseRatio);

        return Color.rgb((int)r, (int)g, (int)b);
    }

    private void initPaint()
    {
        paint.setAntiAlias(true);
        // This runs on every layout, so the stroke width follows the current size and the color
        // goes back to inactiveColor.
        paint.setStrokeWidth(strokeRatio * size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.ROUND);

        //set start color
        paint.setColor(inactiveColor);
    }

    private void buildPaths()
    {
        // The arc starts at 0 degrees (the right-hand side) and sweeps 330 degrees clockwise. Each
        // path then runs a line from the arc's end toward the top right, and the secondary line
        // stops shorter.
        bounds.set(size * insetRatio, size * insetRatio,
                size * (1f - insetRatio), size * (1f - insetRatio));

        primaryPath = new Path();
        primaryPath.arcTo(bounds, startAngle, sweepAngle);
        primaryPath.lineTo(size * (1f - insetRatio) * 0.93f, size * (1f - insetRatio) * 0.05f);

        secondaryPath = new Path();
        secondaryPath.arcTo(bounds, startAngle, sweepAngle);
        secondaryPath.lineTo(size * (1f - insetRatio) * 0.71f, size * (1f - insetRatio) * 0.27f);

        // Only the secondary path is measured, and this one length drives the dashes of both
        // paths.
        pathLength = new PathMeasure(secondaryPath, false).getLength();
    }

    private void startColorAnimation()
    {
        // The animated values are ignored. Only the fraction, from 0 to 1 over animationDuration,
        // feeds blendColor, so the paint goes from activeColor to inactiveColor.
        ValueAnimator colorAnimator = ValueAnimator.ofArgb(0, 1);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                final float fraction = animation.getAnimatedFraction();
                final int color = blendColor(activeColor, inactiveColor, fraction);
                paint.setColor(color);
                invalidate();
            }
        });
        colorAnimator.setDuration(animationDuration);
        colorAnimator.start();
    }

    private void show()
    {
        setVisibility(View.VISIBLE);
        // Resetting the offset restarts the trace, and requestLayout makes onLayout rebuild the
        // paths and the paint.
        dashOffset = 0;
        pathsVisible = true;

        if(animated)
        {
            startColorAnimation();
        }

        requestLayout();
    }

    private void hide()
    {
        if(!animated)
        {
            setVisibility(View.INVISIBLE);
        }
        else
        {
            // The view stays visible while onDraw erases the stroke. onDraw hides it once
            // dashOffset passes pathLength.
            setVisibility(View.VISIBLE);
            dashOffset = 0;
            pathsVisible = true;
            invalidate();
        }
    }

    public void setActive(Boolean active, Boolean animated)
    {
        // A call with an unchanged state returns early, so animated is updated only when the state
        // changes.
        if (active == this.active)
            return;

        this.active = active;
        this.animated = animated;

        if (active) show();
        if (!active) hide();
    }

    @Override
    protected void onDraw(Canvas c)
    {
        super.onDraw(c);

        if (pathsVisible)
        {
            // The path effect set below takes effect from the next frame, because these paths are
            // already drawn.
            c.drawPath(primaryPath, paint);
            c.drawPath(secondaryPath, paint);
        }

        if (active)
        {
            if (dashOffset <= pathLength)
            {
                // Clamping makes the last step land exactly on pathLength, so the final frame
                // shows the full or empty stroke. The next increment then passes the end and the
                // loop stops.
                if ((dashOffset + dashStep) > pathLength) {
                    dashOffset = pathLength;
                }

                if (!animated)
                {
                    // With dashOffset 0 the pattern is a dash of pathLength with no gap, so the
                    // whole stroke is shown at once and nothing invalidates again.
                    paint.setPathEffect(new DashPathEffect(new float[]{pathLength, dashOffset}, pathLength));
                    return;
                } 
				else
                {
                    // The pattern of dashOffset drawn and pathLength skipped, starting at phase 0,
                    // draws the first dashOffset units of the path. Each frame adds one twentieth
                    // more.
                    paint.setPathEffect(new DashPathEffect(new float[]{dashOffset, pathLength}, 0));
                }

                dashOffset += dashStep;
                invalidate();
            }
        }
		else
        {
            if (dashOffset <= pathLength)
            {
                if ((dashOffset + dashStep) > pathLength) {
                    dashOffset = pathLength;
                }

                if (!animated)
                {
                    paint.setPathEffect(new DashPathEffect(new float[]{dashOffset, pathLength}, 0));
                    return;
                } 
				else
                {
                    // Phase pathLength starts inside the gap of dashOffset units, so the start of
                    // the stroke is hidden and the gap grows until nothing is left.
                    paint.setPathEffect(new DashPathEffect(new float[]{pathLength, dashOffset}, pathLength));
                }

                dashOffset += dashStep;
                invalidate();
            }
			else
            {
                setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The drawing fits a square with sides equal to the smaller dimension, placed at the top
        // left.
        size = Math.min(getWidth(), getHeight());
        initPaint();
        buildPaths();
        dashStep = pathLength / speedDivisor * 100f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
