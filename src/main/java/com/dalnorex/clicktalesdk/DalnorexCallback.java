/*
 * Receives the new session id and its dashboard URL when a session starts.
 */
package com.dalnorex.clicktalesdk;

public interface DalnorexCallback {

    void onSessionIDCreated(String sessionID);
    void onSessionURLCreated(String URL);
}
