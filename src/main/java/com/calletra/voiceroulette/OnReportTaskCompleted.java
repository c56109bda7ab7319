/*
 * Single-method callback interface; implementers get the result as one string.
 */
package com.calletra.voiceroulette;

public interface OnReportTaskCompleted {
    void onReportCompleted(String result);
}
