package com.valvonix.valvonix.parser.impl;

import com.dalsarix.roborangers.Scene;
import com.valvonix.valvonix.parser.Renderer;
import com.valvonix.valvonix.tween.Animation;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sets the rotation of a code controlled layer of an animation
 * each entry is {id,layer,rotation}*/
public class SetCCFrameRotationRenderer implements Renderer {
	/**
	 * args[0]: the id
	 * args[1]: index to change (layer index)
	 * args[2]: value to assign*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		// Does no drawing and ignores gl; it only mutates the shared animation state used by later
		// draws.
		final Animation anim = Scene.getAnimation((int)parameters[0]);
		// Layer index and angle are passed as floats; the index is truncated to an int.
		anim.setCCFrameRotation((int)parameters[1],parameters[2]);
	}
	
}
