/*
 * Reads a JSON sprite-sheet description and turns each named frame's pixel rectangle into a crop
 * expressed as fractions of the sheet size. The sheet image name is kept for the registry, which
 * sets it on the shared Texture and creates one GL texture for all frames. On a JSONException the
 * trace is printed, and frames parsed before the error stay in the map.
 */
package com.dalsarix.roborangers;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextureAtlas {
    private String textureName;
    private Texture texture = new Texture();
    private int width, height;
    
    private HashMap<String, float[]> textures = new HashMap<String, float[]>();
    
    public TextureAtlas(String filename, Context ctx) {
        String fileContent = AndroidFileUtils.readFileToString(filename, ctx);
        
        try {
            JSONObject json = new JSONObject(fileContent);

            JSONObject meta = json.getJSONObject("meta");
            JSONObject size = meta.getJSONObject("size");

            width = size.getInt("w");
            height = size.getInt("h");

            setTextureName(meta.getString("image"));

            JSONArray frames = json.getJSONArray("frames");

            for(int i = 0; i < frames.length(); i++) {
                JSONObject frameEntry = frames.getJSONObject(i);
                JSONObject frame = frameEntry.getJSONObject("frame");

                // The order is x, y, width, height; a frame at x=64 with w=32 on a 256-wide sheet
                // gives 0.25 and 0.125.
                float[] crop = {
                    frame.getInt("x")*1.0f/width,
                    frame.getInt("y")*1.0f/height,
                    frame.getInt("w")*1.0f/width,
                    frame.getInt("h")*1.0f/height
                };

                // A repeated filename overwrites the earlier crop.
                textures.put(frameEntry.getString("filename"), crop);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public Texture getTexture() {
        return texture;
    }
    
    public int getTextureId() {
        return texture.getTextureId();
    }
    
    public HashMap<String, float[]> getTextures() {
        return textures;
    }

    public String getTextureName() {
        return textureName;
    }

    public void setTextureName(String textureName) {
        this.textureName = textureName;
    }
}
