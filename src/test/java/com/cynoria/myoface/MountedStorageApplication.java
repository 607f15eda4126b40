package com.cynoria.myoface;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app as the tests run it. Robolectric starts every test with external storage "removed" and
 * in a new folder, where a device has one card, mounted. FileUtils and FileProvider fix their
 * folders from the first state they see, so every test gets the same mounted card.
 */
public class MountedStorageApplication extends BasicDataApplication {
    private static Path card;

    @Override
    public void onCreate() {
        try {
            if (card == null) {
                card = Files.createTempDirectory("myoface-card");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(card);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
