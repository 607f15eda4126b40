/*
 * Runs HttpScenes on one shared OkHttpClient and tracks which scenes are still running for each
 * callback. The public methods only post messages to a single HandlerThread, so mSceneCBMap is
 * read and changed only on that thread. Finish notices raised on OkHttp's threads are posted back
 * the same way. Starting a scene that is already running under the same callback throws on the
 * work thread.
 */
package com.cynoria.scenes;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

public class HttpSceneQueue {

    static final String TAG = "HttpSceneQueue";

    static final int MSG_DO_SCENE = 1;
    static final int MSG_CANCEL_SCENE = 2;
    static final int MSG_CANCEL_ALL = 3;
    static final int MSG_SCENE_FINISH = 4;

    OkHttpClient mHttpClient;

    /**
     * Running scenes per callback: handleDoScene adds them, finish messages remove single scenes,
     * and cancelling a callback removes its whole entry; a null callback is a valid HashMap key.
     */
    Map<HttpScene.SceneCallback, Set<HttpScene>> mSceneCBMap;

    SceneRunStateListener mSceneRunStateLsn;

    Handler mWorkHandler;

    /**
     * The handler holds the queue only weakly, so it does not keep the queue alive; messages that
     * arrive after the queue is collected are dropped.
     */
    static class WorkHandler extends Handler {

        WeakReference<HttpSceneQueue> mWrSceneQueue;

        public WorkHandler(Looper loop, HttpSceneQueue queue) {
            super(loop);
            mWrSceneQueue = new WeakReference<HttpSceneQueue>(queue);
        }

        @Override
        public void handleMessage(Message msg) {
            HttpSceneQueue sceneQueue = mWrSceneQueue.get();
            if (sceneQueue == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DO_SCENE: {
                    sceneQueue.handleDoScene((SceneItem) msg.obj);
                } break;
                case MSG_CANCEL_SCENE: {
                    sceneQueue.handleCancelScene((HttpScene.SceneCallback) msg.obj);
                } break;
                case MSG_CANCEL_ALL: {
                    sceneQueue.handleCancelAll();
                } break;
                case MSG_SCENE_FINISH: {
                    sceneQueue.handleSceneFinish((SceneItem) msg.obj);
                } break;
            }
        }
    }

    static class SceneItem {
        HttpScene.SceneCallback callback;
        HttpScene scene;
    }

    public interface SceneRunStateListener {
        void onSceneFinish(HttpScene scene, HttpScene.SceneCallback callback);
    }

    public HttpSceneQueue() {
        mSceneCBMap = new HashMap<HttpScene.SceneCallback, Set<HttpScene>>();
        mHttpClient = new OkHttpClient.Builder().build();
        // The listener is called on OkHttp's threads, so it posts a message instead of changing
        // the map directly.
        mSceneRunStateLsn = new SceneRunStateListener() {
            @Override
            public void onSceneFinish(HttpScene scene, HttpScene.SceneCallback callback) {
                SceneItem item = new SceneItem();
                item.scene = scene;
                item.callback = callback;
                // mWorkHandler is read when the listener fires, not when it is created, so the
                // assignment below has already happened by then.
                mWorkHandler.sendMessage(mWorkHandler.obtainMessage(MSG_SCENE_FINISH, item));
            }
        };

        HandlerThread workThread = new HandlerThread("scenequeuethread");
        workThread.start();
        mWorkHandler = new WorkHandler(workThread.getLooper(), this);
    }

    public void doScene(HttpScene scene, HttpScene.SceneCallback cb) {
        SceneItem item = new SceneItem();
        item.scene = scene;
        item.callback = cb;
        mWorkHandler.sendMessage(mWorkHandler.obtainMessage(MSG_DO_SCENE, item));
    }

    public void cancel(HttpScene.SceneCallback cb) {
        mWorkHandler.sendMessage(mWorkHandler.obtainMessage(MSG_CANCEL_SCENE, cb));
    }

    public void cancelAll() {
        mWorkHandler.sendMessage(mWorkHandler.obtainMessage(MSG_CANCEL_ALL));
    }

    void handleDoScene(SceneItem sceneItem) {
        HttpScene scene = sceneItem.scene;

        Set<HttpScene> scenes = mSceneCBMap.get(sceneItem.callback);
        if (scenes == null) {
            scenes = new HashSet<HttpScene>();
            mSceneCBMap.put(sceneItem.callback, scenes);
        }
        // This exception is raised on the work thread, not returned to whoever called doScene.
        if (scenes.contains(scene)) {
            throw new RuntimeException("scene is already in running");
        }
        scenes.add(scene);
        // The callback must be set before the request starts, so the scene's result goes to it.
        scene.setSceneCallback(sceneItem.callback);
        scene.doScene(mHttpClient, mSceneRunStateLsn);
    }

    void handleCancelAll() {
        // Every call on the shared client is cancelled and then ends through onFailure; map
        // entries are not cleared here but are removed as the finish messages arrive.
        mHttpClient.dispatcher().cancelAll();
    }

    void handleCancelScene(HttpScene.SceneCallback cb) {
        Set<HttpScene> scenes = mSceneCBMap.get(cb);
        if (scenes != null) {
            for (HttpScene scene : scenes) {
                scene.cancel();
            }
        }
        // Finish messages that come later for this callback's cancelled scenes find no entry and
        // are ignored.
        mSceneCBMap.remove(cb);
    }

    void handleSceneFinish(SceneItem sceneItem) {
        Set<HttpScene> scenes = mSceneCBMap.get(sceneItem.callback);
        if (scenes != null) {
            scenes.remove(sceneItem.scene);
        }
    }
}
