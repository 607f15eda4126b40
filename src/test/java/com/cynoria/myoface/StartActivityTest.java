/*
 * Checks the start screen. On first run it shows the agreement dialog, and the stored consent
 * suppresses it later. Each home button opens its screen with the expected extras and request
 * code. The sound switch flips BasicData.isSoundOn, its icon and the SwitchSoundOn preference
 * together.
 */
package com.cynoria.myoface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

// StartActivity is never destroyed here and disagree is never pressed: both end the JVM.
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final SharedPreferences config =
            RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);

    @Test
    public void firstRunShowsAgreementAndAgreeingStoresIt() {
        // Counted first so the check below depends only on dialogs this test shows.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(StartActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());

        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing stores user_agreed, so a second start shows no new dialog.
        assertTrue(config.getBoolean("user_agreed", false));
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Clicks a view and returns the launch it recorded; requestCode -1 is what a plain
     * startActivity records, while other codes come from startActivityForResult.
     */
    private static IntentForResult click(StartActivity a, int id, Class<?> screen, int requestCode) {
        a.findViewById(id).performClick();
        // Removes the launch from the plain started list too, so a later click reads its own
        // intent there.
        shadowOf(a).getNextStartedActivity();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void homeButtonsOpenTheirScreensAndSoundSwitchToggles() {
        // Agreed beforehand so no dialog covers the home screen.
        config.edit().putBoolean("user_agreed", true).commit();
        BasicData.isSoundOn = true;
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();

        int[] sexButtons = {R.id.btnsingleMale, R.id.btnsingleFemale};
        String[] sexes = {"male", "female"};
        for (int i = 0; i < 2; i++) {
            // The sex buttons start a new edit in EditorActivity, for a result with code 1.
            IntentForResult r = click(a, sexButtons[i], EditorActivity.class, 1);
            assertEquals("new", r.intent.getStringExtra("editType"));
            assertEquals(sexes[i], r.intent.getStringExtra("sexualType"));
        }
        click(a, R.id.btnfunDouble, ChooseDoubleModeActivity.class, 1);
        click(a, R.id.btnfunHistory, HistroyActivity.class, -1);
        click(a, R.id.relativelayout_joinus, JoinUsActivity.class, -1);
        click(a, R.id.relativelayout_team, AboutUsActivity.class, -1);
        click(a, R.id.btnFeedBack, FeedbackActivity.class, -1);
        // Each link row holds the view id, the expected title string and the expected URL string.
        int[][] links = {{R.id.user_agreement, R.string.user_agreement, R.string.user_agreement_url},
                {R.id.privacy_policy, R.string.privacy_policy, R.string.privacy_policy_url}};
        for (int[] link : links) {
            IntentForResult r = click(a, link[0], WebActivity.class, -1);
            assertEquals(a.getString(link[1]), r.intent.getStringExtra("title"));
            assertEquals(a.getString(link[2]), r.intent.getStringExtra("url"));
        }

        View sound = a.findViewById(R.id.imageview_soundswitch);
        assertEquals(R.drawable.bt_homepage_sound_on, background(sound));
        sound.performClick();
        assertFalse(BasicData.isSoundOn);
        assertEquals(R.drawable.bt_homepage_sound_off, background(sound));
        // The switch persists as 0 for off and 1 for on; -1 is only the default returned when
        // nothing was written.
        assertEquals(0, config.getInt("SwitchSoundOn", -1));
        sound.performClick();
        assertTrue(BasicData.isSoundOn);
        assertEquals(R.drawable.bt_homepage_sound_on, background(sound));
        assertEquals(1, config.getInt("SwitchSoundOn", -1));
    }
}
