package com.valvonix.valvonix.parser.impl;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * End a drawing region with a scissor box*/
public class EndScissorBoxRenderer implements Renderer {
	/**
	 * args[], these are ignored*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		// Ends the region started by ScissorBoxRenderer; nothing is restored beyond disabling the
		// test.
		gl.glDisable(GL10.GL_SCISSOR_TEST);
	}

}
