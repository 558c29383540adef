/*
 * Forwards touch events to a web page by loading javascript: URLs that call bwInputHandler's move,
 * down or up with the coordinates and pointer id.
 */
package com.dalsarix.roborangers;

import org.apache.cordova.CordovaWebView;

public class InputListener {
	
	CordovaWebView cwv;
	
	public InputListener(CordovaWebView cwv)
	{
		this.cwv = cwv;
	}
	
	public void eventMove(float x, float y, int id) {
		// MOVE
		cwv.loadUrl("javascript:bwInputHandler.move(" +
		x + ", " + 
		y + ", " +
		id + ")");
	}
	
	public void eventDown(float x, float y, int id) {
		// DOWN
		cwv.loadUrl("javascript:bwInputHandler.down(" +
			x + ", " + 
			y + ", " +
			id + ")"
		);
	}
	
	public void eventUp(float x, float y, int id) {
		// UP
		cwv.loadUrl("javascript:bwInputHandler.up(" +
				x + ", " + 
				y + ", " +
				id + ")"
			);
	}
}
