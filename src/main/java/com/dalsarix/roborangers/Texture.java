/*
 * Holds one drawable image for OpenGL ES 1.x: either its own GL texture decoded from an asset
 * file, or a frame of a shared atlas whose texture id it reports instead. texId doubles as state:
 * 0 means not yet created or needing recreation, -1 means deleted by unloadTexture, and a positive
 * value is a live GL name. createTexture decodes the asset and retries at coarser sampling when
 * memory runs out. loadBitmapIntoTexture pads the image to power-of-two sides and uploads it.
 * setTexCoordsFromCrop keeps the texture coordinates both as floats and as a direct buffer of
 * their bit patterns.
 */
package com.dalsarix.roborangers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Texture {
    private int texId = 0;
    
    public IntBuffer texCoordsBuffer;
    public TextureAtlas atlas = null;
    /**
     * Corners as (x,y) pairs in the order set by setTexCoordsFromCrop; all zero until a crop is
     * set.
     */
    public float[] texCoords = { 0, 0, 0, 0, 0, 0, 0, 0 };
    
    public String filename = "";

    public void unloadTexture(GL10 gl) {
        if (texId != 0) {
            gl.glDeleteTextures(1, new int[]{texId}, 0);
            // -1 rather than 0 marks the texture as released, so loadTextures, which only creates
            // ids equal to 0, leaves it alone until markTextureForReloading runs.
            texId = -1;
        }
    }
    
    public int getTextureId() {
        // Atlas frames share the atlas's GL texture, so their own texId is ignored here.
        if (atlas != null) {
            return atlas.getTextureId();
        } else {
            return texId;
        }
    }
    
    public void markTextureForReloading() {
        texId = 0;
    }

    public void invalidateTexIdIfUnloaded(GL10 gl) {
        if(atlas == null && texId > 0) {
            // Only textures that own a positive id are checked; a name the current context does
            // not recognise goes back to 0 so the next load recreates it. This cast requires gl to
            // implement GL11.
            if(!((GL11)gl).glIsTexture(texId)) {
                texId = 0;
            }
        }
    }

    /** Create texture */
    public void createTexture(GL10 gl, Context ctx) {
        if (!filename.equals("")) {
            // The GL name is taken before decoding, so it is already set even if the asset fails
            // to open.
            texId = newTextureID(gl);
            // Load Bitmap
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;

            // The first pass reads only the header to get the pixel size without allocating a
            // bitmap.
            opts.inJustDecodeBounds = true;
            try {
                InputStream boundsStream = ctx.getAssets().open(filename);
                BitmapFactory.decodeStream(boundsStream, null, opts);
                boundsStream.close();
                int imageWidth = opts.outWidth;
                int imageHeight = opts.outHeight;

                opts.inJustDecodeBounds = false;

                // Four bytes per pixel estimates an ARGB_8888 bitmap; for example 1024x1024 needs
                // 4 MiB, and with less free heap than that decoding starts at half resolution.
                if(imageWidth*imageHeight*4 > Runtime.getRuntime().freeMemory()) {
                    opts.inSampleSize = 2;
                } else {
                    opts.inSampleSize = 1;
                }

                boolean textureLoaded = false;

                // Each failure doubles inSampleSize, so a 2048-pixel-wide image retries at 1024,
                // then 512, until decoding and upload both succeed.
                while(!textureLoaded) {
                    try {
                        Log.e("BotWorld texture", "Sample size: " + opts.inSampleSize);
                        InputStream imageStream = ctx.getAssets().open(filename);
                        Bitmap bmp = BitmapFactory.decodeStream(imageStream, null, opts);
                        imageStream.close();
                        loadBitmapIntoTexture(gl, bmp);
                        textureLoaded = true;

                        bmp.recycle();
                    } catch(OutOfMemoryError err) {
                        opts.inSampleSize = opts.inSampleSize > 0 ? opts.inSampleSize * 2 : 1;
                    } catch(GLOutOfMemoryError err) {
                        opts.inSampleSize = opts.inSampleSize > 0 ? opts.inSampleSize * 2 : 1;
                    }
                }
            } catch(IOException ex) {
                Log.e("BotWorld", "Could not open file " + ex.toString());
            }

            Log.d("BotWorld", "Loaded texture: " + filename);
        }
    }

    public void setTexCoordsFromCrop(float x, float y, float width, float height) {
        texCoords = new float[]{
            x, y,
            x, y+height,
            x+width, y+height,
            x+width, y
        };

        // Reorders the corners to (x,y), (x+w,y), (x,y+h), (x+w,y+h) and stores each float's raw
        // bits, so the buffer's bytes read back as the same floats.
        int[] texCoordArray = {
            Float.floatToIntBits(texCoords[0]),
            Float.floatToIntBits(texCoords[1]),
            Float.floatToIntBits(texCoords[4]),
            Float.floatToIntBits(texCoords[1]),
            Float.floatToIntBits(texCoords[0]),
            Float.floatToIntBits(texCoords[5]),
            Float.floatToIntBits(texCoords[4]),
            Float.floatToIntBits(texCoords[5])
        };

        // Direct, native-order storage at four bytes per value, as the GL client array calls
        // expect.
        ByteBuffer vbb = ByteBuffer.allocateDirect(texCoordArray.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        texCoordsBuffer = vbb.asIntBuffer();
        texCoordsBuffer.put(texCoordArray);
        ((Buffer) texCoordsBuffer).rewind(); //Reading from the beginning (0 index) of the buffer
    }

    private void loadBitmapIntoTexture(GL10 gl, Bitmap bmp) throws GLOutOfMemoryError {
        int texWidth = bmp.getWidth();
        int texHeight = bmp.getHeight();
        int width = 1, height = 1;
        // Rounds each side up to a power of two; a 100x60 bitmap gives 128x64 and a crop of
        // 0.78125 by 0.9375, so only the image area is sampled.
        while (width < texWidth) {
            width <<= 1;
        }
        while (height < texHeight) {
            height <<= 1;
        }
        setTexCoordsFromCrop(0, 0, texWidth*1f/width, texHeight*1f/height);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);

        // Mag and min filter
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Wrap modes
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        // MODULATE multiplies each texel colour by the current GL colour.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

        if (width == texWidth && height == texHeight) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        } else {
            try {
                // Uploads an empty power-of-two texture, then copies the bitmap into its top-left
                // corner; the padding lies outside the crop.
                Bitmap texBmp = Bitmap.createBitmap(width, height, bmp.getConfig());
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texBmp, 0);
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
                texBmp.recycle();
            } catch(Exception err) {
                Log.e("BotWorld", "Problem with loading " + filename);
            }
        }

        int error = gl.glGetError();

        // Drains every pending GL error; only GL_OUT_OF_MEMORY aborts the upload and reaches the
        // retry loop in createTexture.
        while(error != GL10.GL_NO_ERROR) {
            Log.e("BotWorld", "Texture loading error: " + error);
            // Throwing lets createTexture retry with a smaller sample size.
            if(error == GL10.GL_OUT_OF_MEMORY) {
                throw new GLOutOfMemoryError();
            }

            error = gl.glGetError();
        }

        bmp.recycle();

        error = gl.glGetError();
        if (error != GL10.GL_NO_ERROR) Log.e("BotWorld", error + "");
        System.gc();
    }

    private static int newTextureID(GL10 gl) {
        int[] temp = new int[1];
        gl.glGenTextures(1, temp, 0);
        return temp[0];
    }
}
