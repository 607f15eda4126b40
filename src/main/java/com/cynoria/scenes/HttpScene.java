/*
 * Sends one HTTP POST with a JSON body and judges the outcome by the integer "ret" field of the
 * JSON reply. HttpSceneQueue sets the scene callback and then calls doScene with the shared client
 * and a run-state listener; OkHttp later calls onResponse or onFailure on its own thread. Each
 * outcome first tells the scene callback, if set, of success or failure, then tells the listener
 * the scene finished, so the queue can drop it.
 */
package com.cynoria.scenes;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpScene implements SceneRunnable, Callback {

    static final String TAG = "HttpScene";

    Looper mCallbackLooper;

    JSONObject mReqJsonObj;
    String mReqUrl;
    /**
     * Parsed reply of the last run, kept even when "ret" is non-zero; a failed parse leaves the
     * previous run's value in place unless reset cleared it.
     */
    JSONObject mRespJsonObj;

    Call mThisCall = null;

    HttpSceneQueue.SceneRunStateListener mRunStateLsn;
    SceneCallback mSceneCallback;

    public HttpScene(String url, JSONObject data, Looper looper) {
        mReqUrl = url;
        mReqJsonObj = data;
        mCallbackLooper = looper;
    }

    public HttpScene(String url, Map<String, Object> data, Looper looper) {
        mReqUrl = url;
        mReqJsonObj = new JSONObject();
        mCallbackLooper = looper;
        try {
            // Null values are skipped; a JSONException stops copying at that key, leaving the keys
            // already copied in the body.
            for (String key : data.keySet()) {
                Object v = data.get(key);
                if (v != null) {
                    mReqJsonObj.put(key, v);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "copy data failed: " + e.getMessage());
        }
    }

    public void reset() {
        mRespJsonObj = null;
    }

    public void setSceneCallback(SceneCallback cb) {
        mSceneCallback = cb;
    }

    @Override
    public void doScene(OkHttpClient client, HttpSceneQueue.SceneRunStateListener runStateLsn) {
        mRunStateLsn = runStateLsn;

        RequestBody reqBody = RequestBody.create(HttpConstants.MEDIA_TYPE_JSON, mReqJsonObj.toString());
        mThisCall = client.newCall(new Request.Builder().url(mReqUrl).post(reqBody).build());
        // The call runs asynchronously and this object receives its result through the Callback
        // methods.
        mThisCall.enqueue(this);
    }

    @Override
    public void cancel() {
        // Before doScene has run there is no call, so cancel does nothing.
        if (mThisCall != null) {
            mThisCall.cancel();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (mSceneCallback != null) {
            mSceneCallback.onSceneFailed(this, mRespJsonObj);
        }

        // mRunStateLsn is set only in doScene, so this assumes the scene was started through it.
        mRunStateLsn.onSceneFinish(this, mSceneCallback);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response == null) {
            Log.e(TAG, "no response");
            // The exception argument is never read, so null is passed for failures found here.
            onFailure(call, null);
            return;
        }
        if (response.code() != 200) {
            Log.e(TAG, "http status: " + response.code());
            // Closing releases the connection on this path; on the success path body().string()
            // reads and closes the body.
            response.close();
            onFailure(call, null);
            return;
        }

        boolean statusFine = true;
        try {
            // Example: {"ret":0,"errmsg":""} succeeds; {"ret":5} fails but is still stored; a
            // reply without "ret" or with invalid JSON throws and fails.
            JSONObject jsonObj = new JSONObject(response.body().string());
            int ret = jsonObj.getInt("ret");
            String errMsg = jsonObj.optString("errmsg");
            Log.i(TAG, String.format(Locale.US, "ret: %d, errMsg: %s", ret, errMsg));
            // a non-zero ret is a failure, but the response is still kept
            if (ret != 0) {
                statusFine = false;
            }
            mRespJsonObj = jsonObj;
        } catch (JSONException e) {
            Log.e(TAG, "JSONException while get response, " + e.getMessage());
            statusFine = false;
        } catch (IOException e) {
            Log.e(TAG, "JSONException while get response, " + e.getMessage());
            statusFine = false;
        }

        if (statusFine) {
            if (mSceneCallback != null) {
                mSceneCallback.onSceneSuccess(this, mRespJsonObj);
            }
            mRunStateLsn.onSceneFinish(this, mSceneCallback);
        } else {
            onFailure(call, null);
        }
    }

    public interface SceneCallback {
        void onSceneFailed(HttpScene scene, JSONObject respJson);
        void onSceneSuccess(HttpScene scene, JSONObject respJson);
    }
}
