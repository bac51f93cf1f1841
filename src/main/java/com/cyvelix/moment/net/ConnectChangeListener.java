/*
 * Keeps a process-wide list of connectivity-change callbacks in a static field, reached through a
 * lazily created singleton. Callers fetch the live list to notify listeners; adding the same
 * listener twice keeps two entries.
 */
package com.cyvelix.moment.net;

import java.util.ArrayList;

public class ConnectChangeListener {

    private static ArrayList<ConnectChangeListenerInterface> listeners = new ArrayList<>();
    private static ConnectChangeListener changeListener;

    private ConnectChangeListener() {

    }

    public static ConnectChangeListener getInstance(){
        if(changeListener == null){
            changeListener = new ConnectChangeListener();
        }
        return changeListener;
    }

    public void setListener(ConnectChangeListenerInterface listener){
        listeners.add(listener);
    }

    public ArrayList<ConnectChangeListenerInterface> getListeners(){
        return listeners;
    }

    public void remove(ConnectChangeListenerInterface l){
        listeners.remove(l);
    }

    public interface ConnectChangeListenerInterface{
        void onConnectChange();
    }
}
