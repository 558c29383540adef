package com.dalsarix.roborangers;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.valvonix.valvonix.tween.Animation;
import com.valvonix.valvonix.tween.AnimationFrame;
import com.valvonix.valvonix.tween.AnimationLayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * The one scene every part reads: textures, animations, sprite maps, the world the page draws in
 * and the screen it is shown on. Animation assets are read from under "www/".
 */
public class Scene {
    /**
     * All state is static: one scene per process, shared by every caller and kept while the
     * process lives, across activity restarts.
     */
    private static final TextureRegistry textureRegistry = new TextureRegistry();
    private static final SparseArray<Animation> animations = new SparseArray<Animation>();
    private static final List<SparseIntArray> spriteMaps = new ArrayList<SparseIntArray>();

    /** 0 until the page sizes the world; the screen's own size stands in until then. */
    private static float worldWidth = 0, worldHeight = 0;
    /**
     * 1 rather than 0, so before the first resizeScreen the pixel-per-unit ratios come out 1
     * instead of 0/0.
     */
    private static int screenWidth = 1, screenHeight = 1;
    private static boolean viewInverted = false;

    // World and screen

    public static void resizeWorld(float width, float height) {
        worldWidth = width;
        worldHeight = height;
    }

    private static float worldWidth() {
        return worldWidth > 0 ? worldWidth : screenWidth;
    }

    public static float worldHeight() {
        return worldHeight > 0 ? worldHeight : screenHeight;
    }

    /** Pixels per world unit across. */
    public static float worldToScreenX() {
        // Example: an 800-pixel screen showing a 40-unit world gives 20.
        return screenWidth / worldWidth();
    }

    /** Pixels per world unit down. */
    public static float worldToScreenY() {
        return screenHeight / worldHeight();
    }

    /** Sets the viewport, the projection and the GL state the renderers rely on. */
    public static void resizeScreen(GL10 gl, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        gl.glViewport(0, 0, width, height);
        // Alpha blending for everything drawn; the two client states let the draws use vertex and
        // texture-coordinate pointers.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // setInvertView only stores the flag; the projection changes when updateGLState runs
        // again.
        updateGLState(gl);
    }

    /** World units with the origin top left and y down; x is mirrored while the view is inverted. */
    public static void updateGLState(GL10 gl) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        if (viewInverted) {
            // Left and right are swapped to mirror x: with an 80-unit world, x 0 lands on the
            // right edge.
            gl.glOrthof(worldWidth(), 0, worldHeight(), 0, -1, 1);
        } else {
            // Bottom is given as the world height and top as 0, so y grows downward.
            gl.glOrthof(0, worldWidth(), worldHeight(), 0, -1, 1);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /** @param invertView 1 inverts the view, 0 restores it */
    public static void setInvertView(int invertView) {
        // Any value other than 1 restores the view.
        viewInverted = invertView == 1;
    }

    public static boolean isViewInverted() {
        return viewInverted;
    }

    public static float normalizeTouchX(float x) {
        float worldX = x / worldToScreenX();
        // Touches are mirrored like the drawing: on a 400-pixel screen with an 80-unit world (5
        // pixels a unit), x 100 gives 20, then 80 - 20 = 60.
        return viewInverted ? worldWidth() - worldX : worldX;
    }

    public static float normalizeTouchY(float y) {
        // Only x is mirrored; y never is.
        return y / worldToScreenY();
    }

    // Textures

    public static void setTexturePath(String path) {
        textureRegistry.setTexturePath(path);
    }

    public static void setTextureAtlasPath(String path) {
        textureRegistry.setTextureAtlasPath(path);
    }

    public static void loadTextureFromJS(int jsTextureId, String filename) {
        textureRegistry.loadTextureFromJS(jsTextureId, filename);
    }

    public static void loadTextureAtlas(String filename, Context ctx) {
        textureRegistry.loadTextureAtlas(filename, ctx);
    }

    public static void loadTextures(GL10 gl, Context ctx) {
        textureRegistry.loadTextures(gl, ctx);
    }

    public static void releaseTextures(GL10 gl, Set<Integer> releasedTextureIds) {
        textureRegistry.releaseTextures(gl, releasedTextureIds);
    }

    public static int getTextureIdFromJS(int jsTextureId) {
        return textureRegistry.getTextureIdFromJS(jsTextureId);
    }

    public static void setCurrentTexture(int textureId) {
        textureRegistry.setCurrentTexture(textureId);
    }

    public static Texture currentTexture() {
        return textureRegistry.currentTexture();
    }

    /** Makes registry texture textureId current and binds its GL name unless already bound. */
    public static void bindTexture(int textureId, GL10 gl) {
        textureRegistry.setCurrentTexture(textureId);
        int glTextureId = textureRegistry.currentTexture().getTextureId();
        // Skips a bind when the name matches the last one recorded; a bind made elsewhere must
        // also call setGLCurrentTexId, or a needed bind is skipped here.
        if (glTextureId != textureRegistry.getGLCurrentTexId()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);
            textureRegistry.setGLCurrentTexId(glTextureId);
        }
    }

    // Animations

    public static void loadAnimation(int id, String path, Context ctx) throws IOException {
        // The parser is closed even when the Animation cannot be read.
        JsonParser parser = new JsonFactory().createParser(ctx.getAssets().open("www/" + path));
        try {
            putAnimation(id, new Animation(parser));
        } finally {
            parser.close();
        }
    }

    /**
     * Binary layout: an unsigned short count of sprite names, the names as UTF, an unsigned short
     * count of animations, then each animation's unsigned short id and the animation.
     */
    public static void loadAnimationAtlas(String filename, Context ctx) throws IOException {
        DataInputStream in = new DataInputStream(ctx.getAssets().open("www/" + filename));
        try {
            // Counts and ids are unsigned shorts, so each ranges from 0 to 65535.
            String[] sprites = new String[in.readUnsignedShort()];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = in.readUTF();
            }
            int numOfAnimations = in.readUnsignedShort();
            for (int i = 0; i < numOfAnimations; i++) {
                int id = in.readUnsignedShort();
                putAnimation(id, new Animation(in, sprites));
            }
        } finally {
            in.close();
        }
    }

    /** Gives each frame the registry texture of its sprite name before keeping the animation. */
    private static void putAnimation(int id, Animation animation) {
        // Each slot gets its own copy, so slots that shared one listed frame now hold separate
        // equal frames; each new sprite name is registered on the way.
        for (AnimationLayer layer : animation.layers) {
            for (int i = 0; i < layer.frames.length; i++) {
                AnimationFrame f = layer.frames[i];
                layer.frames[i] = new AnimationFrame(f.spriteName,
                    textureRegistry.loadTextureFromAnimation(f.spriteName), f.index, f.posX,
                    f.posY, f.width, f.height, f.pivotX, f.pivotY, f.scaleX, f.scaleY, f.rotate,
                    f.alpha);
            }
        }
        // A second load under the same id replaces the first.
        animations.put(id, animation);
    }

    public static Animation getAnimation(int id) {
        // null for an id never loaded; the getters below then throw NullPointerException.
        return animations.get(id);
    }

    public static int getAnimationLayerIdByName(int animationId, String layerName) {
        return getAnimation(animationId).getLayerIdByName(layerName);
    }

    public static int getTotalFramesForAnimation(int animationId) {
        return getAnimation(animationId).getTotalFrames();
    }

    public static String getLayerDimensions(int animationId, int layerId, int frame, float scale) {
        return getAnimation(animationId).getLayerDimensions(layerId, frame, scale);
    }

    public static String getAnimationSize(int animationId) {
        return getAnimation(animationId).getSize();
    }

    public static void hideAnimationLayer(int animationId, int layerId, boolean hide) {
        getAnimation(animationId).getLayer(layerId).setHidden(hide);
    }

    // Sprite maps

    public static int reserveSpriteMapId() {
        spriteMaps.add(new SparseIntArray());
        // Ids are list positions 0, 1, 2 and so on; maps are never removed, and clearSpriteMap
        // empties one but keeps its id.
        return spriteMaps.size() - 1;
    }

    /** Sprite "to" is drawn wherever the animation shows sprite "from"; "to" is registered if new. */
    public static void putSpriteMapping(int spriteMapId, String from, String to) {
        // Keys and values are registry texture ids, not GL names.
        spriteMaps.get(spriteMapId).put(textureRegistry.getTextureId(from),
            textureRegistry.loadTextureFromAnimation(to));
    }

    /** The registry texture mapped to textureId, or -1. */
    public static int getSpriteMappingFor(int spriteMapId, int textureId) {
        return spriteMaps.get(spriteMapId).get(textureId, -1);
    }

    public static void clearSpriteMap(int spriteMapId) {
        spriteMaps.get(spriteMapId).clear();
    }
}
