/*
 * Exercises the history page through its WebView. Records saved in the application's RecordStore
 * reach the page as a JSON list inside a javascript: URL. The page's editRecord callback, reached
 * through the object registered as myjsobj, opens an editor for the record it names. Loading is
 * simulated by calling the WebViewClient's onPageFinished and idling the main looper.
 */
package com.cynoria.myoface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HistroyActivityTest {

    /**
     * The application's own store, so records added here are the ones the screen reads.
     */
    private final RecordStore store =
            ((BasicDataApplication) RuntimeEnvironment.getApplication()).getRecordStore();

    @Test
    public void pageGetsSortedRecordsAndEditRecordOpensTheRightEditor() throws Exception {
        JSONObject a = new JSONObject().put("hair", new JSONObject().put("id", 101));
        JSONObject b = new JSONObject().put("hair", new JSONObject().put("id", 111));
        // Fills slots 2 and 4; the other three keep their negative placeholder ids.
        store.addPairRecord(4, 4, a, b);
        store.addRecord(2, 2, a);
        HistroyActivity history = Robolectric.buildActivity(HistroyActivity.class).setup().get();
        ShadowWebView web = loadPage(history);

        String url = web.getLastLoadedUrl();
        String head = "javascript:initHistoryList(";
        assertTrue(url, url.startsWith(head) && url.endsWith(")"));
        // Strips the call wrapper and leaves the JSON array argument.
        JSONArray list = new JSONArray(url.substring(head.length(), url.length() - 1));
        int[] ids = new int[list.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getJSONObject(i).getInt("id");
        }
        // Sorted by absolute id, with negative ids for empty slots: 1, 3 and 5 are still
        // placeholders.
        assertArrayEquals(new int[] {-1, 2, -3, 4, -5}, ids);

        store.addRecord(1, 1, a);
        store.addPairRecord(3, 3, a, b);
        store.addPairRecord(5, 5, a, b);
        JavaScriptObject page = (JavaScriptObject) web.getJavascriptInterface("myjsobj");
        // Types 1 and 2 open EditorActivity as male or female; types 3 to 5 open EditorActivity2
        // with dmode 0, 1 or 2, computed as type minus 3, and with both people of the pair.
        for (int type = 1; type <= 5; type++) {
            page.editRecord(String.valueOf(type));
            // The looper is idled so any work editRecord posted to the main thread has run before
            // the started intent is read.
            idle();
            Intent opened = shadowOf(history).getNextStartedActivity();
            assertEquals("edit", opened.getStringExtra("editType"));
            if (type <= 2) {
                assertEquals(EditorActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(type == 1 ? "male" : "female", opened.getStringExtra("sexualType"));
                assertEquals(a.toString(), opened.getStringExtra("person"));
            } else {
                assertEquals(EditorActivity2.class.getName(), opened.getComponent().getClassName());
                assertEquals(String.valueOf(type - 3), opened.getStringExtra("dmode"));
                assertEquals(a.toString(), opened.getStringExtra("person1"));
                assertEquals(b.toString(), opened.getStringExtra("person2"));
            }
        }
    }

    @Test
    public void editRecordWithNegativeIdOpensNothing() {
        HistroyActivity history = Robolectric.buildActivity(HistroyActivity.class).setup().get();
        JavaScriptObject page = (JavaScriptObject) loadPage(history).getJavascriptInterface("myjsobj");
        // -1 is a placeholder and -9 matches no record; neither starts an activity.
        page.editRecord("-1");
        page.editRecord("-9");
        idle();
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    private static ShadowWebView loadPage(HistroyActivity history) {
        WebView view = history.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        // Fires the page-finished callback by hand, since the shadow loads nothing, so the screen
        // sends its record list.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        idle();
        return web;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
