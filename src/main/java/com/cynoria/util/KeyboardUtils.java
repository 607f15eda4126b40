/*
 * Shows or hides the on-screen keyboard for a view through InputMethodManager. Any exception is
 * swallowed, so a failure just leaves the keyboard as it was.
 */
package com.cynoria.util;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void showSoftInput(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Takes focus first, because the input method shows only for the focused view.
                view.requestFocus();
                imm.showSoftInput(view, 0);
            }
        } catch (Exception e) {
        }
    }

    public static void hideSoftInput(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hiding goes by the view's window token, so any view in the same window works.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

}
