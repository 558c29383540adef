package com.valvonix.valvonix.parser.impl;

import android.util.Log;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Entry Wrapper for b.drawQuadCropped(..,..,..)
 * float args: <idx:(int array index in buffer)> */
public class DrawQuadCroppedVBORenderer implements Renderer{
	/**Number of coordinates per vertex in vertices*/
    private static final int COORDS_PER_VERTEX = 2;
    /** Number of vertices per quad - count*/
    private static final int VERTICES_COUNT = 4;
    private static final int TEX_COORDS_COUNT = 2;//texcoords in the buffer = 2
    /** Number of bytes per float - bytes*/
    private static final int SIZEOF_FLOAT = 4;
    private static final int TEX_COORDS_OFFSET = COORDS_PER_VERTEX*SIZEOF_FLOAT;//the offset in bytes of the first element for u,v
    private static final int SIZEOF_VERTEX = SIZEOF_FLOAT * (COORDS_PER_VERTEX +TEX_COORDS_COUNT);//stride in bytes between vertices
    public static int cnt = 0;
	/**
	 * args[0]: the index in the global VBO buffer*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		// Converts a float index into a byte offset into the bound buffer, e.g. index 32 gives
		// byte 128.
		final int index = (int)parameters[0]*SIZEOF_FLOAT;//index in array * bytesperfloat
		// Only logs; the cast below still runs and will throw if the context is not GL11.
		if(!(gl instanceof GL11)){
			Log.e(getClass().getName(),"open gl 1.1 is not supported on this device");
		}
		final GL11 gl11 = (GL11)gl;
	    // Stride 16 bytes per vertex interleaves x,y then u,v; the u,v offset is 8 bytes past the
	    // position.
	    gl11.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, SIZEOF_VERTEX, index);
        gl11.glTexCoordPointer(TEX_COORDS_COUNT, GL10.GL_FLOAT, SIZEOF_VERTEX, index+TEX_COORDS_OFFSET);
	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_COUNT);
	}
	
}
