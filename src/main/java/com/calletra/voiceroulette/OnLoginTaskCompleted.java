/*
 * One-method callback interface that passes a single result string to its implementer.
 */
package com.calletra.voiceroulette;

public interface OnLoginTaskCompleted {
    void onLoginCompleted(String result);
}
