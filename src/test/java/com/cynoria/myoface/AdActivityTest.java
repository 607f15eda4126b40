/*
 * Exercises AdActivity with an AdInfo saved through AdHelper and its picture either placed or not
 * placed in the common file cache, keyed by FileUtils.hashKey of the picture URL. The first test
 * shows that a cached PNG becomes the banner and that showing the ad sets its shown flag. It also
 * shows that the download button opens the web URL and the close button finishes the activity. The
 * second test checks that saved fields load back and that a picture missing from the cache leaves
 * the default ad_banner drawable in place.
 */
package com.cynoria.myoface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cynoria.filecache.CacheFactory;
import com.cynoria.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static AdInfo ad(String picUrl, String webUrl) {
        AdInfo ai = new AdInfo();
        ai.setPicUrl(picUrl);
        // url is always the market link here, yet the first test expects the download button to
        // open webUrl instead.
        ai.setUrl("market://details?id=com.example.ad");
        ai.setWebUrl(webUrl);
        return ai;
    }

    private static Bitmap banner(AdActivity a) {
        // Throws ClassCastException unless the banner view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_content)).getDrawable()).getBitmap();
    }

    @Test
    public void showsCachedBannerMarksShownOpensWebUrlAndCloses() {
        // System.nanoTime makes the URL, and so its cache key, new on each run, so no entry left
        // by an earlier run can match.
        String pic = "http://127.0.0.1/ad-" + System.nanoTime() + ".png";
        new AdHelper(app).saveAd(ad(pic, "http://127.0.0.1/app.html"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The odd 37 by 23 size lets the assertions tell this picture apart from the default
        // banner.
        Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(CacheFactory.streamToCache(new ByteArrayInputStream(png.toByteArray()),
                CacheFactory.getCommonCache(), FileUtils.hashKey(pic), true));

        AdActivity a = Robolectric.buildActivity(AdActivity.class).setup().get();
        assertEquals(37, banner(a).getWidth());
        assertEquals(23, banner(a).getHeight());
        // A new AdHelper reads the ad back, which shows the shown flag was saved when the banner
        // appeared.
        assertTrue(new AdHelper(app).loadAd().getIsShow());

        a.findViewById(R.id.btn_download).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.html", view.getDataString());

        a.findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void adRoundTripsAndUncachedBannerFallsBackToDefault() {
        // This URL is never cached, so the activity must fall back to R.drawable.ad_banner; the
        // test recognises that fallback by its decoded width and height.
        AdInfo saved = ad("http://127.0.0.1/missing-" + System.nanoTime() + ".png", "http://127.0.0.1/w");
        saved.setId("42");
        saved.setLogoUrl("http://127.0.0.1/logo.png");
        saved.setIsShow(true);
        new AdHelper(app).saveAd(saved);
        AdInfo loaded = new AdHelper(app).loadAd();
        // picUrl and webUrl travel through the other test's screen; the rest is checked here.
        assertEquals("42", loaded.getId());
        assertEquals("market://details?id=com.example.ad", loaded.getUrl());
        assertEquals("http://127.0.0.1/logo.png", loaded.getLogoUrl());
        assertTrue(loaded.getIsShow());

        AdActivity a = Robolectric.buildActivity(AdActivity.class).setup().get();
        Bitmap fallback = BitmapFactory.decodeResource(a.getResources(), R.drawable.ad_banner);
        assertEquals(fallback.getWidth(), banner(a).getWidth());
        assertEquals(fallback.getHeight(), banner(a).getHeight());
    }
}
