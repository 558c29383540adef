package com.dalsarix.roborangers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * GL view that draws only on request and turns touches into normalized input events for the page.
 */
public class NativeRenderView extends GLSurfaceView {

    public NativeRenderer renderer;
    private InputListener listener;

    // Used to keep track of current pointers.
    private PointF[] activePointers = new PointF[12];
    private long lastTimeDispatched = 0;
    private int coresCount = 0;

    /**
     * Requires API 11+ for preserveEGLContext
     */
    @SuppressLint("NewApi")
    public NativeRenderView(Context context, final InputListener listener, WebView cwv, int coresCount) {
        super(context);
        this.coresCount = coresCount;
        this.listener = listener;

        renderer = new NativeRenderer(this);
        setRenderer(renderer);
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeping the EGL context across pause avoids losing uploaded textures and buffers
            // when the app resumes.
            this.setPreserveEGLContextOnPause(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        final int maskedAction = event.getActionMasked();

        switch (maskedAction) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // Stores the normalized point so later moves can be compared against the last one sent.
            float tx = Scene.normalizeTouchX(event.getX(pointerIndex));
            float ty = Scene.normalizeTouchY(event.getY(pointerIndex));

            activePointers[pointerId] = new PointF(tx, ty);

            listener.eventDown(tx, ty, pointerId);

            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            float ux = Scene.normalizeTouchX(event.getX(pointerIndex));
            float uy = Scene.normalizeTouchY(event.getY(pointerIndex));

            // Clears the slot, so a later move for this id finds null.
            activePointers[pointerId] = null;
            listener.eventUp(ux, uy, pointerId);
            break;

        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture ends every pointer still down.
            for (int i = 0; i < event.getPointerCount(); i++) {
                activePointers[event.getPointerId(i)] = null;
                listener.eventUp(Scene.normalizeTouchX(event.getX(i)),
                    Scene.normalizeTouchY(event.getY(i)), event.getPointerId(i));
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Quit if the transaction was too recent and we only have 1 core
            if (coresCount == 1 && System.currentTimeMillis() - lastTimeDispatched < 32) {
                // A throttled move returns false and no eventMove is sent for it.
                return false;
            }
            // Quit if the transaction was too recent
            if (System.currentTimeMillis() - lastTimeDispatched < 16) {
                return false;
            }

            int size = event.getPointerCount();
            for (int i = 0; i < size; i++) {
                // Get pointer id for data stored about this touch
                int multiTouchPointerId = event.getPointerId(i);
                // Find a previous touch associated with this pointer id
                PointF p = activePointers[multiTouchPointerId];
                // Asserts are usually off on Android, so a move for an untracked id fails with
                // NullPointerException on p.x.
                assert (p != null);

                float x0 = p.x;
                float y0 = p.y;
                float x1 = Scene.normalizeTouchX(event.getX(i));
                float y1 = Scene.normalizeTouchY(event.getY(i));

                // No reason to push if we don't change anything
                if (x0 != x1 || y1 != y0) {
                    listener.eventMove(x1, y1, multiTouchPointerId);
                    p.set(x1, y1);
                }
            }
            lastTimeDispatched = System.currentTimeMillis();
            break;
        default:
            break;
        }

        return true;
    }
}
