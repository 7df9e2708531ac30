/*
 * Draws a rotary knob that shows its value as a 270-degree arc starting at the lower left, plus a
 * number and, for secondary knobs, a label. Progress is kept on a 0–100 scale. setProgress turns
 * it into an arc angle (currentAngle) and into displayValue, which is scaled into
 * minValue..maxValue, and onDraw renders both. onLayout must run before drawing: it sizes
 * everything from the smaller view side, builds the paints and uses the label to decide whether
 * this is the main knob. Only the main knob gets the pointer image and touch handling. Touches
 * become track angles, then progress, and are reported through OnSeekArcChangeListener, while text
 * size and arc moves are animated with ValueAnimator.
 */
package com.PrivoBex.SoundBooster;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;

import com.maxhaust.maxhaust.maxhaust.R;

/**
 * A rotary knob view that shows its value as an arc and a number.
 */
public class SeekArc extends View {

    /**
     * Callbacks for touch-driven changes; onProgressChanged carries the 0–100 progress, not the
     * scaled display value.
     */
    public interface OnSeekArcChangeListener {
        public void onProgressChanged(SeekArc seekArc, float progress);

        public void onStartTrackingTouch(SeekArc seekArc);

        public void onStopTrackingTouch(SeekArc seekArc);
    }

    /**
     * Canvas angles start at 3 o'clock, so baseAngle plus trackStartAngle gives drawStartAngle
     * 135, the lower-left start of the arc.
     */
    private final int baseAngle = -90;
    /**
     * Clockwise degrees from 12 o'clock where progress 0 sits; touchAngle subtracts it and the
     * pointer rotation uses it.
     */
    private final int trackStartAngle = 225;
    private Rect textBounds;
    private RectF arcRect;
    private Paint knobPaint;
    /**
     * Smaller of width and height, set in onLayout; the size ratios below are fractions of it.
     */
    private int diameter;
    private Paint progressPaint;
    private Paint strokePaint;
    private LinearGradient gradient;
    /**
     * Degrees the glow gradient turns per degree of arc, so a full 270-degree arc turns it 162
     * degrees.
     */
    private double angleScale = 0.6;
    private float touchDownAngle;
    /**
     * Converts the touch point to a track angle and progress. The angle is stored before the
     * distance test, so even a rejected touch sets the reference for later moves. Example: at
     * progress 20, a touch straight above the center (progress 50) differs by exactly 30 and is
     * accepted.
     */
    private void handleTouchDown(MotionEvent event) {
        double angle = touchAngle(event.getX(), event.getY());
        float progressAng = valueFromAngle(angle);

        touchDownAngle = (float) angle;

        // ignore touches too far from the current value
        if (Math.max(progress, progressAng) - Math.min(progress, progressAng) > 30) {
            return;
        }

        // expand text on touch down
        animateTextSize(valuePaint.getTextSize(), diameter * touchTextRatio, textYRatio);

        if (listener != null) listener.onStartTrackingTouch(this);
    }
    private int centerX;

    private Paint labelPaint;
    /**
     * The 30-unit test keeps the value from jumping across the bottom gap, which maps to 100:
     * sliding from progress 0 into the gap is rejected.
     */
    private void handleTouchMove(MotionEvent event) {
        double angle = touchAngle(event.getX(), event.getY());
        float progressAng = valueFromAngle(angle);

        // The 3-degree test compares against the touch-down angle, not the previous move, so once
        // the finger leaves that small zone every later move updates.
        if (Math.abs(angle - touchDownAngle) > 3.0 && (Math.abs(progressAng - progress) < 30)) {
            setProgress(progressAng, false);
            // The listener gets the unrounded float progress, and the angle was set without
            // animation so the arc follows the finger directly.
            if (listener != null) listener.onProgressChanged(this, progressAng);
        }
    }
    /**
     * onLayout clears this for secondary knobs, so touchListener ignores their events even if it
     * is attached.
     */
    private Boolean touchEnabled = true;

    private String label;

    private int labelY;

    /**
     * Set in onLayout by comparing the label to "knobMain"; it selects pointer drawing, touch
     * handling and text style.
     */
    private Boolean isMainKnob;

    private int centerY;

    private Bitmap pointerBitmap;

    private Matrix pointerMatrix;

    private OnSeekArcChangeListener listener;

    /**
     * Sizes as fractions of diameter, except textYRatio and labelYRatio, which are fractions of
     * the view height. Example: with diameter 500 the main value text is 35 px and grows to 45 px
     * while touched.
     */
    private float shadowRatio = 0.05f, strokeMinRatio = 0.015f,
            strokeMaxRatio = 0.028f, gradientScale = 1.7f,
            knobPaddingRatio = 0.065f, arcPaddingRatio = 0.1f,
            pointerPaddingRatio = 0.15f, gradientMinStop = 0.248f,
            mainTextRatio = 0.07f, touchTextRatio = 0.09f,
            labelTextRatio = 0.12f, inactiveTextRatio = 0.2f,
            activeTextRatio = 0.22f, textYRatio = 0.9f,
            labelYRatio = 0.92f;
    /**
     * Milliseconds for the text-size animation and for the arc animation in setTrackAnimation.
     */
    private int touchAnimDuration = 100, trackAnimDuration = 450;
    /**
     * Scales the pointer image to a square 70% of the diameter (pointerPaddingRatio removed on
     * each side), e.g. 350 px for diameter 500.
     */
    private void loadPointerBitmap() {
        pointerBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(),
                R.drawable.knob_pointer),
                (int) (diameter - (diameter * 2 * pointerPaddingRatio)),
                (int)(diameter - (diameter * 2 * pointerPaddingRatio)), true);
    }

    /**
     * Baseline y of the value text, recomputed whenever its size changes so the text stays
     * vertically centered on its target line.
     */
    private int valueY;

    /**
     * onDraw rewrites index 1, where solid white ends; the fade to transparent always ends at
     * 0.5001.
     */
    private float[] gradientStops = {0f, 0.5f, 0.5001f,  1f};
    // white fading to fully transparent white
    private int[] gradientColors = { Color.WHITE, Color.WHITE, 0x00FFFFFF, 0x00FFFFFF};

    /**
     * Holds the knob shader's translation from setupDrawing; onDraw replaces it with the glow
     * rotation.
     */
    private Matrix knobMatrix;
    /**
     * Uses a 0–100 display range, so displayValue equals the truncated progress.
     */
    public SeekArc(Context context, String label) {
        super(context);

        initialize(label, 0, 100);
    }
    /**
     * Maps progress 0–100 onto lowerBound..upperBound for the displayed number only; the arc
     * always spans 0–100.
     */
    SeekArc(Context context, String label, float lowerBound, float upperBound) {
        super(context);

        initialize(label, lowerBound, upperBound);
    }
    private Paint valuePaint;
    /**
     * Animates the value text size over touchAnimDuration. On each frame it keeps the text's
     * vertical middle at locationRatio of the height by subtracting half of descent plus ascent
     * from the baseline; ascent is negative, so this moves the baseline down.
     */
    private void animateTextSize(float startVal, float endVal, float locationRatio) {
        ValueAnimator anim = ValueAnimator.ofFloat(startVal, endVal);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                valuePaint.setTextSize((Float) valueAnimator.getAnimatedValue());
                valueY = (int) (getHeight() * locationRatio - (valuePaint.descent() + valuePaint.ascent()) / 2);
                invalidate();
            }
        });
        anim.setDuration(touchAnimDuration);
        anim.start();
    }
    /**
     * Scales the drawable to width by height and sets it as a clamped shader, so areas outside the
     * image repeat its edge pixels; the matrix positions the image in view coordinates.
     */
    private void applyBitmapShader(int drawableResId, int width, int height, Matrix matrix, Paint targetPaint) {
        Bitmap bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), drawableResId);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // Create the BitmapShader
        BitmapShader bitmapShader = new BitmapShader(resizedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Apply the provided matrix for transformation
        bitmapShader.setLocalMatrix(matrix);
        // Set the shader to the provided Paint
        targetPaint.setShader(bitmapShader);
    }
    private int drawStartAngle;
    /**
     * The main knob shows a small white number near the bottom; secondary knobs show a larger
     * light gray number centered in the view. It needs diameter and the view height, so it runs
     * from onLayout.
     */
    private void updateTextStyle(boolean mainController) {
        float ref;
        if (mainController){
            valuePaint.setColor(Color.WHITE);
            valuePaint.setTextSize(mainTextRatio * diameter);
            ref = getHeight() * textYRatio;
        } else {
            valuePaint.setColor(Color.LTGRAY);
            valuePaint.setTextSize(inactiveTextRatio * diameter);
            ref = getHeight() / 2;
        }
        valueY = (int) (ref - (valuePaint.descent() + valuePaint.ascent()) / 2);
        valuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }
    /**
     * Consumes every event, even while touchEnabled is false and nothing is handled.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if (touchEnabled)
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handleTouchDown(motionEvent);
                        // Calling performClick keeps accessibility click handling for a view with
                        // its own touch listener.
                        performClick();
                        break;
                    // A cancelled gesture is handled as a release, so the listener still receives
                    // onStopTrackingTouch.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        handleTouchUp(motionEvent);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        handleTouchMove(motionEvent);
                        break;
                }
            // Return true to indicate that the touch event has been handled.
            return true;
        }
    };

    /**
     * Returns degrees measured clockwise along the track from its lower-left start. On screen,
     * atan2 runs clockwise from 3 o'clock; adding 90 degrees makes 12 o'clock zero, and
     * subtracting trackStartAngle moves zero to the track start. Example: a touch straight above
     * the center gives -225, which wraps to 135 and maps to progress 50.
     */
    private double touchAngle(float xPos, float yPos) {
        float x = xPos - centerX;
        float y = yPos - centerY;

        double currentAngle = Math.toDegrees(
                Math.atan2(y, x) + (Math.PI / 2)
                        - Math.toRadians(trackStartAngle));
        if (currentAngle < 0) { currentAngle = 360 + currentAngle; } //fix the UI angle
        // Applied after wrapping, so a nonzero offset can give a negative angle, which
        // valueFromAngle clamps to 0.
        currentAngle -= angleOffset;
        return currentAngle;
    }

    /**
     * Progress 0–100 to arc degrees, e.g. 50 gives 135.
     */
    private float angleFromValue(float value){
        return value/100*sweepAngle;
    }
    /**
     * Arc degrees to progress; angles past the 270-degree sweep, from touches in the bottom gap,
     * clamp to 100.
     */
    private float valueFromAngle(double ang){
        float value = (float) (ang * getDegreeScale());
        if (value > 100) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }
    /**
     * Runs for every release or cancel, whether or not handleTouchDown accepted the touch.
     */
    private void handleTouchUp(MotionEvent event) {
        // Reset text size on touch up
        animateTextSize(valuePaint.getTextSize(), mainTextRatio * diameter, textYRatio);

        if (listener != null) listener.onStopTrackingTouch(this);
    }
    /**
     * When false, onDraw skips the arc, glow and pointer and draws only the background and text.
     */
    private Boolean activated = true;

    /**
     * Sets the range the displayed value is mapped to.
     * @param bounds lower and upper value of the range
     */
    void setRange(Range<Float> bounds) {
        // Only the bounds change; displayValue keeps its number until the next setProgress or arc
        // animation frame.
        minValue = bounds.getLower();
        maxValue = bounds.getUpper();
    }

    Range<Float> getRange() {
        return Range.create(minValue, maxValue);
    }

    /**
     * Offset subtracted from touch angles and added to the arc start angle.
     */
    private int angleOffset = 0;

    /**
     * Degrees covered by progress 0 to 100.
     */
    private int sweepAngle = 270;
    private float minValue = 0;
    private float maxValue = 100;

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        this.listener = l;
    }

    /**
     * Enables or disables the view's touch listener.
     *  @param state if true the touch listener is set, making the view touchable;
     *               if false the listener is removed.
     */
    void setTouchListenerState(boolean state) {
        setOnTouchListener(state ? touchListener : null);
    }

    /**
     * Tells onDraw to restyle a secondary knob's text once after setActivationState; onDraw clears
     * it.
     */
    private Boolean needsRedraw = false;

    /**
     * Sets the view activation state and then redraws it to show the update.
     * @param activated is passed down to activated, changing the state of the view.
     */
    public void setActivationState(Boolean activated){
        needsRedraw = true;
        this.activated = activated;
        this.invalidate();

    }

    /**
     * Runs the code that initializes the Arc
     * @param label Used to identify the Arc upon instantiation
     * @see SeekArc#SeekArc(Context, String, float, float)
     * @param lowerBound lower bound of the range the arc shows values in
     * @param upperBound upper bound of the range the arc shows values in
     */

    private void initialize(String label, float lowerBound, float upperBound) {
        // Software rendering lets the shadow layer on progressPaint glow around arc strokes, which
        // hardware acceleration does not support on older platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A null label becomes empty, so onLayout's equals call and onDraw's emptiness test always
        // have a string.
        this.label = label == null ? "" : label;
        maxValue = upperBound;
        minValue = lowerBound;

        knobMatrix = new Matrix();
        pointerMatrix = new Matrix();

        strokePaint = new Paint();
        knobPaint = new Paint();
        progressPaint = new Paint();
        valuePaint = new Paint();
        labelPaint = new Paint();

        textBounds = new Rect();
        arcRect = new RectF();

        drawStartAngle = (angleOffset + baseAngle) + trackStartAngle;
        // progress must differ from 0 for setProgress(0, false) to pass its progress !=
        // progressValue test and set currentAngle; that call also sets displayValue to the lower
        // bound, truncated.
        progress = .01f;

        setProgress(0, false);
    }

    /**
     * Styles the label paint and shrinks its font until the text fits within the diameter.
     * @param text is the label text that was passed into the instance of the SeekArc class.
     */
    private void fitLabelText(String text){
        labelPaint.setColor(Color.LTGRAY);

        int fontSize = (int) (diameter * labelTextRatio);
        labelPaint.setTextSize(fontSize);

        labelY = (int) (getHeight() * labelYRatio - (labelPaint.descent() + labelPaint.ascent()) / 2);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        Rect textRectangle = new Rect();
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        labelPaint.getTextBounds(text, 0, text.length(), textRectangle);
        // Shrink the font until the label is no wider than the diameter
        while (textRectangle.width() > diameter) {
            // Each pass drops one pixel and remeasures until the measured width is at most the
            // diameter.
            fontSize--;
            labelPaint.setTextSize(fontSize);
            labelPaint.getTextBounds(text, 0, text.length(), textRectangle);
        }
        label = text;
    }

    /**
     * Size-dependent setup, run from onLayout after diameter is set. Example: diameter 500 in a
     * 500 by 600 view gives a 400 px arc square at (50, 100) and a 435 px knob image translated to
     * (32, 82).
     */
    private void setupDrawing() {
        // Arc bounds, inset from the view by the arc padding ratio
        int arcPaddingLeft = (int) ((getWidth() - diameter*(1f-2*arcPaddingRatio))/2f);
        int arcPaddingTop = (int) ((getHeight() - diameter*(1f-2*arcPaddingRatio))/2f);
        arcRect.set(arcPaddingLeft, arcPaddingTop, arcPaddingLeft + diameter*(1f-2*arcPaddingRatio), arcPaddingTop + diameter*(1f-2*arcPaddingRatio));
        int knobSize = (int) (diameter*(1f-2*knobPaddingRatio));
        knobMatrix.setTranslate(((getWidth()-knobSize))/2, (getHeight()-knobSize)/2);  // Translate the matrix for positioning
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // set up so that it can be masked - keep it 1 color
        strokePaint.setColorFilter(new PorterDuffColorFilter(AppDelegate.getAppContext().getResources().getColor(R.color.appColor), PorterDuff.Mode.SRC_IN));
        knobPaint.setAntiAlias(true);
        // SRC_IN keeps the knob image's alpha but paints it in one color, knob_inactive here and
        // appColor for strokePaint.
        knobPaint.setColorFilter(new PorterDuffColorFilter(AppDelegate.getAppContext().getResources().getColor(R.color.knob_inactive), PorterDuff.Mode.SRC_IN));
        // gradient arc with a white glow
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // The glow radius is 5% of the diameter.
        progressPaint.setShadowLayer(shadowRatio*diameter, 0, 0, Color.WHITE);
        applyBitmapShader(R.drawable.home_knob, knobSize, knobSize, knobMatrix, knobPaint);
        // strokePaint uses the knob image and matrix, so the arc under the glow is the knob
        // texture in appColor.
        applyBitmapShader(R.drawable.home_knob, knobSize, knobSize, knobMatrix, strokePaint);
    }
    /**
     * Draws in layers: the knob background, then when activated the tinted arc, its white glow and
     * the main knob's pointer, then the text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Active secondary knobs switch to bold, appColor and larger text; inactive ones return to
        // light gray and normal weight.
        if (!isMainKnob) {
            if (activated && needsRedraw) {
                valuePaint.setColor(AppDelegate.getAppContext().getResources().getColor(R.color.appColor));
                labelPaint.setColor(AppDelegate.getAppContext().getResources().getColor(R.color.appColor));
                valuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                valuePaint.setTextSize(activeTextRatio * diameter);
            }
            if (!activated && needsRedraw) {
                valuePaint.setColor(Color.LTGRAY);
                labelPaint.setColor(Color.LTGRAY);
                valuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                valuePaint.setTextSize(inactiveTextRatio * diameter);
            }
            needsRedraw = false;
        }
        // drawPaint fills the whole canvas; the clamped shader extends the knob image's edges
        // beyond it.
        canvas.drawPaint(knobPaint);



        if (activated) {
            // The solid white part of the glow shrinks as the arc grows. Example: at 135 degrees
            // the stop is 0.5 - 0.135 * 1.7 = 0.2705; from about 148 degrees on it stays at
            // gradientMinStop, 0.248.
            float gradientValue = (0.5f - (currentAngle)/1000 * gradientScale);
            if (gradientValue >= gradientMinStop) {
                gradientStops[1] = 0.5f - ((currentAngle)/1000 * gradientScale);
            } else {
                gradientStops[1] = gradientMinStop;
            }
            gradient =
                    new LinearGradient((getWidth()-diameter)/2, 0, (getWidth()-diameter)/2 + diameter, diameter, gradientColors, gradientStops, Shader.TileMode.CLAMP);
            // Rotating about the view center turns the glow with the arc, replacing the knob
            // translation held in knobMatrix.
            knobMatrix.setRotate((float) (currentAngle * angleScale), getWidth()/2, getHeight()/2);

            gradient.setLocalMatrix(knobMatrix);
            progressPaint.setShader(gradient);
            // stroke width grows with the arc angle
            progressPaint.setStrokeWidth((currentAngle/100* (strokeMaxRatio * diameter - strokeMinRatio * diameter))  + strokeMinRatio * diameter);
            // Width is linear in the angle: with diameter 500 it is 7.5 px at 0 degrees, 14 px at
            // 100 and about 25 px at 270, so strokeMaxRatio is reached at 100 degrees.
            strokePaint.setStrokeWidth((currentAngle/100* (strokeMaxRatio * diameter - strokeMinRatio * diameter)) + strokeMinRatio * diameter);

            // Arcs of 2 degrees or less are skipped, so progress 0 shows no arc; the glow is drawn
            // second so it sits on top.
            if (currentAngle > 2) {
                canvas.drawArc(arcRect, drawStartAngle, currentAngle, false,
                        strokePaint);
                canvas.drawArc(arcRect, drawStartAngle, currentAngle, false,
                        progressPaint);
            }
            if (isMainKnob) {
                // The pointer turns around its own center and is then moved to the view center; it
                // is square, so its width serves for both offsets.
                pointerMatrix.setRotate(currentAngle-trackStartAngle, pointerBitmap.getWidth()/2, pointerBitmap.getHeight()/2);
                pointerMatrix.postTranslate((getWidth()-pointerBitmap.getWidth())/2, (getHeight()-pointerBitmap.getWidth())/2);
                canvas.drawBitmap(pointerBitmap, pointerMatrix, null);

            }


        }

        // In both branches the value is displayValue truncated to an integer.
        if (!isMainKnob && !TextUtils.isEmpty(label)) {
            canvas.drawText(label, centerX, labelY, labelPaint);
            //draw label as well as value when it's not the main controller
            String text = String.valueOf((int) displayValue);
            valuePaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, centerX, valueY, valuePaint);
        } else {
            String text = String.valueOf((int) displayValue);
            valuePaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, centerX, valueY, valuePaint);

        }
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        diameter = Math.min(getWidth(), getHeight());
        setupDrawing();

        isMainKnob = label.equals("knobMain");
        updateTextStyle(isMainKnob);
        if (isMainKnob) {
            // Reloaded on each layout because its size follows diameter.
            loadPointerBitmap();
            setOnTouchListener(touchListener);
        }
        else {
            touchEnabled = false; // secondary knobs ignore touches
            fitLabelText(label); }
    }
    /**
     * Measures the view and records its center point.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int intendedHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int intendedWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // Turn those height and width bounds to the measured dimensions
        setMeasuredDimension(intendedWidth, intendedHeight);

        // Centers come from the measured size; touchAngle and the text x positions use them.
        centerX = (int)(intendedWidth * 0.5f);
        centerY = (int)(intendedHeight * 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float currentAngle = 0;

    public float progress = 0.0f;
    /**
     * Progress per degree: 100 / 270, about 0.37.
     */
    private float getDegreeScale() {
        return 100f / sweepAngle;
    }
    /**
     * Animates currentAngle to targetValue degrees over trackAnimDuration with a decelerating
     * curve, so the number counts along with the arc.
     */
    private void setTrackAnimation(float targetValue) {
        ValueAnimator anim = ValueAnimator.ofFloat(currentAngle, targetValue);
        anim.setInterpolator(new LinearOutSlowInInterpolator());
        anim.addUpdateListener((ValueAnimator valueAnimator) -> {
            currentAngle = (float) valueAnimator.getAnimatedValue();
            // The cast truncates only the progress before scaling; e.g. range 0–15 at 135 degrees
            // gives 50 * 0.15 = 7.5, drawn as 7.
            displayValue = (int) valueFromAngle(currentAngle) * ((maxValue - minValue) / 100) + minValue;

            invalidate();
            if (targetValue == currentAngle) {
                // On the final frame displayValue is recomputed from the stored progress instead
                // of the animated angle.
                displayValue = (int) progress * ((maxValue - minValue) / 100) + minValue;
            }
        });
        anim.setDuration(trackAnimDuration);
        anim.start();
    }
    /**
     * Returns progress truncated to a whole number, though typed as float.
     */
    public float getProgress() {
        return (int) progress;
    }
    public float displayValue = 0.0f;
    public void setProgress(float progressValue, boolean animated) {
        // Progress is truncated before scaling, so 37.8 counts as 37.
        float rawValue = (int) (progressValue) * ((maxValue - minValue) / 100) + minValue;
        float displayValueAdjusted;
        // On small ranges round up unless the progress is zero or at 100%

        boolean isNonZero = ((int) progressValue != 0) && (progressValue < 100);
        boolean isBelowMax = progressValue < 100;
        boolean isSmallRange = maxValue < 6;

        // Example: range 0–5 at progress 50 gives rawValue 2.5, shown as 3; progress 0 stays 0 and
        // 100 gives 5. isSmallRange looks only at maxValue.
        if (isNonZero && isBelowMax && isSmallRange) {
            displayValueAdjusted = (int) (rawValue + 1);
        }
        else {
            displayValueAdjusted = (int) rawValue;
        }

        // Update displayValue only if it's different
        if (displayValue != displayValueAdjusted) {
            displayValue = displayValueAdjusted;
        }

        // Update progress and animate if it's different
        if (progress != progressValue) {
            // progress keeps the fractional value; only the shown number is truncated.
            progress = progressValue;
            // An animated change returns early, because each animation frame invalidates.
            // Otherwise the angle jumps straight to the target.
            if (animated) {
                setTrackAnimation(angleFromValue(progressValue));
                return;
            } else {
                currentAngle = angleFromValue(progressValue);
            }
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
