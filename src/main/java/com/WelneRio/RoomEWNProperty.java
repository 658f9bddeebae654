/*
 * Holds a fixed version string and exposes it through a getter.
 */
package com.WelneRio;

public class RoomEWNProperty {
    private String roomEWNVersion = "1.3.1";
    
    public RoomEWNProperty() {
        
    }
    
    public String getRoomEWNVersion() {
        return roomEWNVersion;
    }
}
