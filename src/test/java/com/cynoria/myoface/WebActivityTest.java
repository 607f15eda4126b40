/*
 * A Robolectric test starts WebActivity with a "url" and a "title" extra and checks four things
 * through ShadowWebView. The WebView loads that url. The header follows page titles and falls back
 * to the extra when a title is empty. The back key steps through WebView history before it
 * finishes the activity. The btnGetBack button also finishes the activity.
 */
package com.cynoria.myoface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String URL = "http://127.0.0.1/agreement.html";

    private static WebActivity start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", URL).putExtra("title", "Given");
        // setup() takes the activity through create, start and resume, so its views and WebView
        // clients exist before the test reads them.
        return Robolectric.buildActivity(WebActivity.class, i).setup().get();
    }

    private static void pressBack(Activity a) {
        // Both a down and an up event are dispatched, so the activity receives a complete back-key
        // press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsUrlShowsTitleStepsBackThenCloses() {
        WebActivity a = start();
        WebView web = a.findViewById(R.id.web_view);
        ShadowWebView sw = shadowOf(web);
        assertEquals(URL, sw.getLastLoadedUrl());

        TextView title = a.findViewById(R.id.title);
        sw.getWebChromeClient().onReceivedTitle(web, "Page title");
        assertEquals("Page title", title.getText().toString());
        // An empty page title makes the header show the "title" extra, "Given", again.
        sw.getWebChromeClient().onReceivedTitle(web, "");
        assertEquals("Given", title.getText().toString());

        // Two history entries leave one step to go back. The first press calls goBack once and the
        // activity stays open. The second press finds no history, so it finishes the activity and
        // the goBack count stays at 1.
        sw.pushEntryToHistory(URL);
        sw.pushEntryToHistory("http://127.0.0.1/next.html");
        pressBack(a);
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(web.canGoBack());
        assertFalse(a.isFinishing());
        pressBack(a);
        assertEquals(1, sw.getGoBackInvocations());
        assertTrue(a.isFinishing());

        // A fresh activity is needed for the button check because the first one is already
        // finishing.
        WebActivity b = start();
        b.findViewById(R.id.btnGetBack).performClick();
        assertTrue(b.isFinishing());
    }
}
