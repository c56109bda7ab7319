/*
 * Reads the result code from a server response, falling back to "-2" when it is missing or
 * unreadable.
 */
package com.calletra.voiceroulette;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONObjectHelper
{
    private static final String ERROR_CODE_NOT_FOUND = "-2";

    private JSONObjectHelper()
    {
    }
    
    /**
     * Every exception is caught, including one from a null response, so the declared JSONException
     * does not escape.
     */
    public static String GetResultCode(JSONObject jsonResponse) throws JSONException {
    	String rc=ERROR_CODE_NOT_FOUND;
    	try{
    		rc=jsonResponse.getString("code");
    		return rc;
    	}catch(Exception ex){
    		return rc;
    	}
    }
}
