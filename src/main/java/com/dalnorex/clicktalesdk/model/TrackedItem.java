package com.dalnorex.clicktalesdk.model;

/**
 * Holds information about a tracked timed item
 */
public class TrackedItem {

	private String key;
	private long timestamp;
	private long startTime;
	private long endTime;
	private long elapsed;
	private boolean finished;

	/**
	 * timestamp is fixed here, while startTime, endTime and finished stay at 0 or false until
	 * their setters run. timestamp has no getter.
	 */
	public TrackedItem(String key, long timestamp) {
		this.key = key;
		this.timestamp = timestamp;
		this.elapsed = 0;
	}

	public String getKey() {
		return key;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getElapsed() {
		return elapsed;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean getFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
