package com.valvonix.valvonix.parser;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL render functions whose invocation parameters are sent at once.
 * These are rendering instructions extracted from the rendering the javascript does.
 * */
public interface Renderer{
	/**
	 * Gets executed on the rendering thread;
	 * Executes the renderer specific function call in the parameters given.
	 * 
	 * You must provide the parameters in the correct sequence of consumption
	 * */
	public void execute(GL10 gl, float[] parameters);
}
