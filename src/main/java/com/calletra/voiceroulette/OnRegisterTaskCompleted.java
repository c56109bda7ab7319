/*
 * One-method callback interface that passes two strings, a result and a message.
 */
package com.calletra.voiceroulette;

public interface OnRegisterTaskCompleted {
    void onRegisterCompleted(String result, String message);
}
