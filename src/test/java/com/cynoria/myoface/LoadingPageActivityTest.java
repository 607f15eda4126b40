/*
 * Checks that the launcher activity copies the saved switches from the config preferences into
 * BasicData's static flags and then opens the start screen.
 */
package com.cynoria.myoface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingPageActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void copiesSavedSwitchesAndOpensStart() throws Exception {
        // Each stored value is the opposite of the flag set below, so every assertion shows the
        // flag was read from preferences, with 0 read as false and 1 as true.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putInt("NeverEnteredEditorActivity", 0).putInt("NeverEnteredEditorActivity2", 1)
                .putInt("SwitchSoundOn", 0).putInt("SwitchShakeOn", 1)
                .putInt("AppVersionCode", 1).commit();
        BasicData.isNeverEnterEditorActivity = true;
        BasicData.isNeverEnterEditorActivity2 = false;
        BasicData.isSoundOn = true;
        BasicData.isShakeOn = false;
        BasicData.isAppNewVersion = true;

        // Started as the host starts it: the launcher intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(cls, launch).setup().get();
        // Up to 10 seconds of polling, well beyond the splash's wait.
        long deadline = System.nanoTime() + 10_000_000_000L; // the splash waits 2 s on its thread
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null
                && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(false, BasicData.isNeverEnterEditorActivity);
        assertEquals(true, BasicData.isNeverEnterEditorActivity2);
        assertEquals(false, BasicData.isSoundOn);
        assertEquals(true, BasicData.isShakeOn);
        // A stored AppVersionCode of 1 leaves isAppNewVersion false.
        assertEquals(false, BasicData.isAppNewVersion);
    }
}
