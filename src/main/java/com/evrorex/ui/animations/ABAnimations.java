/*
 * Loads three shared view animations once, when the class is first used: the platform fade-in and
 * fade-out and the app's delayed-visibility animation.
 */
package com.evrorex.ui.animations;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evrorex.R;
import com.evrorex.ui.framework.Session;

public class ABAnimations {
	/**
	 * Read at class initialization, so the Session must already hold its application context when
	 * this class is first touched.
	 */
	public final static Animation FADE_IN = AnimationUtils.loadAnimation(Session.getInstance().getApplicationContext(), android.R.anim.fade_in);
	public final static Animation FADE_OUT = AnimationUtils.loadAnimation(Session.getInstance().getApplicationContext(), android.R.anim.fade_out);
	public final static Animation DELAYED_VISIBILITY = AnimationUtils.loadAnimation(Session.getInstance().getApplicationContext(), R.anim.delayed_visibility);
	
}
