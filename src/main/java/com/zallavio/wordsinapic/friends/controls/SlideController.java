/*
 * Provides static one-shot animations: swapping two child views of a container vertically or
 * horizontally, sliding a view in from the display edge, dropping a view away with a slight tilt,
 * and pulsing a view's size. Each method builds its animators, chains any second step from an end
 * listener and starts at once, returning before the motion ends. The swap methods look both ids up
 * inside the given container, so both must resolve there.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

public class SlideController {


	/**
	 * Slides the whole container down by the hidden view's height, swaps the visible child while
	 * it is displaced, then slides it back. With a height of 200 px it moves 0 to 200 in 250 ms,
	 * swaps, then moves 200 to 0 in 500 ms.
	 */
	public static void switchView(final View containerView, final int viewToHide, final int viewToShow) {
		AccelerateInterpolator accelerator = new AccelerateInterpolator();
		final DecelerateInterpolator decelerator = new DecelerateInterpolator();

		// Get the height of the view which we remove first
		int height = containerView.findViewById(viewToHide).getHeight();

		// The distance is read once, before animating; a view not yet laid out gives 0, so nothing
		// visibly moves.
		ObjectAnimator visToInvis = ObjectAnimator.ofFloat(containerView, "translationY", 0, height);
        visToInvis.setDuration(250);
        visToInvis.setInterpolator(accelerator);

        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(containerView, "translationY", height, 0);
        invisToVis.setDuration(500);
        invisToVis.setInterpolator(decelerator);

        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {

            	// Take the height of the first container
            	containerView.findViewById(viewToHide).getHeight();
            	// Get the layout params of the second container
            	ViewGroup.LayoutParams lp = containerView.findViewById(viewToShow).getLayoutParams();
        		// Get the height of the first layout and set it as the second layout parameters height
            	lp.height = containerView.findViewById(viewToHide).getHeight();
        		// The height is copied before viewToHide is set GONE, and the slide-back starts
        		// only after the swap, so the two phases never overlap.
        		containerView.findViewById(viewToShow).setLayoutParams(lp);
            	// Hide first item and show the second
            	containerView.findViewById(viewToHide).setVisibility(View.GONE);
            	containerView.findViewById(viewToShow).setVisibility(View.VISIBLE);

                invisToVis.start();
            }
        });
        
        invisToVis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                
            }
        });

        visToInvis.start();
		
	}
	
	/**
	 * Moves the two children separately along X, each over 250 ms: the hidden view leaves toward
	 * one side and the shown view enters from the other. With width 300 and leftToRight true, the
	 * hidden view goes 0 to 300 and the shown one comes from -300 to 0; false flips both signs.
	 */
	public static void switchViewHorizontal(final View containerView, final int viewToHide, final int viewToShow, boolean leftToRight) {
		AccelerateInterpolator accelerator = new AccelerateInterpolator();
		final DecelerateInterpolator decelerator = new DecelerateInterpolator();

		// Get the width of the view which we remove first
		int width = containerView.findViewById(viewToHide).getWidth();

		ObjectAnimator visToInvis = ObjectAnimator.ofFloat(containerView.findViewById(viewToHide), "translationX", 0, (leftToRight ? 1 : -1) * width);
        visToInvis.setDuration(250);
        visToInvis.setInterpolator(accelerator);

        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(containerView.findViewById(viewToShow), "translationX", (leftToRight ? -1 : 1) * width, 0);
        invisToVis.setDuration(250);
        invisToVis.setInterpolator(decelerator);

        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {

                // Take the height of the first container
            	containerView.findViewById(viewToHide).getHeight();
            	// Get the layout params of the second container
            	ViewGroup.LayoutParams lp = containerView.findViewById(viewToShow).getLayoutParams();
        		// Get the height of the first layout and set it as the second layout parameters height
            	lp.height = containerView.findViewById(viewToHide).getHeight();
        		containerView.findViewById(viewToShow).setLayoutParams(lp);
            	// Hide first item and show the second
            	containerView.findViewById(viewToHide).setVisibility(View.GONE);
            	containerView.findViewById(viewToShow).setVisibility(View.VISIBLE);

                invisToVis.start();
            }
        });
        
        invisToVis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                
            }
        });

        visToInvis.start();
		
	}	
	
	/**
	 * Uses the display width, not the view's, so the view starts a full screen width off to the
	 * side; leftToRight true starts it at -width. The BounceInterpolator makes it rebound as it
	 * lands at 0 after 750 ms.
	 */
	public static void slideInHorizontal(View view, boolean leftToRight) {
		AccelerateInterpolator accelerator = new AccelerateInterpolator();
		DecelerateInterpolator decelerator = new DecelerateInterpolator();		
		
		WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		
        ObjectAnimator slide = ObjectAnimator.ofFloat(view, "translationX", (leftToRight ? -1 : 1) * width, 0);
        slide.setDuration(750);
        slide.setInterpolator(new BounceInterpolator());

        slide.start();		
	}

	public static void dropView(View view) {
		// A factor of 2 gives the curve t to the fourth power rather than t squared, so the fall
		// starts slow and speeds up sharply.
		AccelerateInterpolator accelerator = new AccelerateInterpolator(2);
		
		WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int height = display.getHeight();
		
        // Twice the display height carries the view far below its place; the three animators start
        // together and run in parallel, and the translation is left at its end value.
        ObjectAnimator slide = ObjectAnimator.ofFloat(view, "translationY", 0, 2 * height);
        slide.setDuration(1000);
        slide.setInterpolator(accelerator);
        slide.start();

        // Each tilt is drawn separately from [-10, 10) degrees: a random 0.75 gives -10 + 15 = 5
        // degrees.
        ObjectAnimator rotateY = ObjectAnimator.ofFloat(view, "rotationY", 0, (float)(-10 + Math.random() * 20));
        rotateY.setDuration(1000);
        rotateY.start();
        
        ObjectAnimator rotateX = ObjectAnimator.ofFloat(view, "rotationX", 0, (float)(-10 + Math.random() * 20));
        rotateX.setDuration(1000);
        rotateX.start();
	}
	
	/**
	 * Grows the view to factor times its size around its center in 150 ms, then the end listener
	 * shrinks it back in another 150 ms; factor 1.2 peaks at 120 percent. As view animations they
	 * scale only the drawing, not the layout.
	 */
	public static void enlargeAnimation(final View view, final float factor) {
		AccelerateInterpolator accelerator = new AccelerateInterpolator();
		final DecelerateInterpolator decelerator = new DecelerateInterpolator();
		
		ScaleAnimation scale = new ScaleAnimation(1, factor, 1, factor, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
	    scale.setInterpolator(accelerator);
	    scale.setDuration(150);
	    
	    scale.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			    ScaleAnimation scale = new ScaleAnimation(factor, 1, factor, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			    scale.setInterpolator(decelerator);
			    scale.setDuration(150);
			    view.startAnimation(scale);
			}
		});
	    
	    view.startAnimation(scale);		
	}
}
