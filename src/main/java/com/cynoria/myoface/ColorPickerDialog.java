/*
 * Seeds three sliders with the initial colour's channels. Each slider move rebuilds the colour
 * from all three bars and repaints the preview.
 */
package com.cynoria.myoface;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

/**
 * Picks an opaque colour with a red, a green and a blue slider, starting from the given colour.
 * OK closes the dialog and hands the colour to the listener.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

	public interface ColorPickListener {
		void onColorPicked(int color);
	}

	private final SeekBar[] channelBars = new SeekBar[3];
	private final View previewView;
	private int color;

	public ColorPickerDialog(Context context, int initialColor, final ColorPickListener listener) {
		super(context);
		setTitle(R.string.color_picker_title);
		setContentView(R.layout.dialog_color_picker);
		// Forces full alpha so the preview and the result are opaque: 0x00123456 becomes
		// 0xFF123456.
		color = initialColor | 0xFF000000;
		previewView = findViewById(R.id.view_color_preview);
		previewView.setBackgroundColor(color);
		int[] barIds = {R.id.seekbar_red, R.id.seekbar_green, R.id.seekbar_blue};
		for (int i = 0; i < 3; i++) {
			channelBars[i] = (SeekBar) findViewById(barIds[i]);
			// The maximum is set before the progress, because otherwise a channel above the
			// default maximum of 100 would be clamped.
			channelBars[i].setMax(255);
			// Red is bits 16-23, green 8-15, blue 0-7.
			channelBars[i].setProgress((color >> (16 - 8 * i)) & 0xFF);
			// The listener is attached only after the seeding, because onProgressChanged reads all
			// three bars and later bars are still null while the loop runs.
			channelBars[i].setOnSeekBarChangeListener(this);
		}
		findViewById(R.id.btn_color_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onColorPicked(color);
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Color.rgb always sets alpha to 255, so the colour stays opaque.
		color = Color.rgb(channelBars[0].getProgress(), channelBars[1].getProgress(), channelBars[2].getProgress());
		previewView.setBackgroundColor(color);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
