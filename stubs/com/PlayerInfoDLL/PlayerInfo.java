// Stand-in for the game server's (the host's) PlayerInfo: a plain replacement with only what the
// rooms use. The real host is not part of this project.
package com.PlayerInfoDLL;

import java.net.Socket;

public class PlayerInfo
{
	public Socket socket;
	public String name;
	public String playerKind;

	public PlayerInfo(Socket socket, String name, String playerKind)
	{
		this.socket = socket;
		this.name = name;
		this.playerKind = playerKind;
	}
}
