/*
 * Plain mutable holder of connectivity, wifi flag, state, type and subtype.
 */
package com.solvevia.pool.core.network;

public class NetworkStatus {
    public boolean isConnected = false;
    public boolean isWifi = false;
    public int state;
    public int type;
    public int subType;
}
