/*
 * Button group whose layout and button ids come from a pluggable event handler. Without a handler
 * it uses bottom_bar and no button ids. setEventHandler stores the handler and rebuilds the layout
 * so the handler's layout takes effect. The handler hears of each button release and of each
 * finished layout setup, and it is dropped when the bar is detached.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class BottomBar extends ButtonGroupView {

	private BottomBarEventHandler mEventHandler;

	public BottomBar(Context context) {
		super(context);
		init(context);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}

	@Override
	protected void onButtonUp(unique.packagename.widget.Button button) {
		button.actionUp();
		// The button's own release handling runs before the handler is told.
		if (mEventHandler != null) mEventHandler.bottomBarButtonPressed(button);
	}

	@Override
	public void setupLayout() {
		super.setupLayout();
		// Runs after the base setup, so the handler sees the finished buttons.
		if (mEventHandler != null) mEventHandler.onSetupBottomBar(this);
	}

	@Override
	protected int getLayoutId() {
		if (mEventHandler != null) {
			return mEventHandler.getBottomBarLayoutId();
		}
		return R.layout.bottom_bar;
	}

	@Override
	protected int[] getButtonsIds() {
		if (mEventHandler != null) {
			return mEventHandler.getBottomBarButtonsId();
		}
		return null;
	}

	public void setEventHandler(BottomBarEventHandler eventHandler) {
		mEventHandler = eventHandler;
		// The order matters: the handler must be stored before setupLayout reads its layout id and
		// button ids.
		setupLayout();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After detaching, button presses are no longer forwarded; setEventHandler must be called
		// again if the bar is reused.
		mEventHandler = null;
	}

	public interface BottomBarEventHandler {
		void bottomBarButtonPressed(Button button);

		void onSetupBottomBar(BottomBar bottomBar);

		int getBottomBarLayoutId();

		int[] getBottomBarButtonsId();
	}
}
