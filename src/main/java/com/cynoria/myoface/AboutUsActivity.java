/*
 * Shows the about-us text on the shared text page with its back button.
 */
package com.cynoria.myoface;

public class AboutUsActivity extends JoinUsActivity {

	@Override
	protected int getTextId() {
		return R.string.about_us_text;
	}
}
