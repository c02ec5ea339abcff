/*
 * Launches the app the way the launcher does, after clearing static state left by other tests,
 * then checks its first screen. The decor view tree is flattened into a text listing, which is
 * printed and searched for the "Settings" and "Exit" labels. The clock view must show a two-digit
 * hours and minutes pattern and must have grown past twice its 20sp starting size. The second view
 * must show today's date as "MMM dd".
 */
package org.zaltara.nightclock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts NightClock from the launcher intent and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so static fields set by an earlier test in the same JVM don't
        // change this launch.
        TestSupport.reset();
    }

    @Test
    public void launcherStartsTheClock() {
        NightClock clock = TestSupport.launch();
        StringBuilder screen = new StringBuilder();
        describe(clock.getWindow().getDecorView(), screen);
        System.out.println("NightClock screen:\n" + screen);

        TextView clockText = (TextView) clock.findViewById(R.id.digitalClock1);
        assertTrue(clockText.getText().toString().matches("\\d\\d:\\d\\d"));
        // Converts 20sp to pixels; with a scaledDensity of 2.0 that is 40px, so the clock text
        // must exceed 80px.
        float startSize = 20f * clock.getResources().getDisplayMetrics().scaledDensity;
        assertTrue("the clock grows to fill the screen", clockText.getTextSize() > 2 * startSize);
        assertEquals(new SimpleDateFormat("MMM dd", Locale.getDefault()).format(new Date()),
                ((TextView) clock.findViewById(R.id.digitalClock2)).getText().toString());
        assertTrue(screen.toString().contains("Settings") && screen.toString().contains("Exit"));
    }

    /**
     * Walks the tree depth first and appends each visible TextView, including subclasses such as
     * Button, that has non-empty text. isShown is false when the view or any ancestor is hidden,
     * so returning here drops the whole hidden subtree.
     */
    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
