/*
 * Tests the launch flow under Robolectric, following each started intent by hand: a first
 * MainActivity launch finishes and starts Splash, and Splash later finishes and starts
 * MainActivity again. That second MainActivity starts OcrCaptureActivity for a result with
 * autofocus on and flash off, and finishes once that result arrives.
 */
package com.raldanix.realtime.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchGoesThroughSplashToTheCaptureScreenWhoseResultClosesTheApp() {
        // The static spl is set before the first build so the launch takes the splash path that
        // the assertions below expect.
        MainActivity.spl = "nonvisto";
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent splashIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splashIntent.getComponent().getClassName());

        Splash splash = Robolectric.buildActivity(Splash.class, splashIntent).setup().get();
        // Advancing the main looper by two seconds runs any delayed work Splash posted; the next
        // assertion expects Splash to have finished by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        Intent again = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());

        // The second MainActivity is built from the intent Splash started, so it sees whatever
        // extras Splash put there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OcrCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertTrue(capture.intent.getBooleanExtra("AutoFocus", false));
        assertFalse(capture.intent.getBooleanExtra("UseFlash", true));
        assertFalse(main.isFinishing());
        // A cancelled result with no data is enough to make MainActivity finish.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }
}
