/*
 * Declares two environment values, DEV and PROD, with no behavior attached.
 */
package com.dalnorex.clicktalesdk.environment;

public enum Environment {
    DEV,
    PROD
}
