/*
 * Starts view animations and returns the running animation so the caller can cancel or inspect it.
 * Three wrappers use ObjectAnimator: one for a float property, one for an int property and one for
 * a list of float values. Two more use the older View Animation API to scale and rotate a view.
 * Each method builds, configures and starts its animation in one call, and runs an optional
 * Runnable when the animation ends, so a caller can chain steps by passing the next step as that
 * Runnable. Nothing is shared between calls.
 */
package com.PrivoBex.SoundBooster;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import java.util.regex.Pattern;

class AnimationHelper
{
	/**
	 * ObjectAnimator finds the property by name through reflection on pView, so pProperty must
	 * match a setter, such as "alpha" for setAlpha. The value moves from pFromValue to pToValue
	 * over pDuration milliseconds.
	 */
	static ObjectAnimator animateFloatProperty(final View pView, final String pProperty, final float pFromValue, final float pToValue, final int pDuration, final Runnable pEndAction)
	{
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(pView, pProperty, pFromValue, pToValue);
		objectAnimator.setDuration(pDuration);
		// The listener is added before start() so the end callback cannot be missed. Animator also
		// calls onAnimationEnd after a cancel, so pEndAction runs in that case too.
		objectAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (pEndAction != null)
					pEndAction.run();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
		objectAnimator.start();
		return objectAnimator;
	}

	static ObjectAnimator animateIntProperty(final View pView, final String pProperty, final int pFromValue, final int pToValue, final int pDuration, final Runnable pEndAction)
	{
		ObjectAnimator objectAnimator = ObjectAnimator.ofInt(pView, pProperty, pFromValue, pToValue);
		objectAnimator.setDuration(pDuration);
		objectAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (pEndAction != null)
					pEndAction.run();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
		// This is a case-insensitive substring test on the property name, so "backgroundColor" and
		// "textcolor" both match. For those properties the packed ARGB ints are blended channel by
		// channel. Without the evaluator, going from 0xFF000000 to 0xFFFFFFFF would interpolate
		// the raw int and pass through unrelated colours.
		Pattern p = Pattern.compile(Pattern.quote("color"), Pattern.CASE_INSENSITIVE);
		if (p.matcher(pProperty).find())
		{
			objectAnimator.setEvaluator(new ArgbEvaluator());
		}
		objectAnimator.start();
		return objectAnimator;
	}

	static ObjectAnimator animateFloatValues(final View pView, final String pProperty, final float[] pValues, final int pDuration, final Runnable pEndAction)
	{
		// The values are keyframes spread evenly over pDuration. For example, {0, 1, 0} on "alpha"
		// fades in during the first half and out during the second. A single value animates from
		// the property's current value to that value.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(pView, pProperty, pValues);
		objectAnimator.setDuration(pDuration);
		objectAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (pEndAction != null)
					pEndAction.run();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
		objectAnimator.start();
		return objectAnimator;
	}

	/**
	 * Scales both axes from pFrom to pTo. The pivots are fractions of the view's own size, so 0.5
	 * and 0.5 scale around the centre.
	 */
	static Animation scaleView(final View pView, final float pFrom, final float pTo, final int pDuration, final float pPivotX, final float pPivotY, final Runnable pEndAction)
	{
		// The view is made visible first so that one left GONE or INVISIBLE can be shown growing,
		// for example from 0 to 1.
		pView.setVisibility(View.VISIBLE);
		ScaleAnimation anim = new ScaleAnimation(pFrom, pTo, pFrom, pTo, Animation.RELATIVE_TO_SELF, pPivotX, Animation.RELATIVE_TO_SELF, pPivotY);
		// View animations do not change the view's real properties. Without fill-after, the view
		// would snap back to its unscaled size when the animation ends.
		anim.setFillAfter(true);
		anim.setDuration(pDuration);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (pEndAction != null)
					pEndAction.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		pView.startAnimation(anim);

		return anim;
	}

	static RotateAnimation rotateView(final View pView, final float pFromDegrees, final float pToDegrees, final int pDuration, final int pRepetitions, final Interpolator pInterpolator, final Runnable pStopAction)
	{
		// Rotates about the view's centre, half its width and half its height.
		RotateAnimation rotate = new RotateAnimation(pFromDegrees, pToDegrees,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(pDuration);
		rotate.setFillAfter(true); // keep state after animation
		// A count of 0 plays once, and a count of n plays n+1 passes in total.
		rotate.setRepeatCount(pRepetitions);
		rotate.setInterpolator(pInterpolator);

		// With a null pStopAction, no listener is set at all.
		if (pStopAction != null)
		rotate.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
			pStopAction.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		pView.startAnimation(rotate);

		return rotate;
	}

	static RotateAnimation rotateViewLinear(final View pView, final float pFromDegrees, final float pToDegrees, final int pDuration, final Runnable pStopAction)
	{
		// A repeat count of zero gives a single pass at constant speed. For example, 0 to 360
		// degrees over pDuration milliseconds is exactly one turn.
		return rotateView(pView, pFromDegrees, pToDegrees, pDuration, 0, new LinearInterpolator(), pStopAction);
	}
}
