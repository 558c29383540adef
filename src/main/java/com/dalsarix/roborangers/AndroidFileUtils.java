/*
 * Reads a text asset into one string: every line is joined with no newline between lines, and a
 * byte order mark is stripped from the first line.
 */
package com.dalsarix.roborangers;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AndroidFileUtils {
    public static String readFileToString(String filename, Context ctx) {
        BufferedReader reader = null;
        StringBuilder contents = new StringBuilder();
    	InputStream fis = null;
    	

		// Any failure, such as a missing asset, is only logged, and whatever was read up to that
		// point is returned, so an unreadable file gives an empty string.
		try {
			fis = ctx.getAssets().open(filename);
	         reader = new BufferedReader(new InputStreamReader(fis));		
	         String line = null;
	         // Strip the byte order mark from the first line
	         if ((line = reader.readLine()) != null) {
	             contents.append(line.replace("\uFEFF", ""));
	         }

	         while ((line = reader.readLine()) != null) {
	             contents.append(line);
	         }
        } catch (Exception e) {
        	Log.e("BotWorld","File not found " + e.getMessage());
		} finally {
	         // The reader is closed in finally whether or not the read failed; closing it also
	         // closes the asset stream beneath it.
	         if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        }
        return contents.toString();
    }	
}
