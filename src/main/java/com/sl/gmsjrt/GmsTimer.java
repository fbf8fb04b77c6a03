package com.sl.gmsjrt;

import java.io.Serializable;

/**
 * GmsTimer - This class can be used to create a timer which will periodically notify its listener.
 *
 */
public class GmsTimer extends Thread implements Serializable {

    private int timerInterval;
    private GmsTimerListener listener;

    /** when set to false, the timer will stop running */
    private volatile boolean running = true;

    /** runs the timer again once this thread has ended: a thread starts only once */
    private transient Thread restarted;

    /** Constructor */
    public GmsTimer() {  }

    /**
     * constructor
     * @param milliseconds - interval to wait between notifications
     * @param gtl - listener for timer events
     */
    public GmsTimer(int milliseconds, GmsTimerListener gtl) {
        super("GmsTimer");
        this.timerInterval = milliseconds;
        listener = gtl;
        setDaemon(true);
    }
    /**
     * set the timer interval (in milliseconds)
     * @param milliseconds duration to wait
     */
    public void setTimerInterval(int milliseconds) { timerInterval = milliseconds; }

    /**
     * get interval between timer notifications (in milliseconds)
     */
    public int getTimerInterval() {return timerInterval; }

    /**
     * Start the timer running; the thread is only started if it is not alive yet,
     * and a stopped timer whose thread has ended runs on a new one.
     */
    public void startTimer() {
        running = true;
        if (getState() == State.NEW)
          start();
        else if (!isAlive() && (restarted == null || !restarted.isAlive())) {
          restarted = new Thread(this, getName());
          restarted.setDaemon(isDaemon());
          restarted.start();
        }
    }

    /**
     * Stop the timer from running.
     */
    public void stopTimer() { running = false; }

    public void run() {
        while ( timerInterval > 0 && listener != null && running) {
            try { sleep(timerInterval); } catch (InterruptedException x) {}
            if (!running)
                break;
            GmsTimerEvent te = new GmsTimerEvent(this);

            listener.gmsTimerFired(te);
        }
    }
}
