/*
 * Shows a loaded bitmap with only its right-hand corners rounded, as a display step for Universal
 * Image Loader. display checks that the target wraps an ImageView and installs a RoundedDrawable
 * built from the bitmap, radius and margin. The drawable recomputes its inset rectangle whenever
 * its bounds change. draw first paints a rounded rectangle, then paints square rectangles over the
 * two left quadrants with the same shader paint, so the left corners come out square. Alpha and
 * colour filter changes go to that one shared paint.
 */
package unique.packagename.util.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Displays bitmap with rounded right corners
 */
public class RoundedRightCornersBitmapDisplayer implements BitmapDisplayer {

	/**
	 * Radius in pixels, used for both the x and y radius of the rounded corners.
	 */
	protected final int cornerRadius;
	/**
	 * Inset applied on all four sides of the drawable; the one-argument constructor passes 0.
	 */
	protected final int margin;

	public RoundedRightCornersBitmapDisplayer(int cornerRadius) {
		this(cornerRadius, 0);
	}

	public RoundedRightCornersBitmapDisplayer(int cornerRadius, int margin) {
		this.cornerRadius = cornerRadius;
		this.margin = margin;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// Other ImageAware types are rejected, so a non-ImageView target fails fast instead of
		// silently showing nothing.
		if (!( imageAware instanceof ImageViewAware )) {
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		}
		imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
	}

	protected static class RoundedDrawable extends Drawable {

		protected final float cornerRadius;
		protected final int margin;

		protected final RectF mRect = new RectF();
		protected final BitmapShader bitmapShader;
		protected final Paint paint;

		RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
			this.cornerRadius = cornerRadius;
			this.margin = margin;

			// CLAMP repeats edge pixels when the rectangle is larger than the bitmap; no matrix is
			// set, so the bitmap is drawn at its own size from the canvas origin.
			bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(bitmapShader);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			// Built from width and height, not left and top, so the rectangle is relative to 0,0:
			// bounds of 100x60 with margin 4 give (4,4)-(96,56).
			mRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);
		}

		@Override
		public void draw(Canvas canvas) {
			// Both corner radii come from cornerRadius, so corners are circular arcs, not
			// elliptical.
			canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
			// For a 92x52 rectangle the two overlay rectangles are each 46x26, together covering
			// the left half from top to bottom.
			final float height = mRect.height();
			final float halfWidth  = mRect.width()/2;
			final float halfHeight = mRect.height()/2;
			// paint over the left quadrants so only the right corners stay rounded
			canvas.drawRect(mRect.left, mRect.top, mRect.left + halfWidth, mRect.top + halfHeight, paint);//TL
			canvas.drawRect(mRect.left, mRect.top + halfHeight, mRect.left + halfWidth, mRect.top + height, paint);//BL
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			// Translucent because the rounded corners leave transparent pixels and setAlpha can
			// lower opacity further.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
