/*
 * Registers the device with the server and learns the user name the server assigns. The device ID
 * comes from the first execute argument, and the platform level, country and language are added.
 * The name read from the response's "attribute" is kept in Username for the callback.
 */
package com.calletra.voiceroulette;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Locale;

import org.json.JSONObject;

public class CallRegisterTask extends AsyncTask<String, Void, String> { 

	/**
	 * Stays null when the call fails before the name is read, and the callback then receives that
	 * null.
	 */
	String Username;
	OnRegisterTaskCompleted Callback;
	Context Context;
	
	public CallRegisterTask(OnRegisterTaskCompleted callback, Context context){
		Callback=callback;
		Context=context;
	}
	
   @Override
   protected String doInBackground(String... strings) { 
	   String rc=Constants.ERROR_GENERIC_ERROR;
	   
	   try{
		   JSONObject jsonObj=new JSONObject();
		   jsonObj.put("user_deviceid", strings[0]);
		   jsonObj.put("package_source", Constants.PackageSource);
		   jsonObj.put("android_version", Build.VERSION.SDK_INT);
		   jsonObj.put("country", Context.getResources().getConfiguration().locale.getCountry());
		   jsonObj.put("language", Locale.getDefault().getDisplayName());
		   
		   CallJsonRpcTask jsonRpc=new CallJsonRpcTask(Context);
		   JSONObject result=jsonRpc.CallJSONObject("register", jsonObj);
		   // Read before the result code, so a response without "attribute.user_name" throws here
		   // and the task reports "-1" even if the server sent a code.
		   Username=result.getJSONObject("attribute").getString("user_name");
		   rc=JSONObjectHelper.GetResultCode(result);
	   }catch(Exception ex){
	   }
       return rc; 
   }

   @Override
   protected void onPostExecute(String result) {
	   Callback.onRegisterCompleted(result, Username);
   }
}
