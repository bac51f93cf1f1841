/*
 * Callback receiving one of the CONN_ network-type codes on change.
 */
package com.cyvelix.moment.net;

public interface ConnectionListener {
    int CONN_NONE = 0;
    int CONN_WIFI = 1;
    int CONN_2G = 2;
    int CONN_3G = 3;
    int CONN_4G = 4;

    void connectionStateChanged(int connectionType);
}
