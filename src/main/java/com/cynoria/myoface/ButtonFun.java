/*
 * A compound button that inflates btn_fun into itself and shows a background, a tag icon and a
 * label given as resource ids. It keeps a pressed flag, so touches swap the background between the
 * normal and pressed resources only when the state actually changes. setIvTag can replace the icon
 * with a bitmap read from the common cache.
 */
package com.cynoria.myoface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.filecache.CacheFactory;
import com.cynoria.util.CommonUtils;
import com.cynoria.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Touch toggles the background between the normal and pressed resources. Call setContent and
 * setResourcePressed before the first touch, or the id used is 0.
 */
public class ButtonFun extends LinearLayout {
    private String logTag = "myoface";
    // layouts
    private LinearLayout funLayout;

    // image
    private ImageView tagImage;


    // text
    private TextView tagText;


    int normalBackground;
    int pressedBackground;
    int tagImageRes;
    int labelRes;

    /**
     * Keeps the background from being swapped again when DOWN or UP arrives twice in a row.
     */
    boolean pressed = false;

    public ButtonFun(Context context, AttributeSet attrs) {
        super(context, attrs);

        // inflate layout
        LayoutInflater.from(context).inflate(R.layout.btn_fun, this);

        // layouts
        funLayout = (LinearLayout) findViewById(R.id.linearlayout_fun);

        // image
        tagImage = (ImageView) findViewById(R.id.imageview_tag);

        // text
        tagText = (TextView) findViewById(R.id.textview_tag);

        pressed = false;
    }

    /**
     * labelRes goes to setText(int), so it must be a string resource id or setText throws.
     */
    public void setContent(int normalBackground, int tagImageRes, int labelRes) {
        this.normalBackground = normalBackground;

        this.tagImageRes = tagImageRes;
        this.labelRes = labelRes;

        funLayout.setBackgroundResource(this.normalBackground);

        tagImage.setImageResource(this.tagImageRes);

        tagText.setText(this.labelRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Logs the action code of every event, then dispatches as normal; routing is unchanged.
        Log.d(logTag, "dispatchTouchEvent|" + event.getAction());
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true so the view keeps getting events up to ACTION_UP. DOWN sets the pressed
     * background; UP, or CANCEL when a parent takes the gesture, restores the normal one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base call runs first for the standard click and long-press handling, and its return
        // value is ignored.
        super.onTouchEvent(event);
        Log.d(logTag, "onTouchEvent|" + event.getAction());
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (!pressed) {
                    Log.d(logTag, "onTouchEvent|down");
                    funLayout.setBackgroundResource(pressedBackground);
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    Log.d(logTag, "onTouchEvent|up");
                    funLayout.setBackgroundResource(normalBackground);

                    pressed = false;
                }
                break;
        }

        // Asks for a redraw after every event, whether or not the state changed.
        invalidate();

        return true;
    }

    /**
     * Looks the URL up under its MD5 hex key in the common cache. An empty URL, a cache miss or
     * bytes that can't be decoded all leave the current icon in place.
     */
    public void setIvTag(String url) {
        if (CommonUtils.isNullOrEmpty(url)) {
            return;
        }

        InputStream imgStream = CacheFactory.getInputStream(CacheFactory.getCommonCache(),
                FileUtils.hashKey(url), null);
        if (imgStream == null) {
            return;
        }

        Bitmap tagBitmap = BitmapFactory.decodeStream(imgStream);
        try {
            // The stream is closed after decoding, and a close failure is ignored because the
            // bitmap is already built.
            imgStream.close();
        } catch (IOException e) {
        }
        if (tagBitmap != null)
            tagImage.setImageBitmap(tagBitmap);
    }

    /**
     * Only stores the id; it takes effect at the next ACTION_DOWN.
     */
    public void setResourcePressed(int pressedBackground) {
        this.pressedBackground = pressedBackground;
    }

}
