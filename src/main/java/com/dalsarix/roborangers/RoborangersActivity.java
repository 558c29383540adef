/*
 * Wires the page to native code. One CordovaWebView and one NativeRenderView share a FrameLayout,
 * and four bridge objects are registered before the page URL loads. The lifecycle callbacks pass
 * pause to analytics, audio, the renderer and the GL view, while resume reaches only analytics and
 * the GL view.
 */
package com.dalsarix.roborangers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.apache.cordova.CordovaWebView;

/**
 * The start: opens the page in the web view, lays the GL view over it and hands the page the
 * renderer, the audio, the native dialogs and the analytics.
 */
public class RoborangersActivity extends Activity {

    public CordovaWebView cwv;
    public AudioControl audioControl;
    private NativeRenderView glView;
    private Analytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and passed to both the render view and AudioControl.
        int cores = Runtime.getRuntime().availableProcessors();

        cwv = new CordovaWebView(this);
        cwv.getSettings().setJavaScriptEnabled(true);
        glView = new NativeRenderView(this, new InputListener(cwv), cwv, cores);
        // Hidden until NativeRenderer.loadTextures shows it.
        glView.setVisibility(View.INVISIBLE);
        audioControl = new AudioControl(this, cores);
        analytics = new Analytics(this);

        // The interfaces are added before loadUrl below, so the page finds these four names when
        // it starts.
        cwv.addJavascriptInterface(glView.renderer, "NativeRenderer");
        cwv.addJavascriptInterface(audioControl, "AudioControl");
        cwv.addJavascriptInterface(new NativeUIControls(this, glView.renderer), "NativeUIControls");
        cwv.addJavascriptInterface(analytics, "Analytics");

        FrameLayout layout = new FrameLayout(this);
        layout.addView(cwv);
        // Added second, so the GL view sits above the web view.
        layout.addView(glView);
        setContentView(layout);

        cwv.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    protected void onPause() {
        super.onPause();
        analytics.onPause();
        audioControl.pauseAll();
        glView.renderer.onPause();
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.onResume();
        glView.onResume();
    }
}
