/*
 * Stores the immutable placement of one sprite in one layer frame: sprite name, index, position,
 * size, pivot, scale, rotation and alpha. Four constructors fill it: from explicit values, an
 * org.json object, a streaming Jackson parser, or a binary stream with a sprite-name table. Only
 * the explicit-value constructor sets texId; the other three fix it at -1.
 * DrawAnimationFrameRenderer reads position, texId, alpha and rotate when drawing, and
 * Animation.getLayerDimensions reads size, pivot and scale.
 */
package com.valvonix.valvonix.tween;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.DataInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnimationFrame{
	public final String spriteName;
	public final int texId;
	public final int index;
	public final float posX;
	public final float posY;
	public final float scaleX;
	public final float scaleY;
	public final float width;
	public final float height;
	public final float pivotX;
	public final float pivotY;
	public final float alpha;
	public final float rotate;
	
	/**
	 * Parameter order differs from field order: width and height come before pivot and scale, and
	 * rotate before alpha, so callers must pass them in this sequence.
	 */
	public AnimationFrame(String spriteName,int texId, int index,
						  float posX, float posY,
						  float width, float height,
						  float pivotX, float pivotY,
						  float scaleX, float scaleY,
						  float rotate, float alpha){
		this.spriteName = spriteName;
		this.texId = texId;
		this.index = index;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.rotate = rotate;
		this.alpha = alpha;
		
	}
	
	/**
	 * Reads the nested objects pos, size, pivot and scale plus top-level rotate and alpha,
	 * narrowing doubles to float; a missing key throws JSONException to the caller.
	 */
	public AnimationFrame(JSONObject json) throws JSONException {
		this.spriteName = json.getString("spriteName");
		this.index = json.getInt("index");
		this.texId = -1;
		this.posX = (float)json.getJSONObject("pos").getDouble("x");
		this.posY = (float)json.getJSONObject("pos").getDouble("y");
		this.width = (float)json.getJSONObject("size").getDouble("width");
		this.height = (float)json.getJSONObject("size").getDouble("height");
		this.pivotX = (float)json.getJSONObject("pivot").getDouble("x");
		this.pivotY = (float)json.getJSONObject("pivot").getDouble("y");
		this.scaleX = (float)json.getJSONObject("scale").getDouble("x");
		this.scaleY = (float)json.getJSONObject("scale").getDouble("y");
		this.rotate = (float)json.getDouble("rotate");
		this.alpha = (float)json.getDouble("alpha");
		
	}
	/**
	 * Values are gathered in locals because the final fields may be assigned only once, after the
	 * loop has seen every key in any order.
	 */
	public AnimationFrame(JsonParser jParser)throws JsonParseException, IOException {
    	String spriteName = "";
    	int index = 0;
		float posX = 0, posY = 0;
		float width = 0, height = 0;
		float pivotX = 0, pivotY = 0;
		// A frame without a scale object keeps a scale of 0, so getLayerDimensions would report 0
		// width and height for it.
		float scaleX = 0, scaleY = 0;
		float rotate = 0;
		// Alpha defaults to fully opaque when the key is absent.
		float alpha = 1;

    	// Reads until this frame's END_OBJECT, leaving the parser there so the caller's loop can
    	// move to the next element.
    	while (jParser.nextToken() != JsonToken.END_OBJECT) {
    		String fieldname = jParser.getCurrentName();
    		if ("spriteName".equals(fieldname)) {
    		    jParser.nextToken();
    		    spriteName = jParser.getText();
    		}else if ("index".equals(fieldname)) {
    		    jParser.nextToken();
    		    index = jParser.getIntValue();
    		}else if ("pos".equals(fieldname)) {
    			// Moves onto the nested object's START_OBJECT; the inner loop then stops at its
    			// END_OBJECT.
    			jParser.nextToken();
    			while (jParser.nextToken() != JsonToken.END_OBJECT) {
	    			fieldname = jParser.getCurrentName();
	    			if("x".equals(fieldname)){
	    				jParser.nextToken();
	    				posX = jParser.getFloatValue();
	    			}else if("y".equals(fieldname)){
	    				jParser.nextToken();
	    				posY = jParser.getFloatValue();
	    			}
    			}
    		}else if ("size".equals(fieldname)) {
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
    		}else if ("pivot".equals(fieldname)) {
    			jParser.nextToken();
    			while (jParser.nextToken() != JsonToken.END_OBJECT) {
	    			fieldname = jParser.getCurrentName();
	    			if("x".equals(fieldname)){
	    				jParser.nextToken();
	    				pivotX = jParser.getFloatValue();
	    			}else if("y".equals(fieldname)){
	    				jParser.nextToken();
	    				pivotY = jParser.getFloatValue();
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
    		}else if("rotate".equals(fieldname)){
    			jParser.nextToken();
    			rotate = jParser.getFloatValue();
    		}else if("alpha".equals(fieldname)){
    			jParser.nextToken();
    			alpha = jParser.getFloatValue();
    		}
    	}
    	//generate "final members"
    	this.spriteName = spriteName;
    	this.texId = -1;
    	this.index = index;
    	this.posX = posX;
    	this.posY = posY;
    	this.scaleX = scaleX;
    	this.scaleY = scaleY;
    	this.width = width;
    	this.height = height;
    	this.pivotX = pivotX;
    	this.pivotY = pivotY;
    	this.alpha = alpha;
    	this.rotate = rotate;
	}
	/**
	 * Binary layout: an unsigned short sprite-table index, an unsigned short frame index, then ten
	 * floats in the order pos x, pos y, width, height, pivot x, pivot y, scale x, scale y, rotate,
	 * alpha.
	 */
	public AnimationFrame(DataInputStream in, String[] sprites) throws IOException {

		// The index selects from the given table, so 3 yields sprites[3]; an index past the
		// table's end throws ArrayIndexOutOfBoundsException.
		this.spriteName = sprites[in.readUnsignedShort()];
    	this.texId = -1;
    	this.index = in.readUnsignedShort();
    	this.posX = in.readFloat();
    	this.posY = in.readFloat();
    	this.width = in.readFloat();
    	this.height = in.readFloat();
    	this.pivotX = in.readFloat();
    	this.pivotY = in.readFloat();
    	this.scaleX = in.readFloat();
    	this.scaleY = in.readFloat();
    	this.rotate = in.readFloat();
    	this.alpha = in.readFloat();
	}
	@Override
	public String toString(){
		return "spriteName: " + spriteName + ", texId: " + texId
				+ ", index: " + index + ", posX: " + posX + ", posY: " + posY
				+ ", scaleX: " + scaleX + ", scaleY: " + scaleY + ", width: "
				+ width + ", height: " + height + ", pivotX: " + pivotX + ", pivotY: "
				+ pivotY + ", alpha: " + alpha + ", rotate: " + rotate;
	}
}
