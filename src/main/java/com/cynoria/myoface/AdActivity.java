/*
 * Shows a full-screen ad. It loads the saved ad record through AdHelper and uses a cached banner
 * image, keyed by the MD5 hex of its picture URL, or falls back to a bundled drawable. The ad is
 * marked as shown before the user does anything. The download button opens the ad target in
 * whatever app the system picks, preferring the store URL when the Play Store app is present and
 * the web URL otherwise. Close and back both finish the screen with no transition animation.
 */
package com.cynoria.myoface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.cynoria.filecache.CacheFactory;
import com.cynoria.util.CommonUtils;
import com.cynoria.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AdActivity extends Activity {

    AdHelper adManager;
    AdInfo adItem;

    ImageView contentImage;
    Button downloadButton;
    Button closeButton;

    Bitmap bannerBitmap = null;

    boolean autoShow;

    void reportAction(boolean isClick) {
        HashMap<String, String> reportArgs = new HashMap<String, String>();
        String action = (isClick) ? "download" : "close";
        reportArgs.put("action", action);
    }

    /**
     * Looks up the Play Store package by name and counts it only when its label is not "Market". A
     * missing package throws NameNotFoundException, which leaves the result false.
     */
    public boolean isPlayStoreInstalled(Context context) {
        boolean isPlayStoreInstalled = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo marketInfo = packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String storeTag = (String) marketInfo.applicationInfo.loadLabel(packageManager);
            if (storeTag != null && !storeTag.equals("Market"))
                isPlayStoreInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return isPlayStoreInstalled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        if (getIntent() != null) {
            autoShow = getIntent().getBooleanExtra("is_auto_show", false);
        }

        contentImage = (ImageView) findViewById(R.id.iv_content);
        downloadButton = (Button) findViewById(R.id.btn_download);
        closeButton = (Button) findViewById(R.id.btn_close);

        adManager = new AdHelper(AdActivity.this);
        // The returned record is used below without a null check, so loadAd must return one.
        adItem = adManager.loadAd();

        if (!CommonUtils.isNullOrEmpty(adItem.getPicUrl())) {
            // The key is FileUtils.hashKey of the picture URL, and a null stream means no cached
            // image is available.
            InputStream imgStream = CacheFactory.getInputStream(CacheFactory.getCommonCache(),
                    FileUtils.hashKey(adItem.getPicUrl()), null);
            if (imgStream != null) {
                // decodeStream gives null for bytes it can't decode as an image, and that falls
                // through to the bundled banner below.
                bannerBitmap = BitmapFactory.decodeStream(imgStream);
                try {
                    imgStream.close();
                } catch (IOException e) {
                }
            }
        }
        if (bannerBitmap == null) {
            bannerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_banner);
        }
        contentImage.setImageBitmap(bannerBitmap);

        // The ad is marked as shown and saved as soon as the screen is built, before any click.
        adItem.setIsShow(true);
        adManager.saveAd(adItem);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String eventUrl;
                // If the store app is present, the ad's url is used; otherwise its web URL is
                // used. If the chosen URL is null or empty, a fixed store page is opened instead.
                if (isPlayStoreInstalled(AdActivity.this))
                    eventUrl = adItem.getUrl();
                else {
                    eventUrl = adItem.getWebUrl();
                }
                if (CommonUtils.isNullOrEmpty(eventUrl)) {
                    eventUrl = "http://play.google.com/store/apps/details?id=com.lemon.faceu";
                }
                // ACTION_VIEW lets the system choose a handler. If no app can handle the URI,
                // startActivity throws ActivityNotFoundException.
                Uri uri = Uri.parse(eventUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                reportAction(true);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reportAction(false);
                finish();
                // Zero animation ids turn off the exit transition. The call follows finish() so
                // that it applies to this exit.
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so no key reaches the default Activity handling. A back
        // key-down closes the screen the same way the close button does.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            reportAction(false);
            finish();
            overridePendingTransition(0, 0);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
