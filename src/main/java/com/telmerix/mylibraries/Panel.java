package com.telmerix.mylibraries;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * Written for this build from its caller (Biblespeechsolo) and this package's R: a sliding panel
 * that holds a handle (id panelHandle) and a content view (id panelContent). It starts closed; a
 * tap on the handle shows or hides the content, which slides in from the panel's position
 * (attr position: top 0, bottom 1, left 2, right 3).
 */
public class Panel extends LinearLayout {
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	private View mHandle;
	private View mContent;
	private int mPosition;
	private int mDuration;
	private boolean mLinearFlying;
	private Drawable mOpenedHandle;
	private Drawable mClosedHandle;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 750);
		mPosition = a.getInteger(R.styleable.Panel_position, BOTTOM);
		mLinearFlying = a.getBoolean(R.styleable.Panel_linearFlying, false);
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		a.recycle();
		setOrientation(mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(R.id.panelHandle);
		mContent = findViewById(R.id.panelContent);
		mHandle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setOpen(!isOpen(), true);
			}
		});
		setOpen(false, false);
	}

	public boolean isOpen() {
		return mContent.getVisibility() == VISIBLE;
	}

	public View getContent() {
		return mContent;
	}

	// The visibility changes at once; the slide is only drawn over it.
	public void setOpen(boolean open, boolean animate) {
		mContent.setVisibility(open ? VISIBLE : GONE);
		Drawable d = open ? mOpenedHandle : mClosedHandle;
		if (d != null)
			mHandle.setBackground(d);
		if (animate) {
			float out = (mPosition == TOP || mPosition == LEFT) ? -1 : 1;
			float from = open ? out : 0;
			float to = open ? 0 : out;
			int s = Animation.RELATIVE_TO_SELF;
			TranslateAnimation anim = (mPosition == TOP || mPosition == BOTTOM)
					? new TranslateAnimation(s, 0, s, 0, s, from, s, to)
					: new TranslateAnimation(s, from, s, to, s, 0, s, 0);
			anim.setDuration(mDuration);
			anim.setInterpolator(mLinearFlying ? new LinearInterpolator() : new DecelerateInterpolator());
			mContent.startAnimation(anim);
		}
	}
}
