package com.valvonix.valvonix.parser.impl;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry Wrapper for b.translate(x,y)
 * each entry is {x,y}*/
public class TranslateRenderer implements Renderer {
	/**
	 * args[0]: the x value to translate
	 * args[1]: the y value to translate*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		gl.glTranslatef(parameters[0], parameters[1], 0.0f);
	}
	
}
