/*
 * Builds a settings object from ID/value pairs. fromParams starts from a blank instance and parses
 * each item's string into the field its ID selects. Getters expose the results, and the two
 * timeout getters substitute defaults for zero.
 */
package com.dalnorex.clicktalesdk.model;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.core.SdkPreferences;

/**
 * Holds settings parsed from an array of ID/value parameters.
 */
public class SdkStatus {

	private int captureMode;
	private boolean suspended;
	private int quality;
	private boolean enabled;
	private int fps;
	private int uploadChunk;
	private int maxFileAgeHours;
	private int sessionTimeoutMinutes;
	private int pauseTimeoutMs;
	private boolean sampled;
	private float minPanDistance;
	private float threshold;
	private int maxItems;
	private boolean fullCapture;

	/**
	 * Items are handled in array order, so a repeated ID keeps its last value. Unlisted IDs are
	 * skipped, and absent ones leave 0 or false. A null array, a null Value or an unparsable
	 * number throws, and no status is returned.
	 */
	public static SdkStatus fromParams(ApiModels.ConfigItem[] params) {
		SdkStatus status = new SdkStatus();
		int p;
		for (p = 0; p < params.length; p++) {
			switch (params[p].ID) {
			case 1:
				status.enabled = parseBoolean(params[p].Value);
				break;

			case 3:
				status.captureMode = Integer.parseInt(params[p].Value);
				break;

			case 4:
				status.quality = Integer.parseInt(params[p].Value);
				break;

			case 5:
				status.suspended = parseBoolean(params[p].Value);
				break;

			case 9:
				// Assigned first because the preference write reads it back through getFps; the
				// preference keeps this value even if a later item throws.
				status.fps = Integer.parseInt(params[p].Value);
				// This is a side effect during parsing: whenever ID 9 is present, DalnorexCore and
				// SdkPreferences are called.
				SdkPreferences.getInstance(DalnorexCore.getInstance().getContext()).setFps(status.getFps());
				break;

			case 10:
				status.uploadChunk = Integer.parseInt(params[p].Value);
				break;

			case 12:
				status.maxFileAgeHours = Integer.parseInt(params[p].Value);
				break;

			case 13:
				status.sessionTimeoutMinutes = Integer.parseInt(params[p].Value);
				break;

			case 14:
				status.pauseTimeoutMs = Integer.parseInt(params[p].Value);
				break;

			case 15:
				// Only the integer 1 counts as true; text such as "true" throws
				// NumberFormatException here, unlike IDs 1 and 5.
				status.sampled = Integer.parseInt(params[p].Value) == 1;
				break;

			case 16:
				status.minPanDistance = Float.parseFloat(params[p].Value);
				break;

			case 17:
				status.threshold = Float.parseFloat(params[p].Value);
				break;

			case 18:
				status.maxItems = Integer.parseInt(params[p].Value);
				break;

			case 19:
				status.fullCapture = Integer.parseInt(params[p].Value) == 1;
				break;
			}
		}

		return status;
	}

	/**
	 * The match ignores case, so "TRUE" gives true but "1" or "yes" give false.
	 */
	private static boolean parseBoolean(String s) {
		return s.equalsIgnoreCase("true");
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getCaptureMode() {
		return captureMode;
	}

	public int getQuality() {
		return quality;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public int getFps() {
		return fps;
	}

	public int getMaxFileAgeHours() {
		return maxFileAgeHours;
	}
	
	/**
	 * Zero falls back to 1800000 ms. Otherwise the result is minutes times 60000, e.g. 20 gives
	 * 1200000, and above 35791 minutes the int product wraps.
	 */
	public int getSessionTimeoutMillis() {
        if (sessionTimeoutMinutes == 0) {
            return 1800000;
        }
        else {
            return sessionTimeoutMinutes * 60000;
        }
	}
	
	 /**
	  * The value is already in milliseconds, so only zero is replaced, by 15000.
	  */
	 public int getPauseTimeoutMillis() {
	        if (pauseTimeoutMs == 0) {
	            return 15000;
	        }
	        else {
	            return pauseTimeoutMs;
	        }
	    }

	public boolean isSampled() {
		return sampled;
	}

	public float getMinPanDistance() {
		return minPanDistance;
	}

	public boolean isFullCapture() {
		return fullCapture;
	}
}
