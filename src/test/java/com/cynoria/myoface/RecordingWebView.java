package com.cynoria.myoface;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The editors' tests' WebView: keeps every URL sent to the page in order (the stock shadow keeps
 * the last one), and is measured and laid out as a plain View, as on a device (the stock shadow
 * stays 0x0, so there would be nothing to save).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> urls = new ArrayList<>();
    @RealObject
    private WebView real;

    /** The last n URLs sent, oldest first. */
    static List<String> last(int n) {
        return urls.subList(urls.size() - n, urls.size());
    }

    static String last() {
        return last(1).get(0);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void onMeasure(int w, int h) {
        reflector(PlainView.class, real).onMeasure(w, h);
    }

    @Implementation
    protected boolean setFrame(int l, int t, int r, int b) {
        return reflector(PlainView.class, real).setFrame(l, t, r, b);
    }

    @ForType(View.class)
    interface PlainView {
        @Direct
        void onMeasure(int w, int h);

        @Direct
        boolean setFrame(int l, int t, int r, int b);
    }
}
