package com.valvonix.valvonix.parser.impl;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry Wrapper for b.glPopMatrix()*/
public class PopMatrixRenderer implements Renderer {
	/**
	 * No args: parameters[] is ignored*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		// Must pair with an earlier push entry or the matrix stack underflows.
		gl.glPopMatrix();
	}
	
}
