/*
 * Holds app-wide settings, preference keys and server result codes shared by the tasks, the logger
 * and the GCM listener.
 */
package com.calletra.voiceroulette;

public interface Constants {
	
	String ServerAddress="https://rpc.service.example/vrapi/jsonrpc/";
	String PackageSource="Playstore";
	/**
	 * Passed to the JSON-RPC client's setConnectionTimeout; SoTimeout below goes to setSoTimeout.
	 */
	int ConnectionTimeout=10000;
	int SoTimeout=0;
	String ExceptionsFile = "exceptions.txt";
	String DeviceID="DeviceID";
	String UsernameUnregistered="-unregistered";
	String UsernameSetting="USERNAME";
	String DeviceIdNotSetYet="Device ID not set yet";
	String NotificationActive="NotificationActive";
	String ActivityVisible="ActivityVisible";
	String GCM_ProjectId="HERE YOUR PROJECT ID";
	String GCM_Scope="GCM";
	/**
	 * Returned by each task whose call throws; JSONObjectHelper uses "-2" instead for a response
	 * without a code.
	 */
	String ERROR_GENERIC_ERROR="-1";
	String ERROR_ALREADY_LOGGED_IN="2552";
	String ERROR_USER_NOT_FOUND="2545";
	String ERROR_ALREADY_LOOKING_FOR_PARTNER="2553";
	String ERROR_BANNED="2999";
	/**
	 * IsServerError in MyGcmListenerService checks this same value as the number 1000.
	 */
	String RESULT_CODE_OK="1000";
	/**
	 * Turns on the JSON-RPC client's debug mode.
	 */
	boolean DEBUG=true;
	/**
	 * When true, CallJsonRpcTask and CallSendRecordingTask append failures to ExceptionsFile.
	 */
	boolean EnableExceptionLogging=true;	
	
	/**
	 * Keys for chat state kept in default preferences; the GCM listener writes the connection
	 * flags and the partner file counter.
	 */
	String IsSearchingSetting="IsSearchingSetting";
	String IsConnectedSetting="IsConnectedSetting";
	String FileNumberOwnRecsSetting="FileNumberOwnRecsSetting";
	String FileNumberPartnerRecsSetting="FileNumberPartnerRecsSetting";
	String WasConnectedSetting="WasConnectedSetting";
	String WasDisconnectedSetting="WasDisconnectedSetting";
	String WasReportedSetting="WasReportedSetting";
	
	String FirstRunShowPostLoginMessage="FirstRunShowPostLoginMessage";
	String FirstRunShowPostNextMessage="FirstRunShowPostNextMessage";
	String FirstRunShowPostIncomingMessage="FirstRunShowPostIncomingMessage";
	String FirstRunShowPostPartnerFoundMessage="FirstRunShowPostPartnerFoundMessage";
	
	int MaxRecordingDuration=60000;
}
