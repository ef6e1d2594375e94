/*
 * A SendingIndicator variant that cycles through three arrow bitmaps, rotated by a fixed angle
 * when one is set. Each constructor replaces the inherited update delays after calling super.
 * updateImageResourceForState decodes the bitmap for mState and then applies the rotation.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;

import unique.packagename.R;

public class AnsweringArrow extends SendingIndicator {

	public static final int UPDATE_DELAY_ARROW = 700;

	private int mRotation = 0;

	public AnsweringArrow(Context context) {
		super(context);
		mUpdateDelay = UPDATE_DELAY_ARROW;
		// Longer delay is 700 + 300 = 1000.
		mUpdateDelayLonger = UPDATE_DELAY_ARROW + 300;
	}

	public AnsweringArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mUpdateDelay = UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = UPDATE_DELAY_ARROW + 300;
	}

	public AnsweringArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mUpdateDelay = UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = UPDATE_DELAY_ARROW + 300;
	}

	@Override
	protected void updateImageResourceForState() {
		Resources res = mContext.getResources();
		switch (mState) {
			case 1:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_1);
				break;
			case 2:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_2);
				break;
			case 3:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
				break;
			// Any state outside 1 to 3, including 0, shows the third arrow.
			default:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
				break;
		}
		// Only positive angles are applied; a negative value such as -90 leaves the bitmap
		// unrotated.
		if (mRotation > 0) {
			rotate();
		}
	}

	private void rotate() {
		Matrix matrix = new Matrix();
		matrix.postRotate(mRotation);
		// Builds a new rotated bitmap with filtering; at 90 degrees the width and height swap.
		mImageHolder = Bitmap.createBitmap(mImageHolder, 0, 0, mImageHolder.getWidth(), mImageHolder.getHeight(), matrix, true);
	}

	/**
	 * This takes an int, so it overloads View.setRotation(float) and does not rotate the view
	 * itself. The new angle takes effect the next time the state image is decoded.
	 */
	public void setRotation(int rotation) {
		mRotation = rotation;
	}
}
