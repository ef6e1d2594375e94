/*
 * Button that gives touch feedback: actionDown clears the cancel flag, vibrates through a vibrator
 * shared by all instances, and plays a sound from getSoundPool. That pool is null here, so only a
 * subclass that returns a pool can play sound. It also centres an icon-only button by adjusting
 * its padding when its size changes.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;

import com.jalvatra.util.Log;

public class Button extends android.widget.Button {

	public static final int DEFAULT_VIBRATION_TIME = 30; /* ms */
	/**
	 * Static, so one vibrator serves every Button; setVibrator sets it and any detaching Button
	 * clears it.
	 */
	private static Vibrator  sVibrator;
	private int mSoundIdx = -1;
	private boolean mCancel;

	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable[] drawables = getCompoundDrawables();
		// Only for buttons without text: width 120 with a 40 px icon gives left padding (120 - 40)
		// / 2 = 40.
		if (drawables[0] != null && length() <= 0) {
			// left of text
			setPadding((w - drawables[0].getIntrinsicWidth()) / 2, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		} else if (drawables[2] != null && length() <= 0){
			//right of text
			setPadding(getPaddingLeft(), getPaddingTop(), (w - drawables[2].getIntrinsicWidth()) / 2, getPaddingBottom());
		}
	}

	public boolean actionLongClick() {
		return false;
	}

	public void setSoundIndex(int idx) {
		mSoundIdx = idx;
	}

	public void vibrate() {
		Vibrator vibrator = getVibrator();
		if (vibrator != null) {
			vibrator.vibrate(getVibrationTime());
		}
	}

	public int getVibrationTime() {
		return DEFAULT_VIBRATION_TIME;
	}

	protected void sound() {
		SoundPool pool = getSoundPool();
		if (pool != null && mSoundIdx >= 0) {
			// SoundPool.play returns a stream id, or 0 on failure, and that value is logged.
			Log.e("Button: sound played 0->failed, was: " + pool.play(mSoundIdx, 1 /*float leftVolume*/, 1 /*float rightVolume*/, 1 /*int priority*/, 0 /*int loop*/, 1 /*float rate*/));
		} else {
			// Reached whenever the pool is null (always, unless a subclass returns one) or the
			// index is still the default -1.
			Log.e("Button error playing button sound " + pool + mSoundIdx);
		}
	}

	public SoundPool getSoundPool() {
		return null;
	}

	public void actionDown() {
		mCancel = false;
		vibrate();
		sound();
	}

	public void actionUp() {
	}

	public void actionCancel(boolean animate) {
		// Stores the argument itself, so actionCancel(false) clears the flag.
		mCancel = animate;
	}

	public boolean isCanceled() {
		return mCancel;
	}

	public static void setVibrator(Vibrator v) {
		sVibrator = v;
	}

	public Vibrator getVibrator() {
		return sVibrator;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setOnTouchListener(null);
		setOnClickListener(null);
		setOnLongClickListener(null);
		// Clears the vibrator for every Button, so setVibrator must be called again before any
		// other button can vibrate.
		sVibrator = null;
	}

}
