/*
 * Draws a rectangle filled with a linear gradient and can fade single colors of that gradient over
 * time. The constructor stores the geometry, the color array and the stop positions, then builds
 * the shader through updateGradient(). animateColor() and setLocations() change the shared colors
 * or positions, rebuild the gradient and paint, and invalidate so that onDraw() fills the bounds
 * with the new paint. Each color index holds at most one tracked animator in colorAnimations.
 */
package com.PrivoBex.SoundBooster;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class GradientView extends View {
    private
    Paint paint;

    private
    int[] colors;

    private
    float[] positions;

    private
    RectF bounds;

    private
    Point startPoint, endPoint;

    /**
     * Replaced, together with paint, each time updateGradient() runs.
     */
    LinearGradient gradient;

    // the running color animation of each index
    private ValueAnimator[] colorAnimations;

    public GradientView( Context context, RectF bounds, Point startPoint, Point endPoint, int[] colors, float[] positions ) {
        super( context );
        paint = new Paint();

        this.bounds = bounds;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.colors = colors;
        this.positions = positions;
        // One slot per color, so the index passed to animateColor() must lie within colors.length.
        colorAnimations = new ValueAnimator[colors.length];

        updateGradient();
    }

    private void updateGradient() {
        // The gradient line runs from startPoint to endPoint in view coordinates, and CLAMP
        // repeats the end colors beyond it.
        gradient = new LinearGradient( startPoint.x, startPoint.y, endPoint.x, endPoint.y, colors, positions, Shader.TileMode.CLAMP );
        paint = new Paint();
        paint.setShader( gradient );
    }

    public void animateColor(final int color, final int index, int duration ) {
        // A zero duration writes the color at once and creates no animator.
        if ( duration == 0 ) {
            colors[index] = color;
            updateGradient();
            invalidate();
            return;
        }

        // An earlier animation of this index would go on writing its color.
        if ( colorAnimations[index] != null ) {
            colorAnimations[index].cancel();
        }

        // Starts from the color currently stored at index, so a replaced animation continues from
        // wherever the cancelled one stopped.
        ValueAnimator colorAnimation = ValueAnimator.ofObject( new ArgbEvaluator(), colors[index], color );
        colorAnimation.setInterpolator(new LinearInterpolator());
        colorAnimation.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( ValueAnimator animator ) {
                // Each frame writes the interpolated color into the shared array and rebuilds the
                // shader.
                colors[index] =  (Integer)animator.getAnimatedValue();
                updateGradient();
                invalidate();
            }
        } );

        colorAnimation.setDuration( duration );
        colorAnimation.start();
        colorAnimations[index] = colorAnimation;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        // Only the bounds rectangle is filled; the rest of the view is left as drawn by
        // super.onDraw().
        canvas.drawRect( bounds, paint );
    }

    public void setLocations(float [] positions) {
        this.positions = positions;
        updateGradient();
        invalidate();
    }
}
