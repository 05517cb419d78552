package com.dalnorex.clicktalesdk.session;

import com.dalnorex.clicktalesdk.capture.ImageQuality;
import com.dalnorex.clicktalesdk.environment.Environment;

/**
 * Holds the default values for the various configurations
 */
public class Defaults {

    /**
     * Not final, so this default can be replaced at run time, unlike the default quality below.
     */
    public static Environment environment = Environment.PROD;
    public static final ImageQuality defaultQuality = ImageQuality.LOW;

    public Defaults() {
    }
}
