package com.valvonix.valvonix.parser.impl;

import android.util.Log;

import com.dalsarix.roborangers.FrameParser;
import com.dalsarix.roborangers.Scene;
import com.valvonix.valvonix.parser.Renderer;
import com.valvonix.valvonix.tween.Animation;
import com.valvonix.valvonix.tween.AnimationFrame;
import com.valvonix.valvonix.tween.AnimationLayer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Wrapper for b.drawAnimationFrame(..)
 * each entry is {id,frame,x,y,scale,isInvert,mappingId,r,g,b,offset}*/
public class DrawAnimationFrameRenderer implements Renderer {
	/**single instance to re-use when dispatching drawquad calls*/
	private final Renderer drawQuadCroppedVBORenderer;
	/**
	 * Uses the given renderer to draw the quad of each layer*/
	public DrawAnimationFrameRenderer(Renderer quadCroppedRenderer){
		assert quadCroppedRenderer != null;
		drawQuadCroppedVBORenderer = quadCroppedRenderer;
	}
	/**
	 * args[0]: id of animation
	 * args[1]: the current frame
	 * args[2]: the new x pos
	 * args[3]: the new y pos
	 * args[4]: the new scale
	 * args[5]: is x axis inverted? 1.0 - true, 0.0 - false
	 * args[6]: the animation mapping id
	 * args[7]: the red multiplied
	 * args[8]: the green multiplied
	 * args[9]: the blue multiplied
	 * args[10]: offset in float buffer to draw quads from*/
	@Override
	public void execute(GL10 gl, float[] parameters) {
		final int id = (int)parameters[0];
		final int frame = (int)parameters[1];
		final float new_x = parameters[2];
		final float new_y = parameters[3];
		final float new_s = parameters[4];
		final boolean new_xInv = parameters[5] == 1f;
		// A sent mapping id of 1 becomes -1 after the shift, which drawFrame treats as no mapping;
		// larger values index the sprite mappings from 0.
		final int mapping_id = (int)parameters[6] - 2;//the -2 matches the java mapping id in a more convenient manner
		
		final float rgb_r = parameters[7];
		final float rgb_g = parameters[8];
		final float rgb_b = parameters[9];
		
		// Float index into the shared vertex buffer, counted in floats rather than bytes.
		int offx = (int)parameters[10];
						
		drawFrame(gl,id, frame, new_x, new_y, new_s, new_xInv, mapping_id,rgb_r,rgb_g,rgb_b,offx);
	}
	/**reused argument array for the drawquad calls*/
	private static final float[] quadArgs = new float[1];
	/**
	 * Draw a frame from the animation provided at the x,y coords.  drawFrame
	 * will account for the animation's centering, so passing 0,0 for x and y
	 * will draw the centering of the animation at 0,0.
	 * Supported to also invert the x axis of the animation.
	 * @param animationId - the id of the imported animation
	 * @param frame - the frame of the animation to get
	 * @param x - the x position in the world we want to draw at
	 * @param y - the y position in the world we want to draw at
	 * @param scale - the scale at which we want to render the animation
	 * @param invertXaxis - should we invert the x axis of the animation?
	 * @param mapId - the sprite mapping id, -1 for no mapping
	 * @param offv - offset in the float buffer of the first layer's quad
	 * */
	private void drawFrame(GL10 gl, int animationId, int frame, float x, float y, float scale, boolean invertXaxis, int mapId, float r, float g,float b,int offv) {
		final Animation a = Scene.getAnimation(animationId);
		// Shifts the origin by half the scaled animation size so x,y is the centre; e.g. width
		// 200, scale 1 gives 200/2*0.05 = 5 world units left.
		float cx = x - (((a.width/2f) * Animation.FLASH_TO_GAME_SCALE) * scale);
		float cy = y - (((a.height/2f) * Animation.FLASH_TO_GAME_SCALE) * scale);
		if(invertXaxis){
			// Mirrors the start point for the negated x axis applied next, so the flipped sprite
			// covers the same area.
			cx = -cx-(a.width*scale * Animation.FLASH_TO_GAME_SCALE)*a.scaleX;
			gl.glScalef(-1,1,1);
		}
		final int tot_anim_frames = a.getTotalFrames();
		// Frame is checked only after the flip, so the early return must undo the scale to keep
		// the matrix balanced.
		if(frame >= tot_anim_frames){
			Log.e("Botworld","Too short tween detected - aborting draw!");
			if(invertXaxis){
				gl.glScalef(-1,1,1);
			}
			return;
		}
		// Layers are walked from last to first, so the last layer is drawn first and ends up
		// underneath.
		for(int l = a.layers.length-1;l>=0;--l){
			final AnimationLayer layer = a.layers[l];
			if(layer.isHidden()) continue;//if hidden, don't paint it
			
			final AnimationFrame aframe;
			if (layer.isCodeControlled())
				aframe = layer.computeCodeControlledFrame(frame);
			else
				aframe = layer.getFrame(frame);            
			
			
			final float extra_x = ((aframe.posX*scale * Animation.FLASH_TO_GAME_SCALE)*a.scaleX);
			final float extra_y = ((aframe.posY*scale * Animation.FLASH_TO_GAME_SCALE)*a.scaleY); 
			int texId = aframe.texId;
			// A mapped id of -1 from the lookup keeps the frame's own texture.
			if(mapId>-1){//-2 has been translated already into -1 (no mapping scheme)
				final int mappedId = Scene.getSpriteMappingFor(mapId, aframe.texId);
				if(mappedId>-1) texId = mappedId;
			}
			Scene.bindTexture(texId,gl);
			// Per-layer alpha comes from the frame while the tint comes from the caller; colour is
			// reset to white after each quad.
			gl.glColor4f(r, g, b, aframe.alpha);
			gl.glPushMatrix();
			gl.glTranslatef(cx+extra_x, cy+extra_y, 0.0f);
			gl.glRotatef(aframe.rotate, 0f, 0f, 1f);//apply the final (alive) frame rotation
			
			quadArgs[0] = offv;
			drawQuadCroppedVBORenderer.execute(gl,quadArgs);
			// Each layer consumes one quad of 16 floats (4 vertices of x,y,u,v), so the buffer
			// must hold quads in the same reverse layer order.
			offv += FrameParser.FLOATS_PER_QUAD;
			gl.glPopMatrix();
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
		// The flip was applied without a push, so scaling by -1 again restores the caller's
		// matrix.
		if(invertXaxis){//this cancels out x flip because it is NOT a push-pop matrix op
			gl.glScalef(-1,1,1);
		}
	}
}
