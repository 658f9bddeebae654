// Stand-in for the game server's (the host's) Packet: a plain replacement with only what the
// rooms use. The real host is not part of this project.
package com.PacketAndStateObjectDLL;

public class Packet
{
	public byte[] data;
	public int dataLength;

	public Packet(int dataLength)
	{
		this.data = new byte[dataLength];
		this.dataLength = dataLength;
	}
}
