// Stand-in for the game server's (the host's) GameRoom: a plain replacement with only what the
// rooms call. The real host is not part of this project.
package com.RoomDLL;

import com.PlayerInfoDLL.PlayerInfo;

public abstract class GameRoom
{
	private final int roomId;
	private volatile RoomState.roomState roomState;

	public GameRoom(int roomId, RoomState.roomState roomState)
	{
		this.roomId = roomId;
		this.roomState = roomState;
	}

	public int getRoomId()
	{
		return roomId;
	}

	public RoomState.roomState getRoomState()
	{
		return roomState;
	}

	public abstract String getRoomInfo();

	public abstract String getGameType();

	protected abstract boolean roomSetBoard(String boardInfo, StringBuilder setBoardResult);

	protected abstract boolean addPlayer(PlayerInfo playerInfo, String context, StringBuilder addPlayerResult);

	protected abstract void roomMain();

	/* Every seat is taken: the room plays on a thread of its own */
	protected boolean gameReady()
	{
		roomState = RoomState.roomState.Playing;
		new Thread(this::roomMain).start();
		return true;
	}

	protected void closeRoom()
	{
		roomState = RoomState.roomState.Closed;
	}
}
