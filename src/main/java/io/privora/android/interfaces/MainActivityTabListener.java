/*
 * Callback through which a listener receives a request to switch to the tab at the given index.
 */
package io.privora.android.interfaces;

public interface MainActivityTabListener {
    void tabChangeRequested(int index);  
}
