/*
 * Checks that the join-us and about-us screens each show their own text and close on the back
 * button.
 */
package com.cynoria.myoface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinUsActivityTest {

    @Test
    public void joinUsAndAboutUsShowTheirTextAndBackCloses() {
        Class<?>[] screens = {JoinUsActivity.class, AboutUsActivity.class};
        int[] texts = {R.string.join_us_text, R.string.about_us_text};
        for (int i = 0; i < screens.length; i++) {
            // The unchecked cast is checked at the assignment, so the loop only passes while
            // AboutUsActivity is a JoinUsActivity.
            @SuppressWarnings("unchecked")
            JoinUsActivity a = Robolectric.buildActivity((Class<JoinUsActivity>) screens[i]).setup().get();
            assertEquals(a.getString(texts[i]),
                    ((TextView) a.findViewById(R.id.textview_page_text)).getText().toString());
            a.findViewById(R.id.btnGetBack).performClick();
            assertTrue(a.isFinishing());
        }
    }
}
