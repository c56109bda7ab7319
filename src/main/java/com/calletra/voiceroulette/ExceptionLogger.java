/*
 * Appends a readable report of an exception to a file in the app's private storage. The report
 * holds the user name and device ID from preferences, the platform version, country, language,
 * calling function, a timestamp and the stack trace. CallLoginTask later reads this file, sends it
 * with the login and deletes it.
 */
package com.calletra.voiceroulette;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExceptionLogger {
	
	public void LogException(Context context, Exception ex, String functionName){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The defaults cover a device that has not registered yet, so logging works before
		// registration.
		String un=settings.getString(Constants.UsernameSetting, Constants.UsernameUnregistered);
		String deviceId=settings.getString(Constants.DeviceID, Constants.DeviceIdNotSetYet);
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date now=new Date();
		String tst=s.format(now);
		File FilesPath=new File(context.getFilesDir().toString());
		File ExcpFile=new File(FilesPath, Constants.ExceptionsFile);

		try {
			String strc=GetStackTrace(ex);
			// Opened in append mode so reports pile up until a login consumes them;
			// try-with-resources closes the writer even if a write fails.
			try (FileWriter w = new FileWriter(ExcpFile, true)) {
				w.append("User name (ID): "+ un + "\n");
				w.append("Device ID: "+ deviceId + "\n");
				w.append("Android version: "+ Build.VERSION.RELEASE + "("+Build.VERSION.SDK_INT+") - "+Build.VERSION.CODENAME+"\n");
				w.append("Country: "+ context.getResources().getConfiguration().locale.getCountry() + "\n");
				w.append("Language: "+ Locale.getDefault().getDisplayName() + "\n");
				w.append("Function name: "+ functionName + ":\n");
				w.append("Time stamp: "+ tst +"\n");
				w.append(strc);
			}
			
		} catch (IOException e) {
			// A failure to write the log is only printed and never passed on, so logging cannot
			// raise a second error in the caller.
			e.printStackTrace();
		}
	}
	
	private String GetStackTrace(Exception ex){
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
		
}
