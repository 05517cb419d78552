/*
 * Lets a component be stopped; SessionManager's stop ends the current session.
 */
package com.dalnorex.clicktalesdk.session;

public interface Stoppable {
    void stop();
}
