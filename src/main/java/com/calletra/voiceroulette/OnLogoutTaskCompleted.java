/*
 * Callback interface with one method, which receives a result string on invocation.
 */
package com.calletra.voiceroulette;

public interface OnLogoutTaskCompleted {
    void onLogoutCompleted(String result);
}
