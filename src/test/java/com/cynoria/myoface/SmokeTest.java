package com.cynoria.myoface;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void start() { Robolectric.buildActivity(StartActivity.class).setup(); }
    @Test public void single() {
        Intent i = new Intent(); i.putExtra("editType", "new"); i.putExtra("sexualType", "female");
        EditorActivity a = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
    }
    @Test public void dbl() {
        Intent i = new Intent(); i.putExtra("editType", "new"); i.putExtra("dmode", "0");
        Robolectric.buildActivity(EditorActivity2.class, i).setup();
    }
    @Test public void history() { Robolectric.buildActivity(HistroyActivity.class).setup(); }
    @Test public void others() {
        Robolectric.buildActivity(ChooseDoubleModeActivity.class).setup();
        Robolectric.buildActivity(FeedbackActivity.class).setup();
        Robolectric.buildActivity(AdActivity.class).setup();
        Robolectric.buildActivity(GuidePageActivity.class).setup();
        Robolectric.buildActivity(AboutUsActivity.class).setup();
        Intent i = new Intent(); i.putExtra("url", "file:///android_asset/user_agreement.html");
        Robolectric.buildActivity(WebActivity.class, i).setup();
        Robolectric.buildActivity(LoadingPageActivity.class).setup();
    }
}
