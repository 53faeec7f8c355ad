/*
 * Runs Bluetooth commands strictly one at a time. queueCommand appends a command to a shared
 * linked list and submits a runner for it to a single-thread executor. Each runner takes the one
 * permit of a fair semaphore, executes the command, then schedules _dequeueCommand after the BLE
 * delay. _dequeueCommand removes the finished command, re-queues an incomplete one a limited
 * number of times, prunes the queue when it stays long, arms a 60-second watchdog and finally
 * returns the permit, which lets the next runner proceed. flushQueue and flushByAddress remove
 * commands, and the runners already submitted for them then skip them.
 */
package io.privora.android.bluetooth.queue;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Service that runs queued Bluetooth commands one at a time.
 */
public class BluetoothQueueService extends Service {


    public static final String TAG = "FBBLEQueue";
    /**
     * Set when the service is bound, and cleared on destroy only if it still points to this
     * instance, so destroying an older instance never clears a newer one.
     */
    public static BluetoothQueueService mInstance = null;


    public static synchronized BluetoothQueueService getInstance() {
        return mInstance;
    }

    Handler mHandler = new Handler();
    
    /**
     * Pending commands in order. A command stays in the list while it runs, until _dequeueCommand
     * removes it, and runners check membership here to tell whether a submitted command is still
     * wanted.
     */
    LinkedList<BluetoothCommand> mCommandQueue = new LinkedList<BluetoothCommand>();
    /**
     * One worker thread, so runners start one at a time in submission order.
     */
    Executor mCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Fair, one permit: a runner takes it before executing and holds it across the post-execute
     * delay until _dequeueCommand releases it, so consecutive commands never overlap.
     */
    Semaphore mCommandLock = new Semaphore(1, true);
    
    BluetoothAdapter mBluetoothAdapter;
    BluetoothGatt mBluetoothGatt;
    Runnable runnable;
    /**
     * Written on the executor thread and read by _dequeueCommand on the handler thread; volatile
     * makes the latest value visible there.
     */
    volatile BluetoothCommand mExecutingCommand;

    Timer dequeueTimer;

    /**
     * Count of consecutive incomplete dequeues, shared by all commands rather than kept per
     * command.
     */
    int retries = 0;

    DeviceScanCallback mScanCallback;
    /**
     * Queue sizes sampled after each dequeue that leaves commands waiting; feeds the overload
     * average.
     */
    List<Integer> commandCount = new ArrayList<>();
    
    @Override
    public boolean stopService(Intent name)
    {
        Log.d("PrivoRaBleDebug","Bluetooth Queue Service stopping");
        return super.stopService(name);
    }

    /**
     * Binder pattern for local services
     */
    public class BluetoothQueueServiceLocalBinder extends Binder
    {
        public BluetoothQueueService getService()
        {
            return BluetoothQueueService.this; 
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind publishes this instance and starts with a fresh executor, a fresh one-permit
        // lock and an empty queue, so anything in the previous list is no longer reachable.
        mInstance = this;
        // Set up the executor, lock and queue
        mCommandExecutor = Executors.newSingleThreadExecutor();
        mCommandLock = new Semaphore(1, true);
        mCommandQueue = new LinkedList<BluetoothCommand>();
        Log.d("PrivoRaBleDebug","Bluetooth Queue Service bound: " + this.toString());
        return mBluetoothQueueServiceLocalBinder;
    }

    private String lastQueriedAddress;
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }
        if (mCommandExecutor instanceof ExecutorService) {
            ((ExecutorService) mCommandExecutor).shutdownNow();
        }
        mCommandQueue.clear();
        mCommandLock.release();
        // Cancels a pending watchdog so it cannot dequeue after destruction.
        handler.removeCallbacks(runnable);
        Log.d("PrivoRaBleDebug","Bluetooth Queue Service destroyed: " + this.toString());
    }

    /**
     * Hosts the 60-second watchdog. Like the other Handler fields, it is tied to the looper of the
     * thread that constructed the service.
     */
    Handler handler = new Handler();
    // Executes a BluetoothCommand
    class ExecuteCommandRunnable implements Runnable
    {
        BluetoothCommand mCommand;

        public ExecuteCommandRunnable(BluetoothCommand cmd)
        {
            mCommand = cmd;
        }

        @Override
        public void run()
        {
            // Blocks until the previous command's dequeue or a flush returns the permit; with one
            // executor thread, this also holds back every later runner.
            mCommandLock.acquireUninterruptibly();
            // A command flushed from the queue after it was submitted is skipped.
            synchronized (mCommandQueue) {
                // A command that is no longer queued was flushed or pruned, so the permit is
                // handed back at once and the next runner is not stuck.
                if (!mCommandQueue.contains(mCommand)) {
                    mCommandLock.release();
                    return;
                }
            }
            mExecutingCommand = mCommand;
            
            try
            {
                mCommand.execute(mBluetoothGatt);
                lastQueriedAddress = mCommand.getAddress();
                Log.d("BLEQUEUE","mCommand just executed " + mCommand.toString() + " for device " + lastQueriedAddress);
                // The permit is still held here, so the next command starts only after this
                // delayed dequeue. With a BLE delay of d, each command occupies the queue for
                // about d of pausing inside its own execute plus d here.
                synchDequeueHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _dequeueCommand();
                    }
                }, PrivoRaUtility.getBLEDelay());
            }
            catch (Exception e)
            {
                Log.e("PrivoRaBleDebug","mCommand.execute error:  "+e.toString());
                // On an exception the dequeue runs immediately on the executor thread instead of
                // after the delay, and still releases the permit.
                _dequeueCommand();
            }
        }
    }
    /**
     *  Wipes out the queue
     */
    public void flushQueue()
    {
        mCommandQueue.clear();
        // Frees a runner waiting on the lock. Commands already submitted are skipped when their
        // turn comes, since they are no longer queued.
        if (mCommandLock.availablePermits() == 0) {
            mCommandLock.release();
        }
        handler.removeCallbacks(runnable);
    }

    /*
     Removes all queued commands for the given device address
     */
    public void flushByAddress(String address)
    {        
        synchronized(mCommandQueue) {
            Log.d("PrivoRaBleDebug",String.format("Flushing the bluetooth queue by address :" + address
                    + ", Commands in queue: %d",
                    mCommandQueue.size()));
            // Matches are gathered first and removed in a second pass, because removing from the
            // list inside a for-each over it throws ConcurrentModificationException. The lock and
            // the watchdog are left as they are.
            ArrayList<BluetoothCommand> canditatesForRemoval = new ArrayList<BluetoothCommand>();

            try {
                for(BluetoothCommand command:mCommandQueue){
                    if (command.getAddress().equals(address)){
                        canditatesForRemoval.add(command);
                    }
                }}catch(Exception e) {
                Log.e("PrivoRaBleError","Flush by address error " + e.toString());
            }

            try {
                for (BluetoothCommand command : canditatesForRemoval)
                {
                    mCommandQueue.remove(command);
                }
            }
            catch (Exception e)
            {
                Log.e("PrivoRaBleError","Exception flushbyAddress : "+e.toString());
            }
           Log.d("PrivoRaBleDebug",String.format("Flushed: " + address
                    + ", Commands in queue: %d",
                    mCommandQueue.size()));
        }
    }

    
    /**
     * Queues a BluetoothCommand
     * 
     * @param cmd
     */
    public void queueCommand(BluetoothCommand cmd)
    {
        // Adding and submitting under one lock keeps queue order equal to runner order. A null
        // command is logged and never queued.
        synchronized(mCommandQueue) {
            if (cmd == null) {
                Log.e("PrivoRaBleError", "A null command!");
            } else {

                mCommandQueue.add(cmd);
                Runnable mRunnable = new ExecuteCommandRunnable(cmd);
                mCommandExecutor.execute(mRunnable);
                Log.d("PrivoRaBleDebug", String.format("Commands in queue: %d", mCommandQueue.size()));
            }
        }
    }

    /*
     * Executes the command at the head of the queue once more.
     */
    public void runAgain()
    {
        try 
        {
            // On an empty queue this throws NoSuchElementException, which the catch below logs.
            // The new runner waits for the permit like any other and runs because its command is
            // still queued.
            BluetoothCommand cmd = mCommandQueue.getFirst();
            
            Runnable mRunnable = new ExecuteCommandRunnable(cmd);
            mCommandExecutor.execute(mRunnable);
           Log.d("PrivoRaBleDebug",String.format("Running the last command once again: %s",cmd.toString()));
        }
        catch(Exception e)
        {
            Log.e("PrivoRaError",String.format("Exception in runAgain : %s",e.toString()));
        }
    }

    /**
     * Runs the delayed dequeue posted by each runner, so _dequeueCommand normally runs on this
     * handler's thread, not on the executor thread.
     */
    Handler synchDequeueHandler = new Handler();

    public void dequeueCommand()
    {

    }

    /**
     * Removes the finished command from the queue, prunes an overloaded queue
     * and releases the lock for the next command.
     */
    public void _dequeueCommand()
    {
        BluetoothCommand cmd = null;

        try {
            if (mCommandQueue.size() > 0) {
                synchronized (mCommandQueue) {
                    // Prefers removing the command that just ran; if that command is gone, the
                    // head is removed instead.
                    cmd = mCommandQueue.remove(mExecutingCommand) ? mExecutingCommand : mCommandQueue.removeFirst();
                }
                // An incomplete command goes back to the head. Example: at retries 0 it is
                // re-added and retries becomes 1, and this repeats until retries reaches 5. The
                // next incomplete dequeue then drops the command and resets the count to 0.
                // Re-adding submits no runner; runAgain does that.
                if (!cmd.isCompleted()) {
                    if (retries < 5) {
                        synchronized (mCommandQueue) {
                            mCommandQueue.addFirst(cmd);
                        }
                        Log.d("PrivoRaBleDebug", "WE ARE STUCK! DEQUEUE: not completed! TRYING AGAIN " + cmd.toString());
                        retries++;
                    } else {
                        retries = 0;
                    }
                } else {
                    if (retries > 0) {
                        Log.e("PrivoRaBleDebug", "We succeeded after  " + retries + " retries!");
                    }
                    retries = 0;
                    Log.d("PrivoRaBleDebug", "DEQUEUE " + cmd);
                }
               //Removes the scheduled check for the following command
                if(runnable != null){
                    // Every dequeue cancels the pending watchdog, and a new one is armed below
                    // only if commands remain.
                    handler.removeCallbacks(runnable);
                }
                if (mCommandQueue.size() > 0 ) {

                    synchronized (commandCount) {
                        commandCount.add(mCommandQueue.size());
                    }

                    // Fires once more than ten samples exist. The list is then cut to the last
                    // ten, so every later dequeue re-averages the latest ten until a prune clears
                    // it. Example: ten sizes averaging 32 exceed 30 and start pruning, while an
                    // average of exactly 30 does not.
                    if (commandCount.size() > 10) {
                        double average = 0.0;
                        List<Integer> countsToCheck = new ArrayList<Integer>(commandCount.subList(commandCount.size() - 10, commandCount.size()));
                        commandCount.clear();
                        for (Integer size : countsToCheck) {
                            average += size;
                            commandCount.add(size);
                        }

                        average = average / countsToCheck.size();
                        Log.d("PrivoRaBleDebug", "Average command queue count = " + average);
                        if (average > 30 )
                        {
                                synchronized (mCommandQueue) {
                                List<BluetoothCommand> markedForDeletion = new ArrayList<BluetoothCommand>();

                                // Kept: WriteCommands for the five listed characteristic UUIDs,
                                // plus ConnectCommand, DiscoverServicesCommand, RequestCommand and
                                // SubscribeCommand. Every other command, including other writes,
                                // is removed. Classes are matched with equals, so subclasses of
                                // these are not kept.
                                for (BluetoothCommand del : mCommandQueue) {

                                    boolean skip = false;

                                    if (del.getClass().equals(WriteCommand.class)) {

                                        WriteCommand writeCommand = (WriteCommand) del;

                                        if (writeCommand.gattCharacteristic.getUuid().toString().equals("e2680195-eb8d-4f2b-970a-cffc0b937ea6")) {
                                            skip = true;
                                        }
                                        else if (writeCommand.gattCharacteristic.getUuid().toString().equals("c2f780ec-45e1-452b-a879-327e3140d1e8")) {
                                            skip = true;
                                        }

                                        else if (writeCommand.gattCharacteristic.getUuid().toString().equals("c2f780ec-45e1-452b-a879-327e3140d1f7")) {
                                            skip = true;
                                        }

                                        else if (writeCommand.gattCharacteristic.getUuid().toString().equals("1b34d364-2156-4483-9389-e0eb6ccf8681")) {
                                            skip = true;
                                        }

                                        else if (writeCommand.gattCharacteristic.getUuid().toString().equals("c2f780ec-45e1-452b-a879-327e3140d1f0")) {
                                            skip = true;
                                        }
                                        else  {
                                            Log.d("PrivoRaBleDebug", "pruning command for char : " + writeCommand.gattCharacteristic.getUuid().toString() );
                                        }
                                    }

                                    if (del.getClass().equals(ConnectCommand.class)) {
                                        skip = true;
                                    }

                                    if (del.getClass().equals(DiscoverServicesCommand.class)) {
                                        skip = true;
                                    }

                                    if (del.getClass().equals(RequestCommand.class)) {

                                         RequestCommand readCommand = (RequestCommand) del;
                                        Log.d("PrivoRaBleDebug", "Not pruning request command for char : " + readCommand.getCharacteristic().getUuid().toString() );
                                        skip = true;
                                    }

                                    if (del.getClass().equals(SubscribeCommand.class)) {
                                        skip = true;
                                    }



                                    if (!skip) {
                                        Log.d("PrivoRaBleDebug", "Removing command from queue : " + del.toString() );

                                        markedForDeletion.add(del);
                                    }
                                }

                                for (BluetoothCommand del : markedForDeletion)
                                    mCommandQueue.remove(del);

                                // If the kept commands alone still number more than 30, the whole
                                // queue is cleared, kept kinds included.
                                if (mCommandQueue.size() > 30)
                                {
                                    Log.d("PrivoRaBleDebug", "pruning all! " + mCommandQueue.size() );
                                    mCommandQueue.clear();

                                }
                                // Restarting the history means at least eleven more samples before
                                // the next prune.
                                commandCount.clear();
                            }
                        }
                    }


                    //make new runnable
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            Log.e("PrivoRaBleError", "Auto-dequeue: Left=" + mCommandQueue.size());

                            retries = 0;
                            _dequeueCommand();
                    }
                };

                    //start timer to dequeue automatically if no dequeue happens in time
                    handler.postDelayed(runnable, 60000);
                }
            }
        }catch (Exception e){
            Log.e("PrivoRaError","Error in dequeue process : "+e.toString());
        }
            if(cmd != null && !cmd.isCompleted())
            {

                Log.e("PrivoRaBleError","Command is stuck... sending it back for execution: " +cmd.toString() );
            }
        // Every call releases the permit if it is currently held, including on an empty queue or
        // from the watchdog.
        if (mCommandLock.availablePermits() == 0) {
            // Releasing only when no permit is free keeps the semaphore at one permit even if this
            // runs twice for one command, for example from the watchdog.
            mCommandLock.release();
        }

    }

    private final IBinder mBluetoothQueueServiceLocalBinder = new BluetoothQueueServiceLocalBinder();
}
