package com.valvonix.valvonix.parser.impl;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry wrapper for b.glRotatef(r,0,0,1)
 *  each entry is {rotation}*/
public class RotateRenderer implements Renderer {
	/**
	 * args[0]: the rotation value*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		// Angle is in degrees about the z axis, matching glRotatef.
		gl.glRotatef(parameters[0],0.0f,0.0f,1.0f);
	}
	
}
