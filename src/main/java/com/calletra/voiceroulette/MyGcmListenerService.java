/*
 * Reacts to a push message by pulling the actual payload from the server. Each push triggers a
 * "pollMessage" call and an "ackPollMessage" acknowledgement. A handler chosen by message type
 * then updates the chat state flags in default preferences, stores incoming audio, signals the UI
 * through a local broadcast and shows a notification when the activity is not visible. The
 * acknowledgement reports whether more messages are waiting, which drives up to five polls per
 * push.
 */
package com.calletra.voiceroulette;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    public final static int MESSAGE_NOTIFICATION_ID = 435345;
    public final static String titleVoiceRoulette="Voice Roulette";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Caps the loop at five polls per push, even if the server keeps reporting pending
        // messages.
        int remainingTries=5;
        boolean tryAgain=true;
        while(tryAgain && remainingTries>0){
	        try{
                // Decremented first so that a poll which throws still uses up a try.
                remainingTries--;
	        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	        	String username=settings.getString(Constants.UsernameSetting, Constants.UsernameUnregistered);
	    		JSONObject jsonObj=new JSONObject();
	    		jsonObj.put("user_name", username);
	    		
	        	CallJsonRpcTask jsonRpc=new CallJsonRpcTask(this);
	        	JSONObject result=jsonRpc.CallJSONObject("pollMessage", jsonObj);
	        	
	        	// A response whose code is missing, or is anything other than 1000, ends the loop
	        	// without handling anything.
	        	if(IsServerError(result)){
	        		tryAgain=false;
	        		return;
	        	}
	        		
	        	if(!MessageNameExists(result)){
	        		tryAgain=false;
	        		return;
	        	}
	        	
	    		String messageName=result.getJSONObject("attribute").getString("message_name");
	    		
	    		if(messageName==null || messageName.isEmpty()){
	        		tryAgain=false;
	        		return;
	        	}
	    		
	    		//use return value as indicator if we have to try again
	    		tryAgain=SendAckPollMessage(username, messageName);
	    		
	    		// The message is acknowledged before it is handled, so a handler failure does not
	    		// bring it back in a later poll; only the acknowledgement's flag decides whether
	    		// the loop polls again.
	    		try{
	        		if(!MessageTypeExists(result)){
	        			// Skips the handlers for a message without a type, but still polls again
	        			// if the acknowledgement reported more messages waiting.
	        			continue;
	        		}
	        			
	        		String messageType=result.getJSONObject("attribute").getString("message_type");
	        		
                    //audio
	        		if(messageType.equals("AUDIO")){
	        			// An AUDIO message with null data is acknowledged and dropped.
	        			if(!result.getJSONObject("attribute").isNull("message_data")){
	        				HandleIncomingAudioMessage(settings, result);
	        			}
	        		}
		        		
	        		//connected
	        		if(messageType.equals("CONNECTED")){
	        			HandleConnectedMessage(settings);
	        		}
		        		
	        		//disconnected
	        		if(messageType.equals("DISCONNECTED")){
	        			HandleDisconnectedMessage(settings);
	        		}

	        		//reported
	        		if(messageType.equals("REPORTED")){
	        			HandleReportedMessage(settings);
	        		}
		        		
	        	}catch(JSONException ex){
	        		// A JSON error while handling stops any further polls for this push.
	        		ex.printStackTrace();
	        		tryAgain=false;
	        	}
	        }
	        catch(Exception ex){
	        	// Any other failure stops the loop, including a failed poll or acknowledgement or
	        	// an IOException from writing audio; the exception is only printed.
	        	ex.printStackTrace();
	        	tryAgain=false;
	        }
	    }
    }
    
    private boolean MessageTypeExists(JSONObject result) throws JSONException{
    	return (!result.isNull("attribute") && !result.getJSONObject("attribute").isNull("message_type"));
    }
    
    private boolean MessageNameExists(JSONObject result) throws JSONException{
    	return (!result.isNull("attribute") && !result.getJSONObject("attribute").isNull("message_name"));
    }
    
    /**
     * getInt accepts the code as a number or a numeric string; a non-numeric code throws, and
     * onMessageReceived catches that.
     */
    private boolean IsServerError(JSONObject result) throws JSONException{
    	return (result.isNull("code") || result.getInt("code")!=1000);
    }
	
    /**
     * Marks the user as reported and no longer connected or searching; commit writes
     * synchronously, so the flags are stored before the broadcast goes out.
     */
    private void HandleReportedMessage(SharedPreferences settings){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.WasReportedSetting, true);
		editor.putBoolean(Constants.IsConnectedSetting, false);
		editor.putBoolean(Constants.IsSearchingSetting, false);
		editor.commit();
		
		// With the default of true, no notification is shown until the visibility flag has been
		// stored as false.
		boolean AppIsNotOpen=!settings.getBoolean(Constants.ActivityVisible, true);
		if(AppIsNotOpen){
			ShowNotification(titleVoiceRoulette, getString(R.string.notification_you_were_reported), settings);
		}
		
		SendUpdateUIBroadcast();
    }
    
    /**
     * Records a new partner: connected, no longer searching, with the WasConnected flag set.
     */
    private void HandleConnectedMessage(SharedPreferences settings){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.WasConnectedSetting, true);
		editor.putBoolean(Constants.IsConnectedSetting, true);
		editor.putBoolean(Constants.IsSearchingSetting, false);
		editor.commit();
		
		boolean AppIsNotOpen=!settings.getBoolean(Constants.ActivityVisible, true);
		if(AppIsNotOpen){
			ShowNotification(titleVoiceRoulette, getString(R.string.notification_new_chat_partner), settings);
		}
		
		SendUpdateUIBroadcast();
    }
    
    /**
     * Same steps as the reported case, but sets WasDisconnected instead.
     */
    private void HandleDisconnectedMessage(SharedPreferences settings){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.WasDisconnectedSetting, true);
		editor.putBoolean(Constants.IsConnectedSetting, false);
		editor.putBoolean(Constants.IsSearchingSetting, false);
		editor.commit();
		
		boolean AppIsNotOpen=!settings.getBoolean(Constants.ActivityVisible, true);
		if(AppIsNotOpen){
			ShowNotification(titleVoiceRoulette, getString(R.string.notification_chat_partner_left_the_conversation), settings);
		}
		
		SendUpdateUIBroadcast();
    }
    
    /**
     * Decodes the Base64 audio and stores it as the next numbered file under "partnerrec".
     */
    private void HandleIncomingAudioMessage(SharedPreferences settings, JSONObject result) throws JSONException, IOException{
		String recording=result.getJSONObject("attribute").getString("message_data");
		// The counter defaults to 1 and is incremented before use, so the first stored file is
		// 2.amr and the next is 3.amr.
		int fileNumber=settings.getInt(Constants.FileNumberPartnerRecsSetting, 1);
		byte[] audioDecoded = Base64.decode(recording, Base64.DEFAULT);
		fileNumber++;
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Constants.FileNumberPartnerRecsSetting, fileNumber);
        // The counter is committed before the file is written, so a failed write leaves a gap in
        // the numbering rather than reusing a name.
        editor.commit();
		
		String recFilePath=this.getFilesDir().toString() +"/partnerrec/" + fileNumber + ".amr";  
		File newfolder = new File(this.getFilesDir().toString() +"/partnerrec");
		// Creates the folder on first use; when it already exists, mkdir just returns false.
		newfolder.mkdir();

		try (FileOutputStream fos = new FileOutputStream(recFilePath)) {
			fos.write(audioDecoded);
		} catch (FileNotFoundException e1) {
			// Only a file that cannot be opened is swallowed here; an IOException from the write
			// propagates to onMessageReceived.
			e1.printStackTrace();
		}
	
		// The UI is told to refresh even when the file could not be opened, since that case is
		// swallowed above.
		SendUpdateUIBroadcast();
		
		boolean AppIsNotOpen=!settings.getBoolean(Constants.ActivityVisible, true);
		if(AppIsNotOpen){
			ShowNotification(titleVoiceRoulette, getString(R.string.notification_new_voice_message), settings);
		}
    }
    
    private void SendUpdateUIBroadcast(){

		Intent intent = new Intent();
		// The intent carries no data; receivers for this action reread the state from preferences.
		intent.setAction("com.calletra.voiceroulette.pollAction");
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Shows a notification only while the NotificationActive flag is unset; this method sets that
     * flag, and it stays set until something clears it.
     */
    private void ShowNotification(String title, String text, SharedPreferences settings){
    	boolean notificationAlreadyActive=settings.getBoolean(Constants.NotificationActive, false);
        if(!notificationAlreadyActive){
    	    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.vrlogo)
			        .setContentTitle(title)
			        .setContentText(text)
			        .setSound(soundUri)
			        .setLights(0xFFFFFFFF, 3000, 3000);	
	
		    // FLAG_ACTIVITY_NEW_TASK lets the activity start from this service context.
		    Intent resultIntent = new Intent(this, MainActivity.class);
		    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		    PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    this,
		    1001,
		    resultIntent,
		    0
           );
   
	      mBuilder.setContentIntent(resultPendingIntent);
          NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	      // The current time, truncated to int, serves as the id, so each notification gets its
	      // own id instead of replacing the previous one.
	      mNotifyMgr.notify((int) System.currentTimeMillis(), mBuilder.build());
	      
	      SharedPreferences.Editor editor = settings.edit();
	      editor.putBoolean(Constants.NotificationActive, true);
	      editor.commit();
        }
    }
    
    
    /**
     * Acknowledges the handled message and returns true only when the response reports a
     * message_count above zero, telling the caller to poll again; a missing count returns false.
     */
    private boolean SendAckPollMessage(String username, String messageName) throws Exception{
    	JSONObject jsonObj=new JSONObject();
		jsonObj.put("user_name", username);
		jsonObj.put("message_name", messageName);
    	CallJsonRpcTask jsonRpc=new CallJsonRpcTask(this);
    	JSONObject result=jsonRpc.CallJSONObject("ackPollMessage", jsonObj);
    	
    	if(!MessageCountExists(result))
    		return false;
    	
    	int messageCount=result.getJSONObject("attribute").getInt("message_count");
    	
		// For example, a count of 2 returns true and brings another poll, while 0 returns false
		// and ends the loop.
		if(messageCount>0){
			return true;
		}
		else{
			return false;	
		}
    }
    
    private boolean MessageCountExists(JSONObject result) throws JSONException{
    	return (!result.isNull("attribute") && !result.getJSONObject("attribute").isNull("message_count"));
    }
}
