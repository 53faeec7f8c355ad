/*
 * Runs a looper on a separate HandlerThread with this object as its message callback. It keeps
 * this thread parked on a lock until shutdown is called, then quits the looper.
 */
package io.privora.android.models;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class FBHandlerThread extends Thread implements Handler.Callback {

    public static final int CUSTOM_MESSAGE = 1;

    private boolean running = true;
    private final Object mutex = new Object();
    private String name;

    public FBHandlerThread(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        HandlerThread thread = new HandlerThread(name);
        thread.start();

        // Attach a Handler to the thread's looper
        Looper looper = thread.getLooper();
        new Handler(looper, this);

        // The thread will run until shutdown() is called.
        while (running) {
            synchronized (mutex) {
                try {
                    // Re-checking the flag under the lock keeps the thread from waiting forever if
                    // shutdown clears it and notifies between the loop test and this block.
                    if (running) {
                        mutex.wait();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Release the thread.
        thread.quit();
    }

    public void shutdown() {
        running = false;
        synchronized (mutex) {
            mutex.notifyAll();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning true marks CUSTOM_MESSAGE as handled. Any other message returns false and
        // falls through to the Handler's own handleMessage.
        return msg.what == CUSTOM_MESSAGE;
    }
}
