/*
 * Sends a user's feedback text to the server off the UI thread and hands the server's result code
 * back through the callback. The message comes from the first execute argument, and the user name
 * comes from default preferences, falling back to the unregistered placeholder. The JSON-RPC call
 * itself goes through CallJsonRpcTask.
 */
package com.calletra.voiceroulette;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class CallFeedbackTask extends AsyncTask<String, Void, String> { 

	Context Context;
	OnFeedbackTaskCompleted Callback;
	
	CallFeedbackTask(OnFeedbackTaskCompleted callback, Context context){
		Context=context;
		Callback=callback;
	}
	
   @Override
   protected String doInBackground(String... strings) { 
	   JSONObject jsonObj=new JSONObject();
	   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Context);
	   String un=settings.getString(Constants.UsernameSetting, Constants.UsernameUnregistered);
	   // Stays "-1" when building the request, the call or reading the code throws, since the
	   // empty catch below leaves it untouched.
	   String rc=Constants.ERROR_GENERIC_ERROR;
	   try{
		   jsonObj.put("user_name", un);
		   jsonObj.put("message", strings[0]);
		   
		   CallJsonRpcTask jsonRpc=new CallJsonRpcTask(Context);
		   JSONObject result=jsonRpc.CallJSONObject("sendFeedback", jsonObj);
		   rc=JSONObjectHelper.GetResultCode(result);
	   }catch(Exception ex){
	   }
       return rc; 
   }

   @Override
   protected void onPostExecute(String result) {
	   // Runs on the UI thread after doInBackground returns, so the callback may touch views.
	   Callback.onFeedbackCompleted(result);
   }
}
