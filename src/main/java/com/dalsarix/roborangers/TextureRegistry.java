package com.dalsarix.roborangers;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class TextureRegistry {
    /** Max textures that can be stored */
    public static final int NUM_OF_TEXTURES = 750;

    /** Array for storing all loaded textures */
    private Texture[] textures = new Texture[NUM_OF_TEXTURES];
    /** Keeps filename to array index mapping so we don't reload textures */
    private HashMap<String, Integer> textureMap = new HashMap<String, Integer>();
    /** Keeps foobar.json to texture atlas mapping so we don't reload texture atlases */
    private HashMap<String, TextureAtlas> textureAtlasMap = new HashMap<String, TextureAtlas>();
    /** Allows quick loading of textures from arena without looking up filename everytime */
    private int[] jsIdToTexId = new int[NUM_OF_TEXTURES];
    /** Allows quick loading of textures for animations */
    private int[] animIdToTexId = new int[NUM_OF_TEXTURES];
    /** Count of animations currently loaded */
    private int lastAnimId = 0;
    /** Count of currently loaded textures */
    private int numOfTextures = 0;
    /** Pointer to currently used texture */
    private Texture currentTexture;
    /** Currently bound GL texture. It doesn't get switched if texture is same as currently bound */
    private int glCurrentTexId = 0;

    /** Where should textures be loaded from*/
    private String texturePath = "www/assets/images/";
    /** Where should texture atlases be loaded from */
    private String textureAtlasPath = "www/assets/images/";

    public TextureRegistry() {
        for(int i = 0; i < NUM_OF_TEXTURES; i++) {
            textures[i] = new Texture();
            // -1 marks an unmapped JS or animation id.
            jsIdToTexId[i] = -1;
            animIdToTexId[i] = -1;
        }
    }

    public void loadTextureAtlas(String filename, Context ctx) {
        if(textureAtlasMap.get(filename) == null) {
            TextureAtlas effectAtlas = new TextureAtlas(textureAtlasPath + filename, ctx);
            textureAtlasMap.put(filename, effectAtlas);
            HashMap<String, float[]> texturesInAtlas = effectAtlas.getTextures();

            for(Map.Entry<String, float[]> entry : texturesInAtlas.entrySet()) {
                String png = entry.getKey();
                float[] crop = entry.getValue();

                // A frame name already registered keeps its existing entry, so the first atlas or
                // file loaded under that name wins.
                // As in the other loaders, frames past NUM_OF_TEXTURES are not registered.
                if(textureMap.get(png) == null && numOfTextures < NUM_OF_TEXTURES) {
                    Texture tex = textures[numOfTextures];
                    tex.filename = texturePath + png;
                    tex.atlas = effectAtlas;
                    tex.setTexCoordsFromCrop(crop[0], crop[1], crop[2], crop[3]);
                    textureMap.put(png, numOfTextures);
                    numOfTextures++;
                }
            }
        }
    }

    /** Load texture to given jsIdToTexId index and creates a mapping */
    public void loadTextureFromJS(int jsTextureID, String filename) {
        Integer textureFilenameId = textureMap.get(filename);
        if(textureFilenameId != null) {
            // When the registry is full and the name is new, no mapping is written and jsIdToTexId
            // keeps its previous value, possibly -1.
            jsIdToTexId[jsTextureID] = textureFilenameId;
        } else {
            if(numOfTextures < NUM_OF_TEXTURES) {
                textures[numOfTextures].filename = texturePath + filename;
                textureMap.put(filename, numOfTextures);
                jsIdToTexId[jsTextureID] = numOfTextures;
                numOfTextures++;
            }
        }

        // A texture released by releaseTextures has id -1; reset it to 0 so the next loadTextures
        // recreates it. A JS id still unmapped (-1) has nothing to reload.
        if(jsIdToTexId[jsTextureID] != -1 && textures[jsIdToTexId[jsTextureID]].getTextureId() == -1) {
            textures[jsIdToTexId[jsTextureID]].markTextureForReloading();
        }
    }

    public int loadTextureFromAnimation(String filename) {
        int textureFilenameId = -1;
        Integer textureFileId = textureMap.get(filename);

        if(textureFileId != null) {
            textureFilenameId = textureFileId;
        } else {
            if(numOfTextures < NUM_OF_TEXTURES) {
                textures[numOfTextures].filename = texturePath + filename;
                // Animation ids are only assigned to newly registered files; an already known
                // filename returns its index without an animation id.
                animIdToTexId[lastAnimId] = numOfTextures;
                textureMap.put(filename, numOfTextures);
                textureFilenameId = numOfTextures;
                lastAnimId++;
                numOfTextures++;
            }
        }

        return textureFilenameId;
    }

    /** Set folder where textures should be loaded from */
    public void setTexturePath(String path) {
        texturePath = path;
    }

    /** Get textureId from filename, -1 if not found */
    public int getTextureId(String filename) {
        Integer textureFilenameId = textureMap.get(filename);
        return textureFilenameId == null ? -1 : textureFilenameId;
    }

    public void releaseTextures(GL10 gl, Set<Integer> releasedTextureIds) {
        for(int textureId : releasedTextureIds) {
            // A JS id that never got a texture, as when the registry was full, has nothing to free.
            if(jsIdToTexId[textureId] == -1) {
                continue;
            }
            // Ids are JS texture ids, translated through jsIdToTexId to registry slots.
            Texture t = textures[jsIdToTexId[textureId]];
            Log.d("BotWorld", "Releasing " + t.filename + " (" + t.getTextureId() + ")");
            t.unloadTexture(gl);
        }
    }

    public Texture currentTexture() {
        return currentTexture;
    }

    public void setCurrentTexture(int textureId) {
        currentTexture = textures[textureId];
    }

    public int getTextureIdFromJS(int jsTexId) {
        return jsIdToTexId[jsTexId];
    }

    public int getTextureIdFromAnimation(int animId) {
        return animIdToTexId[animId];
    }

    // Loop through arena textures and see which ones have been unloaded
    public void invalidateUnloadedTextureIds(GL10 gl) {
        if(textureAtlasMap.size() > 0) {
            for (TextureAtlas textureAtlas : textureAtlasMap.values()) {
                Texture t = textureAtlas.getTexture();
                t.invalidateTexIdIfUnloaded(gl);
            }
        }

        // Atlas frame textures are skipped; their shared atlas texture was checked above.
        if(numOfTextures > 0) {
            for (int i = 0; i < numOfTextures; i++) {
                if(textures[i].atlas == null) {
                    textures[i].invalidateTexIdIfUnloaded(gl);
                }
            }
        }
    }

    public void loadTextures(GL10 gl, Context ctx) {
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // We need to check if we have textures to be loaded
        invalidateUnloadedTextureIds(gl);

        if (numOfTextures > 0) {
            for (int i = 0; i < numOfTextures; i++) {
                // Only standalone textures whose id is 0 are created; -1 (released) ones stay
                // unloaded.
                if(textures[i].atlas == null && textures[i].getTextureId() == 0) {
                    textures[i].createTexture(gl, ctx);
                }
            }
        }

        if(textureAtlasMap.size() > 0) {
            for (TextureAtlas textureAtlas : textureAtlasMap.values()) {
                Texture t = textureAtlas.getTexture();
                if(t.getTextureId() == 0) {
                    // The atlas image path is resolved against texturePath at load time, not when
                    // the atlas is read.
                    t.filename = texturePath + textureAtlas.getTextureName();
                    t.createTexture(gl, ctx);
                }
            }
        }

        // Re-set texture used to fix renderer loading texture id from old context
        // leading to no image being drawn.
        if(currentTexture != null) {
            // Rebinds after a reload so the cached bound id matches the current context.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, currentTexture.getTextureId());
            setGLCurrentTexId(currentTexture.getTextureId());
        }
    }

    public void setTextureAtlasPath(String textureAtlasPath) {
        this.textureAtlasPath = textureAtlasPath;
    }

    public int getGLCurrentTexId() {
        return glCurrentTexId;
    }

    public void setGLCurrentTexId(int glCurrentTexId) {
        this.glCurrentTexId = glCurrentTexId;
    }
}
