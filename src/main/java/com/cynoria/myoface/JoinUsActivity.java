package com.cynoria.myoface;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * A page of text with a back button. AboutUsActivity shows its own text on the same page.
 */
public class JoinUsActivity extends Activity {

	protected int getTextId() {
		return R.string.join_us_text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_page);
		((TextView) findViewById(R.id.textview_page_text)).setText(getTextId());
		findViewById(R.id.btnGetBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
}
