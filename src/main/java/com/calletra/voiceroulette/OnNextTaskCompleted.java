/*
 * Single-method callback interface that delivers one result string to the implementer.
 */
package com.calletra.voiceroulette;

public interface OnNextTaskCompleted {
    void onNextCompleted(String result);
}
