/*
 * Sends the "logout" call for the user named in the first execute argument and reports the
 * server's result code to the callback, or "-1" if anything throws.
 */
package com.calletra.voiceroulette;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public class CallLogoutTask extends AsyncTask<String, Void, String> { 

	OnLogoutTaskCompleted Callback;
	Context Context;
	
	CallLogoutTask(OnLogoutTaskCompleted callback, Context context){
		Callback=callback;
		Context=context;
	}
	
   @Override
   protected String doInBackground(String... strings) { 
	   String rc=Constants.ERROR_GENERIC_ERROR;
	   try{
		   JSONObject jsonObj=new JSONObject();
		   jsonObj.put("user_name", strings[0]);
		   CallJsonRpcTask jsonRpc=new CallJsonRpcTask(Context);
		   JSONObject result=jsonRpc.CallJSONObject("logout", jsonObj);
		   rc=JSONObjectHelper.GetResultCode(result);
	   }catch(Exception ex){
	   }
       return rc; 
   }

   @Override
   protected void onPostExecute(String result) {
	   // Delivered on the UI thread once the background call ends.
	   Callback.onLogoutCompleted(result);
   }
}
