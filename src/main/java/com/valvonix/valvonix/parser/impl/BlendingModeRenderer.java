package com.valvonix.valvonix.parser.impl;

import android.util.Log;

import com.valvonix.valvonix.parser.Renderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry Wrapper for b.glBlendFunc(mode)
 * each entry is {blend mode to set} 0 - ALPHA_MODE, 1 - ADDITIVE_MODE*/
public class BlendingModeRenderer implements Renderer {
	/**
	 * args[0]: the blend mode, 0 for alpha blending, 1 for additive blending
	 * */
	@Override
	public void execute(GL10 gl, float[] parameters) {
		assert gl != null;
		final int mode = (int)parameters[0];
		// Only 0 and 1 are accepted; any other value leaves the current blend function unchanged
		// and is logged.
		if(mode==0)//alpha
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		else if(mode==1)//additive
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
		else
			Log.e("BlendingModeRenderer", "Unexpected blending mode "+mode);
	}

}
