/*
 * Keeps sessions in a map keyed by session ID and hands out lists of them in three orders:
 * insertion order, newest start date first, and a cached end-date order. The end-date sort runs on
 * a background HandlerThread, which works from a snapshot copy of the map. When it finishes it
 * swaps in a new sortedList and sends the local broadcast "UISessionsSorted". Adding a new ID or
 * removing any ID clears sortedList. The next getSortedList call then starts a fresh background
 * sort and returns an empty list until that sort has run.
 */
package io.privora.android.models;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SessionCollection {
    /**
     * Insertion-ordered map from session ID to session. Putting an existing key again replaces the
     * value but keeps that key's first position.
     */
    public LinkedHashMap<Integer, Session> ITEM_MAP = new LinkedHashMap<>();
    Handler sessionHandler;
    HandlerThread sessionHandlerThread;
    /**
     * Cached result of the background end-date sort, or null when it must be rebuilt.
     */
    ArrayList<Session> sortedList;

    /**
     * Both branches store the item. Only a new ID clears the cached sorted list; replacing an
     * existing ID leaves it as it is.
     */
    public synchronized void addItem(Session item) {
        // if session already, exists, update the data locally
        if (ITEM_MAP.containsKey(item.getSessionID())) {
            ITEM_MAP.put(item.getSessionID(), item);
        }
        // if it does not exist yet, add it the list of items
        else {
            ITEM_MAP.put(item.getSessionID(), item);
            // Reset sorted list which will be repopulated next time it is requested
            sortedList = null;
        }
    }

    /**
     * Not synchronized, unlike the mutators; it returns the map's containsKey result.
     */
    public boolean sessionExists(Integer sessionId){
        if(ITEM_MAP.containsKey(sessionId)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns a new list of the values in insertion order, so the caller can change it without
     * touching the map.
     */
    public synchronized List<Session> getList(){
        return new ArrayList<>(ITEM_MAP.values());
    }

    public synchronized void removeItem(Integer sessionID) {
        ITEM_MAP.remove(sessionID);
        // Reset sorted list which will be repopulated next time it is requested
        sortedList = null;
    }

    public Session getItem(Integer sessionID) {
        return ITEM_MAP.get(sessionID);
    }

    /**
     * Sorts synchronously on the calling thread and returns a new list; it neither reads nor
     * updates sortedList.
     */
    public synchronized ArrayList<Session> sortByDate(){
        List<Map.Entry<Integer,Session>> list =
                new LinkedList<>( ITEM_MAP.entrySet() );

        Collections.sort( list, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Session aSess = ((Map.Entry<Integer, Session>) o1).getValue();
                Session bSess = ((Map.Entry<Integer, Session>) o2).getValue();
                // Comparing b against a reverses the order, so a session starting on day 5 comes
                // before one starting on day 1. Collections.sort is stable, so equal start dates
                // keep their insertion order.
                return (bSess.getStartDate().compareTo( aSess.getStartDate()));
            }
        });

        // Put it into an ArrayList
        ArrayList<Session> tmpList = new ArrayList<>();
        for (Map.Entry<Integer, Session> entry : list)
        {
            tmpList.add(entry.getValue());
        }

        return tmpList;
    }


    /**
     * The HandlerThread is started once and reused. Each call drops sorts that were posted earlier
     * but have not started yet, then posts a new one; a sort that is already running is not
     * stopped.
     */
    public void sortByEndDate(){
        // Initialze thread
        if (sessionHandlerThread==null) {
            sessionHandlerThread = new HandlerThread("FBSessionHandlerThread");
            sessionHandlerThread.start();
        }

        // Clear any previous sorting
        if(sessionHandler!=null) {
            sessionHandler.removeCallbacksAndMessages(null);
        }

        // Start a new sorting
        sessionHandler = new Handler(sessionHandlerThread.getLooper());
        // The posted task copies the map under the collection's lock, sorts the copy off that
        // lock, and publishes the result.
        sessionHandler.post(new Runnable() {
            @Override
            public void run(){
                synchronized (Thread.currentThread()) {
                    try {
                        HashMap<Integer, Session> hashcopy;
                        synchronized (SessionCollection.this) {
                            // The clone is a shallow LinkedHashMap copy, so later adds and removes
                            // don't disturb the sort, though the Session objects are shared.
                            hashcopy = (HashMap<Integer, Session>) ITEM_MAP.clone();
                        }
                        List<Map.Entry<Integer, Session>> list =
                                new LinkedList<Map.Entry<Integer, Session>>(hashcopy.entrySet());

                        Collections.sort(list, new Comparator<Object>() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                Session aSess = ((Map.Entry<Integer, Session>) o1).getValue();
                                Session bSess = ((Map.Entry<Integer, Session>) o2).getValue();
                                // Sessions with no end date come first, newest start first. Ended
                                // sessions follow, latest end first. Example: A open, started day
                                // 3; B ended day 9; C ended day 7; D open, started day 6 → D, A,
                                // B, C.
                                if (bSess.getEndDate() == null && aSess.getEndDate() == null) {
                                    return bSess.getStartDate().compareTo(aSess.getStartDate());
                                } else {
                                    if (bSess.getEndDate() == null) {
                                        return 1;
                                    }
                                    if (aSess.getEndDate() == null) {
                                        return -1;
                                    }
                                    return (bSess.getEndDate().compareTo(aSess.getEndDate()));
                                }
                            }
                        });

                        // Put it into an ArrayList
                        ArrayList<Session> tmpList = new ArrayList<Session>();
                        for (Map.Entry<Integer, Session> entry : list) {
                            tmpList.add(entry.getValue());
                        }

                        // Switch the sorted list out with the new one
                        sortedList = tmpList;

                        // Let the UI Know when we have a fresh sorted list of sessions
                        Intent localIntent = new Intent("UISessionsSorted");
                        // sortedList has already been replaced at this point. Listeners for
                        // "UISessionsSorted" can call getSortedList to read it. The current
                        // activity serves as the broadcast context.
                        LocalBroadcastManager.getInstance(PrivoRaUtility.getCurrentActivity()).sendBroadcast(localIntent);
                    } catch (Exception e) {
                        Log.e("PrivoRaError", "SessionCollection.java sortByEndDate : " + e);
                    }
                }
            }
        });
    }

    /**
     * Returns the shared cached list itself, not a copy.
     */
    public ArrayList<Session> getSortedList(){
        // If we have not sorted anything yet, try to do that now
        if(sortedList==null){
            sortByEndDate();
        }
        // If we still do not have anything, return an empty array
        if(sortedList==null){
            // Because the sort runs on the background thread, sortedList is usually still null
            // right after sortByEndDate. The empty list stored here is returned until the
            // background sort replaces it and broadcasts.
            sortedList = new ArrayList<>();
        }
        return sortedList;
    }

}
