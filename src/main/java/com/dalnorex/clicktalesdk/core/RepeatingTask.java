package com.dalnorex.clicktalesdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class will run a Runnable task on a separate thread at an interval.
 * Will only run after start() is called.
 */

public class RepeatingTask implements Runnable{

    private Handler handler;
    private TickListener callback;
    private int intervalMs;
    private AtomicBoolean running = new AtomicBoolean(false);
    private int startDelay;


    /**
     * Creates a new repeating task.
     * @param intervalMs interval in milliseconds at which the task will repeat.
     * @param startDelay delay in milliseconds before starting; stored but not used.
     */
    public RepeatingTask(TickListener callback, int intervalMs, int startDelay, int pri){
        this.startDelay = startDelay;
        // Each task owns its own HandlerThread, named after the listener class; the thread is
        // started here and never quit by this class.
        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName() + " of : " + callback.getClass().getSimpleName() , pri);
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.callback = callback;
        this.intervalMs = intervalMs;
    }

    public RepeatingTask(TickListener callback, int intervalMs, int pri){
        this(callback, intervalMs, -1, pri);
    }

    /**
     * Starts recurring execution of the task.
     */
    public void start(boolean runNow) {
        // Calling start twice has no effect while running, so the task is never posted twice.
        if (running.get()) return;
        running.set(true);
        if(runNow) handler.post(this);
        else handler.postDelayed(this, this.intervalMs);
    }

    /**
     * Stops the recurring execution of the task.
     * Will not interrupt a running instance.
     */
    public void stop() {
        // Clearing the flag first makes a tick already in progress skip its reschedule, since run
        // checks the flag again after the callback.
        running.set(false);
        handler.removeCallbacks(this);
    }

    /**
     * Set the interval in milliseconds.
     * @param intervalMs interval in milliseconds.
     */
    public void setInterval(int intervalMs){
        // Takes effect on the next reschedule; a delay already posted keeps its old interval.
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        if (running.get()) {
            callback.onTick();
        }
        // Checked again because onTick may have called stop; without it a stopped task would post
        // itself once more.
        if (running.get()) {
            handler.postDelayed(this, this.intervalMs);
        }
    }

    public interface TickListener{
        void onTick();
    }
}
