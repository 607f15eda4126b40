/*
 * The same pressed-state button as ButtonFun, but inflated from btn_single, with an extra picture
 * that swaps along with the background. setContent applies the normal resources at once.
 * setPressedResources only stores the pressed pair for the next ACTION_DOWN, and both pressed ids
 * stay 0 until it is called.
 */
package com.cynoria.myoface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ButtonSingle extends LinearLayout {
    private String logTag = "myoface";
    // layouts
    private LinearLayout singleLayout;


    // image
    private ImageView picImage;
    private ImageView tagImage;


    // text
    private TextView tagText;


    int normalBackground;
    int pressedBackground;
    int tagImageRes;
    int labelRes;
    int normalPic;
    int pressedPic;

    /**
     * Flips only on real transitions, so repeated DOWN or UP events don't reapply the resources.
     */
    boolean pressed = false;

    public ButtonSingle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // inflate layout
        LayoutInflater.from(context).inflate(R.layout.btn_single, this);

        // layouts
        singleLayout = (LinearLayout) findViewById(R.id.linearlayout_single);

        // image
        picImage = (ImageView) findViewById(R.id.imageview_pic);
        tagImage = (ImageView) findViewById(R.id.imageview_tag);

        // text
        tagText = (TextView) findViewById(R.id.textview_tag);

        pressed = false;
    }

    /**
     * Call this before the first touch. Until then both ids are 0, and passing 0 to
     * setBackgroundResource and setImageResource clears the background and the picture.
     */
    public void setPressedResources(int pressedBackground, int pressedPic){
        this.pressedBackground = pressedBackground;
        this.pressedPic = pressedPic;
    }

    public void setContent(int normalBackground, int normalPic, int tagImageRes, int labelRes) {
        this.normalBackground = normalBackground;

        this.normalPic = normalPic;
        this.tagImageRes = tagImageRes;
        this.labelRes = labelRes;

        singleLayout.setBackgroundResource(this.normalBackground);

        picImage.setImageResource(this.normalPic);
        tagImage.setImageResource(this.tagImageRes);

        // labelRes must be a string resource id, because setText(int) resolves it as one.
        tagText.setText(this.labelRes);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Logs the action code of each event only; dispatch is unchanged.
        Log.d(logTag, "dispatchTouchEvent|" + event.getAction());
        return super.dispatchTouchEvent(event);
    }

    /**
     * Always returns true to receive the whole gesture. ACTION_CANCEL, sent when a parent takes
     * the gesture, restores the normal look as ACTION_UP does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handling runs first for click and long-press, and its result is ignored because
        // this method always claims the event.
        super.onTouchEvent(event);
        Log.d(logTag, "onTouchEvent|" + event.getAction());
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (!pressed) {
                    Log.d(logTag, "onTouchEvent|down");
                    singleLayout.setBackgroundResource(pressedBackground);
                    // Background and picture change together, and UP or CANCEL undoes both.
                    picImage.setImageResource(pressedPic);
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    Log.d(logTag, "onTouchEvent|up");
                    singleLayout.setBackgroundResource(normalBackground);
                    picImage.setImageResource(normalPic);
                    pressed = false;
                }
                break;
        }

        // Asks for a redraw after every event, changed or not.
        invalidate();

        return true;
    }

}
