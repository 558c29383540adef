package com.valvonix.valvonix.parser.impl;

import com.dalsarix.roborangers.Scene;
import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draw all that follows on a region
 * float args: <x,y,w,h>*/
public class ScissorBoxRenderer implements Renderer {
	/**
	 * args[0]: the x start pos in world coords
	 * args[1]: the y start pos in world coords
	 * args[2]: the region width in world coords
	 * args[3]: the region height in world coords */
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		setScissorBox(gl,parameters[0],parameters[1],parameters[2],parameters[3]);
	}
	/**
	 * The region is defined in world coords.*/
    private static void setScissorBox(GL10 gl, float x, float y, float width, float height) {
            gl.glEnable(GL10.GL_SCISSOR_TEST);
            // Y is flipped because GL scissor origin is bottom-left while world y grows downward;
            // e.g. world height 20, y 2, height 3 gives a bottom edge at 15 world units.
            gl.glScissor((int)(x * Scene.worldToScreenX()),
                            (int) ((Scene.worldHeight() - y - height) * Scene.worldToScreenY()),
                            (int) (width * Scene.worldToScreenX()),
                            (int) (height * Scene.worldToScreenY()));
    }
}
