/*
 * Uploads one of the user's own recordings from the "ownrec" folder, as Base64 text, through the
 * "sendMessage" call. It reports the server's result code to the callback. Files are sorted by
 * path name and only the first is sent per run, so emptying the folder takes repeated runs.
 */
package com.calletra.voiceroulette;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.json.JSONObject;

public class CallSendRecordingTask extends AsyncTask<String, Void, String> { 

	Context Context;
	OnRecordingTaskCompleted Callback;
	public Exception Exception;
	
	
	CallSendRecordingTask(OnRecordingTaskCompleted callback, Context context){
		Callback=callback;
		Context=context;
	}
	
   @Override
   protected String doInBackground(String... strings) { 
	   try{
		   String Username=strings[0];
		   
		   File newfolder = new File(Context.getFilesDir().toString()+"/ownrec");

	        FileInputStream fileInputStream;
	        
	        // listFiles gives null when the folder does not exist; Arrays.sort then throws, which
	        // lands in the catch below and yields "-1".
	        File[] ListOfFiles = newfolder.listFiles();
	        Arrays.sort(ListOfFiles);

	        // only the oldest recording is sent per call
	        for (File file : ListOfFiles){
	        		fileInputStream=new FileInputStream(file);
	                byte[] bFile=new byte[(int)file.length()];
	                fileInputStream.read(bFile);
	                fileInputStream.close();

	                // Base64 turns the binary audio into text that fits in a JSON string.
	                String base64 = Base64.encodeToString(bFile, Base64.DEFAULT);

	                JSONObject jsonObj=new JSONObject();
	        		jsonObj.put("user_name", Username);
	        		jsonObj.put("audio_data", base64);
	        		
	        		CallJsonRpcTask jsonRpc=new CallJsonRpcTask(Context);
	        		JSONObject result=jsonRpc.CallJSONObject("sendMessage", jsonObj);
	        		// Deleted only once the server has answered, so a failed call keeps the
	        		// recording for the next send.
	        		file.delete();
	        		return JSONObjectHelper.GetResultCode(result);
            }
	   }catch(Exception ex){
		   if(Constants.EnableExceptionLogging){
			new ExceptionLogger().LogException(Context, ex, "SendRecording");	
		   }
		   return Constants.ERROR_GENERIC_ERROR;
	   }
       // Reached only when the folder is empty, so the callback gets null, which differs from the
       // "-1" sent for a failure.
       return null; 
   }

   @Override
   protected void onPostExecute(String result) {
	   Callback.onRecordingCompleted(result);
   }
}
