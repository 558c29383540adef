package com.dalsarix.roborangers;

import android.content.Context;
import android.util.Log;

import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one LocalyticsSession created in the constructor; every method assumes the constructor has
 * run, so the session is never null afterwards.
 */
public class Analytics {

	private LocalyticsSession localyticsSession;

	/*
	 * simple event
	 */
	public void localyticsEvent(String name)
	{
		Log.v("Botworld", "analytics event "+name);
		localyticsSession.tagEvent(name);
	}
	
	/*
	 * event with data
	 */
	public void localyticsEvent(String eventName, String jsonObject)
	{
		try
		{		
			// Every value is read back with getString, so numbers and booleans in the JSON arrive
			// as their string form; a malformed string is only logged and no event is sent.
			JSONObject json = new JSONObject(jsonObject);
			JSONArray nameArray=json.names();
			Map<String, String> values = new HashMap<String, String>();
			// names() returns null for an empty object, which sends the event with no attributes.
			for(int i=0;nameArray != null && i<nameArray.length();i++)
	        {
	                values.put(nameArray.getString(i), json.getString(nameArray.getString(i)));
	        }

			Log.v("Botworld", eventName+"analytics event w data "+values.toString());

			localyticsSession.tagEvent(eventName, values);
			
		}
		catch(JSONException e)
		{
			Log.v("Botworld", "Analytics JSON invalid");
		}				
	}
	
	public Analytics(Context context)
	{
		// The application context is taken so the session does not hold on to the passed context.
		localyticsSession = new LocalyticsSession(context.getApplicationContext());  // Context used to access device resources.

		// Opens the session before uploading so the upload includes the session just begun.
		localyticsSession.open(); 
		localyticsSession.upload(); 				
	}
	
	public void onPause()
	{
		localyticsSession.close();    // Closes the current session.
		localyticsSession.upload();    // Uploads the session's data to Localytics
	}
	
	public void onResume()
	{
    	localyticsSession.open();    // Begins a session, or continues it, if there was already one open.	
	}
	
}
