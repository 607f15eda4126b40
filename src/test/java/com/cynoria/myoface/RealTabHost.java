package com.cynoria.myoface;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tab specs in a list and never adds their indicators to
 * the TabWidget. These shadows put the real TabHost and TabSpec back, as on a device. The one
 * thing Robolectric can't run is LocalActivityManager's launch of a tab's activity through
 * ActivityThread, so that activity is started through Robolectric instead.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityLauncher {
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), intent).setup().get().getWindow();
        }
    }
}
