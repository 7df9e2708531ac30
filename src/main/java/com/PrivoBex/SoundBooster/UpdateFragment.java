/*
 * Runs the update screen: a full-screen gradient, a tappable progress circle with a solid ring and
 * a translucent dashed ring, one row per title with a status icon, and an optional pre-warning
 * overlay. onCreateView builds the views in a fixed order and reveals the rows one by one, then
 * shows either the pre-warning or the start circle. Tapping the circle starts downloads or, once
 * finished, closes the screen, and UpdateManager ends the update in both paths. The
 * package-private methods change rows, progress and circle state from outside, and several of them
 * post their work to the UI thread so they can be called from other threads.
 */
package com.PrivoBex.SoundBooster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;

public class UpdateFragment extends Fragment {


    /**
     * Row labels copied from the arguments in onCreate; their count sets how many rows
     * populateTitles builds and where the chained row animation stops.
     */
    private ArrayList<String> titles;

    /**
     * Optional note shown under the circle; when null, setNoteVisible does nothing.
     */
    private String noteText;
    private ConstraintLayout closeButton;
    private ConstraintLayout titleView;
    private ConstraintLayout progressView;
    /**
     * Solid ring whose sweep shows progress and whose stroke narrows while the circle is pressed.
     */
    private ArcProgressView progressRing;
    /**
     * Decorative dashed ring that spins while the update runs and is stopped when it is done.
     */
    private ArcProgressView dashedRing;
    private GradientView gradientView;
    private TextView percentLabel;
    private TextView statusLabel;
    private TextView noteLabel;
    private ConstraintLayout rootView;
    private ConstraintLayout preWarningView;

    private TextView preWarningNoteLabel;

    /**
     * Ends the update through the UpdateManager singleton; the button is hidden while an update
     * runs.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            UpdateManager.getInstance().finishUpdate();
        }
    };


    /**
     * Accepting the warning fades the overlay out over 300 ms, and only then hides it and pops in
     * the start circle, so the two never animate at the same time.
     */
    private View.OnClickListener preWarningYesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            changePreWarningState(UpdateState.updateStateDone, new Runnable() {
                @Override
                public void run() {

                    preWarningView.setVisibility(View.INVISIBLE);
                    changeStartButtonState(UpdateState.updateStateInit, null);
                }
            });
        }
    };


    /**
     * Declining the warning ends the update without starting any download.
     */
    private View.OnClickListener preWarningNoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            UpdateManager.getInstance().finishUpdate();
        }
    };

    /**
     * Consumes every event by returning true, so the circle's tap behaviour comes only from here.
     * A press plays the press animation. A release inside the view plays the release animation and
     * calls onStartClick once it ends, and a release outside or a cancel only plays the release
     * animation.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int eventAction = event.getAction();
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    animateTouch(v, true, null);
                    break;
                case MotionEvent.ACTION_UP:
                    // Raw coordinates are screen coordinates, which match the screen-offset bounds
                    // built in isPointInView.
                    if (isPointInView(v, (int)event.getRawX(), (int)event.getRawY())) {
                        v.performClick();
                        animateTouch(v, false, new Runnable() {
                            @Override
                            public void run() {
                                onStartClick();
                            }
                        });

                    } else {
                        animateTouch(v, false, null);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    animateTouch(v, false, null);
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    break;
            }
            return true;
        }
    };

    /**
     * Packs the titles and note into the arguments under the same keys that onCreate reads back.
     */
    public static UpdateFragment newInstance(ArrayList<String> titles, String noteText) {

        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("titles", titles);
        args.putString("noteText", noteText);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saturation 0 makes the hue irrelevant, so this is a neutral grey at 66% brightness, used as
     * the gradient's bottom colour and as the colour once downloads finish.
     */
    private static final int greyColor = Color.HSVToColor(new float[]{206.0f, 0.0f, 0.66f});
    /**
     * Computed once when the class loads: 60% of the screen width, so a 1080 px screen gives a 648
     * px diameter and a 3.24 px stroke.
     */
    final static float ringDiameter = AppDelegate.getScreenWidth() * 0.6f;
    final static float ringStrokeWidth = ringDiameter * 0.005f;
    /**
     * Static, so it is shared by every instance; initProgressBackground replaces it and
     * animateTouch recolours whichever drawable was assigned last.
     */
    private static GradientDrawable progressBackground;


    /**
     * getDrawingRect gives bounds in the view's own coordinates, so they are shifted by the view's
     * screen position before being compared with raw touch coordinates.
     */
    private boolean isPointInView(View view, int x, int y) {

        Rect bounds = new Rect();
        view.getDrawingRect(bounds);

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        bounds.offset(location[0], location[1]);

        return bounds.contains(x, y);
    }

    /**
     * Fade-out scales 1 to 2 while alpha goes 1 to 0, and fade-in scales 0 to 1 while alpha goes 0
     * to 1, both over 1000 ms around the centre. Visibility is set at the start, and the runnable
     * is tied to the alpha animation.
     */
    private void fadeView(View view, boolean fadeIn, Runnable runnable) {

        final float fadeInOneScale = 0.0f;
        final float fadeInTwoScale = 1.0f;
        final float fadeOutOneScale = 1.0f;
        final float fadeOutTwoScale = 2.0f;
        final float pivotX = 0.5f;
        final float pivotY = 0.5f;
        final int duration = 1000;
        final float fadeInOneAlpha = 0.0f;
        final float fadeInTwoAlpha = 1.0f;
        final float fadeOutOneAlpha = 1.0f;
        final float fadeOutTwoAlpha = 0.0f;

        view.setVisibility(fadeIn ? View.VISIBLE : View.INVISIBLE);

        if (!fadeIn) {

            AnimationHelper.scaleView(view, fadeOutOneScale, fadeOutTwoScale, duration, pivotX, pivotY, null);
            AnimationHelper.animateFloatProperty(view, "alpha", fadeOutOneAlpha, fadeOutTwoAlpha, duration, runnable);

        } else {

            AnimationHelper.scaleView(view, fadeInOneScale, fadeInTwoScale, duration, pivotX, pivotY, null);
            AnimationHelper.animateFloatProperty(view, "alpha", fadeInOneAlpha, fadeInTwoAlpha, duration, runnable);
        }
    }

    private void setCloseButtonVisible(boolean visible) {

        closeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Must run before the other setup steps, since they all read the fields assigned here.
     */
    private void findViews() {

        closeButton = rootView.findViewById(R.id.updateView_closeButton);
        closeButton.setOnClickListener(closeClickListener);

        titleView = rootView.findViewById(R.id.updateView_titleView);
        progressView = rootView.findViewById(R.id.updateView_progressView);

        percentLabel = rootView.findViewById(R.id.updateView_percentValueLabel);
        statusLabel = rootView.findViewById(R.id.updateView_progressStatusLabel);

        noteLabel = rootView.findViewById(R.id.updateView_noteLabel);
        preWarningView = rootView.findViewById(R.id.updateView_updatePreWarningView);
        preWarningNoteLabel = rootView.findViewById(R.id.updateView_preUpdateWarningNote);
    }

    /**
     * Init creates the gradient from blue at the top to grey and inserts it at child index 0 so it
     * draws behind everything else. Init must therefore come before any other state. Running sets
     * a blue whose saturation follows the progress fraction: 0.5 gives 90 * 0.5 / 100 = 0.45.
     */
    private void applyState(UpdateState updateState, float progressValue) {

        if (updateState == UpdateState.updateStateInit) {

            RectF viewBounds = new RectF(0, 0, AppDelegate.getScreenWidth(), AppDelegate.getScreenSize().y);
            gradientView = new GradientView(getContext(), viewBounds, new Point(AppDelegate.getScreenWidth() / 2, 0), new Point(AppDelegate.getScreenWidth() / 2, AppDelegate.getAvailableHeight(true, false)), new int[]{Color.HSVToColor(new float[]{206.0f, 0.9f, 0.66f}), greyColor}, new float[]{0.0f, 1.0f});
            rootView.addView(gradientView, 0);

        } else if (updateState == UpdateState.updateStateDownloaded) {

            gradientView.animateColor(greyColor, 0, 1000);

        } else if (updateState == UpdateState.updateStateRunning) {

            gradientView.animateColor(Color.HSVToColor(new float[]{206.0f, 90.0f * progressValue / 100.0f, 0.66f}), 1, 0);

        } else {

            ProgressHelper.logInfo("Unknown state");
        }
    }

    /**
     * The start text is upper-cased for display; onStartClick compares without regard to case so
     * it still matches.
     */
    private void initTexts() {

        statusLabel.setText(getResources().getString(R.string.updateView_start).toUpperCase());
        percentLabel.setVisibility(View.INVISIBLE);
        noteLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Both rings use the same stroke width; the dashed ring adds a dash effect and alpha 76 of
     * 255, about 30% opacity.
     */
    private void initRings() {

        Paint ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeJoin(Paint.Join.MITER);
        ringPaint.setStrokeWidth(ringStrokeWidth);
        progressRing = new ArcProgressView(getContext(), ringPaint, 0);
        progressView.addView(progressRing);

        Paint otherRingPaint = new Paint();
        otherRingPaint.setAntiAlias(true);
        otherRingPaint.setStyle(Paint.Style.STROKE);
        otherRingPaint.setStrokeJoin(Paint.Join.MITER);
        otherRingPaint.setStrokeWidth(ringPaint.getStrokeWidth());

        // universalRadius is 0.532 of the diameter. Dash and gap are each 1/50 of that circle's
        // circumference, so the ring gets 25 dashes and 25 gaps.
        // For example, a 648 px diameter gives about 2166 px of circumference and about 43 px per
        // dash.
        final float universalRadius = (ringDiameter / 2 + ringDiameter * 0.032f);
        final float circumference = (float) (2 * Math.PI * universalRadius);
        final float pointCount = 50;
        final float chartInterval = circumference / pointCount;
        final float offset = 0;
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{chartInterval, chartInterval}, offset);
        otherRingPaint.setPathEffect(dashPathEffect);

        final int alpha = 76;
        otherRingPaint.setAlpha(alpha);
        dashedRing = new ArcProgressView(getContext(), otherRingPaint, -0.035f);
        progressView.addView(dashedRing);
    }

    /**
     * Rounds the circle's background with a corner radius of half the ring diameter and attaches
     * the touch listener. The lint warning is suppressed because onTouch calls performClick
     * itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initProgressBackground() {

        progressBackground = new GradientDrawable();
        progressBackground.setCornerRadius(ringDiameter / 2);
        progressBackground.setColor(getResources().getColor(R.color.transparent));
        progressView.setBackground(progressBackground);
        progressView.setOnTouchListener(touchListener);
    }

    // Row views are tagged by index: +100 row, +200 icon, +300 title, +400 detail text.
    private void populateTitles() {


        // Sizes are raw pixels, since layout params take pixels: row i sits rowMargin * i below
        // the top, so row 2 is at 172 px, and each row is 70 px tall.
        final int rowMargin = 86;
        final int iconSide = 70;
        final int padding = 8;
        final int textSize = 14;

        for (int i = 0; i < titles.size(); i++) {

            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);

            final int rowIndex = i;
            // Tags are boxed Integers matched by equals in findViewWithTag, so every lookup must
            // rebuild the same index-plus-offset sum.
            layout.setTag(rowIndex + 100);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconSide);
            layoutParams.topToTop = titleView.getTop();
            layoutParams.topMargin = rowMargin * i;
            layout.setLayoutParams(layoutParams);
            
            ImageView iconView = new ImageView(getContext());
            LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(iconSide, LinearLayout.LayoutParams.MATCH_PARENT);
            iconView.setLayoutParams(imageViewLayoutParams);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            iconView.setTag(rowIndex + 200);
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.update_init));
            // Icon and title start hidden; animateRowState reveals them row by row.
            iconView.setVisibility(View.INVISIBLE);
            layout.addView(iconView);
            
            TextView titleLabel = new TextView(getContext());
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            final int paddingLeft = 8;
            titleLabel.setPadding(paddingLeft, 0, 0, 0);
            titleLabel.setLayoutParams(labelLayoutParams);
            titleLabel.setTypeface(null, Typeface.ITALIC);
            titleLabel.setTextSize(textSize);
            titleLabel.setTag(rowIndex + 300);
            titleLabel.setText(titles.get(i));
            titleLabel.setTextColor(getResources().getColor(R.color.black));
            titleLabel.setGravity(Gravity.CENTER_VERTICAL);
            titleLabel.setVisibility(View.INVISIBLE);
            layout.addView(titleLabel);

            TextView percLabel = new TextView(getContext());
            LinearLayout.LayoutParams percLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            percLabel.setPadding(padding, 0, 0, 0);
            percLabel.setLayoutParams(percLabelLayoutParams);
            percLabel.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
            percLabel.setTextSize(textSize);
            percLabel.setTag(rowIndex + 400);
            // Starts empty; setRowDetail fills it in, and the done state sets it to 100%.
            percLabel.setText("");
            percLabel.setTextColor(getResources().getColor(R.color.black));
            percLabel.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(percLabel);

            titleView.addView(layout);
        }
    }

    private void setupPreWarningButtons() {

        // About two-thirds opacity (170 of 255), so the screen stays faintly visible behind the
        // overlay.
        preWarningView.getBackground().setAlpha(170);
        Button yesButton = rootView.findViewById(R.id.update_view_preWarningYesBtn);
        yesButton.setOnClickListener(preWarningYesListener);
        Button noButton = rootView.findViewById(R.id.update_view_preWarningNoBtn);
        noButton.setOnClickListener(preWarningNoListener);
    }

    /**
     * Decides what to do from the status label text. Start switches the label to loading and asks
     * UpdateManager to prepare downloads. End fades the circle out and then finishes the update.
     * Any other text, such as loading, only logs, so taps during an update do nothing.
     */
    private void onStartClick() {

        if (statusLabel.getText().toString().equalsIgnoreCase(getResources().getString(R.string.updateView_start))) {

            statusLabel.setText(getResources().getString(R.string.updateView_loading).toUpperCase());
            UpdateManager.getInstance().prepareDownloads();

        } else if (statusLabel.getText().toString().equalsIgnoreCase(getResources().getString(R.string.updateView_end))) {

            changeStartButtonState(UpdateState.updateStateClose, new Runnable() {
                @Override
                public void run() {

                    UpdateManager.getInstance().finishUpdate();
                }
            });

        } else {
            ProgressHelper.logInfo("programming is running");
        }
    }

    /**
     * Plays three 300 ms animations together: the background colour, the ring stroke width and the
     * status label scale. The runnable is called when the colour animation ends, which is how
     * onStartClick waits for the release animation.
     */
    private void animateTouch(final View view, boolean touchDown, final Runnable runnable) {

        // Clears any view animation left on the circle before the new touch animations start.
        view.clearAnimation();
        // A press goes from transparent black to the active colour, and a release runs the same
        // pair in reverse.
        final int fromTouchColor = touchDown ? getResources().getColor(R.color.transparent_black) : getResources().getColor(R.color.touchAnimationColorActive);
        final int toTouchColor = touchDown ? getResources().getColor(R.color.touchAnimationColorActive) : getResources().getColor(R.color.transparent_black);

        ValueAnimator touchColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromTouchColor, toTouchColor);

        touchColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progressBackground.setColor((Integer) animation.getAnimatedValue());
            }
        });

        touchColorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        touchColorAnimation.setDuration(300);
        touchColorAnimation.start();


        // The ring's own Paint is changed in place and handed back on each frame so the ring
        // redraws with the new width.
        final Paint paint = progressRing.getPaint();

        // A press narrows the ring to a quarter of its current width, for example 3.24 px to 0.81
        // px. A release grows it from its current width back to ringStrokeWidth.
        final float fromRingWidth = touchDown ? ringStrokeWidth : paint.getStrokeWidth();
        final float toRingWidth = touchDown ? paint.getStrokeWidth() / 4 : ringStrokeWidth;

        ValueAnimator ringWidthAnimation = ValueAnimator.ofFloat(fromRingWidth, toRingWidth);
        ringWidthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                paint.setStrokeWidth((float) animation.getAnimatedValue());
                progressRing.setPaint(paint);
            }
        });
        ringWidthAnimation.setDuration(300);
        ringWidthAnimation.start();

        // The label shrinks to 90% on a press and returns to full size on release.
        final float fromScale = touchDown ? 1.0f : 0.9f;
        final float toScale = touchDown ? 0.9f : 1.0f;
        final float pivotX = 0.5f;
        final float pivotY = 0.5f;
        final int duration = 300;
        AnimationHelper.scaleView(statusLabel, fromScale, toScale, duration, pivotX, pivotY, null);
    }


    /**
     * Fades the note in or out over 200 ms; on fade-out the label becomes invisible only after the
     * alpha reaches 0.
     */
    private void setNoteVisible(final boolean visible) {

        if (noteText == null) {
            return;
        }

        if (visible) {

            noteLabel.setVisibility(View.VISIBLE);
            noteLabel.setText(noteText);
            AnimationHelper.animateFloatProperty(noteLabel, "alpha", 0, 1, 200, null);

        } else {

            AnimationHelper.animateFloatProperty(noteLabel, "alpha", 1, 0, 200, new Runnable() {
                @Override
                public void run() {
                    noteLabel.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * The order matters: views are looked up first, the gradient is created before any state
     * change, and the background, rings and rows exist before they are animated. The circle and
     * overlay stay hidden while the rows animate in. The full sweep with duration 0 draws both
     * rings complete at once. When the last row finishes, the pre-warning appears if a sound
     * selection is needed, and the start circle appears if not.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ConstraintLayout) inflater.inflate(R.layout.update_view, container, false);
        Toolbar toolbar = AppDelegate.setupToolbar(rootView, null, false);
        if (toolbar != null) {
            toolbar.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        }

        findViews();
        initTexts();
        applyState(UpdateState.updateStateInit, 0.0f);
        initProgressBackground();
        initRings();
        populateTitles();
        setupPreWarningButtons();
        progressView.setVisibility(View.INVISIBLE);
        preWarningView.setVisibility(View.INVISIBLE);
        progressRing.animateSweep(1.0f, 0);
        dashedRing.animateSweep(1.0f, 0);
        animateRowState(UpdateState.updateStateInit, 0, new Runnable() {
            @Override
            public void run() {

                if (UpdateManager.getInstance().isSoundSelectionNeeded()) {

                    changePreWarningState(UpdateState.updateStateInit, null);

                } else {
                    changeStartButtonState(UpdateState.updateStateInit, null);
                }
            }
        });
        return rootView;
    }

    /**
     * Takes a 0 to 1 fraction that can be passed from any thread. For example 0.374 shows "37%"
     * (the cast truncates), sweeps the ring over 200 ms and tints the gradient.
     */
    void updateProgress(final float progress) {

        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                percentLabel.setText((int) (progress * 100) + "%");
                progressRing.animateSweep(progress, 200);
                applyState(UpdateState.updateStateRunning, progress);
            }
        });

    }

    /**
     * Copies the list, so later changes to the caller's list do not affect the rows; without
     * arguments, titles and noteText stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            titles = new ArrayList<>(getArguments().getStringArrayList("titles"));
            noteText = getArguments().getString("noteText");
        }

    }

    /**
     * Init pops the row's icon from 0 to 1.1, then 0.9, then 1.0 (200, 100 and 100 ms) and fades
     * its title in over 500 ms. It then recurses to the next row, so each row takes about 900 ms
     * and three rows about 2.7 s. The runnable runs once, after the last row. Downloading,
     * downloaded and running only swap the row icon; running on row 0 also starts the dashed ring
     * turning backwards, once every 30 s, without end. Done sets the row icon and writes 100% into
     * the row's detail label.
     */
    void animateRowState(final UpdateState state, final int row, final Runnable runnable) {

        if (state == UpdateState.updateStateInit) {

            final ImageView icon = titleView.findViewWithTag(row + 200);
            final TextView label = titleView.findViewWithTag(row + 300);


            label.setVisibility(View.INVISIBLE);

            final float fromScale = 0.0f;
            final float toScaleOne = 1.1f;
            final float toScaleTwo = 0.9f;
            final float toScaleThree = 1.0f;
            final float pivotX = 0.5f;
            final float pivotY = 0.5f;
            final int durationOne = 200;
            final int durationTwo = 100;
            final int durationThree = 100;

            AnimationHelper.scaleView(icon, fromScale, toScaleOne, durationOne, pivotX, pivotY, new Runnable() {
                @Override
                public void run() {

                    AnimationHelper.scaleView(icon, toScaleOne, toScaleTwo, durationTwo, pivotX, pivotY, new Runnable() {
                        @Override
                        public void run() {

                            AnimationHelper.scaleView(icon, toScaleTwo, toScaleThree, durationThree, pivotX, pivotY, new Runnable() {
                                @Override
                                public void run() {

                                    label.setVisibility(View.VISIBLE);

                                    final float fromAlpha = 0.0f;
                                    final float toAlpha = 1.0f;
                                    final int duration = 500;

                                    AnimationHelper.animateFloatProperty(label, "alpha", fromAlpha, toAlpha, duration, new Runnable() {
                                        @Override
                                        public void run() {

                                            if (row < (titles.size() - 1)) {
                                                animateRowState(state, row + 1, runnable);
                                            } else {
                                                if (runnable != null) {
                                                    runnable.run();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });

        } else if (state == UpdateState.updateStateDownloading) {

            updateRowIcon(state, row, null);

        } else if (state == UpdateState.updateStateDownloaded) {

            updateRowIcon(state, row, null);

        } else if (state == UpdateState.updateStateRunning) {

            updateRowIcon(state, row, null);

            if (row == 0) {

                AnimationHelper.rotateView(dashedRing, 360.0f, 0.0f, 30000, Animation.INFINITE, new LinearInterpolator(), null);
            }

        } else if (state == UpdateState.updateStateDone) {

            updateRowIcon(state, row, new Runnable() {
                @Override
                public void run() {
                }
            });

            AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Offset 400 addresses the row's detail label created in populateTitles.
                    TextView percLabel = titleView.findViewWithTag(row + 400);
                    percLabel.setText(100 + "%");
                }
            });
        } else {

            ProgressHelper.logInfo("Unknown state");
        }
    }

    /**
     * On the UI thread, picks the drawable for the state, falling back to the init icon for any
     * other state. clearAnimation stops any earlier spin before the image is swapped. Downloading
     * spins one turn per second, running one turn per 5 s, and the other states stay still. The
     * runnable runs after that.
     */
    private void updateRowIcon(final UpdateState state, final int row, final Runnable runnable) {


        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int icon = R.drawable.update_init;
                if (state == UpdateState.updateStateDownloading) {

                    icon = R.drawable.update_downloading;

                } else if (state == UpdateState.updateStateDownloaded) {

                    icon = R.drawable.update_pending;

                } else if (state == UpdateState.updateStateRunning) {

                    icon = R.drawable.update_flashing;

                } else if (state == UpdateState.updateStateDone) {

                    icon = R.drawable.update_done;
                }

                Drawable drawable = getResources().getDrawable(icon);
                ImageView view = titleView.findViewWithTag(row + 200);
                view.clearAnimation();
                view.setImageDrawable(drawable);

                float fromValue = 0.0f;
                float toValue = 360.0f;
                int duration = -1;
                int repeat = Animation.INFINITE;

                if (state == UpdateState.updateStateDownloading) {

                    duration = 1000;
                    AnimationHelper.rotateView(view, fromValue, toValue, duration, repeat, new LinearInterpolator(), null);

                } else if (state == UpdateState.updateStateRunning) {

                    duration = 5000;
                    AnimationHelper.rotateView(view, fromValue, toValue, duration, repeat, new LinearInterpolator(), null);
                }

                if (runnable != null) {
                    runnable.run();
                }
            }
        });

    }

    /**
     * Init resets the percent label to a hidden "0%" and pops the circle in (400, 200 and 200 ms);
     * the note fades in while the last scale step runs. Running greys the gradient and hides the
     * note and close button. Running also swings the ring's start angle to 630 with a slow finish
     * over 1 s, then sets it at once to 270, a full 360 turn earlier, and empties the sweep. The
     * status fades out and the percent label fades in, and the runnable follows that fade-in.
     * Close fades the whole circle out before its runnable.
     */
    void changeStartButtonState(final UpdateState state, final Runnable runnable) {

        if (state == UpdateState.updateStateInit) {

            percentLabel.setVisibility(View.INVISIBLE);
            final String defaultPercText = "0%";
            percentLabel.setText(defaultPercText);

            final float fromScale = 0.0f;
            final float toScaleOne = 1.1f;
            final float toScaleTwo = 0.9f;
            final float toScaleThree = 1.0f;
            final float pivotX = 0.5f;
            final float pivotY = 0.5f;
            final int durationOne = 400;
            final int durationTwo = 200;
            final int durationThree = 200;

            AnimationHelper.scaleView(progressView, fromScale, toScaleOne, durationOne, pivotX, pivotY, new Runnable() {

                @Override
                public void run() {

                    AnimationHelper.scaleView(progressView, toScaleOne, toScaleTwo, durationTwo, pivotX, pivotY, new Runnable() {

                        @Override
                        public void run() {

                            AnimationHelper.scaleView(progressView, toScaleTwo, toScaleThree, durationThree, pivotX, pivotY, null);

                            setNoteVisible(true);
                        }
                    });
                }
            });

        } else if (state == UpdateState.updateStateRunning) {

            applyState(UpdateState.updateStateDownloaded, 0.0f);

            setNoteVisible(false);

            setCloseButtonVisible(false);

            progressRing.setInterpolator(new LinearOutSlowInInterpolator());

            final int preDuration = 1000;

            progressRing.animateStartAngle(630, preDuration, new Runnable() {

                @Override
                public void run() {

                    final float toAngle = 270.0f;
                    final int duration = 0;
                    progressRing.animateStartAngle(toAngle, duration, new Runnable() {

                        @Override
                        public void run() {
                            // Progress updates after the intro use a linear interpolator, so the
                            // ring moves evenly.
                            progressRing.setInterpolator(new LinearInterpolator());
                        }
                    });
                    progressRing.animateSweep(0.0f, duration);
                }
            });
            fadeView(statusLabel, false, null);
            fadeView(percentLabel, true, runnable);

        } else if (state == UpdateState.updateStateDone) {


            // The end text set here is the one onStartClick matches, which turns the next tap into
            // a close; clearing the dashed ring's animation stops its spin.
            AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    dashedRing.clearAnimation();
                    statusLabel.setText(getResources().getString(R.string.updateView_end));
                    fadeView(statusLabel, true, null);
                    fadeView(percentLabel, false, null);
                    setCloseButtonVisible(true);
                }
            });

        } else if (state == UpdateState.updateStateClose) {

            fadeView(progressView, false, runnable);

        } else {

            ProgressHelper.logInfo("unknown start btn state");
        }
    }

    /**
     * Goes back through AppDelegate on the UI thread. The Handler is created on that thread, so
     * the runnable runs there too, 600 ms later.
     */
    void dismiss(final Runnable runnable) {

        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AppDelegate.handleBack();

                if (runnable != null) {

                    final int delay = 600;
                    new Handler().postDelayed(runnable, delay);
                }
            }
        });
    }


    /**
     * Posts to the UI thread, so it can be called from any thread; the row must be one that
     * populateTitles built.
     */
    void setRowDetail(final String text, final int row) {

        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TextView textView = titleView.findViewWithTag(row + 400);
                textView.setText(text);
            }
        });
    }


    /**
     * Init fills in the estimated time and fades the overlay in over 500 ms, and Done fades it out
     * over 300 ms; each state passes the runnable to its fade.
     */
    void changePreWarningState(UpdateState state, final Runnable runnable) {

        if (state == UpdateState.updateStateInit) {

            // Replace the default "60" in the note text with the estimated update time.
            String alteredNote = preWarningNoteLabel.getText().toString().replace("60", String.valueOf(UpdateManager.getInstance().estimateUpdateTime()));
            // replace swaps every "60" in the text; once replaced, a later call finds no "60" and
            // leaves the text as it is.
            preWarningNoteLabel.setText(alteredNote);
            preWarningView.setVisibility(View.VISIBLE);

            final float fromValue = 0.0f;
            final float toValue = 1.0f;
            final int duration = 500;
            AnimationHelper.animateFloatProperty(preWarningView, "alpha", fromValue, toValue, duration, runnable);

        } else if (state == UpdateState.updateStateDone) {

            final float fromValue = 1.0f;
            final float toValue = 0.0f;
            final int duration = 300;
            AnimationHelper.animateFloatProperty(preWarningView, "alpha", fromValue, toValue, duration, runnable);

        } else {

            ProgressHelper.logInfo("Unknown state");
        }
    }
}
