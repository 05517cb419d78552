package com.dalnorex.clicktalesdk.model;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.core.SdkPreferences;

/**
 * Holds settings parsed from an array of ID/value parameters.
 */
public class SdkStatus {

	private int interval;
	private boolean debugMode;
	private int quality;
	private boolean enabled;
	private int maxSessionDuration;
	private int uploadChunk;
	private int bufferSize;
	private int idleTimeoutMinutes;
	private int pollIntervalMs;
	private boolean touchEnabled;
	private float scale;
	private float threshold;
	private int maxItems;
	private boolean debugEnabled;

	/**
	 * Unknown IDs are ignored, and a repeated ID overwrites the earlier value. Absent IDs leave
	 * the defaults 0, false or 0.0.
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
				// A non-numeric value throws NumberFormatException, which aborts the whole parse.
				status.interval = Integer.parseInt(params[p].Value);
				break;

			case 4:
				status.quality = Integer.parseInt(params[p].Value);
				break;

			case 5:
				status.debugMode = parseBoolean(params[p].Value);
				break;

			case 9:
				status.maxSessionDuration = Integer.parseInt(params[p].Value);
				// This is a side effect during parsing: whenever ID 9 is present, DalnorexCore and
				// SdkPreferences are called.
				SdkPreferences.getInstance(DalnorexCore.getInstance().getContext()).setFps(status.getMaxSessionDuration());
				break;

			case 10:
				status.uploadChunk = Integer.parseInt(params[p].Value);
				break;

			case 12:
				status.bufferSize = Integer.parseInt(params[p].Value);
				break;

			case 13:
				status.idleTimeoutMinutes = Integer.parseInt(params[p].Value);
				break;

			case 14:
				status.pollIntervalMs = Integer.parseInt(params[p].Value);
				break;

			case 15:
				// Only the exact integer 1 enables this; any other number disables it.
				status.touchEnabled = Integer.parseInt(params[p].Value) == 1;
				break;

			case 16:
				status.scale = Float.parseFloat(params[p].Value);
				break;

			case 17:
				status.threshold = Float.parseFloat(params[p].Value);
				break;

			case 18:
				status.maxItems = Integer.parseInt(params[p].Value);
				break;

			case 19:
				status.debugEnabled = Integer.parseInt(params[p].Value) == 1;
				break;
			}
		}

		return status;
	}

	private static boolean parseBoolean(String s) {
		// This is a case-insensitive match on "true", so anything else is false. A null value
		// throws NullPointerException.
		return s.equalsIgnoreCase("true");
	}

	public boolean getEnabled() {
		return enabled;
	}

	public int getInterval() {
		return interval;
	}

	public int getQuality() {
		return quality;
	}

	public boolean getDebugMode() {
		return debugMode;
	}

	public int getMaxSessionDuration() {
		return maxSessionDuration;
	}

	public int getBufferSize() {
		return bufferSize;
	}
	
	public int getIdleTimeoutMillis() {
        // A value of 0, meaning absent or zero, falls back to 1,800,000 ms.
        if (idleTimeoutMinutes == 0) {
            return 1800000;
        }
        else {
            return idleTimeoutMinutes * 60000;
        }
	}
	
	 public int getPollIntervalMs() {
	        // A value of 0 falls back to 15,000 ms, and negative values are returned unchanged.
	        if (pollIntervalMs == 0) {
	            return 15000;
	        }
	        else {
	            return pollIntervalMs;
	        }
	    }

	public boolean getTouchEnabled() {
		return touchEnabled;
	}

	public float getScale() {
		return scale;
	}

	public boolean getDebugEnabled() {
		return debugEnabled;
	}
}
