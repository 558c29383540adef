package com.valvonix.valvonix.parser.impl;

import com.dalsarix.roborangers.Scene;
import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry Wrapper for b.bindTexture()*/
public class BindTextureRenderer implements Renderer {
	/**
	 * args[0]: the javascript texture id
	 * &#64;see com.dalsarix.roborangers.Scene#getTextureIdFromJS(int)*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		// The float argument is truncated to an int before lookup, so ids must be whole numbers
		// exactly representable as floats.
		Scene.bindTexture(Scene.getTextureIdFromJS((int)parameters[0]),gl);
	}

}
