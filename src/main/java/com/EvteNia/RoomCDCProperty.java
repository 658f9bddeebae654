/*
 * Exposes a fixed version string through a single getter.
 */
package com.EvteNia;

public class RoomCDCProperty
{
    private String roomCDCVersion = "1.6.1";

    public String getRoomCDCVersion(){ return roomCDCVersion; }
}
