/*
 * Animates a three-frame indicator on the main looper. Attaching resets to the first frame and
 * starts a runnable that reposts itself; each run advances the frame, decodes its bitmap and
 * redraws. Detaching removes the pending runnable, which ends the loop.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import unique.packagename.R;

/**
 * A frame animation while the view is attached: states 1, 2, 3 and again 1, each shown for
 * mUpdateDelay, the last one for mUpdateDelayLonger. Subclasses pick the frame of a state in
 * {@link #updateImageResourceForState()}.
 */
public class SendingIndicator extends View {

    public static final int UPDATE_DELAY = 300;
    private static final int FRAMES = 3;

    protected Context mContext;
    protected int mState = 1;
    protected Bitmap mImageHolder;
    protected int mUpdateDelay = UPDATE_DELAY;
    /**
     * This is the hold after the third frame, so with the defaults one cycle lasts 300 + 300 + 600
     * = 1200 ms.
     */
    protected int mUpdateDelayLonger = UPDATE_DELAY * 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mNextState = new Runnable() {
        @Override
        public void run() {
            // Cycles through 1 to 3: 1 % 3 + 1 = 2, 2 % 3 + 1 = 3, 3 % 3 + 1 = 1.
            mState = mState % FRAMES + 1;
            showState();
        }
    };

    public SendingIndicator(Context context) {
        super(context);
        mContext = context;
    }

    public SendingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SendingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    private void showState() {
        updateImageResourceForState();
        invalidate();
        // Each state schedules the next one, so the loop runs until onDetachedFromWindow removes
        // the callback.
        mHandler.postDelayed(mNextState, mState == FRAMES ? mUpdateDelayLonger : mUpdateDelay);
    }

    protected void updateImageResourceForState() {
        int[] frames = {R.drawable.ic_typing_1, R.drawable.ic_typing_2, R.drawable.ic_typing_3};
        // A fresh bitmap is decoded on every frame change, and mState must stay within 1 to 3 to
        // index frames.
        mImageHolder = BitmapFactory.decodeResource(mContext.getResources(), frames[mState - 1]);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarting at 1 means a view that is reattached mid-cycle begins again from the first
        // frame.
        mState = 1;
        showState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mNextState);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImageHolder != null) {
            // Centers the bitmap. When the bitmap is larger than the view, the offsets go negative
            // and it is clipped evenly on both sides.
            canvas.drawBitmap(mImageHolder, (getWidth() - mImageHolder.getWidth()) / 2f,
                    (getHeight() - mImageHolder.getHeight()) / 2f, null);
        }
    }
}
