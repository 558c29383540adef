package com.valvonix.valvonix.parser.impl;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry Wrapper for b.glPushMatrix()*/
public class PushMatrixRenderer implements Renderer {
	/**
	 * No args: parameters[] is ignored*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		// Each push must be matched by a later PopMatrixRenderer entry.
		gl.glPushMatrix();
	}
	
}
