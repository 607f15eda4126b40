/*
 * Checks the three-page guide: one dot per page that follows the current page, all dots switched
 * to the empty drawable on the last page, and a tap there that opens the start screen and closes
 * the guide.
 */
package com.cynoria.myoface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuidePageActivityTest {

    /**
     * Checks that there is one child per expected drawable, then compares each indicator child's
     * background resource with it, in order.
     */
    private static void assertIndicators(ViewGroup group, int... drawables) {
        assertEquals(drawables.length, group.getChildCount());
        for (int i = 0; i < drawables.length; i++) {
            assertEquals(drawables[i], shadowOf(group.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void threePagesWithIndicatorsAndLastPageOpensStart() {
        GuidePageActivity a = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPager_guide);
        ViewGroup indicators = a.findViewById(R.id.viewGroup_indicator_guide);
        assertEquals(3, pager.getAdapter().getCount());
        int cur = R.drawable.indicator_current, def = R.drawable.indicator_default;
        assertIndicators(indicators, cur, def, def);

        // Moving the pager swaps which dot uses the current drawable.
        pager.setCurrentItem(1);
        assertIndicators(indicators, def, cur, def);
        int none = R.drawable.indicator_nothing;
        pager.setCurrentItem(2);
        assertIndicators(indicators, none, none, none);

        // Runs posted main-thread work before tapping the last page's image.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.imageview_loadingpage_main2).performClick();
        assertEquals(StartActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
