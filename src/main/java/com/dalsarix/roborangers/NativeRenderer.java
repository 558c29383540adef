package com.dalsarix.roborangers;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Bridges page calls to the static Scene and draws on the GL thread; flags set from other threads
 * are applied on the next onDrawFrame.
 */
public class NativeRenderer implements GLSurfaceView.Renderer {

    /**
     * Static, so one buffer name is shared by all renderer instances and survives surface
     * recreation.
     */
    public static int[] bufferObjNames = new int[1];

    /**
     * Holds at most two frames; setRenderString drops the older one so the draw thread renders the
     * newest state.
     */
    private ArrayBlockingQueue<String> renderStrings = new ArrayBlockingQueue<String>(2);
    /**
     * Filled by callers and cleared on the GL thread, each holding the set's lock.
     */
    private Set<Integer> releasedTextureIds = new HashSet<Integer>();


    private Context context;
    public GLSurfaceView glView;
    private RoborangersActivity host;
    private boolean pendingTextureLoad = false;
    private boolean pendingTextureRelease = false;
    private boolean pendingResize;
    private boolean pendingAnimationLayerHiding = false;
    private int frameCounter = 0;
    private long frameLastTimestamp = 0;
    private long frameTimeTotal = 0;
    private String texturesLoadedCallback = null;
    private ConcurrentLinkedQueue<int[]> animationLayersToHide = new ConcurrentLinkedQueue<int[]>();

    public NativeRenderer(GLSurfaceView glView) {
        this.glView = glView;
        this.context = glView.getContext();
        this.host = (RoborangersActivity) this.glView.getContext();
    }

    /**
     * Scene gets the new size at once, but GL state changes only in the next frame on the GL
     * thread.
     */
    public void resizeWorld(float width, float height) {
        try {
            Scene.resizeWorld(width, height);

            // The resize is applied when the next frame is drawn.
            pendingResize = true;
        } catch (Exception e) {
            Log.e("BotWorld", "Error in resizeWorld");
            e.printStackTrace();
        }
    }

    public void setTextureAtlasPath(String texPath) {
        Scene.setTextureAtlasPath(texPath);
    }

    public void setTexturePath(String texPath) {
        try {
            Scene.setTexturePath(texPath);
        } catch (Exception e) {
            Log.e("BotWorld", "Error in set texture path");
            e.printStackTrace();
        }
    }

    public void addTexture(int id, String filename) {
        try {
            Scene.loadTextureFromJS(id, filename);
        } catch (Exception e) {
            Log.e("BotWorld", "Error in addTexture");
            e.printStackTrace();
        }
    }

    /**
     * Handles loading the texture atlas. The data is stored in the static scene class.
     *
     * @param filename A texture atlas JSON file to be loaded
     * @param callback A javascript function to call when processing is finished.
     */
    public void addTextureAtlas(String filename, String callback) {

        Scene.loadTextureAtlas(filename, context);
        sendJavascriptCallback(callback);
    }

    public void loadAnimation(int id, String path) {
        try {
            Scene.loadAnimation(id, path, context);
        } catch (Exception e) {
            Log.e("BotWorld", "Error in loadAnimation");
            e.printStackTrace();
        }
    }

    public void loadAnimationAtlas(String filename, String callback) {
        try {
            Scene.loadAnimationAtlas(filename, context);
        } catch (Exception e) {
            Log.e("BotWorld", "Error in loadAnimationAtlas");
            e.printStackTrace();
        }
        // Sent after a failed load too, so the page does not wait for it forever.
        sendJavascriptCallback(callback);
    }

    /**
     * Returns 1 if Scene throws, so callers cannot tell a failure from a real id of 1.
     */
    public int reserveSpriteMapId() {
        int val = 1;
        try {
            val = Scene.reserveSpriteMapId();
        } catch (Exception e) {
            Log.e("BotWorld", "Error in reserveSpriteMapId()");
            e.printStackTrace();
        }
        return val;
    }

    public void putSpriteMapping(int spriteMapId, String from, String to) {
        try {
            Scene.putSpriteMapping(spriteMapId, from, to);
        } catch (Exception e) {
            Log.e("BotWorld", "Error in reserveSpriteMapId()");
            e.printStackTrace();
        }
    }

    public void clearSpriteMap(int spriteMapId) {
        try {
            Scene.clearSpriteMap(spriteMapId);
        } catch (Exception e) {
            Log.e("BotWorld", "Error in clearSpriteId()");
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the lookup throws.
     */
    public int getAnimationLayerIdByName(int animationId, String layerName) {
        int layerId = -1;
        try {
            layerId = Scene.getAnimationLayerIdByName(animationId, layerName);
        } catch (Exception e) {
            Log.e("BotWorld", "Error in getAnimationLayerIdByName");
            e.printStackTrace();
        }
        return layerId;
    }

    public int getTotalFramesForAnimation(int animationId) {
        int frames = -1;
        try {
            frames = Scene.getTotalFramesForAnimation(animationId);
        } catch (Exception e) {
            Log.e("BotWorld", "Error in getTotalFramesForAnimation");
            e.printStackTrace();
        }

        return frames;
    }

    /**
     * Queued rather than applied because Scene changes must happen on the GL thread; the third
     * value is 1 to hide, 0 to show.
     */
    public void hideAnimationLayer(int animationId, int layerId, boolean hide) {
        try {
            pendingAnimationLayerHiding = true;
            animationLayersToHide.offer(new int[] {
                animationId, layerId, hide ? 1 : 0
            });
        } catch (Exception e) {
            Log.e("BotWorld", "Error in hideAnimationLayer");
            e.printStackTrace();
        }
    }

    public String getLayerDimensions(int animationId, int layerId, int frameNumber, float scale) {
        return Scene.getLayerDimensions(animationId, layerId, frameNumber, scale);
    }

    public String getAnimationSize(int animationId) {
        return Scene.getAnimationSize(animationId);
    }

    /**
     * Release a texture
     */
    public void releaseTexture(int textureId) {
        // Freed on the next drawn frame or the next surface change.
        synchronized (releasedTextureIds) {
            releasedTextureIds.add(textureId);
            pendingTextureRelease = true;
        }
    }

    /**
     * Marks textures for reloading when drawing resumes.
     */
    public void onPause() {
        pendingTextureLoad = true;
    }

    /**
     * Drops the render strings still waiting to be drawn.
     */
    public void flushQueue() {
        renderStrings.clear();
    }

    /**
     * Null or empty strings are ignored, so no render is requested for them.
     */
    public void setRenderString(String renderString) {

        if (renderString == null || renderString.length() == 0) {
            return;
        }

        // Removing the head first keeps put from blocking; the lock keeps two callers from filling
        // both slots between peek and put.
        synchronized (renderStrings) {
            if (renderStrings.peek() != null) {
                if (renderStrings.poll() == null) {
                    Log.i(getClass().getName(),
                        "During setRenderString trying to remove the head, but appeared that " +
                            "onDraw took it.");
                }
            }
            try {
                renderStrings.put(renderString);
            } catch (InterruptedException ie) {
                Log.e(getClass().getName(),
                    "setting render string was interrupted. Render Queue size: " +
                        renderStrings.size() + ". Cause: " +
                        ie.getMessage());
            }
            // The view renders only when dirty, so without this the new string would never draw.
            this.glView.requestRender();
        }
    }

	/*
     * Call if you want to load textures
	 * This kicks off a pending texture load job. If the GL Surface is not yet
	 * created then the onDrawFrame will take care of it.
	 * This also creates a javascript callback when the job is complete.
	 */

    public void loadTextures(String callback) {
        texturesLoadedCallback = callback;
        pendingTextureLoad = true;
        // Visibility and requestRender are view calls and must run on the UI thread.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                glView.setVisibility(View.VISIBLE);
                glView.requestRender();
            }

        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        long currentTimestamp = System.currentTimeMillis();
        long frameTimeStart = currentTimestamp;

        // Every 3 seconds computes frames per second, e.g. 180 frames in 3000 ms gives 60; the
        // result is computed and then dropped.
        if ((currentTimestamp - frameLastTimestamp) > 3000L && frameCounter > 0) {

            float averageTimeInMs = 1000f * frameCounter / (currentTimestamp - frameLastTimestamp);
            int averageTime = Math.round(averageTimeInMs);


            frameLastTimestamp = currentTimestamp;
            frameTimeTotal = 0L;
            frameCounter = 0;
        }

        if (pendingTextureRelease) {
            // Textures are freed before new ones load, so a released id is not kept by the load in
            // this frame.
            synchronized (releasedTextureIds) {
                Scene.releaseTextures(gl, releasedTextureIds);
                pendingTextureRelease = false;
                releasedTextureIds.clear();
            }
        }

        if (pendingTextureLoad) {
            loadNewTextures(gl);
        }

        if (pendingResize) {
            Log.e("DERP", "Performing pending resize");
            // Load the matrix with any values we may have recieved.
            Scene.updateGLState(gl);
            pendingResize = false;
        }

        // Deal with any pending animation layer hiding.
        if (pendingAnimationLayerHiding) {
            // Cleared before draining, so a hide offered during the loop sets it again.
            pendingAnimationLayerHiding = false;
            try {
                // Items can be added while the loop runs and are handled in this pass or the next
                // frame.
                while (animationLayersToHide.size() > 0) {
                    int[] animationLayer = animationLayersToHide.poll();
                    Scene.hideAnimationLayer(animationLayer[0], animationLayer[1],
                        (animationLayer[2] == 1));
                }
            } catch (NoSuchElementException e) {
                Log.e("BotWorld",
                    "ERROR Queue empty when trying to get animation layer from the " +
                        "layers-to-hide queue.");
            }
        }

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        // Reset the model view matrix to identity. All things are going to get
        // transformed here, however.
        gl.glLoadIdentity();

        // Takes the newest render string without waiting, so the GL thread never blocks; a render
        // requested with none queued, as by loadTextures, draws no operations.
        String renderString = renderStrings.poll();

        if (renderString != null) {
            FrameParser.parse(renderString).play(gl, host.audioControl);
        }

        frameTimeTotal = frameTimeTotal + (System.currentTimeMillis() - frameTimeStart);
        frameCounter++;
    }

    /**
     * Tell the scene to use an inverted view
     *
     * @param invertViewJS 0 if false, 1 if true
     */
    public void invertView(int invertViewJS) {
        try {
            Scene.setInvertView(invertViewJS);

            // The new projection is applied when the next frame is drawn.
            pendingResize = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // Reads the host again because the context may differ after the surface is recreated.
        this.host = (RoborangersActivity) glView.getContext();

        // Load textures here actually
        loadNewTextures(gl);
        // The release set is not cleared here, so those ids are freed again on the next pending
        // release.
        synchronized (releasedTextureIds) {
            Scene.releaseTextures(gl, releasedTextureIds);
        }
        Scene.resizeScreen(gl, w, h);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {

        // Texture state is lost with a new context, so it is enabled on every surface creation.
        gl.glEnable(GL10.GL_TEXTURE_2D);

        loadNewTextures(gl);

        genBuffer(gl);
    }

    private void loadNewTextures(GL10 gl) {

        if (pendingTextureLoad) {
            Scene.loadTextures(gl, glView.getContext());
            sendTexturesLoadedCallback();
            pendingTextureLoad = false;
        }
    }

    /**
     * Sends a javascript callback
     */
    public void sendJavascriptCallback(final String callback) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback name is pasted after "window.", so it must name a global function
                // that takes no arguments.
                host.cwv.loadUrl("javascript:window." + callback + "();");
            }
        });
    }

    /**
     * Sends a callback that the textures have been loaded.
     */
    private void sendTexturesLoadedCallback() {
        // Sent once per loadTextures call, then cleared so later reloads send nothing.
        if (texturesLoadedCallback != null) {
            sendJavascriptCallback(texturesLoadedCallback);
            texturesLoadedCallback = null;
        }
    }

    /**
     * Generates and binds the vertex buffer object.
     */
    private void genBuffer(GL10 gl) {
        if (gl instanceof GL11) {

            GL11 gl11 = (GL11) gl;

            int bufferObjOffset = 0;

            if (bufferObjNames == null || bufferObjNames.length == 0) {
                Log.d("genBuffer", "it was null or not size 0 - " +
                    Arrays.toString(bufferObjNames));
                bufferObjNames = new int[1];
            }

            // Makes a new buffer only when none exists or the old name is no longer valid in this
            // context, as after context loss.
            if (bufferObjNames[0] <= 0 || !gl11.glIsBuffer(bufferObjNames[0])) {
                gl11.glGenBuffers(bufferObjNames.length, bufferObjNames, bufferObjOffset);
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferObjNames[bufferObjOffset]);
            }
        } else {
            Log.e(getClass().getName(), "gl 11 is not supported on this device");
        }
    }
}
