// Stand-in for the game server's (the host's) StateObject: a plain replacement with only what the
// rooms use. The real host is not part of this project.
package com.PacketAndStateObjectDLL;

import java.net.Socket;

public class StateObject
{
	public Packet packet;
	public int doneLength = 0;

	/* socket: the player's connection; part: which part of a message the packet reads (0 the length, 1 the rest); nothing reads it back */
	public StateObject(Socket socket, Packet packet, int part)
	{
		this.packet = packet;
	}
}
