package com.valvonix.valvonix.parser.impl;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry wrapper for b.glScalef(sx,sy,1.0f)
 *  each entry is {x,y}*/
public class ScaleRenderer implements Renderer {
	/**
	 * args[0]: the x value to scale by
	 * args[1]: the y value to scale by*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		// Z is kept at 1 so depth is not flattened.
		gl.glScalef(parameters[0], parameters[1], 1f);
	}
	
}
