/*
 * Logs a user in on a background thread. It fetches a GCM registration token and collects any
 * locally logged exceptions. It sends both, with the user name from the first execute argument, to
 * the "login" method. The server's result code, or "-1" on any failure, goes to the callback on
 * the UI thread.
 */
package com.calletra.voiceroulette;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class CallLoginTask extends AsyncTask<String, Void, String> { 

	OnLoginTaskCompleted Callback;
	Context Context;
	
	CallLoginTask(OnLoginTaskCompleted callback, Context context){
		Callback=callback;
		Context=context;
	}
	
   @Override
   protected String doInBackground(String... strings) { 
	   String rc=Constants.ERROR_GENERIC_ERROR;
	   try{
		   InstanceID instanceID = InstanceID.getInstance(Context);
		   // Fetching the token blocks on the network, which is why it runs here and not on the UI
		   // thread.
		   String RegId=instanceID.getToken(Constants.GCM_ProjectId, Constants.GCM_Scope, null);
		   String excp=GetExceptions();
		   JSONObject jsonObj=new JSONObject();
		   jsonObj.put("user_name", strings[0]);
		   jsonObj.put("user_gcm_regid", RegId);
		   if(excp!=""){
			   jsonObj.put("debug_exceptions", excp);
		   }
		   CallJsonRpcTask jsonRpc=new CallJsonRpcTask(Context);
		   JSONObject result=jsonRpc.CallJSONObject("login", jsonObj);
		   rc=JSONObjectHelper.GetResultCode(result);
	   }catch(Exception ex){
	   }
       return rc; 
   }
   
   /**
    * Returns the exception log written by ExceptionLogger and deletes it, so each entry is sent
    * once; with no file it returns an empty string.
    */
   private String GetExceptions(){
	   File FilesPath=new File(Context.getFilesDir().toString());
	   File ExcpFile=new File(FilesPath, Constants.ExceptionsFile); 
	   if(!ExcpFile.exists()){
		   return "";
	   }
	   
		StringBuilder text = new StringBuilder();
	    try {
	        BufferedReader br = new BufferedReader(new FileReader(ExcpFile));
	        String line;

	        while ((line = br.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	        br.close();	
	        // Deleted only after a full read; after an IOException the file stays and is offered
	        // again at the next login.
	        ExcpFile.delete();
	        return text.toString();
	        
	    }
	    catch (IOException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionStacktrace = sw.toString();
	    	// The read error itself is sent in place of the log contents.
	    	return "Error when reading the exception file: \n "+exceptionStacktrace;
	    }
   }

   @Override
   protected void onPostExecute(String result) {
	   Callback.onLoginCompleted(result);
   }
}
