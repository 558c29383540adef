/*
 * Holds one animation's header (frame rate, total frame count, size and scale) and its layers,
 * built from a streaming Jackson parser, a binary stream or an org.json object. Every constructor
 * passes the total frame count to each AnimationLayer it builds. Once built, layers are reached by
 * index or by case-insensitive name, and a layer's code-controlled rotation can be set.
 * getLayerDimensions and getSize report sizes in game units as JSON text, multiplying by
 * FLASH_TO_GAME_SCALE.
 */
package com.valvonix.valvonix.tween;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Animation {
	/**
	 * Scale from flash export units to game units.
	 * */
	public static final float FLASH_TO_GAME_SCALE = .05f;
	
	private int frameRate;
	private int totalFrames;
	public float width, height;
	public float scaleX, scaleY;
	
	public AnimationLayer[] layers = null;
	
	/**
	 * Expects the parser to be positioned just inside the animation object and stops at its
	 * END_OBJECT; any failure, including I/O errors, is rethrown as IllegalArgumentException.
	 */
	public Animation(JsonParser jParser){
    	try {    
		    ArrayList<AnimationLayer> layers = new ArrayList<AnimationLayer>();
		    while (jParser.nextToken() != JsonToken.END_OBJECT) {
	    		String fieldname = jParser.getCurrentName();
	    		if ("frameRate".equals(fieldname)) {
	    		    jParser.nextToken();
	    		    frameRate = jParser.getIntValue();
	    		}else if ("totalFrames".equals(fieldname)) {
	    		    jParser.nextToken();
	    		    totalFrames = jParser.getIntValue();
	    		}else if ("size".equals(fieldname)) {
	    			// Steps onto the nested object's START_OBJECT so the inner loop reads until
	    			// that object's END_OBJECT.
	    			jParser.nextToken();
	    			while (jParser.nextToken() != JsonToken.END_OBJECT) {
		    			fieldname = jParser.getCurrentName();
		    			if("width".equals(fieldname)){
		    				jParser.nextToken();
		    				width = jParser.getFloatValue();
		    			}else if("height".equals(fieldname)){
		    				jParser.nextToken();
		    				height = jParser.getFloatValue();
		    			}
	    			}
	    		}else if ("scale".equals(fieldname)) {
	    			jParser.nextToken();
	    			while (jParser.nextToken() != JsonToken.END_OBJECT) {
	    				fieldname = jParser.getCurrentName();
	    				if("x".equals(fieldname)){
	    					jParser.nextToken();
	    					scaleX = jParser.getFloatValue();
	    				}else if("y".equals(fieldname)){
	    					jParser.nextToken();
	    					scaleY = jParser.getFloatValue();
	    				}
	    			}
	    		}else if("layers".equals(fieldname)){
	    			// Layers receive the totalFrames read so far, so "totalFrames" must come
	    			// before "layers" in the object or every layer gets 0.
	    			jParser.nextToken();
	    			while (jParser.nextToken() != JsonToken.END_ARRAY){
	    				AnimationLayer layer = new AnimationLayer(jParser, totalFrames);
	    				layers.add(layer);
	    			}
	    		}
			}
		    this.layers = new AnimationLayer[layers.size()];
		    layers.toArray(this.layers);
	    } catch (Exception e) {
	    	throw new IllegalArgumentException("Malformed animation", e);
	    }
	}
	/**
	 * Binary layout: two unsigned shorts (frame rate, total frames), four floats (width, height,
	 * scale x, scale y), an unsigned short layer count, then the layers, which read their own data
	 * in turn.
	 */
	public Animation(DataInputStream in, String[] sprites) throws IOException {

		this.frameRate = in.readUnsignedShort();
		this.totalFrames = in.readUnsignedShort();
		this.width = in.readFloat();
		this.height = in.readFloat();
		this.scaleX = in.readFloat();
		this.scaleY = in.readFloat();

		int numOfLayers = in.readUnsignedShort();
		this.layers = new AnimationLayer[numOfLayers];
		for(int i = 0; i < numOfLayers; i++)
			this.layers[i] = new AnimationLayer(in,sprites,totalFrames);

	}

	/**
	 * Every key is required; a missing one raises a JSON exception that is rethrown as
	 * IllegalArgumentException.
	 */
	public Animation(JSONObject json) {
		try {
			this.frameRate = json.getInt("frameRate");
			this.totalFrames = json.getInt("totalFrames");
			this.width = (float) json.getJSONObject("size").getDouble("width");
			this.height = (float) json.getJSONObject("size").getDouble("height");
			this.scaleX = (float) json.getJSONObject("scale").getDouble("x");
			this.scaleY = (float) json.getJSONObject("scale").getDouble("y");
			
			JSONArray jsonLayers = json.getJSONArray("layers");
			this.layers = new AnimationLayer[jsonLayers.length()];
			for(int i = 0; i < layers.length; i++){
				layers[i] = new AnimationLayer((JSONObject)jsonLayers.get(i),this.getTotalFrames());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Malformed animation", e);
		}
	}
	
	@Override
	public String toString(){
		return "frameRate: " + frameRate + ", totalFrames: " + totalFrames
				+ ", width: " + width + ", height: " + height + ", scaleX: "
				+ scaleX + ", scaleY: " + scaleY + ", layers: " + layers.length;
	}

	/**
	 * Returns the first layer whose name matches ignoring case, or -1 when none does.
	 */
	public int getLayerIdByName(String name) {
		for(int i = 0; i < layers.length; i++){
			if(layers[i].getName().equalsIgnoreCase(name)){
				return i;
			}
		}
		return -1;
	}

	public void setCCFrameRotation(int layerId, float rotation) {
		AnimationLayer layer = getLayer(layerId);
		if (layer!=null)
			layer.setCCFrameRotation(rotation);
	}
	
	/**
	 * An id outside 0..layers.length-1 throws ArrayIndexOutOfBoundsException, so
	 * setCCFrameRotation's null check covers only null entries.
	 */
	public AnimationLayer getLayer(int id) {
		return layers[id];
	}
	public int getTotalFrames() {
		return totalFrames;
	}
	public String getLayerDimensions(int layerId,int frameId, float drawScale) {
		AnimationLayer layer = layers[layerId];
		AnimationFrame frame = layer.getFrame(frameId);
		
		// Width and pivot use both the animation and frame scales, but the position offset uses
		// only the animation scale, matching the offset DrawAnimationFrameRenderer applies; with
		// drawScale 2, all scales 1, width 100, posX 40 and pivotX 20, width is 10 and x is 4-2=2.
		final float scalex = FLASH_TO_GAME_SCALE * drawScale * this.scaleX * frame.scaleX;
        final float scaley = FLASH_TO_GAME_SCALE * drawScale * this.scaleY * frame.scaleY;

        final float extrax = ((frame.posX*drawScale * Animation.FLASH_TO_GAME_SCALE)*this.scaleX);
        final float extray = ((frame.posY*drawScale * Animation.FLASH_TO_GAME_SCALE)*this.scaleY);	
		final float width = frame.width * scalex;
		final float height = frame.height * scaley;
		final float pivotx = frame.pivotX * scalex;
		final float pivoty = frame.pivotY * scaley;
		
		return "{ \"x\": "+(extrax-pivotx)+", \"y\": "+(extray-pivoty)+", \"width\": "+(width)+", \"height\": "+(height)+" }";
	}
	public String getSize() {
		return "{ \"width\": "+(this.width*FLASH_TO_GAME_SCALE)+", \"height\": "+(this.height*FLASH_TO_GAME_SCALE)+" }";
	}
}
