/*
 * Runs work on a given OkHttpClient, reports finishing to a listener, and can be cancelled.
 */
package com.cynoria.scenes;

import okhttp3.OkHttpClient;

public interface SceneRunnable {
    void doScene(OkHttpClient client, HttpSceneQueue.SceneRunStateListener runStateLsn);
    void cancel();
}
