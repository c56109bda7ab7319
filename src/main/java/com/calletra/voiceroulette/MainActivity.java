/*
 * Runs the main screen of a voice chat client: the user registers, logs in, is paired with a
 * partner and trades short audio recordings with them. Button handlers and dialogs start
 * background tasks with the current Username, and each task answers through one of the
 * On...Completed callbacks this class implements. Session state is kept as flags in the default
 * SharedPreferences (searching, connected, and one-shot Was... flags), and UpdateUI reads them to
 * set the title and the button states. A local broadcast on the poll action runs UpdateUI again
 * while the screen is visible. Own recordings are written under files/ownrec and partner
 * recordings are read from files/partnerrec, and both folders are emptied whenever a session ends.
 */
package com.calletra.voiceroulette;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The activity is itself the listener for every task, so callbacks change these fields and views
 * directly. They rely on onCreate having already bound the buttons and loaded the settings.
 */
public class MainActivity extends ActionBarActivity implements
        OnRegisterTaskCompleted, OnLoginTaskCompleted,
        OnLogoutTaskCompleted, OnNextTaskCompleted, OnRecordingTaskCompleted, OnReportTaskCompleted {

    /**
     * Holds the sentinel UsernameUnregistered until Login reads the stored USERNAME. Login compares
     * against the same constant to choose between registering and logging in.
     */
    private String Username = Constants.UsernameUnregistered;
	/**
	 * Player for the partner recording now playing, created anew on each play press. FinishPlaying
	 * releases it, and ResetPlayingRecording releases it and also sets it back to null.
	 */
	MediaPlayer MediaPlayer;
    /**
     * Created and registered again in every onResume and unregistered in onPause, so poll updates
     * only arrive while the activity is in the foreground.
     */
    BroadcastReceiver PollActionReceiver;
	NotificationManager NotificationManager;
	/**
	 * Both are replaced by InitSettings. Every write below ends with commit, so each change is
	 * stored before the next line runs.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor settingsEditor;
	/**
	 * Replaced by sendRecording with a new task for every send.
	 */
	CallSendRecordingTask CallSendRecordingTask;
	
    private MediaRecorder mediaRecorder;
    /**
     * These two flags decide what the record and play toggles do on a press, and they also make
     * the poll receiver skip refreshes.
     */
    private boolean isRecording = false;
    private boolean isPlaying = false;    
    /**
     * Partner recordings in sorted file order, rebuilt from partnerrec on every UpdateUI. The head
     * is the next one to play; FinishPlaying deletes its file, and the next rebuild drops it from
     * the list.
     */
    private LinkedList<File> RecordingFromPartner = new LinkedList<File>();
    
    private ImageButton buttonRecord;
    private Button buttonPlay;
    private ImageButton buttonNext;    
    private Button buttonReport;   
    private ImageButton buttonExit;    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);
				
	    // A failed check shows the error dialog when there is one, and startup continues whatever
	    // the code is.
	    int playServicesCheckResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	    if (playServicesCheckResult != ConnectionResult.SUCCESS) {
	    	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playServicesCheckResult, MainActivity.this, 1);
	    	if (errorDialog != null) {
	    		errorDialog.show();
	    	}
	    }
				
		// Settings must be loaded here because onStart runs next and calls Login, which reads
		// USERNAME from them.
		InitSettings();
		
	    buttonRecord = (ImageButton)findViewById(R.id.buttonRecord);	    
	    buttonPlay = (Button)findViewById(R.id.buttonPlay);
	    buttonNext = (ImageButton)findViewById(R.id.buttonNext);
	    buttonReport = (Button)findViewById(R.id.buttonReport);  

	    // set initial state
	    buttonPlay.setEnabled(false);
	    // Play starts greyed out and disabled. UpdatePlayButtonState enables it once partnerrec
	    // holds at least one file.
	    buttonPlay.setBackgroundDrawable(ConvertToGrayscale(R.drawable.play));
	    
	    buttonReport.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	ReportDialog();     	
	        }
	    });
	    
	    buttonRecord.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(final View view) {
	        	// A second press stops the capture and sends it at once. A first press greys out
	        	// Play so nothing plays over the recording, keeps the screen on, starts capture
	        	// and swaps the icon to stop; if capture cannot start, the screen is reset instead.
	        	if (isRecording)
	        	{
	        		isRecording = false;
	        		stopRecordingAudio();
	        		sendRecording();	        		
	        	}
	        	else
	        	{
	        		DisablePlayButton();
	        		isRecording = true;
	        		PreventScreenFromTurningOff();	        		
	                try {
	                    startRecordingAudio(view);
                        setTitle(getString(R.string.status_line_recording));
	                } catch (IOException e) {
	                	e.printStackTrace();
	                	ResetPlayingRecording();
	                	AllowScreenTurningOff();
	                	UpdateUI();
	                	return;
	                }	
	                
	     	        buttonRecord.setBackgroundDrawable(GetOriginalDrawable(R.drawable.stop));	        	
	        	}
	        }	               
	    });
		
	    buttonNext.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {
				
				try {
			    	// Asks for confirmation only while connected, because leaving a live session
			    	// deletes its recordings. When searching or disconnected, the new search
			    	// starts directly.
			    	boolean isConnected = settings.getBoolean(Constants.IsConnectedSetting, false);
			    		
			    	if (isConnected)
			    	{
			    		NextConfirmDialog();
			    	}
			    	else
			    	{
			    		Next();
			    	}			
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    });
	    
	    buttonPlay.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        // A press during playback ends it through the same path as natural completion, so the
	        // head file is deleted in both cases.
	        if (isPlaying)
	        {	        	
	        	FinishPlaying(MediaPlayer);
	        }
	        else
	        {
	        	// Started with the Username on every press, whether or not a recording is waiting.
	        	new CallPlayDebugTask(getApplicationContext()).execute(Username);

	        	if (!RecordingFromPartner.isEmpty())
	        	{
	        		// Record stays disabled while playback runs. The UpdateUI run by FinishPlaying
	        		// enables it again if the user is still connected.
	        		buttonRecord.setEnabled(false);
	        		buttonRecord.setBackgroundDrawable(ConvertToGrayscale(R.drawable.recordmicrophone));       		
	        	    PreventScreenFromTurningOff();
	        	    
	        	    // Always the head of the list, which is the first file in sorted order.
	        	    File recordingFileName = RecordingFromPartner.getFirst();
	        	    
	        	    MediaPlayer = new MediaPlayer();
	        	    
	                try (FileInputStream fis = new FileInputStream(recordingFileName)) {
	                	
						// The player is given the descriptor of the opened stream, not a path.
						MediaPlayer.setDataSource(fis.getFD());
						
		        	    MediaPlayer.prepare();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						FinishPlaying(MediaPlayer);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						FinishPlaying(MediaPlayer);
						return;
					}	                
	        	    
	        	    // Completion goes through FinishPlaying with the player that finished, which
	        	    // deletes the file and refreshes the screen.
	        	    MediaPlayer.setOnCompletionListener(new OnCompletionListener() {		            
	        	        @Override
	        	        public void onCompletion(MediaPlayer mp) {		         
	        	            FinishPlaying(mp);
	        	        }		        
	        	    });
	        	    
	        	    setTitle(getString(R.string.status_line_playing));
	        	    MediaPlayer.start(); 
	        	    
	        	    isPlaying = true;
	        	    buttonPlay.setBackgroundDrawable(GetOriginalDrawable(R.drawable.stop));
	 	        }	        	
	        }
	        }	               
	    });
	}
	
	/**
	 * Report runs only on OK. The dialog is not cancelable, so back or an outside touch cannot
	 * dismiss it without a choice.
	 */
	private void ReportDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);        	
    	builder.setTitle(getString(R.string.report_dialog_title))
    	       .setMessage(getString(R.string.report_dialog_text))
    	       .setCancelable(false)
	           .setPositiveButton(getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Report();
	                    dialog.cancel();
	               }
	           })
	           .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
    	AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Same confirmation pattern as ReportDialog: Next runs only on OK, and Cancel leaves the
	 * current session untouched.
	 */
	private void NextConfirmDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);        	
    	builder.setTitle("Are you sure?")
    	.setMessage("Do you really want to quit the current chat session and " +
    			"search for a new chat partner? All messages from the current session will be deleted.")
    	.setCancelable(false)
    	.setPositiveButton(getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			Next();
    			dialog.cancel();
    		}
    	})
    	.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
	/**
	 * Marks the user as searching and not connected before the server call, and drops any player
	 * or recorder along with both recording folders. The reported session's audio is therefore
	 * gone on the device even if the report fails; onReportCompleted handles the result.
	 */
	private void Report()
	{		    	    
    	  settingsEditor.putBoolean(Constants.IsSearchingSetting, true);
  	      settingsEditor.putBoolean(Constants.IsConnectedSetting, false);
  	      settingsEditor.commit();
		  
		  ResetPlayingRecording();
		  DeleteAllRecordingsFromPartner();
		  DeleteAllOwnRecordings();
		  
		  new CallReportTask(this, getApplicationContext()).execute(Username);
	}
	
    /**
     * Clears both session flags and all recordings, then logs out. The activity closes only when
     * onLogoutCompleted runs.
     */
    private void Exit()
    {		
        setTitle(getString(R.string.status_line_good_bye));
	    
		settingsEditor.putBoolean(Constants.IsSearchingSetting, false);
		settingsEditor.putBoolean(Constants.IsConnectedSetting, false);
		settingsEditor.putBoolean(Constants.IsSearchingSetting, false);
		settingsEditor.commit();
	    
	    DeleteAllRecordingsFromPartner();
	    DeleteAllOwnRecordings(); 
	    	    
	    Logout();
    }
    
    private void DisablePlayButton()
    {
  	    buttonPlay.setEnabled(false);
	    buttonPlay.setBackgroundDrawable(ConvertToGrayscale(R.drawable.play));
    }
       
    /**
     * Spins counterclockwise one full turn every 1200 ms, forever, around the button centre (pivot
     * type 1 is relative to the view, 0.5 is its midpoint). It keeps spinning until UpdateUI
     * clears the record button's animation.
     */
    private void RotateRecordButton()
    {    	
		final float ROTATE_TO = -360; 
	    RotateAnimation r = new RotateAnimation(0, ROTATE_TO, 1, 0.5F, 1, 0.5F); 
        r.setDuration(1200);
        r.setRepeatCount(Animation.INFINITE);
        buttonRecord.startAnimation(r);
    }
	
	/**
	 * Used while recording or playing. AllowScreenTurningOff clears the flag again in
	 * stopRecordingAudio, FinishPlaying and onPause.
	 */
	private void PreventScreenFromTurningOff()
	{		
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
	private void AllowScreenTurningOff()
	{
		this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * The local reset runs before the server request, so recordings and flags are already cleared
	 * if onNextCompleted later reports an error.
	 */
	private void Next()
	{				
		NextUpdateUI();		
		new CallNextTask(this, getApplicationContext()).execute(Username);
	}	
	
	/**
	 * Order matters here. Player and recorder are released before their files are deleted, and the
	 * searching flag is committed before UpdateUI reads it, so the searching view is shown.
	 */
	private void NextUpdateUI()
	{		
		ResetPlayingRecording();
		DeleteAllRecordingsFromPartner();
		DeleteAllOwnRecordings();
		
		settingsEditor.putBoolean(Constants.IsSearchingSetting, true);
		settingsEditor.putBoolean(Constants.IsConnectedSetting, false);
		settingsEditor.commit();		
		
	    RotateNextButton();	    
	    UpdateUI();
	}
	
	/**
	 * -3600 degrees over 3000 ms is ten counterclockwise turns, played once.
	 */
	private void RotateNextButton()
	{
		final float ROTATE_TO = -3600; 
	    RotateAnimation r = new RotateAnimation(0, ROTATE_TO, 1, 0.5F, 1, 0.5F); 
        r.setDuration(3000);
        r.setRepeatCount(0);
        buttonNext.startAnimation(r);	
	}
	
    /**
     * mp is the player from the play toggle, from a file that could not be opened or prepared, or
     * from the completion listener. It is released here, but the field keeps its reference until
     * ResetPlayingRecording.
     */
    private void FinishPlaying(MediaPlayer mp)
    {
    	isPlaying = false;
    	
    	if (mp != null)
    	{
    	    mp.release();
    	}
        
   	    // The head is the file play started with, unless the list was rebuilt in between. UpdateUI
   	    // below rescans the folder, so the deleted file drops out and the count on Play goes down
   	    // by one.
   	    if (RecordingFromPartner.size() > 0)
	    {
	        File fileToRemove = RecordingFromPartner.getFirst();
	        fileToRemove.delete();
	    }
        
        AllowScreenTurningOff();
	    UpdateUI();
    }
    
	/**
	 * Removes any grayscale filter that ConvertToGrayscale set on this drawable earlier.
	 */
	private Drawable GetOriginalDrawable(int resourceID)
	{
		Drawable d = getResources().getDrawable(resourceID);
		d.setColorFilter(null);
		
		return d;
	}
	
    /**
     * Deletes only the files directly inside partnerrec. The folder itself stays, and nothing
     * happens when it does not exist.
     */
    private void DeleteAllRecordingsFromPartner()
    {
        File directoryPartnerRec = new File(getFilesDir().toString() + "/partnerrec");
        if (directoryPartnerRec.isDirectory())
        {
            String[] children = directoryPartnerRec.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(directoryPartnerRec, children[i]).delete();
            }            
        }    	
    }
    
    /**
     * Same as DeleteAllRecordingsFromPartner but for ownrec, where startRecordingAudio writes its
     * files.
     */
    private void DeleteAllOwnRecordings()
    {
    	File directoryOwnRec = new File(getFilesDir().toString() + "/ownrec");
        if (directoryOwnRec.isDirectory())
        {
            String[] children = directoryOwnRec.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(directoryOwnRec, children[i]).delete();
            }            
        } 
    }
    
    /**
     * Marks the activity hidden, stops poll updates, lets the screen sleep and drops any playback
     * or recording. An unsent own recording is deleted too, so leaving the screen mid-recording
     * discards it.
     */
    @Override
    public void onPause()
    {
    	super.onPause();    	

        settingsEditor.putBoolean(Constants.ActivityVisible, false);
        settingsEditor.commit();
        
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(PollActionReceiver);	
    	
    	AllowScreenTurningOff();
    	ResetPlayingRecording();   	
        DeleteAllOwnRecordings();
    }
    
    /**
     * Releases the player and recorder when present and clears both flags. Because the fields end
     * up null, a later stopRecordingAudio leaves the recorder alone.
     */
    private void ResetPlayingRecording()
    {
    	if (MediaPlayer != null)
        {
    	    MediaPlayer.release();
    	    MediaPlayer = null;
        }
        isPlaying = false;
        
        if (mediaRecorder != null)
        {
        	mediaRecorder.release();
        	mediaRecorder = null;
        }
        
        isRecording = false; 	
    }    


    @Override
    public void onResume()
    {    	
    	super.onResume();
        // Own recordings are cleared again on return, and settings are reloaded so values written
        // while paused are read.
        DeleteAllOwnRecordings();
            
        InitSettings();

        if (NotificationManager == null)
        {
            NotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }                
        // Notifications are cancelled because the user is now looking at the screen;
        // NotificationActive is reset to match.
        NotificationManager.cancelAll();

        settingsEditor.putBoolean(Constants.ActivityVisible, true);
        settingsEditor.putBoolean(Constants.NotificationActive, false);
        settingsEditor.commit();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calletra.voiceroulette.pollAction");

        PollActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Refreshes are skipped while recording or playing, since UpdateUI rebuilds the
                // partner list and resets the buttons in the middle of the action.
                if (!isRecording && !isPlaying)
                {
                    UpdateUI();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(PollActionReceiver, intentFilter);
        
        // One refresh right away, so the screen shows any state changed while it was away.
        UpdateUI();
    }
    
    private void UpdateUI()
    {           
    	// Searching takes precedence over connected: if both flags are true, the searching view is
    	// shown. If neither is set, the disconnected view is shown.
    	boolean isConnected = settings.getBoolean(Constants.IsConnectedSetting, false);     
        boolean isSearching = settings.getBoolean(Constants.IsSearchingSetting, false);
       
        // Stops the spin started by sendRecording, so any refresh ends the send animation.
        buttonRecord.clearAnimation();
        
        if (isSearching)
        {
        	UpdateUIUserIsSearching();
        }
        else if (isConnected)
        {
        	UpdateUIUserIsConnected();
        }
        else
        {
        	UpdateUIUserIsDisconnected();
        }       
        
        // The list must be rebuilt before UpdatePlayButtonState, which depends on its size.
        UpdateRecordingsFromPartner();
        UpdatePlayButtonState();
        
        // Each Handle call clears its flag once it acts, so each dialog appears once each time its
        // flag is set.
        HandleUserWasConnected();
        HandleUserWasDisconnected();
        HandleUserWasReported();
    }
    
    private void UpdateUIUserIsDisconnected()
    {
        setTitle(getString(R.string.status_line_not_connected_to_partner));
       
        buttonReport.setEnabled(false);
        buttonReport.setBackgroundDrawable(ConvertToGrayscale(R.drawable.report));
        buttonRecord.setEnabled(false);    
        buttonRecord.setBackgroundDrawable(ConvertToGrayscale(R.drawable.recordmicrophone));
    }

    private void UpdateUIUserIsConnected()
    {
        setTitle(getString(R.string.status_line_connected_to_partner));
       
        buttonReport.setEnabled(true);
        buttonReport.setBackgroundDrawable(GetOriginalDrawable(R.drawable.report));
        buttonRecord.setEnabled(true);
        buttonRecord.setBackgroundDrawable(GetOriginalDrawable(R.drawable.recordmicrophone));
    }
    
    /**
     * Shows the reported dialog and clears WasReportedSetting. The flag is committed before the
     * dialog is built.
     */
    private void HandleUserWasReported()
    {
        boolean wasReported = settings.getBoolean(Constants.WasReportedSetting, false);
    	
        if (wasReported)
        {
            settingsEditor.putBoolean(Constants.WasReportedSetting, false);
            settingsEditor.commit();        	
        	
        	ShowDialog(
        		getString(R.string.reported_dialog_title),
        		getString(R.string.reported_dialog_text)
			);
        }    	
    }
    
    /**
     * Same greyed-out buttons as the disconnected view; only the title differs.
     */
    private void UpdateUIUserIsSearching()
    {
        setTitle(getString(R.string.status_line_not_looking_for_chat_partner));
       
        buttonReport.setEnabled(false);
        buttonReport.setBackgroundDrawable(ConvertToGrayscale(R.drawable.report));
        buttonRecord.setEnabled(false);    
        buttonRecord.setBackgroundDrawable(ConvertToGrayscale(R.drawable.recordmicrophone));
    }
    
    /**
     * Shows the connected dialog once and then clears WasConnectedSetting.
     */
    private void HandleUserWasConnected()
    {
        boolean wasConnected = settings.getBoolean(Constants.WasConnectedSetting, false);
        if (wasConnected)
        {
        	ShowConnectedDialog();
            settingsEditor.putBoolean(Constants.WasConnectedSetting, false);
            settingsEditor.commit();
        }    	
    }  

    private void ShowConnectedDialog()
    {
  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	  	builder.setTitle(getString(R.string.dialog_connected_to_partner_titled))
  	  	       .setMessage(getString(R.string.dialog_connected_to_partner_text))
  			   .setCancelable(false)
  			   .setNegativeButton(getString(R.string.dialog_connected_to_partner_okay_button), new DialogInterface.OnClickListener() {
  				   public void onClick(DialogInterface dialog, int id) {
  					   dialog.cancel();
  				   }
  			   });
  		 AlertDialog alert = builder.create();
  		 alert.show();  	
    }	
    
    /**
     * Shows the disconnected dialog once and then clears WasDisconnectedSetting. Choosing yes in
     * that dialog starts a new search.
     */
    private void HandleUserWasDisconnected()
    {
        boolean wasDisconnected = settings.getBoolean(Constants.WasDisconnectedSetting, false);
        if (wasDisconnected) {
        	
        	ShowDisconnectedDialog();
        	
            settingsEditor.putBoolean(Constants.WasDisconnectedSetting, false);
            settingsEditor.commit();    	
        }    	
    }

    /**
     * listFiles returns null when the folder is missing, and then the list stays empty.
     * Arrays.sort orders File objects by comparing their path names as text.
     */
    private void UpdateRecordingsFromPartner()
    {
        RecordingFromPartner.clear();
        File filesDirectory = new File(this.getFilesDir().toString() + "/partnerrec");
    	
        File[] files = filesDirectory.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file: files) {
                RecordingFromPartner.add(file);
            }
        }                
    }
       
    /**
     * For example, three files give an enabled Play labelled " (3)", and zero files give a
     * disabled, greyed Play with no label. The first-run hint is offered only in the non-empty
     * case.
     */
    private void UpdatePlayButtonState()
    {
        if (RecordingFromPartner.size() > 0) {
            buttonPlay.setEnabled(true);
            buttonPlay.setBackgroundDrawable(GetOriginalDrawable(R.drawable.play));
            buttonPlay.setText(" (" + RecordingFromPartner.size() + ")");

            ShowWelcomeMessageIncomingMessageOnFirstRun();
        }
        else
        {
            buttonPlay.setEnabled(false);
            buttonPlay.setBackgroundDrawable(ConvertToGrayscale(R.drawable.play));
            buttonPlay.setText("");
        }
    }    
   
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Settings were loaded in onCreate, so Login can read USERNAME here.
		Login();		
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		Login();
	}    
    
    private void Logout()
    {
	    new CallLogoutTask(this, getApplicationContext()).execute(Username);
    }
	
	/**
	 * Must run before any read or write of settings. onCreate, onResume and onRegisterCompleted
	 * call it so the editor matches the current preferences.
	 */
	private void InitSettings()
	{
	    settings = PreferenceManager.getDefaultSharedPreferences(this);
		settingsEditor = settings.edit();
	}

	/**
	 * If the sentinel is unchanged, no name was ever stored and the device registers; otherwise it
	 * logs in, and the task answers through onLoginCompleted.
	 */
	private void Login()
	{
	    Username = settings.getString(Constants.UsernameSetting, Constants.UsernameUnregistered);
	    
    	if (Username.equals(Constants.UsernameUnregistered))
    	{
    		Register();
    	}
    	else
    	{
    		new CallLoginTask(this, getApplicationContext()).execute(Username);
    	}
	}
	
	/**
	 * Next stays disabled until onRegisterCompleted reports success.
	 */
	private void Register()
	{	    
	    setTitle(getString(R.string.status_line_registering_please_wait));
	    
	    buttonNext.setEnabled(false);
	    buttonNext.setBackgroundDrawable(ConvertToGrayscale(R.drawable.next));

		String deviceId = GetDeviceID();
		
		new CallRegisterTask(this, getApplicationContext()).execute(deviceId);
	}
    
	/**
	 * Uses the SIM serial number and falls back to a random UUID when that is null or empty. A
	 * fallback value is different on every call, and whatever value is chosen is also stored under
	 * DeviceID.
	 */
	private String GetDeviceID()
	{
	    TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	    String result = manager.getSimSerialNumber();
	    if (result == null || result.isEmpty()) {
	    	result = UUID.randomUUID().toString();
	    }
	    settingsEditor.putString(Constants.DeviceID, result);
	    settingsEditor.commit();
	    return result;
	}	
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
 
	/**
	 * Any result other than OK shows an error dialog. UpdateUI runs in both cases, which stops the
	 * send spin and re-enables record if the user is still connected.
	 */
	@Override
	public void onRecordingCompleted(String result) {

		if (!result.equals(Constants.RESULT_CODE_OK))
		{
			ShowDialog(
				getString(R.string.recording_completed_dialog_title),
				getString(R.string.recording_completed_dialog_text)
			);
		}		
	    
		UpdateUI();
	}	

	/**
	 * Only success moves the screen into the searching state via NextUpdateUI. Report had already
	 * set the flags and deleted the files, so after a failure they stay that way.
	 */
	@Override
	public void onReportCompleted(String result) {

	    if (!result.equals(Constants.RESULT_CODE_OK))
	    {
	        ShowDialog(
	            getString(R.string.report_completed_dialog_error_title),
	            getString(R.string.report_completed_dialog_error_text)
	        );
	    }
	    else
	    {
	        ShowDialog(
	            getString(R.string.report_completed_dialog_title),
	            getString(R.string.report_completed_dialog_text)
	        );

	        NextUpdateUI();
	    }
	}	
    
    /**
     * The counter is incremented and committed before recording starts, so each recording gets a
     * new name even if this one fails. With nothing stored, the default 1 becomes 2 and the file
     * is 2.rec; a stored 5 gives 6.rec.
     */
    public void startRecordingAudio(View target) throws IOException {    	  

		settings = PreferenceManager.getDefaultSharedPreferences(this);		
    	int fileNumber = settings.getInt(Constants.FileNumberOwnRecsSetting, 1);

    	fileNumber++;
    	settingsEditor.putInt(Constants.FileNumberOwnRecsSetting, fileNumber);
    	settingsEditor.commit();
		
        String fileName = "/" + fileNumber + ".rec";   
        
        File dir = new File(getFilesDir().toString() + "/ownrec");
        // Creates ownrec on first use; if it already exists the call changes nothing.
        dir.mkdir();
        
        File audiofile = new File(dir, fileName);           

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 3GPP container with AMR wideband audio, capped at MaxRecordingDuration (60 seconds).
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        mediaRecorder.setOutputFile(audiofile.getAbsolutePath());
        mediaRecorder.setMaxDuration(Constants.MaxRecordingDuration);
        
        mediaRecorder.setOnInfoListener(new OnInfoListener()
        {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {				
				// At the cap the recorder is stopped and the user is asked whether to send.
				// Nothing is sent unless they pick send in that dialog.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
				{
			        stopRecordingAudio();
			        isRecording = false;
			        buttonRecord.setBackgroundDrawable(GetOriginalDrawable(R.drawable.recordmicrophone));			        			        				
			        ShowRecordingTimeoutDialog();
				}				
			}       	
        });
        // prepare must come after all the set calls and before start.
        mediaRecorder.prepare();
        mediaRecorder.start();
    }	
	
	/**
	 * Resets the title to the connected line and touches the recorder only when one exists. The
	 * written file stays in ownrec for sendRecording to send.
	 */
	private void stopRecordingAudio() {

    	if (RecordingFromPartner != null)
	    {
    	    setTitle(getString(R.string.status_line_connected_to_partner));
	    }
	    
	    if(mediaRecorder != null)
	    {
	        mediaRecorder.stop();
	        mediaRecorder.release();
	        mediaRecorder = null;
	    }
	    
	    AllowScreenTurningOff();
	}
	
	/**
	 * Record stays disabled and spinning with the send icon until a later UpdateUI, usually from
	 * onRecordingCompleted, clears the animation and restores the button.
	 */
	private void sendRecording()
	{
	    buttonRecord.setEnabled(false);
	    buttonRecord.setBackgroundDrawable(GetOriginalDrawable(R.drawable.sendrecording));	
	    RotateRecordButton();
	    
	    CallSendRecordingTask = new CallSendRecordingTask(this, this);
	    CallSendRecordingTask.execute(Username);
	}
	
	@Override
    public void onRegisterCompleted(String result, String username)
    {
        // On success Next is enabled again and settings are reloaded before the new name is
        // stored. The name is then kept in the field and used right away to log in.
        if (result.equals(Constants.RESULT_CODE_OK))
        {
        	setTitle(getString(R.string.status_line_not_connected_to_partner));
        	
        	buttonNext.setEnabled(true);
        	buttonNext.setBackgroundDrawable(GetOriginalDrawable(R.drawable.next));
        	
        	InitSettings();
        	
        	settingsEditor.putString(Constants.UsernameSetting, username);
            settingsEditor.commit();
            Username = username;	
            
            new CallLoginTask(this, this).execute(Username);       	
        }
        else if (result.equals(Constants.ERROR_BANNED))
        {
        	ShowBannedDialog();
        }
        else
        {
            // Covers every code other than OK and banned; it is logged and shown to the user.
            Log.e(null, "Unable to register. Code: " + result);
                                        
        	ShowDialog(	
        			getString(R.string.register_error_dialog_title),
        			getString(R.string.register_error_dialog_text)
        	);
        }
    }   
    
    @Override 
    public void onLoginCompleted(String result)
    {

        // ERROR_USER_NOT_FOUND sends the device back through registration. OK and the two "already"
        // codes count as success and may show the first-run welcome; anything else is logged and
        // shown as a login error.
        if (result.equals(Constants.ERROR_USER_NOT_FOUND))
        {
            Register();
        }
        else if (result.equals(Constants.ERROR_BANNED))
        {
        	ShowBannedDialog();
        }
        else if (
        	!result.equals(Constants.RESULT_CODE_OK) &&
        	!result.equals(Constants.ERROR_ALREADY_LOOKING_FOR_PARTNER) &&
        	!result.equals(Constants.ERROR_ALREADY_LOGGED_IN)
    	)
        {
            Log.e(null, "Error on login: " + result);

            ShowLoginErrorDialog();
        }
        else
        {
            ShowWelcomeMessageLoginOnFirstRun();
        }

    }

    /**
     * The default is true, so the dialog shows once per install. The flag is committed as false
     * before the dialog is shown.
     */
    private void ShowWelcomeMessageLoginOnFirstRun() {
        boolean isFirstRun = settings.getBoolean(Constants.FirstRunShowPostLoginMessage, true);

        if(isFirstRun){
            settingsEditor.putBoolean(Constants.FirstRunShowPostLoginMessage, false);
            settingsEditor.commit();

            ShowDialog(
                getString(R.string.welcome_dialog_title),
                getString(R.string.welcome_dialog_text)
            );
        }
    }

    /**
     * Shared helper for one-button information dialogs. They are not cancelable, so the close
     * button is the only way out.
     */
    private void ShowDialog(String title, String message)
    {
  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);        	
  	  	builder.setTitle(title)
  	  	       .setMessage(message)
  			   .setCancelable(false)
  			   .setNegativeButton(getString(R.string.dialog_close_button), new DialogInterface.OnClickListener() {
  				   public void onClick(DialogInterface dialog, int id) {
  					   dialog.cancel();
  				   }
  			   });
  	  	
  	    AlertDialog alert = builder.create();
  	    alert.show();
    }
    
    private void ShowLoginErrorDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);        	
    	builder.setTitle(getString(R.string.login_error_dialog_title))
    	       .setMessage(getString(R.string.login_error_dialog_text))
    	       .setCancelable(false)
    	       .setNegativeButton(getString(R.string.login_error_dialog_close_button), new DialogInterface.OnClickListener() {
    		                   public void onClick(DialogInterface dialog, int id) {
    		                        dialog.cancel();
    		                   }
    		          });
    		
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Closing this dialog also finishes the activity, so a banned user cannot go on using the
     * screen.
     */
    private void ShowBannedDialog()
    {
  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);        	
  	  	builder.setTitle(getString(R.string.banned_dialog_title))
  	  	       .setMessage(getString(R.string.banned_dialog_text))
  			   .setCancelable(false)
  			   .setNegativeButton(getString(R.string.banned_dialog_close_button), new DialogInterface.OnClickListener() {
  				   public void onClick(DialogInterface dialog, int id) {
  					   dialog.cancel();
  					   finish();
  				   }
  			   });
  	  	
  	    AlertDialog alert = builder.create();
  	    alert.show();  	
    }    
    
    /**
     * Yes starts a new search through Next, and any exception from it is printed so the dialog
     * still closes. No just closes the dialog.
     */
    private void ShowDisconnectedDialog()
    {
  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	  	builder.setTitle(getString(R.string.disconnected_dialog_title))
  	  	       .setMessage(getString(R.string.disconnected_dialog_text))
  			   .setCancelable(false)
  			   .setNegativeButton(getString(R.string.disconnected_dialog_button_no), new DialogInterface.OnClickListener() {
  				   public void onClick(DialogInterface dialog, int id) {
  					   dialog.cancel();
  				   }		   
  			   });
  	    builder.setPositiveButton(getString(R.string.disconnected_dialog_button_yes), new DialogInterface.OnClickListener() {
 				   public void onClick(DialogInterface dialog, int id) {
 					   
 					   try {        
 						   Next();
 					   } catch (Exception e) {
 						   e.printStackTrace();
 					   }
 					   dialog.cancel();
 				   }		   
 			   });	     
  		 AlertDialog alert = builder.create();
  		 alert.show(); 	
    }  	
    
    private void ShowRecordingTimeoutDialog()
    {
    	// 60 seconds matches MaxRecordingDuration and is formatted into the message text.
    	int secondPlural = 60;
    	
  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	  	builder.setTitle(getString(R.string.timeout_dialog_title))
  	  	       .setMessage(String.format(getString(R.string.timeout_dialog_text), secondPlural))
  			   .setCancelable(false)
  			   .setNegativeButton(getString(R.string.record_timeout_dialog_cancel_button), new DialogInterface.OnClickListener() {
  				   public void onClick(DialogInterface dialog, int id) {
  					   dialog.cancel();
  				   }		   
  			   });
  	    // Send passes the recording already written to sendRecording. Cancel leaves it unsent in
  	    // ownrec until the next cleanup deletes it.
  	    builder.setPositiveButton(getString(R.string.record_timeout_dialog_send_button), new DialogInterface.OnClickListener() {
 				   public void onClick(DialogInterface dialog, int id) {
 					   sendRecording();
 					   dialog.cancel();
 				   }		   
 			   });
  		 AlertDialog alert = builder.create();
  		 alert.show(); 	
    }    

	@Override
	public void onNextCompleted(String result) {
        // Each error gets its own dialog: already searching, banned (which also closes the
        // activity), or a general failure. Only OK leads to the first-run hint.
        if (!result.equals(Constants.RESULT_CODE_OK))
        {
        	if (result.equals(Constants.ERROR_ALREADY_LOOKING_FOR_PARTNER))
        	{
    			ShowDialog(
    				getString(R.string.already_looking_for_chat_partner_dialog_title),
    				getString(R.string.already_looking_for_chat_partner_dialog_text)
    			);        		
        	}
        	else if (result.equals(Constants.ERROR_BANNED))
        	{
        	    ShowBannedDialog();
        	}        	
        	else
        	{
        		ShowDialog(
        			getString(R.string.looking_for_chat_partner_failed_dialog_title),
        			getString(R.string.looking_for_chat_partner_failed_dialog_text)
				);
        	}
        } else {
            ShowWelcomeMessageSearchingPartnerOnFirstRun();
        }
	}

	/**
	 * Same first-run pattern as ShowWelcomeMessageLoginOnFirstRun, with its own flag.
	 */
	private void ShowWelcomeMessageSearchingPartnerOnFirstRun() {
		boolean isFirstRun = settings.getBoolean(Constants.FirstRunShowPostNextMessage, true);

		if(isFirstRun){
			settingsEditor.putBoolean(Constants.FirstRunShowPostNextMessage, false);
			settingsEditor.commit();

			ShowDialog(
					getString(R.string.welcome_message_searching_partner_title),
					getString(R.string.welcome_message_searching_partner_text)
			);
		}
	}

	/**
	 * Called from UpdatePlayButtonState the first time any partner recording is waiting; the flag
	 * keeps it from showing again.
	 */
	private void ShowWelcomeMessageIncomingMessageOnFirstRun() {
		boolean isFirstRun = settings.getBoolean(Constants.FirstRunShowPostIncomingMessage, true);

		if(isFirstRun){
			settingsEditor.putBoolean(Constants.FirstRunShowPostIncomingMessage, false);
			settingsEditor.commit();

			ShowDialog(
					getString(R.string.welcome_message_first_message_dialog_title),
					getString(R.string.welcome_message_first_message_dialog_text)
			);
		}
	}


	@Override
	public void onLogoutCompleted(String result) {
        // The activity finishes whatever the result; failures are only logged.
        if (!result.equals(Constants.RESULT_CODE_OK))
        {
            Log.e(null, "Error on exit: " + result);                	
        }   	    
	    finish();
	}
	
    /**
     * A saturation of 0 turns every colour grey and leaves alpha as it is. GetOriginalDrawable
     * removes this filter by setting null.
     */
    protected Drawable ConvertToGrayscale(int resourceId)
    {
    	Drawable d = getResources().getDrawable(resourceId);
    			
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		d.setColorFilter(filter);		
		
		return d;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logout asks for confirmation before Exit, and feedback opens its own activity. The
		// method returns true for every item, including ones not listed here.
		switch (item.getItemId())
		{
			case R.id.action_logout:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.logout_option_dialog_title))
						.setMessage(getString(R.string.logout_option_dialog_text))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.logout_option_dialog_ok), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
								Exit();
						   		dialog.cancel();
							}
						})
						.setNegativeButton(getString(R.string.logout_option_dialog_cancel), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.cancel();
						   	}
					   });

				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.action_feedback:
				showFeedbackActivity();
				break;
		}
		return true;
	}

	private void showFeedbackActivity() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	@SuppressLint("NewApi")
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Inflates fragment_main without attaching it (the false argument) and leaves attachment
		 * to the container.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}
}
