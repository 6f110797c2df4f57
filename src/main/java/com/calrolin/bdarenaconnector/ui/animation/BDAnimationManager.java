/*
 * Static helpers that start legacy view animations on a View: alpha fades that also switch the
 * view's visibility, and translations along one axis. Every helper builds a fresh Animation, sets
 * fill-after so the last frame stays applied, and hands it to view.startAnimation, which replaces
 * any animation already running on that view. The fade helpers attach a listener whose start and
 * end callbacks change visibility, so a faded-in view is shown before it is drawn and a faded-out
 * one is hidden once done.
 */
package com.calrolin.bdarenaconnector.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class BDAnimationManager {

	public static void doAlphaAnimation ( final View view, long duration, final boolean visibleAtEnd ) {
		
		AlphaAnimation animation;
		
		// visibleAtEnd picks the direction: true fades from transparent to opaque, false from
		// opaque to transparent.
		if (visibleAtEnd)
			animation = new AlphaAnimation(0.0f, 1.0f);
		else
			animation = new AlphaAnimation(1.0f, 0.0f);
		 
		animation.setDuration(duration);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	// Only a fade-out changes visibility at the end; GONE also frees the view's layout
            	// space, and since this overload never clears the animation, the fill-after alpha
            	// of 0 stays attached to the view.
            	if (!visibleAtEnd)
            		view.setVisibility ( View.GONE );
            }

            @Override
            public void onAnimationStart(Animation animation) {
            	// A fade-in must make the view visible as it starts, otherwise a GONE or INVISIBLE
            	// view would animate without being drawn.
            	if (visibleAtEnd)
            		view.setVisibility ( View.VISIBLE );	
            }
        });
		view.startAnimation(animation);
	}
	
	public static void doHorizontalTranslateAnimation ( final View view, long duration, float from, float to ) {
		
		// X offsets are absolute pixels from the view's laid-out position and Y stays 0; from 0 to
		// -200 slides it 200px left. Only the drawing moves, not the view's bounds.
		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, from, Animation.ABSOLUTE, to, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
	
	public static void doVerticalTranslateAnimation ( final View view, long duration, float from, float to ) {
		
		// Unlike the horizontal helper, Y values are fractions of the view's own height: from 0 to
		// 1 slides it down by its full height, X stays put.
		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
	
	public static void doHorizontalTranslateAnimation ( final View view, long duration, float from, float to, Animation.AnimationListener listener ) {
		
		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, from, Animation.ABSOLUTE, to, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		// Same as the four-argument horizontal helper, but the caller's listener receives the
		// start, end and repeat callbacks.
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
	
	
	public static void doAlphaAnimation ( final View view, long duration, long startOffset, final boolean visibleAtEnd ) {
		
		AlphaAnimation animation;
		
		if (visibleAtEnd)
			animation = new AlphaAnimation(0.0f, 1.0f);
		else
			animation = new AlphaAnimation(1.0f, 0.0f);
		 
		animation.setDuration(duration);
		// The fade waits startOffset milliseconds after startAnimation before it runs.
		animation.setStartOffset(startOffset);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	if (!visibleAtEnd)
            		view.setVisibility ( View.GONE );
            }

            @Override
            public void onAnimationStart(Animation animation) {
            	if (visibleAtEnd)
            		view.setVisibility ( View.VISIBLE );	
            }
        });
		view.startAnimation(animation);
	}
	
	public static void doAlphaAnimation ( final View view, long duration, final boolean visibleAtEnd, final boolean setGone ) {
		AlphaAnimation animation;
		
		if (visibleAtEnd)
			animation = new AlphaAnimation(0.0f, 1.0f);
		else
			animation = new AlphaAnimation(1.0f, 0.0f);
		 
		animation.setDuration(duration);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            	if (visibleAtEnd) {
            		view.setVisibility ( View.VISIBLE );	
            	}
            }

			@Override
			public void onAnimationEnd(Animation animation) {
				// setGone chooses between GONE, which collapses the view's layout space, and
				// INVISIBLE, which keeps it.
				if (!visibleAtEnd) {
					if ( setGone )
						view.setVisibility ( View.GONE );
					else
						view.setVisibility ( View.INVISIBLE );
				}
				// Clearing the animation drops the fill-after alpha, so afterwards only the
				// visibility set above decides how the view shows.
				view.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

          
        });
		view.startAnimation(animation);
	}
	
	public static void doAlphaAnimation ( final View view, long duration, long startOffset, final boolean visibleAtEnd, final boolean setGone ) {
		AlphaAnimation animation;
		
		if (visibleAtEnd)
			animation = new AlphaAnimation(0.0f, 1.0f);
		else
			animation = new AlphaAnimation(1.0f, 0.0f);
		 
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            	if (visibleAtEnd) {
            		view.setVisibility ( View.VISIBLE );	
            	}
            }

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!visibleAtEnd) {
					if ( setGone )
						view.setVisibility ( View.GONE );
					else
						view.setVisibility ( View.INVISIBLE );
				}
				// As in the overload above, clearing leaves visibility alone to decide the final
				// state, now after the startOffset delay.
				view.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

          
        });
		view.startAnimation(animation);
	}
}
