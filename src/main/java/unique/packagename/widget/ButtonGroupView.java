/*
 * Inflates a layout chosen by the subclass into this LinearLayout and gives each listed button a
 * touch listener. Down and cancel go straight to the button's own action methods, and up goes
 * through an overridable hook.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of {@link Button}s from a layout: a touch down calls the button's actionDown, an up
 * {@link #onButtonUp(Button)} and a cancel its actionCancel.
 */
public abstract class ButtonGroupView extends LinearLayout {

    public ButtonGroupView(Context context) {
        super(context);
        // This runs from the constructor, so subclass overrides of getLayoutId and getButtonsIds
        // execute before the subclass's own fields are initialized and must not rely on them.
        setupLayout();
    }

    public ButtonGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    protected abstract int getLayoutId();

    /**
     * @return the ids of the buttons in the layout, or null for none
     */
    protected abstract int[] getButtonsIds();

    /**
     * Inflates the layout anew and wires its buttons.
     */
    public void setupLayout() {
        // Clearing first keeps a repeated call from stacking a second copy of the layout.
        removeAllViews();
        inflate(getContext(), getLayoutId(), this);
        int[] ids = getButtonsIds();
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            // Each listed id must name a Button in the inflated layout.
            final Button button = (Button) findViewById(id);
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            button.actionDown();
                            break;
                        case MotionEvent.ACTION_UP:
                            onButtonUp(button);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            button.actionCancel(true);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the button's own touch and
                    // click handling still runs.
                    return false;
                }
            });
        }
    }

    protected void onButtonUp(Button button) {
        button.actionUp();
    }
}
