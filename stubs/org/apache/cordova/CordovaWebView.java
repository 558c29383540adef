/*
 * Stand-in for Cordova's web view, which cannot be had for this build: Cordova on Maven Central is
 * AARs built on AndroidX AppCompat, and older Cordova is not served. Only the shape this code uses:
 * a WebView made from a Context.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

    /**
     * A plain WebView, with none of Cordova's plugin setup.
     */
    public CordovaWebView(Context context) {
        super(context);
    }
}
