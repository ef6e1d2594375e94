/*
 * Image button whose image is dimmed to alpha 100 out of 255 (about 39%) while disabled and shown
 * fully opaque while enabled.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AutoAlphaImageButton extends ImageButton{

	private int alpha = 100;
	
	public AutoAlphaImageButton(Context context) {
		super(context);
		
	}

	public AutoAlphaImageButton(Context context,AttributeSet attrs,int defStyles){
		super(context, attrs, defStyles);
	}
	
	public AutoAlphaImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// Restores full opacity, so any alpha set elsewhere is lost when the button is
			// re-enabled.
			setAlpha(255);
		} else {
			setAlpha(alpha);
		}
	}
}
