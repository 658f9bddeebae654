/*
 * Supplies a fixed room version string through a getter.
 */
package com.WelneRio;

public class RoomECProperty
{
    private String roomECVersion = "1.3.0";

    public String getRoomECVersion()
    {
        return roomECVersion;
    }
}
