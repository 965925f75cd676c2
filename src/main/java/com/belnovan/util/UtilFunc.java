package com.belnovan.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The common utility class. 
 *
 */
public class UtilFunc {
	private static UtilFunc mFuncs;
	private final boolean isLog = true;
	private final String LOGTAG = "[UtilFunc]";

	/**
	 * Get the utility class object.
	 * @return the instance of the class.
	 */
	public static UtilFunc getInstance() {
		if(mFuncs == null) {
			mFuncs = new UtilFunc();
		}
		return mFuncs;
	}
	
	private UtilFunc(){}
	
	/**
	 * Generate an intent for the C-W service.
	 * @return the intent for C-W service.
	 */
    public final Intent generateCwServiceIntent() {
    	Intent intent = new Intent();
    	// The intent names an explicit component and sets no action.
    	intent.setComponent(new ComponentName("com.coupleworld2", "com.coupleworld2.CwService"));		
		return intent;
	}
    
    /**
     * Generate an intent for the screen watch service.
     * @return the intent for screen watch service.
     */
    public final Intent generateScreenWatchIntent() {
    	Intent intent = new Intent();
    	intent.setComponent(new ComponentName("com.belnovan.service", "com.belnovan.service.SIService"));		
		return intent;
	}
    
    /**
     * Show a toast tip with the given string.
     * @param context The tip context.
     * @param tips The tip string.
     */
    public void showToastTip(final Activity context, final String tips) {
		try{
			// Posting to the UI thread lets worker threads call this method.
			context.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
				}
			});	
		}catch(Exception e) {
			FBLog.e(e);
		}
	}
    
    /**
     * Show a toast tip with the given string resource id.
     * @param context The tip context.
     * @param resid The string resource id.
     */
    public void showToastTip(final Activity context, final int resid) {
		try{
			context.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					Toast.makeText(context, context.getResources().getString(resid), Toast.LENGTH_SHORT).show();
				}
			});	
		}catch(Exception e) {
			FBLog.e(e);
		}
	}
    
    /**
     * Convert a input stream to a string.
     * @param is The input stream
     * @return  The converted string.
     */
    public String convertStreamToString(InputStream is) {
    	// The result stays empty when the stream is null or reading throws.
    	String result = "";
    	try{   		
    		if(is != null) {
    		    StringBuilder sb = new StringBuilder();
    		    String line = null;
    		    try {
    		        BufferedReader reader = new BufferedReader(new InputStreamReader(
    		                is, "UTF-8"));
    		        while ((line = reader.readLine()) != null) {
    		            // readLine drops line terminators and a newline is added after each line,
    		            // so "a\r\nb" becomes "a\nb\n".
    		            sb.append(line).append("\n");
    		        }
    		    } finally {
    		        // The stream is always closed here, even when reading fails, so callers must
    		        // not read it again.
    		        is.close();
    		    }
    		    result = sb.toString();
    		}else {
    			FBLog.d(isLog, LOGTAG, "convertStreamToString:is is null");
    		}
    	}catch(Exception e) {
    		FBLog.e(e);
    	}
    	    	
        return result;
    }
    
    /**
     * Convert a json object to a map.
     * @param jObj The json object.
     * @param outMap The result map.
     */
    public void convertJSONObjectToMap(JSONObject jObj, Map<String, String> outMap) {
    	try{
    		if(jObj == null || outMap == null) 
    		{return;}
    		String key;
    		String value;
    		Iterator<String> iterator = jObj.keys();
        	while(iterator.hasNext()) {
        		key = iterator.next();
        		// Numbers become text (3 becomes "3"), and nested objects or arrays become their
        		// JSON text.
        		value = String.valueOf(jObj.get(key));
        		// Keys already in the map are overwritten, and an exception part-way leaves the
        		// map partly filled.
        		outMap.put(key, value);
        	}
    	}catch(Exception e) {
    		FBLog.e(e);
    	}
	}
}
