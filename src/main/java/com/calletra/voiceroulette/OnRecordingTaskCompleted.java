/*
 * Callback interface declaring one method that takes a single result string.
 */
package com.calletra.voiceroulette;

public interface OnRecordingTaskCompleted {
    void onRecordingCompleted(String result);
}
