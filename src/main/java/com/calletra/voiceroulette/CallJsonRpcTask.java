/*
 * Wraps a JSON-RPC 2.0 client for the app's server calls. CallJSONObject adds the device ID from
 * preferences and a version code to the caller's request object, then sends it. On any failure it
 * writes the exception to the log file before rethrowing, so each task can still map the failure
 * to its own error code.
 */
package com.calletra.voiceroulette;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONObject;

public class CallJsonRpcTask {

	Context Context;
	
	CallJsonRpcTask(Context context){
		Context=context;
	}
	
	/**
	 * Unlike CallJSONObject, sends the object as given, without device ID or version code, and
	 * logs nothing on failure.
	 */
	String CallString(String method, JSONObject obj) throws JSONRPCException{
		JSONRPCClient client=GetJsonClient();
		return client.callString(method, obj);
	}
	
	JSONObject CallJSONObject(String method, JSONObject obj) throws Exception{
		try{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Context);
			String DeviceID=settings.getString(Constants.DeviceID, Constants.DeviceIdNotSetYet); 
			int VersionCode=GetVersionCode();
			
			// Written into the caller's own object, so after the call the request also carries
			// these two keys.
			obj.put("tracking_deviceid", DeviceID);
			obj.put("version_code", VersionCode);
			JSONRPCClient client=GetJsonClient();
			return client.callJSONObject(method, obj);
		}catch(Exception ex){
			if(Constants.EnableExceptionLogging){
				new ExceptionLogger().LogException(Context, ex, method);	
			}
			// Rethrown after logging so callers still see the failure and can return their error
			// code.
			throw ex;
		}
	}
	
	private int GetVersionCode(){
		return 29;
	}
	
	private JSONRPCClient GetJsonClient(){
		// When the "voiceroulette.server" system property is set, it overrides the server address
		// from Constants.
		JSONRPCClient client = JSONRPCClient.create(
				System.getProperty("voiceroulette.server", Constants.ServerAddress), JSONRPCParams.Versions.VERSION_2);
		client.setDebug(Constants.DEBUG);
	    client.setConnectionTimeout(Constants.ConnectionTimeout);
	    client.setSoTimeout(Constants.SoTimeout);
	    return client;
	}
}
