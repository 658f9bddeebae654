// Stand-in for the game server's (the host's) RoomState: a plain replacement so that the rooms
// compile and run here. The real host is not part of this project.
package com.RoomDLL;

public class RoomState
{
	public enum roomState {Waiting, Playing, Closed};
}
