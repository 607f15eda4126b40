/*
 * Logs each gesture event reported by a GestureDetector and, for flings, returns true only for a
 * mostly horizontal swipe of more than 50 pixels. onDown, onSingleTapUp and onScroll always return
 * true, so the detector reports those events as handled; onShowPress and onLongPress only log.
 */
package com.cynoria.myoface;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {

    private String LOG_TAG = "myoface";
    private String appname = "myotee";

    private Context mContext = null;

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(LOG_TAG, "onSingleTapUp|"+e.toString());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d(LOG_TAG, "onShowPress|"+e.toString());
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(LOG_TAG, "onLongPress|"+e.toString());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d(LOG_TAG, "onScroll|"+e1.toString());
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(LOG_TAG, "onDownd|"+e.toString());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d(LOG_TAG, "onFling|"+e1.toString()+"|"+e2.toString()+"|"+velocityX+"|"+velocityY);
        // a horizontal swipe in either direction counts as a fling
        if (((e1.getX() - e2.getX()) > 50 && Math.abs(velocityX) > 50) ||
            ((e2.getX() - e1.getX()) > 50 && Math.abs(velocityX) > 50)) {
            // Example: a down at x=300 and an up at x=200 with velocityX -800 moves 100 pixels
            // left at speed 800, both above 50, so this returns true; vertical distance and
            // velocityY are never checked.
            return true;
        } else {
            return false;
        }
    }

}
