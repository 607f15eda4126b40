/*
 * A menu screen offering three modes and a back button. On creation it sizes the button area from
 * the screen height in dp and loads two short sounds. Each mode click plays a sound when
 * BasicData.isSoundOn, then opens EditorActivity2 for a result, with extras naming the mode and a
 * new edit. Back returns BasicData.REQBACK_CODE to the caller and slides out. Both sound pools are
 * released in onDestroy.
 */
package com.cynoria.myoface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ChooseDoubleModeActivity extends Activity implements View.OnClickListener {

    private String teeName = "myotee";
    private String faceName = "myoface";

    private int screenWidth;
    private int screenHeight;
    private int widthDp;
    private int heightDp;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 is 27.5,
     * plus 0.5 gives 28.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The inverse of dpToPx with the same rounding: 1920 px at density 3 is 640, plus 0.5
     * truncates back to 640 dp.
     */
    public static int pxToDp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    // size of dp
    private int bottomReserve = 24 * 2;
    private int availableHeight;
    private int buttonsAreaHeight;

    // layouts
    private LinearLayout buttonsLayout;

    private Button mode0Button;
    private Button mode1Button;
    private Button mode2Button;
    private Button backButton;

    //声音
    private SoundPool boySoundPool, girlSoundPool;
    private int boySoundId, girlSoundId;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Modes 0 and 2 play the boy sound and mode 1 plays the girl sound. The play arguments
            // are full volume on both channels, priority 0, no loop and normal rate.
            case R.id.btnDMode0:
                //声音
                if(BasicData.isSoundOn) boySoundPool.play(boySoundId, 1, 1, 0, 0, 1);
                Intent intent0 = new Intent();
                intent0.setClass(this, EditorActivity2.class);
                Bundle bundle = new Bundle();
                // The mode travels as the string "0", "1" or "2", alongside editType "new"; only
                // string extras are set.
                bundle.putString("dmode", "0");
                bundle.putString("editType", "new");
                intent0.putExtras(bundle);

                // Started for a result under BasicData.REQUEST_CODE. The slide animation comes
                // after the start call so that it applies to this transition.
                startActivityForResult(intent0, BasicData.REQUEST_CODE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.btnDMode1:
                //声音
                if(BasicData.isSoundOn) girlSoundPool.play(girlSoundId, 1, 1, 0, 0, 1);
                Intent intent1 = new Intent();
                intent1.setClass(this, EditorActivity2.class);
                Bundle bundle1 = new Bundle();
                bundle1.putString("dmode", "1");
                bundle1.putString("editType", "new");
                intent1.putExtras(bundle1);

                startActivityForResult(intent1, BasicData.REQUEST_CODE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.btnDMode2:
                //声音
                if(BasicData.isSoundOn) boySoundPool.play(boySoundId, 1, 1, 0, 0, 1);
                Intent intent2 = new Intent();
                intent2.setClass(this, EditorActivity2.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("dmode", "2");
                bundle2.putString("editType", "new");
                intent2.putExtras(bundle2);

                startActivityForResult(intent2, BasicData.REQUEST_CODE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.btnBackIndex:
                // The result is BasicData.REQBACK_CODE with an empty Intent, and the slide
                // animations run opposite to the forward ones.
                setResult(BasicData.REQBACK_CODE, new Intent());
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_doublemode);

        DisplayMetrics metrics = new DisplayMetrics();
        // Gets the pixel size of the default display, which is converted to dp for the layout
        // arithmetic below.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        widthDp = pxToDp(this, screenWidth);
        heightDp = pxToDp(this, screenHeight);
        // 48 dp are kept free at the bottom of the screen.
        availableHeight = heightDp - bottomReserve;

        // A fixed 360 dp is set aside for the space above and between the buttons.
        int topAndMiddleSpace = 360;

        int buttonsAreaH = availableHeight - topAndMiddleSpace;
        // The arithmetic is integer dp with truncation. At 640 dp high, available is 592 and 232
        // remain after 360; 232 / 6 = 38, times 2 = 76, so the area is 436 dp. On short screens
        // buttonsAreaH goes negative and the area ends just under 360.
        buttonsAreaHeight = buttonsAreaH / 6 * 2 + topAndMiddleSpace;
        buttonsLayout = (LinearLayout) findViewById(R.id.linearlayout_show_btns);
        // Converts the dp height back to px and writes it into the existing layout params during
        // onCreate, before the first layout pass uses them.
        buttonsLayout.getLayoutParams().height = dpToPx(this, buttonsAreaHeight);

        mode0Button = (Button) findViewById(R.id.btnDMode0);
        mode1Button = (Button) findViewById(R.id.btnDMode1);
        mode2Button = (Button) findViewById(R.id.btnDMode2);
        backButton = (Button) findViewById(R.id.btnBackIndex);

        mode0Button.setOnClickListener(this);
        mode1Button.setOnClickListener(this);
        mode2Button.setOnClickListener(this);
        backButton.setOnClickListener(this);

        //声音
        boySoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        boySoundId = boySoundPool.load(this, R.raw.boy, 1);
        girlSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        girlSoundId = girlSoundPool.load(this, R.raw.girl, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees both pools, after which the sound ids loaded into them can no longer be played.
        boySoundPool.release();
        girlSoundPool.release();
    }

}
