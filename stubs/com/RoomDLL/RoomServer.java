// Example host: a short stand-in for the game server that does the host's part for one room and
// no more. It is not the real host, which is not part of this project.
package com.RoomDLL;

import com.PlayerInfoDLL.PlayerInfo;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class RoomServer
{
	/* RoomServer <port> <room class> <roomInfo> <boardInfo> <name:kind[:context]>... */
	public static void main(String[] args) throws Exception
	{
		if (!host(Integer.parseInt(args[0]), args[1], args[2], args[3], Arrays.copyOfRange(args, 4, args.length)))
			System.exit(1);
	}

	/* Builds the room, sets its board and seats each connection on the port as the next named player; false when the board is refused */
	public static boolean host(int port, String roomClass, String roomInfo, String boardInfo, String[] players) throws Exception
	{
		String[] host = players[0].split(":");
		GameRoom room = (GameRoom) Class.forName(roomClass)
				.getConstructor(int.class, RoomState.roomState.class, String.class, PlayerInfo.class)
				.newInstance(1, RoomState.roomState.Waiting, roomInfo, new PlayerInfo(null, host[0], host[1]));
		System.out.println("gameType = " + room.getGameType());
		System.out.println("roomInfo = " + room.getRoomInfo());

		StringBuilder result = new StringBuilder();
		boolean isSet = room.roomSetBoard(boardInfo, result);
		System.out.println("roomSetBoard = " + isSet + ", " + result);
		if (!isSet)
			return false;

		try (ServerSocket serverSocket = new ServerSocket(port))
		{
			for (String player : players)
			{
				String[] info = player.split(":");
				Socket socket = serverSocket.accept();
				result.setLength(0);
				boolean isSeated = room.addPlayer(new PlayerInfo(socket, info[0], info[1]), (info.length > 2) ? info[2] : "", result);
				System.out.println("addPlayer " + info[0] + " = " + isSeated + ", " + result);
				if (!isSeated)
					socket.close();
			}
		}
		return true;
	}
}
