/*
 * Dims the page behind a menu or long-press overlay and turns taps on itself into a callback that
 * carries the current mode. setType picks the backdrop for each mode: the inflated cross-fade
 * background for the menu, or a transparent one raised above its siblings for long press. The
 * long-press mode also leaves a rectangle, set by setInnerPath, through which touches are not
 * taken. show and hide fade the alpha, and hide marks the view GONE only if it was not shown again
 * before the fade ended.
 */
package net.ixlalor.h2launcher.quickpage.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DimmerBackground extends View {
	public static final int TYPE_MENU = 0;
	public static final int TYPE_LONG_PRESS = 1;
	public static final int TYPE_INPUT = 2;

	private int mType = -1;

	private TransitionDrawable mBackground;
	private boolean mShouldReverseAnimation;
	private int mAnimDuration;

	private RectF mInnerPath;

	private boolean mShowing;

	private Callback mCallback;

	public DimmerBackground(Context context) {
		super(context);
		init();
	}

	public DimmerBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DimmerBackground(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Hardware layer so that the alpha fades in show and hide are drawn from one cached layer.
		setLayerType(LAYER_TYPE_HARDWARE, null);
		mInnerPath = new RectF(0, 0, 0, 0);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On a down event the view reports a tap and consumes it; up makes it clickable
				// again.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setClickable(false);
					// Raw screen coordinates are tested, so setInnerPath must be given
					// screen-space bounds; a touch inside that rectangle in long-press mode
					// returns false and is not consumed.
					if (mType == TYPE_LONG_PRESS && mInnerPath.contains(event.getRawX(), event.getRawY())) {
						break;
					}
					if (mCallback != null) {
						mCallback.onTouch(mType);
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					setClickable(true);
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated background must be a TransitionDrawable, or this cast throws.
		mBackground = (TransitionDrawable) getBackground();
		mBackground.setCrossFadeEnabled(true);
		mAnimDuration = getContext().getApplicationContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public void setType(int type) {
		if (mType == type) {
			return;
		}
		// TYPE_INPUT and unknown values fall to default, so only mType changes.
		switch (type) {
		case TYPE_MENU:
			setBackground(mBackground);
			if (mShouldReverseAnimation) {
				mBackground.reverseTransition(mAnimDuration);
				mShouldReverseAnimation = false;
			}
            setElevation(0f);
			break;
		case TYPE_LONG_PRESS:
			setBackgroundColor(Color.TRANSPARENT);
			mShouldReverseAnimation = false;
            // The largest possible elevation draws this view above its siblings while in
            // long-press mode.
            setElevation(Float.MAX_VALUE);
			break;
		default:
			break;
		}
		mType = type;
	}

	public void setInnerPath(int left, int top, int right, int bottom) {
		mInnerPath.set(left, top, right, bottom);
		invalidate();
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void show() {
		mShowing = true;
		setVisibility(VISIBLE);
		// Clearing the listener removes the one hide() may have left on this view's shared
		// animator, so it cannot set GONE after this fade-in.
		animate().alpha(1.0f).setListener(null);
	}

	public void showNoAnimation() {
		mShowing = true;
		setVisibility(VISIBLE);
		setAlpha(1f);
	}

	public void hide() {
		mShowing = false;
		animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Checked again because show() may have run while the fade-out was still going.
				if (!mShowing)
					setVisibility(GONE);
			}
		});
	}

	public interface Callback {
		public void onTouch(int type);
	}

}
