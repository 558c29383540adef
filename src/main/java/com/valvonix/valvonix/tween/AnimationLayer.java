package com.valvonix.valvonix.tween;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named layer of an Animation with a frame for each of the animation's frames: each listed
 * frame stands at its index until the next one, and the first also before its index.
 */
public class AnimationLayer {
	private String name = "";
	public AnimationFrame[] frames;
	private boolean hidden = false;
	private boolean codeControlled = false;
	private float ccRotation = 0;

	/**
	 * Reads the layer object the parser stands on and leaves the parser on its END_OBJECT.
	 */
	public AnimationLayer(JsonParser jParser, int totalFrames) throws IOException {
		List<AnimationFrame> listed = new ArrayList<AnimationFrame>();
		// The loop ends at the layer's END_OBJECT; value tokens of other fields match neither name
		// and are passed over.
		while (jParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jParser.getCurrentName();
			if ("name".equals(fieldname)) {
				jParser.nextToken();
				name = jParser.getText();
			} else if ("frames".equals(fieldname)) {
				// Steps onto START_ARRAY; each element is read by AnimationFrame, which must leave
				// the parser on that element's END_OBJECT.
				jParser.nextToken();
				while (jParser.nextToken() != JsonToken.END_ARRAY) {
					listed.add(new AnimationFrame(jParser));
				}
			}
		}
		spread(listed, totalFrames);
	}

	/**
	 * Binary layout: the name as UTF, an unsigned short frame count, then the frames.
	 */
	public AnimationLayer(DataInputStream in, String[] sprites, int totalFrames) throws IOException {
		name = in.readUTF();
		int numOfFrames = in.readUnsignedShort();
		List<AnimationFrame> listed = new ArrayList<AnimationFrame>();
		for (int i = 0; i < numOfFrames; i++)
			listed.add(new AnimationFrame(in, sprites));
		spread(listed, totalFrames);
	}

	public AnimationLayer(JSONObject json, int totalFrames) throws JSONException {
		name = json.getString("name");
		JSONArray jsonFrames = json.getJSONArray("frames");
		List<AnimationFrame> listed = new ArrayList<AnimationFrame>();
		for (int i = 0; i < jsonFrames.length(); i++)
			listed.add(new AnimationFrame(jsonFrames.getJSONObject(i)));
		spread(listed, totalFrames);
	}

	private void spread(List<AnimationFrame> listed, int totalFrames) {
		frames = new AnimationFrame[totalFrames];
		for (int i = 0; i < listed.size(); i++) {
			// The first listed frame covers from 0 whatever its index. With 3 frames, indexes 1
			// and 2 give [A, A, B]; indexes 1 and 3 give [A, A, A].
			int from = (i == 0) ? 0 : listed.get(i).index;
			int to = (i + 1 < listed.size()) ? listed.get(i + 1).index : totalFrames;
			// Indexes past totalFrames are cut off; with nothing listed every slot stays null, and
			// a frame followed by a smaller index fills nothing.
			for (int f = from; f < Math.min(to, totalFrames); f++)
				frames[f] = listed.get(i);
		}
	}

	public String getName() {
		return name;
	}

	public AnimationFrame getFrame(int frame) {
		return frames[frame];
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isCodeControlled() {
		return codeControlled;
	}

	/**
	 * From now on the layer is drawn at this rotation instead of its frames' own.
	 */
	public void setCCFrameRotation(float rotation) {
		ccRotation = rotation;
		// Nothing here clears the flag again.
		codeControlled = true;
	}

	/**
	 * Builds a new frame on each call, changing only the rotation.
	 */
	public AnimationFrame computeCodeControlledFrame(int frame) {
		AnimationFrame f = frames[frame];
		return new AnimationFrame(f.spriteName, f.texId, f.index, f.posX, f.posY, f.width,
			f.height, f.pivotX, f.pivotY, f.scaleX, f.scaleY, ccRotation, f.alpha);
	}
}
