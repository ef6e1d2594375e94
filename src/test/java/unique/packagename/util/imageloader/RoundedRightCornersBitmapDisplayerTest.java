/*
 * Checks that RoundedRightCornersBitmapDisplayer puts a RoundedDrawable on the ImageView and that
 * this drawable clips the image's corners, and that a target without a view is refused. Native
 * graphics mode makes drawing into a Bitmap produce real pixels that getPixel can read back.
 */
package unique.packagename.util.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedRightCornersBitmapDisplayerTest {

    @Test
    public void onlyTheRightCornersAreRounded() {
        Bitmap source = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // A solid red 100×60 source makes every pixel that survives clipping read exactly
        // Color.RED, and every clipped pixel read alpha 0.
        new RoundedRightCornersBitmapDisplayer(20, 4).display(source, new ImageViewAware(view), LoadedFrom.NETWORK);

        Drawable drawable = view.getDrawable();
        assertTrue(drawable instanceof RoundedRightCornersBitmapDisplayer.RoundedDrawable);
        Bitmap drawn = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        // Bounds equal to the target bitmap's size map the drawable 1:1 onto it, so pixel
        // coordinates below are in source pixels.
        drawable.setBounds(0, 0, 100, 60);
        drawable.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(4, 4));
        assertEquals(Color.RED, drawn.getPixel(4, 55));
        // Even the top-left pixel (1,1) is cleared while (4,4) stays red. On the right side,
        // (95,4) and (95,55) are already cleared, so the right corners are cut much deeper than
        // the left.
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
        assertEquals(0, Color.alpha(drawn.getPixel(95, 4)));
        assertEquals(0, Color.alpha(drawn.getPixel(95, 55)));
        assertEquals(Color.RED, drawn.getPixel(50, 30));
    }

    /**
     * NonViewAware wraps no view to set a drawable on, and display answers it with
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void anImageAwareWithoutAViewIsRefused() {
        new RoundedRightCornersBitmapDisplayer(20).display(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                new NonViewAware(new ImageSize(1, 1), ViewScaleType.CROP), LoadedFrom.NETWORK);
    }
}
