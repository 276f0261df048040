/*
 * Checks WebViewBtn in a Robolectric activity on a 960x540 mdpi screen. Init puts one Button
 * inside an AbsoluteLayout added to the content view, and SetArea scales and places that button. A
 * press grows the button, and a click, once the main looper runs, removes it and makes IsClick
 * report 1.
 */
package jp.co.belmerel.WebViewBtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.belmerel.UGC.PluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
public class WebViewBtnTest {
    /**
     * Compares one "WxH+X+Y" string rather than four numbers, so a failed check shows the whole
     * placement at once.
     */
    private static void assertPlaced(Button button, int w, int h, int x, int y) {
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) button.getLayoutParams();
        assertEquals(w + "x" + h + "+" + x + "+" + y, p.width + "x" + p.height + "+" + p.x + "+" + p.y);
    }

    @Test
    public void closeButtonIsScaledGrowsWhilePressedAndAClickRemovesIt() {
        PluginActivity activity = Robolectric.setupActivity(PluginActivity.class);
        WebViewBtn closeButton = new WebViewBtn();
        closeButton.Init(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Init's layout is expected as the content view's second child.
        AbsoluteLayout layout = (AbsoluteLayout) content.getChildAt(1);
        Button button = (Button) layout.getChildAt(0);
        assertPlaced(button, 100, 100, -500, -500);
        assertEquals(activity.getResources().getIdentifier("close_btn", "drawable", activity.getPackageName()),
                shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(StateListDrawable.class, button.getBackground().getClass());

        closeButton.SetArea(100, 50, 200, 100, 640, 360);
        // Each expected value is an argument times 1.5, the ratio of the 960x540 screen to
        // 640x360: 200x100 becomes 300x150 and 100,50 becomes 150,75.
        assertPlaced(button, 300, 150, 150, 75);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // While pressed, the button is one pixel wider and taller with x and y unchanged; the
        // release below restores 300x150.
        assertPlaced(button, 301, 151, 150, 75);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        assertPlaced(button, 300, 150, 150, 75);
        // Android's View posts the click of an ACTION_UP to the main looper, so nothing has
        // happened yet; idling that looper runs it.
        assertEquals(0, closeButton.IsClick());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closeButton.IsClick());
        assertEquals(0, layout.getChildCount());
        assertNull(button.getParent());
        closeButton.Dispose();
    }
}
