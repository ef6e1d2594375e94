/*
 * Each test builds one custom view inside a freshly set-up Activity, drives it as the framework
 * would, then checks visible state or package-private fields. Framework-style inputs include
 * setContentView, clicks, synthetic touch events and main-looper time. idle moves the paused main
 * looper's clock forward, so delayed posts run at exact, repeatable times. touch sends one event
 * at (1,1) stamped with the current uptime.
 */
package unique.packagename.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * JUnit makes a new instance per test method, so each test gets an unfinished activity.
     * isFinishing is only meaningful because of that.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle(int millis) {
        // Runs every main-looper task that falls due within the given time; nothing else in these
        // tests advances the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and (1,1) lies inside any laid-out button. Each
        // event is dispatched alone, so a gesture is built from several calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void actionBarBindsItsViewsAndGoesBack() {
        ActionBarView bar = new ActionBarView(activity, null);
        activity.setContentView(bar);
        bar.bindTittle("Anna");
        bar.bindSubtitle("online");
        // An empty avatar with false falls back to the ic_group drawable, as the resource-id check
        // below shows.
        bar.bindAvatar("", false);
        ImageView avatar = bar.findViewById(R.id.title_avatar);
        assertEquals("Anna", bar.getTittleView().getText().toString());
        assertEquals("online", bar.getSubTittleView().getText().toString());
        assertEquals(R.drawable.ic_group, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        bar.hideBackBtn();
        assertEquals(View.GONE, bar.findViewById(R.id.back_ic).getVisibility());
        // hideBackBtn only hides the back_ic icon; clicking back_btn still finishes the activity.
        bar.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
        ActionBarView fromCode = new ActionBarView(activity);
        fromCode.bindTittle("Bob");
        assertEquals("Bob", fromCode.getTittleView().getText().toString());
    }

    @Test
    public void answeringArrowStepsThroughItsFramesAndTurnsThem() {
        AnsweringArrow arrow = new AnsweringArrow(activity);
        activity.setContentView(arrow);
        assertEquals(1, arrow.mState);
        // Converts the holder's pixel width to dp with integer division: 32 px at 160 dpi or 64 px
        // at 320 dpi both give 32.
        assertEquals(32, arrow.mImageHolder.getWidth() * 160 / activity.getResources().getDisplayMetrics().densityDpi);
        idle(AnsweringArrow.UPDATE_DELAY_ARROW);
        assertEquals(2, arrow.mState);
        // After a 90-degree rotation, the next frame is laid out taller than wide.
        arrow.setRotation(90);
        idle(AnsweringArrow.UPDATE_DELAY_ARROW);
        assertEquals(3, arrow.mState);
        assertTrue(arrow.mImageHolder.getHeight() > arrow.mImageHolder.getWidth());
        // The state holds at 3 for another full delay and then returns to 1 within a further 300
        // ms, so the last frame is shown longer than one step.
        idle(AnsweringArrow.UPDATE_DELAY_ARROW);
        assertEquals(3, arrow.mState);
        idle(300);
        assertEquals(1, arrow.mState);
    }

    @Test
    public void bottomBarInflatesItsLayoutAndReportsButtons() {
        BottomBar bar = new BottomBar(activity);
        assertNotNull(bar.findViewById(R.id.bottom_bar_button));
        List<String> calls = new ArrayList<>();
        // A one-element array lets the handler read a layout id the test changes later. While it
        // is action_bar_view, getBottomBarButtonsId returns null.
        int[] layout = {R.layout.action_bar_view};
        bar.setEventHandler(new BottomBar.BottomBarEventHandler() {
            public void bottomBarButtonPressed(Button button) {
                calls.add("pressed " + button.getId());
            }

            public void onSetupBottomBar(BottomBar bottomBar) {
                calls.add("setup");
            }

            public int getBottomBarLayoutId() {
                return layout[0];
            }

            public int[] getBottomBarButtonsId() {
                return layout[0] == R.layout.bottom_bar ? new int[]{R.id.bottom_bar_button} : null;
            }
        });
        // setEventHandler has already inflated the handler's layout (which contains typing) and
        // called onSetupBottomBar, giving the first "setup". setupLayout below gives the second.
        assertNotNull(bar.findViewById(R.id.typing));
        layout[0] = R.layout.bottom_bar;
        bar.setupLayout();
        activity.setContentView(bar);
        Button inflated = bar.findViewById(R.id.bottom_bar_button);

        // A cancel leaves the button marked canceled, and the next down clears the mark. The final
        // up is what reports "pressed" with the button's id.
        touch(inflated, MotionEvent.ACTION_DOWN);
        touch(inflated, MotionEvent.ACTION_CANCEL);
        assertTrue(inflated.isCanceled());
        touch(inflated, MotionEvent.ACTION_DOWN);
        assertFalse(inflated.isCanceled());
        touch(inflated, MotionEvent.ACTION_UP);
        // onButtonUp calls the button's actionUp and then reports it as pressed. A Button never
        // given an id reports -1 (View.NO_ID), hence "pressed -1".
        bar.onButtonUp(new Button(activity) {
            @Override
            public void actionUp() {
                calls.add("actionUp");
            }
        });
        assertEquals(List.of("setup", "setup", "pressed " + R.id.bottom_bar_button, "actionUp", "pressed -1"), calls);
    }

    @Test
    public void autoAlphaButtonFadesWhenDisabled() {
        AutoAlphaImageButton button = new AutoAlphaImageButton(activity);
        button.setEnabled(false);
        // A disabled button draws its image at alpha 100 of 255; enabling it restores 255.
        assertEquals(100, button.getImageAlpha());
        button.setEnabled(true);
        assertEquals(255, button.getImageAlpha());
    }
}
