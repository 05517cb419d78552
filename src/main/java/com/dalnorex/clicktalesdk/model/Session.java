package com.dalnorex.clicktalesdk.model;

/**
 * Holds information about a tracked timed session
 */
public class Session {

	private String id;
	private long timestamp;
	private long startTime;
	private long pauseTime;
	private long accumulatedTime;
	private boolean running;

	/**
	 * timestamp is fixed here, while startTime, pauseTime and running stay at 0 or false until
	 * their setters run. timestamp has no getter.
	 */
	public Session(String id, long timestamp) {
		this.id = id;
		this.timestamp = timestamp;
		// Starts at zero and changes only through its setter; the class does no arithmetic on its
		// times.
		this.accumulatedTime = 0;
	}

	public String getId() {
		return id;
	}

	public long getPauseTime() {
		return pauseTime;
	}

	public void setPauseTime(long pauseTime) {
		this.pauseTime = pauseTime;
	}

	public long getAccumulatedTime() {
		return accumulatedTime;
	}

	public void setAccumulatedTime(long accumulatedTime) {
		this.accumulatedTime = accumulatedTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
