package com.calletra.voiceroulette;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Tells the server of a press on Play by the user in strings[0]; nobody waits for the result.
 */
public class CallPlayDebugTask extends AsyncTask<String, Void, String> { 

	Context Context;
	
	CallPlayDebugTask(Context context){
		Context=context;
	}
	
   @Override
   protected String doInBackground(String... strings) { 
	   String rc=Constants.ERROR_GENERIC_ERROR;
	   try{
		   JSONObject jsonObj=new JSONObject();
		   jsonObj.put("user_name", strings[0]);
		   CallJsonRpcTask jsonRpc=new CallJsonRpcTask(Context);
		   JSONObject result=jsonRpc.CallJSONObject("playDebug", jsonObj);
		   rc=JSONObjectHelper.GetResultCode(result);
	   }catch(Exception ex){
	   }
       return rc; 
   }
}
