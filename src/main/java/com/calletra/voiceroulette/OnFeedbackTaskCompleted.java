/*
 * Single-method callback interface whose implementer is handed one result string.
 */
package com.calletra.voiceroulette;

public interface OnFeedbackTaskCompleted {
    void onFeedbackCompleted(String result);
}
