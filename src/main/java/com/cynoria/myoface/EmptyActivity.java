package com.cynoria.myoface;

import android.app.Activity;

/**
 * Content of the editors' tabs. The visible page of each tab is the editor's ViewPager page.
 */
public class EmptyActivity extends Activity {
}
