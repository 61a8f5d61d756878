/*
 * A layout that plays the cycle_fade animation on its i_action child again and again.
 * startAnimation sets the start flag and begins the animation, and each end callback starts it
 * again while the flag is set. stopAnimation clears the flag and the animation.
 */
package com.selvezo.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvezo.common.R;

public class AnimationActionView extends RelativeLayout implements Animation.AnimationListener {

	private Animation animation;
	private boolean start;

	public AnimationActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		animation = AnimationUtils.loadAnimation(context, R.anim.cycle_fade);
		// All start and restart calls share this one Animation instance and its listener.
		animation.setAnimationListener(this);
	}

	public void startAnimation() {
		// The child is looked up on each call, so the layout must already contain a view with id
		// i_action.
		final ImageView img = findViewById(R.id.i_action);
        start = true;
		img.startAnimation(animation);
	}

	public void stopAnimation() {
		final ImageView img = findViewById(R.id.i_action);
        start = false;
		// The flag is cleared before the animation, so any later end callback sees false and does
		// not restart it.
		img.clearAnimation();
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		final ImageView img = findViewById(R.id.i_action);
        // restart while the animation is still wanted
        if (start) {
            img.startAnimation(animation);
        }
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
