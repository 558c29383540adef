package com.valvonix.valvonix.parser.impl;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry wrapper for b.glColor4f(r,g,b,a)
 *  each entry is {r,g,b,a}*/
public class ColorRenderer implements Renderer {
	/**
	 * args[0]: the red value
	 * args[1]: the green value
	 * args[2]: the blue value
	 * args[3]: the alpha value*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		// Components are passed through unclamped; the array must hold at least four values or
		// indexing throws.
		gl.glColor4f(parameters[0], parameters[1], parameters[2], parameters[3]);
	}
	
}
