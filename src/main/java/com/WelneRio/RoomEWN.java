/*
 * Runs one room of a turn-based board game for two to four seats over sockets, playing a
 * configured number of games in a row and logging each one. The constructor parses the room's
 * comma-separated settings, addPlayer seats players and starts one readData thread per socket, and
 * roomSetBoard builds the mode, table and judgement objects that roomMain uses, so it has to
 * succeed before roomMain runs. roomMain walks each game through InitialSetting, optional
 * InitialPosition, InitialBoard, GameStart, GameResult and GetBoardEndingRecord. At each phase it
 * blocks on SyncRoot until analysisCommand, called from the reader threads, has heard from every
 * live seat or has set a judge result. A TimeTask checks the clocks once a second, and all three
 * kinds of thread share the table, turn and player state under the SyncRoot monitor.
 */
package com.WelneRio;

import com.PacketAndStateObjectDLL.Packet;
import com.PacketAndStateObjectDLL.StateObject;
import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.GameRoom;
import com.RoomDLL.RoomState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Three kinds of thread act on one instance: the thread running roomMain, one readData thread per
 * connected seat, and the Timer thread running TimeTask; any of them may call analysisCommand, so
 * shared state is read and changed inside synchronized (SyncRoot) blocks.
 */
public class RoomEWN extends GameRoom {

	/**
	 * Monitor shared by roomMain, the reader threads and the timer task; every wait and notify in
	 * the class uses it, and it also guards the table and turn state while a move is judged.
	 */
	private Object SyncRoot = new Object();
	/**
	 * Seats in join order until roomMain reorders them to match ColorOrder; after that, index i is
	 * the seat that plays i-th, and messages to clients name it as player i+1.
	 */
	private List<Player> listPlayer;
	private Timer timer;

	private final String gameType;
	private final String hostName;
	private final String hostPlayerKind;
	private final String readMidBoard;
	private final String restartTimes;
	private final String initColor;
	private final String initFirst;
	private final String colorChangeMode;
	private final String firstChangeMode;
	private final String setSecond;
	private final String plySecondLimit;
	private final String groupPly;
	/**
	 * These defaults are replaced by the constructor; for a loaded mid-game board, roomSetBoard
	 * later replaces BoardSize and PiecesNum with the board's own values.
	 */
	private int BoardSize = 5;
	private int PiecesNum = 6;
	private int Players = 2;
	private final String BoardMode;
	private final String RandomMode;

	private String RandomTextStr;

	private String[] guestName;
	private String[] guestPlayerKind;

	/**
	 * UsedColor collects the letters picked by joining players, UnUsedColor keeps the letters
	 * still free, and PlayerUsedColor holds one letter per seat, or "" when the player picked
	 * none.
	 */
	private String UsedColor;
	private String UnUsedColor;
	private String[] PlayerUsedColor;

	/**
	 * FirstColor is the letter that moves first in a game; ColorOrder is the move order as letters
	 * and is rotated so it starts with FirstColor.
	 */
	private String FirstColor;
	private String ColorOrder;
	/**
	 * Seat indexes still in the current game; a seat is removed when it has no pieces left, and
	 * whoseTurn indexes this list, not listPlayer.
	 */
	private List<Integer> Survivallist;

	private int gameCount = 0;
	private int whoseTurn; // index of Survivallist
	private boolean isGameFinsh;
	private boolean isSendGameInfo = false;
	private String playerstr;
	/**
	 * Positions received in InitialPosition replies, one comma-joined string per color slot: B in
	 * slot 0, R in 1, Y in 2, G in 3.
	 */
	private String[] temppos;

	private RoomEWNMode roomEWNMode;
	private RoomEWNTable roomEWNTable;
	private RoomEWNJudgement roomEWNJudgement;
	private ProcessRecoder processRecoder;
	/**
	 * Undo state: the Undo handler fills the step and time lists and the swap flag, and roomMain
	 * reads them when it starts the next game.
	 */
	private String undoStepList;
	private String undoTimeList;
	private boolean isUndo = false;
	private boolean undoIsSwapColor;
	private int boardRepeatCount;

	/**
	 * Expects at least 17 comma-separated fields; fewer throws ArrayIndexOutOfBoundsException, and
	 * a non-numeric board size, piece count or player count throws NumberFormatException before
	 * any player state exists.
	 */
	public RoomEWN(int roomId, RoomState.roomState roomState, String strRoomInfo, PlayerInfo playerInfo) {
		super(roomId, roomState); // roomId & roomState

		// TimeTask first runs one second after construction and then every second; it returns at
		// once until roomSetBoard has created roomEWNTable.
		timer = new Timer();
		timer.schedule(new TimeTask(), 1000, 1000);

		processRecoder = new ProcessRecoder();
		isGameFinsh = false;

		// parser room info
		String[] roomInfo = strRoomInfo.split(",");
		gameType = roomInfo[0];

		hostName = roomInfo[1];
		hostPlayerKind = roomInfo[2];
		readMidBoard = roomInfo[3];
		restartTimes = roomInfo[4];
		initColor = roomInfo[5];
		initFirst = roomInfo[6];
		colorChangeMode = roomInfo[7];
		firstChangeMode = roomInfo[8];
		setSecond = roomInfo[9];
		plySecondLimit = roomInfo[10];
		groupPly = roomInfo[11];
		BoardSize = Integer.parseInt(roomInfo[12]);
		PiecesNum = Integer.parseInt(roomInfo[13]);
		Players = Integer.parseInt(roomInfo[14]);
		BoardMode = roomInfo[15];
		RandomMode = roomInfo[16];

		// Everything from field 17 on is joined back with commas, so a random text that itself
		// contains commas survives the split: fields "a" and "b" give "a,b," and then "a,b" once
		// the last comma is cut.
		RandomTextStr = "";
		for (int i = 17; i < roomInfo.length; i++)
			RandomTextStr += roomInfo[i] + ",";
		RandomTextStr = (RandomTextStr.length() == 0) ? RandomTextStr : RandomTextStr.substring(0,
				RandomTextStr.length() - 1);

		UsedColor = "";
		guestName = new String[Players];
		guestPlayerKind = new String[Players];
		PlayerUsedColor = new String[Players];
		// Only 2, 3 and 4 players set the color strings; any other count leaves UnUsedColor and
		// ColorOrder null. With 4 players the move order RGBY differs from the free-letter list
		// RBYG.
		switch (Players) {
		case 2:
			UnUsedColor = "RB";
			ColorOrder = "RB";
			break;
		case 3:
			UnUsedColor = "RBY";
			ColorOrder = "RBY";
			break;
		case 4:
			UnUsedColor = "RBYG";
			ColorOrder = "RGBY";
			break;
		}

		listPlayer = new ArrayList<Player>(Players);
		temppos = new String[Players];

		DEBUG("strRoomInfo = " + strRoomInfo);
		DEBUG("gameType = " + gameType);
		DEBUG("hostName = " + hostName);
		DEBUG("readMidBoard = " + readMidBoard);
		DEBUG("restartTimes = " + restartTimes);
		DEBUG("initColor = " + initColor);
		DEBUG("initFirst = " + initFirst);
		DEBUG("colorChangeMode = " + colorChangeMode);
		DEBUG("firstChangeMode = " + firstChangeMode);
		DEBUG("setSecond = " + setSecond);
		DEBUG("plySecondLimit = " + plySecondLimit);
		DEBUG("groupPly = " + groupPly);
		DEBUG("BoardSize = " + BoardSize);
		DEBUG("PiecesNum = " + PiecesNum);
		DEBUG("Players = " + Players);
		DEBUG("BoardMode = " + BoardMode);
		DEBUG("RandomMode = " + RandomMode);
		DEBUG("RandomTextStr = " + RandomTextStr);
	}

	@Override
	protected boolean addPlayer(PlayerInfo playerInfo, String addPlayerContext, StringBuilder addPlayerResult) {
		boolean isSuccess = true;

		DEBUG("ADD " + addPlayerContext);
		DEBUG("RoomState " + super.getRoomState());

		// A seat is free while size <= Players-1, so with Players 2 the third join goes to the
		// refusal branch.
		if (listPlayer.size() <= Players - 1) {

			// readMidBoard "2" skips color handling entirely, so PlayerUsedColor stays null for
			// those seats.
			if (!readMidBoard.equals("2")) {
				String color = transformColor(addPlayerContext);
				// indexOf("") returns 0, so without the empty check a player who asked for no
				// color would always be refused.
				if ((UsedColor.indexOf(color) != -1) && !color.equals("")) {
					isSuccess = false;
					addPlayerResult.append("You cannot enter the room, because someone choose the same color as you.");
					return isSuccess;
				} else {
					if (!color.equals("")) {
						UsedColor += color;
						UnUsedColor = UnUsedColor.replace(color, "");
					}
					// The color is stored at the seat index the player is about to take, because
					// listPlayer has not grown yet.
					PlayerUsedColor[listPlayer.size()] = color;
				}
			}

			listPlayer.add(new Player(playerInfo));
			guestName[listPlayer.size() - 1] = playerInfo.name;
			guestPlayerKind[listPlayer.size() - 1] = playerInfo.playerKind;

			// The reader thread is started only after the player is in listPlayer, since its
			// constructor and run look the seat up by socket through getSocketOwner.
			if (playerInfo.socket == null) {
				listPlayer.get(listPlayer.size() - 1).closeSocket();
				listPlayer.get(listPlayer.size() - 1).setIsBot(true);
			} else
				gotoGameRoomReadData(playerInfo.socket);

			// gameReady is called only while building this debug text, so deleting the DEBUG line
			// would also drop the gameReady call made when the last seat fills.
			if (listPlayer.size() == Players && super.getRoomState() == RoomState.roomState.Waiting) {
				DEBUG(String.format("gameReady = %b", super.gameReady()));
			} // all player join in
		} else {
			isSuccess = false;
			addPlayerResult.append("You can not enter the room, because someone has entered the room.");
		}

		return isSuccess;
	}

	@Override
	public String getGameType() {
		return gameType;
	}

	@Override
	public String getRoomInfo() {
		String roomInfo = "";

		roomInfo += String.format("%d,%s,%s,%s,%s,%s,%s,", super.getRoomId(), super.getRoomState(), hostName,
				hostPlayerKind, readMidBoard, restartTimes, UsedColor);
		roomInfo += String.format("%s,%s,%s,%s,%s,%d,%d,%d,%s,%s,%s", colorChangeMode, firstChangeMode, setSecond,
				plySecondLimit, groupPly, BoardSize, PiecesNum, Players, BoardMode, RandomMode, RandomTextStr);

		return roomInfo;
	}

	@Override
	protected boolean roomSetBoard(String setBoardContext, StringBuilder setBoardResult) {
		// The first field is a repeat count; the rest goes to the mode. "3,xyz" gives
		// boardRepeatCount 3 and context "xyz"; with no comma, indexOf returns -1 and the whole
		// string is kept.
		boardRepeatCount = Integer.parseInt(setBoardContext.split(",")[0]);
		String result = "Unknown Error";
		setBoardContext = setBoardContext.substring(setBoardContext.indexOf(',') + 1);

		if (readMidBoard.equals("0")) // standard input
		{
			// ColorOrder here is still the constructor's unrotated order; roomMain later hands the
			// rotated order to the mode and table.
			roomEWNMode = new RoomEWNDefaultBoard(BoardSize, PiecesNum, Players, ColorOrder);
			result = roomEWNMode.setInitialInformation(setBoardContext);
		} else if (readMidBoard.equals("1")) // this can use setBoardContext
		{
			roomEWNMode = new RoomEWNMidBoard();
			result = roomEWNMode.setInitialInformation(setBoardContext);
		} else if (readMidBoard.equals("2")) // local server no load
		{
			setBoardResult.append("Local Server doesn't provide");
			return false;
		}

		if (!result.equals("Success")) {
			setBoardResult.append(result);
			return false;
		} else {
			if (!readMidBoard.equals("0")) {
				BoardSize = roomEWNMode.getBoardSize();
				PiecesNum = roomEWNMode.getPiecesNum();
			}
			roomEWNTable = new RoomEWNTable(BoardSize, PiecesNum, Players);
			// Judgement settings are passed as one string, for example
			// setSecond,plySecondLimit,groupPly followed by 5,6,2 for board size, pieces and
			// players.
			roomEWNJudgement = new RoomEWNJudgement(
					String.format("%s,%s,%s,%d,%d,%d", setSecond, plySecondLimit, groupPly, BoardSize, PiecesNum, Players));

			String initialChessBoard = roomEWNMode.getInitialChessBoard();
			String initialColorOrder = roomEWNMode.getInitialColorOrder();
			String initialStepList = roomEWNMode.getInitialStepList();
			String initialTimeList = roomEWNMode.getInitialTimeList();
			DEBUG("===========================================");
			DEBUG("initialChessBoard= " + initialChessBoard);
			DEBUG("initialChessBoard= " + initialColorOrder);
			DEBUG("initialStepList= " + initialStepList);
			DEBUG("initialTimeList= " + initialTimeList);
			DEBUG("===========================================");

			// A loaded step list is replayed here, so a board whose history contains an illegal
			// step is refused with that step's IllegalAction text.
			result = initializeTableAndJudgement(roomEWNTable, roomEWNJudgement,
					initialChessBoard, initialColorOrder, initialStepList, initialTimeList);
			setBoardResult.append(result);

			if (!result.equals("Success"))
				return false;
			else
				return true;
		}
	}

	@Override
	protected void roomMain() {

		try {

			// game init
			if (!readMidBoard.equals("2")) {
				// Fewer used letters than players means some seats joined without a color; each
				// such seat gets a random free letter, which is then removed. With 2 players and
				// one seat on "R", UnUsedColor is "B" and the other seat gets "B".
				if (UsedColor.length() < Players) // random AI color
				{
					for (int i = 0; i < Players; i++) {
						if (PlayerUsedColor[i].equals("")) {
							PlayerUsedColor[i] = String.valueOf(UnUsedColor.charAt(new Random().nextInt(UnUsedColor.length())));
							UnUsedColor = UnUsedColor.replace(PlayerUsedColor[i], "");
						}
					}
				}

				if (readMidBoard.equals("0")) {
					// initFirst "0" draws a random first color; otherwise it is taken as a color
					// number 1 to 4.
					if (initFirst.equals("0"))// random AI first
						FirstColor = String.valueOf(ColorOrder.charAt(new Random().nextInt(ColorOrder.length())));
					else
						FirstColor = transformColor(initFirst);
					// Rotates ColorOrder to start at FirstColor: "RGBY" with FirstColor "B" gives
					// "BY" + "RG" = "BYRG".
					ColorOrder = ColorOrder.substring(ColorOrder.indexOf(FirstColor)) + ColorOrder.substring(0, ColorOrder.indexOf(FirstColor));
				}
			}

			DEBUG("ColorOrder = " + ColorOrder);

			// Puts seats in ColorOrder: for slot i, the seat j whose color sits at position i is
			// swapped in, and both swapped entries of PlayerUsedColor are rewritten to the letters
			// at their positions. With ColorOrder "BR" and colors ["R","B"], slot 0 takes seat 1,
			// giving ["B","R"].
			for (int i = 0; i < Players; i++) {
				Player tempPlayer = listPlayer.get(i);
				for (int j = 0; j < Players; j++) {
					if (ColorOrder.indexOf(PlayerUsedColor[j]) == i && j != i) {
						listPlayer.set(i, listPlayer.get(j));
						listPlayer.set(j, tempPlayer);
						PlayerUsedColor[i] = String.valueOf(ColorOrder.charAt(i));
						PlayerUsedColor[j] = String.valueOf(ColorOrder.charAt(j));
						break;
					}
				}
			}

			roomEWNMode.setInitialColorOrder(ColorOrder);
			roomEWNTable.setColorOrder(ColorOrder);
			roomEWNTable.setRandMode(Integer.parseInt(RandomMode));
			roomEWNTable.setRandText(RandomTextStr);

			// Games are counted from 1; with restartTimes "3" the loop plays games 1, 2 and 3.
			gameCount = 1;

			while (gameCount <= Integer.parseInt(restartTimes)) {

				// send InitialSetting
				synchronized (SyncRoot) {

					// playerstr alternates name and kind per seat, for example
					// "name1,kind1,name2,kind2", with the trailing comma cut.
					isSendGameInfo = false;

					playerstr = "";
					String playerNameStr = "";
					for (int i = 0; i < listPlayer.size(); i++) {
						playerstr += String.format("%s,%s,", listPlayer.get(i).getPlayerName(),
								listPlayer.get(i).getPlayerKind());
						playerNameStr += String.format("%s,", listPlayer.get(i).getPlayerName());
					}
					playerstr = TrimEnd(playerstr, ',');
					playerNameStr = TrimEnd(playerNameStr, ',');

					// The table is reset before every game, while the mode and table are given the
					// current ColorOrder, which may have been rotated after the previous game.
					roomEWNTable.resetRoomEWNTable(BoardSize, PiecesNum, Players);
					roomEWNMode.setInitialColorOrder(ColorOrder);
					roomEWNTable.setColorOrder(ColorOrder);

					DEBUG("===========================================");
					processRecoder.addProcessLog("===========================================");
					DEBUG("ColorOrder = " + ColorOrder);
					processRecoder.addProcessLog("ColorOrder = " + ColorOrder);
					for (int i = 0; i < listPlayer.size(); i++) {
						DEBUG(String.format("Player%d Name = %s Color = %s", i + 1, listPlayer.get(i).getPlayerName(),
								roomEWNTable.getPlayerColor(i)));
						processRecoder.addProcessLog(String.format("Player%d Name = %s Color = %s", i + 1,
								listPlayer.get(i).getPlayerName(),
								roomEWNTable.getPlayerColor(i)));
					}
					DEBUG("===========================================");
					processRecoder.addProcessLog("===========================================");

					// Handshake pattern used in each phase: clear every response flag, send the
					// command to each live seat, then wait once. analysisCommand notifies when
					// every live seat has answered "1", or at once on any other answer.
					for (Player player : listPlayer) // initialize player
						player.setIsResponse(false);

					for (int i = 0; i < listPlayer.size(); i++) // broadcast to send command to everyone
					{
						if (listPlayer.get(i).getIsAlive()) {
							// Payload is board size, pieces, players, the name/kind list, this
							// seat's 1-based number and the color order.
							sendData(listPlayer.get(i).getPlayerSocket(), RoomEWNPacketAction.InitialSetting,
									String.format("%d,%d,%d,%s,%d,%s",
											BoardSize,
											PiecesNum,
											Players,
											playerstr,
											i + 1,
											roomEWNTable.getColorOrder()));
						}
					}

					// Waits once if any seat is alive; if none is, for example when every seat is
					// a bot, the phase continues without waiting.
					for (Player player : listPlayer) // wait all player response
					{
						if (player.getIsAlive()) {
							SyncRoot.wait();
							break;
						}
					}
				}

				// send InitialPosition
				if (readMidBoard.equals("0") && BoardMode.equals("0") && !isUndo) {
					synchronized (SyncRoot) {
						for (Player player : listPlayer) // initialize player
							player.setIsResponse(false);

						for (int i = 0; i < listPlayer.size(); i++) // broadcast to send command to everyone
						{
							if (listPlayer.get(i).getIsAlive()) {
								sendData(listPlayer.get(i).getPlayerSocket(), RoomEWNPacketAction.InitialPosition,
										roomEWNTable.getPlayerColor(i));
							}
						}

						for (Player player : listPlayer) // wait all player response
						{
							if (player.getIsAlive()) {
								SyncRoot.wait();
								break;
							}
						}
					}

					// Slot strings are joined in temppos order, so with 2 players the B slot's
					// positions come before the R slot's.
					String matchPos = "";
					for (int i = 0; i < listPlayer.size(); i++) {
						matchPos += temppos[i] + ",";
					}
					roomEWNMode.setInitialChessBoard(TrimEnd(matchPos, ','));
				} else if (readMidBoard.equals("0") && BoardMode.equals("1") && !isUndo) {
					roomEWNMode.setInitialChessBoard(roomEWNTable.computeRandBoard());
				}

				String initialChessBoard = roomEWNMode.getInitialChessBoard();
				String initialColorOrder = roomEWNMode.getInitialColorOrder();
				String initialStepList = roomEWNMode.getInitialStepList();
				String initialTimeList = roomEWNMode.getInitialTimeList();
				// After an undo, the shortened step and time lists replace the mode's lists for
				// this one game, and the flag is cleared at once.
				if (isUndo) {
					initialStepList = undoStepList;
					initialTimeList = undoTimeList;
					isUndo = false;
				}

				// The replay result is not checked here, so a failing replay leaves the table at
				// the step where it stopped.
				initializeTableAndJudgement(roomEWNTable, roomEWNJudgement,
						initialChessBoard, initialColorOrder, initialStepList, initialTimeList);

				// send InitialBoard
				String initialInformationOfBoard = initialChessBoard + ",";
				// Adds the step count and steps: "R 3 A1 B2,B 5 E5 D4," trims to two entries and
				// appends "2,R 3 A1 B2,B 5 E5 D4,"; an empty list adds "0,". Times follow the same
				// pattern with "0" when empty.
				initialInformationOfBoard += !initialStepList.equals("") ? TrimEnd(initialStepList, ',').split(",").length + "," + TrimEnd(initialStepList, ',') + "," : "0,";
				initialInformationOfBoard += !initialTimeList.equals("") ? TrimEnd(initialTimeList, ',').split(",").length + "," + TrimEnd(initialTimeList, ',') : "0";
				roomEWNMode.setInitialInformationOfBoard(initialInformationOfBoard);

				DEBUG("===========================================");
				DEBUG("initialChessBoard= " + initialChessBoard);
				DEBUG("initialColorOrder= " + initialColorOrder);
				DEBUG("initialStepList= " + initialStepList);
				DEBUG("initialTimeList= " + initialTimeList);
				DEBUG("===========================================");

				synchronized (SyncRoot) {
					for (Player player : listPlayer) // initialize player
						player.setIsResponse(false);

					for (int i = 0; i < listPlayer.size(); i++) // broadcast to send command to everyone
					{
						if (listPlayer.get(i).getIsAlive()) {
							sendData(listPlayer.get(i).getPlayerSocket(), RoomEWNPacketAction.InitialBoard,
									roomEWNMode.getInitialInformationOfBoard());
						}
					}

					for (Player player : listPlayer) // wait all player response
					{
						if (player.getIsAlive()) {
							SyncRoot.wait();
							break;
						}
					}
				}

				// send GameStart
				synchronized (SyncRoot) {
				// The first random number is computed from the names of seats 0 and 1, so at least
				// two seats must exist; GameStart carries the 1-based seat to move, that number
				// and the piece positions.
				int RandNum = roomEWNTable.computeRandNum(listPlayer.get(0).getPlayerName(), listPlayer.get(1).getPlayerName());
				for (int i = 0; i < listPlayer.size(); i++) {
					if (listPlayer.get(i).getIsAlive()) {
						sendData(listPlayer.get(i).getPlayerSocket(), RoomEWNPacketAction.GameStart,
								String.format("%d,%d,%s", Survivallist.get(whoseTurn) + 1, RandNum, roomEWNTable.getStrChessPosition()));
					}
				}

				// The start stamp is what TimeTask and the Move handler measure the first ply
				// against.
				roomEWNTable.setGameStartTimeStamp(String.format("%d", new Date().getTime()));

				DEBUG("===========================================");
				DEBUG("Turn => " + Survivallist.get(whoseTurn));
				DEBUG("Turn => " + listPlayer.get(Survivallist.get(whoseTurn)).getPlayerName());
				DEBUG("===========================================");

				processRecoder.addProcessLog("===========================================");
				processRecoder.addProcessLog("Turn => " + Survivallist.get(whoseTurn));
				processRecoder.addProcessLog("Turn => " + listPlayer.get(Survivallist.get(whoseTurn)).getPlayerName());
				processRecoder.addProcessLog("===========================================");

					// Loops because notify also comes from handshake replies and undo requests;
					// only a non-empty judge result lets the game end.
					while (roomEWNTable.getJudgeResult().equals(""))
						SyncRoot.wait(); // wait judgeResult
				}

				DEBUG("==  judgeResult = " + roomEWNTable.getJudgeResult());
				processRecoder.addProcessLog("==  judgeResult = " + roomEWNTable.getJudgeResult());

				String judgeResult = "";

				// broadcast GameResult and GetBoardEndingRecord
				synchronized (SyncRoot) {
					judgeResult = roomEWNTable.getJudgeResult();
					broadcastSend(RoomEWNPacketAction.GameResult,
							String.format("%d,%s", gameCount, judgeResult));

					// The ending record is written to a file and the same text is kept on the
					// table to send to every live seat.
					roomEWNTable.setBoardEndingRecord(
							saveAndGetLogFile(judgeResult, judgeResult.contains("SocketBroken") ? "Socket" : "Normal"));

					// Marking the last game makes isAwaitingData stop each reader once its seat
					// has answered the ending record.
					if (gameCount == Integer.parseInt(restartTimes)) {
						isGameFinsh = true;
					}

					for (Player player : listPlayer) // initialize player
						player.setIsResponse(false);

					for (int i = 0; i < listPlayer.size(); i++) // broadcast to send command to everyone
					{
						if (listPlayer.get(i).getIsAlive()) {
							sendData(listPlayer.get(i).getPlayerSocket(), RoomEWNPacketAction.GetBoardEndingRecord,
									roomEWNTable.getBoardEndingRecord());
						}
					}

					for (Player player : listPlayer) // wait all player response
					{
						if (player.getIsAlive()) {
							SyncRoot.wait();
							break;
						}
					}
				}

				// The process log is saved once per game and then cleared, so each file holds one
				// game.
				processRecoder.saveProcessLog(judgeResult,
						judgeResult.contains("SocketBroken") ? "Socket" : "Normal",
						listPlayer,
						roomEWNTable.getGameStartTimeStamp());
				processRecoder.resetProcessRecoder();

				if (!readMidBoard.equals("2")) {
					// restart Players order
					if (isUndo && undoIsSwapColor) {
						if (Players == 2) {
							String tempcolor = PlayerUsedColor[0];
							PlayerUsedColor[0] = PlayerUsedColor[1];
							PlayerUsedColor[1] = tempcolor;
						}
					} else {
						if (colorChangeMode.equals("0")) {
							// Shuffles colors by swapping position i with a random index below
							// Players-i; with 3 players, i=0 picks from 0..2, i=1 from 0..1, and
							// i=2 always swaps with 0.
							int n = Players;
							for (int i = 0; i < Players; i++) {
								String tempcolor = PlayerUsedColor[i];
								int temporder = new Random().nextInt(n - i);
								PlayerUsedColor[i] = PlayerUsedColor[temporder];
								PlayerUsedColor[temporder] = tempcolor;
							}
						} else if (colorChangeMode.equals("1")) {
							// no change
						} else if (colorChangeMode.equals("2") && gameCount % Players == 0) {
							if (Players == 4 && ((gameCount / Players) % 2 == 0)) {
								String tempcolor = PlayerUsedColor[2];
								PlayerUsedColor[2] = PlayerUsedColor[3];
								PlayerUsedColor[3] = tempcolor;
							} else if (Players > 2) {
								String tempcolor = PlayerUsedColor[1];
								PlayerUsedColor[1] = PlayerUsedColor[2];
								PlayerUsedColor[2] = tempcolor;
							}
						}
					}

					if (readMidBoard.equals("0") && !isUndo) {
						// Random first mover applies only when color mode is not "2"; mode "2"
						// gives the first move to the letter currently second in ColorOrder, and
						// the rotation below then puts it at the front.
						if (firstChangeMode.equals("0") && !colorChangeMode.equals("2"))
							FirstColor = String.valueOf(ColorOrder.charAt(new Random().nextInt(ColorOrder.length())));
						else if (firstChangeMode.equals("1") && !colorChangeMode.equals("2")) {
							// no change
						} else if (firstChangeMode.equals("2")) {
							FirstColor = String.valueOf(ColorOrder.charAt(1));
						}
						ColorOrder = ColorOrder.substring(ColorOrder.indexOf(FirstColor)) + ColorOrder.substring(0, ColorOrder.indexOf(FirstColor));
					}

					// Seats are reordered by the new ColorOrder in the same way as before the
					// first game, so listPlayer always starts each game in move order.
					for (int i = 0; i < Players; i++) {
						Player tempPlayer = listPlayer.get(i);
						for (int j = 0; j < Players; j++) {
							if (ColorOrder.indexOf(PlayerUsedColor[j]) == i && j != i) {
								listPlayer.set(i, listPlayer.get(j));
								listPlayer.set(j, tempPlayer);
								PlayerUsedColor[i] = String.valueOf(ColorOrder.charAt(i));
								PlayerUsedColor[j] = String.valueOf(ColorOrder.charAt(j));
								break;
							}
						}
					}
				}

				gameCount++;
			}

			broadcastSend(RoomEWNPacketAction.GameFinish, ""); // closeRoom

			finishGame();
		} catch (Exception ex) {

			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			DEBUG(sw.toString());
			ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

			// log error msg
			processRecoder.addProcessLog(String.format("%s", sw.toString()));
			processRecoder.saveProcessLog("", "interrupt", listPlayer, roomEWNTable.getGameStartTimeStamp());
			finishGame();
		}
	}

	/**
	 * Handles one command from a seat, or a generated move when isRecv is false. Handshake replies
	 * set response flags and notify roomMain; Move judges and applies a ply; Abort and Undo answer
	 * the sender; any other action number resigns the sender's game. Exceptions are logged, and
	 * the game is not ended.
	 */
	private void analysisCommand(Socket socket, short actionNum, String commandContext, boolean isRecv) {
		DEBUG("\n------------------RoomEWN.analysisCommand------------------");
		DEBUG(">>  " + listPlayer.get(getSocketOwner(socket)).getPlayerName() + " isRecv = " + isRecv
				+ " actionNum = "
				+ actionNum + ",   " + commandContext);
		DEBUG("------------------RoomEWN.analysisCommand------------------\n");

		processRecoder.addProcessLog("\n------------------RoomEWN.analysisCommand------------------");
		processRecoder.addProcessLog(">>  actionNum = " + actionNum + ",   " + commandContext);
		processRecoder.addProcessLog("------------------RoomEWN.analysisCommand------------------\n");

		try {
			if (actionNum == RoomEWNPacketAction.InitialSetting) {
				int socketOwner = getSocketOwner(socket);

				synchronized (SyncRoot) {
					// A reply of "1" counts toward the group; any other reply notifies roomMain at
					// once, so that phase stops waiting for the other seats.
					if (commandContext.equals("1")) {
						listPlayer.get(socketOwner).setIsResponse(true);

						for (Player player : listPlayer) {
							if (!player.getIsResponse() && player.getIsAlive())
								return;
						}

						SyncRoot.notify();
					} else
						SyncRoot.notify();
					return;
				}
			} else if (actionNum == RoomEWNPacketAction.InitialPosition) {
				int socketOwner = getSocketOwner(socket);

				synchronized (SyncRoot) {
					// Payload is a color letter, a comma, then space-separated squares, such as
					// "R,A1 B1 C1 A2 B2 A3"; spaces become commas so the slot string matches the
					// board format.
					String[] temp = commandContext.split(",");

					if (temp[0].equals("R")) {
						temppos[1] = temp[1].replace(' ', ',');

						// A wrong piece count clears the slot, sleeps five seconds while holding
						// SyncRoot, asks the same seat again and returns without marking it as
						// answered.
						if (temppos[1].split(",").length != PiecesNum) {
							temppos[1] = "";
							Thread.sleep(5000);
							sendData(socket, RoomEWNPacketAction.InitialPosition,
									roomEWNTable.getPlayerColor(socketOwner));
							return;
						} else {
							String[] pos = temppos[1].split(",");
							boolean iserror = false;
							for (int i = 0; i < pos.length; i++) {
								int x = roomEWNJudgement.EnPosToNumPos(pos[i]);
								if (x < 1) {
									iserror = true;
									break;
								}
								// m = ceil(x/BoardSize): with BoardSize 5, x=9 gives 1+1 = 2. For
								// R, squares from BoardSize+(BoardSize-1)(m-1) to BoardSize*m are
								// refused, 9..10 when m is 2, so a 5-board allows only 1-4, 6-8,
								// 11-12 and 16. Any result below 1 from EnPosToNumPos is also
								// refused.
								int m = (x) / BoardSize + ((x) % BoardSize == 0 ? 0 : 1);
								if (x <= BoardSize * m && x >= BoardSize + (BoardSize - 1) * (m - 1)) {
									iserror = true;
									break;
								}
							}
							if (iserror) {
								temppos[1] = "";
								Thread.sleep(5000);
								sendData(socket, RoomEWNPacketAction.InitialPosition,
										roomEWNTable.getPlayerColor(socketOwner));
								return;
							}
						}
					} else if (temp[0].equals("B")) {
						temppos[0] = temp[1].replace(' ', ',');

						if (temppos[0].split(",").length != PiecesNum) {
							temppos[0] = "";
							Thread.sleep(5000);
							sendData(socket, RoomEWNPacketAction.InitialPosition,
									roomEWNTable.getPlayerColor(socketOwner));
							return;
						} else {
							String[] pos = temppos[0].split(",");
							boolean iserror = false;
							for (int i = 0; i < pos.length; i++) {
								int x = roomEWNJudgement.EnPosToNumPos(pos[i]);
								if (x < 1) {
									iserror = true;
									break;
								}
								int m = (x) / BoardSize + ((x) % BoardSize == 0 ? 0 : 1);
								// For B, squares from BoardSize*(m-1)+1 to
								// BoardSize+(BoardSize-1)(m-1) are refused; on a 5-board only 10,
								// 14-15, 18-20 and 22-25 remain.
								if (x >= 1 + BoardSize * (m - 1) && x <= BoardSize + (BoardSize - 1) * (m - 1)) {
									iserror = true;
									break;
								}
							}
							if (iserror) {
								temppos[0] = "";
								Thread.sleep(5000);
								sendData(socket, RoomEWNPacketAction.InitialPosition,
										roomEWNTable.getPlayerColor(socketOwner));
								return;
							}
						}
					} else if (temp[0].equals("Y")) {
						temppos[2] = temp[1].replace(' ', ',');

						if (temppos[2].split(",").length != PiecesNum) {
							temppos[2] = "";
							Thread.sleep(5000);
							sendData(socket, RoomEWNPacketAction.InitialPosition,
									roomEWNTable.getPlayerColor(socketOwner));
							return;
						} else {
							String[] pos = temppos[2].split(",");
							boolean iserror = false;
							for (int i = 0; i < pos.length; i++) {
								int x = roomEWNJudgement.EnPosToNumPos(pos[i]);
								if (x < 1) {
									iserror = true;
									break;
								}
								int m = (x) / BoardSize + ((x) % BoardSize == 0 ? 0 : 1);
								// For Y, squares from BoardSize*(m-1)+1 to BoardSize*(m-1)+m are
								// refused; on a 5-board only 2-5, 8-10, 14-15 and 20 remain.
								if (x >= 1 + BoardSize * (m - 1) && x <= BoardSize * (m - 1) + m) {
									iserror = true;
									break;
								}
							}
							if (iserror) {
								temppos[2] = "";
								Thread.sleep(5000);
								sendData(socket, RoomEWNPacketAction.InitialPosition,
										roomEWNTable.getPlayerColor(socketOwner));
								return;
							}
						}
					} else if (temp[0].equals("G")) {
						temppos[3] = temp[1].replace(' ', ',');

						if (temppos[3].split(",").length != PiecesNum) {
							temppos[3] = "";
							Thread.sleep(5000);
							sendData(socket, RoomEWNPacketAction.InitialPosition,
									roomEWNTable.getPlayerColor(socketOwner));
							return;
						} else {
							String[] pos = temppos[3].split(",");
							boolean iserror = false;
							for (int i = 0; i < pos.length; i++) {
								int x = roomEWNJudgement.EnPosToNumPos(pos[i]);
								if (x < 1) {
									iserror = true;
									break;
								}
								int m = (x) / BoardSize + ((x) % BoardSize == 0 ? 0 : 1);
								// For G, squares from BoardSize*(m-1)+m to BoardSize*m are
								// refused; on a 5-board only 6, 11-12, 16-18 and 21-24 remain.
								if (x >= BoardSize * (m - 1) + m && x <= BoardSize * m) {
									iserror = true;
									break;
								}
							}
							if (iserror) {
								temppos[3] = "";
								Thread.sleep(5000);
								sendData(socket, RoomEWNPacketAction.InitialPosition,
										roomEWNTable.getPlayerColor(socketOwner));
								return;
							}
						}
					}

					// Reached only with a valid slot, or with a color letter that matches no
					// branch, which is accepted unchecked.
					listPlayer.get(socketOwner).setIsResponse(true);

					for (Player player : listPlayer) {
						if (!player.getIsResponse() && player.getIsAlive())
							return;
					}

					SyncRoot.notify();
					return;
				}
			} else if (actionNum == RoomEWNPacketAction.InitialBoard) {
				int socketOwner = getSocketOwner(socket);

				synchronized (SyncRoot) {
					if (commandContext.equals("1")) {
						listPlayer.get(socketOwner).setIsResponse(true);

						for (Player player : listPlayer) {
							if (!player.getIsResponse() && player.getIsAlive())
								return;
						}

						SyncRoot.notify();
					} else
						SyncRoot.notify();
					return;
				}
			} else if (actionNum == RoomEWNPacketAction.Move) {
				// Taken before the lock is acquired, so Diff_timeStamp below is the time this
				// thread waited for SyncRoot.
				long Recv_timeStamp = new Date().getTime();
				synchronized (SyncRoot) {
					int socketOwner = getSocketOwner(socket);

					// Network moves from a bot seat or from a seat whose turn it is not are
					// dropped after the response flag is set; generated moves arrive with isRecv
					// false and skip this check.
					if (isRecv) {
						listPlayer.get(socketOwner).setIsResponse(true);

						if (listPlayer.get(socketOwner).getIsBot() || (socketOwner != Survivallist.get(whoseTurn)))
							return;
					}

					if (roomEWNTable.getJudgeResult().equals("")) {
						int stepCount = -1;
						String tempJudgeResult = "";
						String nextStep = "";
						String previousTimeStamp = "";

						long timeStamp = new Date().getTime();
						long Diff_timeStamp = timeStamp - Recv_timeStamp;
						String checkTimeOut = "";

						// handle first ply
						if (roomEWNTable.getIsWaitingFirstPly() && roomEWNTable.getJudgeResult().equals("")) {
							long gameStartTimeStamp = Long.parseLong(roomEWNTable.getGameStartTimeStamp());
							long usedMilliSecond = timeStamp - gameStartTimeStamp;

							if (usedMilliSecond >= 300000L
									+ Long.parseLong(setSecond) + Long.parseLong(plySecondLimit)) {
								checkTimeOut = String.format("%s,%d", "TimeOut", 2 - whoseTurn); // the winner, as the timer names it
							}
						}

						// On a fresh board, the first ply's own time becomes the step's base
						// stamp, so the clock check below charges it zero time.
						if (roomEWNTable.getIsWaitingFirstPly() && readMidBoard.equals("0")) {
							roomEWNTable.setIsWaitingFirstPly(false);

							stepCount = roomEWNTable.getStepCount();
							roomEWNTable.insertTimeArray(timeStamp + "", stepCount);
						} else if (roomEWNTable.getIsWaitingFirstPly() && !readMidBoard.equals("0")) {
							roomEWNTable.setIsWaitingFirstPly(false);

							stepCount = roomEWNTable.getStepCount();
							long lastTimeStamp = Long.parseLong(roomEWNTable.getTimeStamp(stepCount));
							roomEWNTable.shiftTimeList(timeStamp - lastTimeStamp);
						} else if (!roomEWNTable.getIsWaitingFirstPly() && Diff_timeStamp > 0 && isSendGameInfo) {
							roomEWNTable.shiftTimeList(Diff_timeStamp);
							isSendGameInfo = false;
						}

						// check time out
						{
							// Clock: time already used plus time since the last recorded stamp;
							// checkTimeOut returns the verdict, the new used time and the group
							// ply count, and both counts are stored even when the verdict is a
							// timeout.
							long lastTimeStamp = Long.parseLong(roomEWNTable.getTimeStamp(roomEWNTable.getStepCount()));
							long usedMilliSecond = roomEWNTable.getUsedMilliSecond(Survivallist.get(whoseTurn)) + (timeStamp - lastTimeStamp);
							int groupPlyCount = roomEWNTable.getGroupPlyCount(Survivallist.get(whoseTurn));

							Object[] objects = roomEWNJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, Survivallist.get(whoseTurn));
							tempJudgeResult = (String) objects[0];
							checkTimeOut = (checkTimeOut.equals("")) ? tempJudgeResult : checkTimeOut;
							tempJudgeResult = checkTimeOut;
							roomEWNTable.setUsedMilliSecond(Survivallist.get(whoseTurn), (Long) objects[1]);
							roomEWNTable.setGroupPlyCount(Survivallist.get(whoseTurn), (int) objects[2]);

							// With more than two players a timeout does not end the game: the seat
							// becomes a bot and its move is replaced by a generated one.
							if (tempJudgeResult.contains("TimeOut") && Players > 2) {
								tempJudgeResult = "";
								if (!listPlayer.get(Survivallist.get(whoseTurn)).getIsBot()) {
									listPlayer.get(Survivallist.get(whoseTurn)).setIsBot(true);
									commandContext = roomEWNJudgement.move_generate(
											roomEWNTable.getPlayerColor(Survivallist.get(whoseTurn)),
											roomEWNTable.getChessBoard(),
											roomEWNTable.getChessPosition(),
											roomEWNTable.getLastNum());
								}
							}
						}

						// compute judgement
						int src, dst;
						char dst_clr;
						{
							int[][] chessBoard = roomEWNTable.getChessBoard();
							int[] chessPosition = roomEWNTable.getChessPosition();
							int num = 0;

							// In random modes "2" and "4" the move carries a third token, the die
							// value, for example "A1 B2 3"; a value outside 1..PiecesNum is parsed
							// but not stored.
							if (RandomMode.equals("2") || RandomMode.equals("4")) // dice value sent with the move
							{
								num = Integer.parseInt(commandContext.split(" ")[2]);
								if (1 <= num && num <= PiecesNum) {
									roomEWNTable.setRandNum(num);
								}
							}

							// The table's last number is used, falling back to the value sent with
							// the move only when it is 0.
							int RandNum = ((roomEWNTable.getLastNum() == 0) ? num : roomEWNTable.getLastNum());
							int PlayerNoChess = -1;

							String playerColor = roomEWNTable.getPlayerColor(Survivallist.get(whoseTurn));

							src = -1; // n:number
							dst = -1; // n:number
							dst_clr = 'R'; // R Y
							nextStep = String.format("%s %s", commandContext.split(" ")[0], commandContext.split(" ")[1]);

							if (tempJudgeResult.equals("")) // isn't time out
							{
								// Squares are one letter and one digit: a 5-board gives
								// "^[A-E]{1}[1-5]{1}$". Boards of 9 skip the letter I, and from 10
								// up letters run A-H then J to 'A'+BoardSize, so 10 gives
								// [A-HJ-K], with one or two digits.
								String checkStr = "^[A-" + (char) ('A' + BoardSize - 1) + "]{1}[1-" + String.valueOf(BoardSize) + "]{1}$";
								if (BoardSize == 9)
									checkStr = "^[A-HJ-J]{1}[1-" + String.valueOf(BoardSize) + "]{1}$";
								else if (BoardSize >= 10) {
									checkStr = "^[A-HJ-" + (char) ('A' + BoardSize) + "]{1}[0-9]{1,2}$";
								}
								boolean check = commandContext.split(" ")[0].matches(checkStr) && commandContext.split(" ")[1].matches(checkStr);

								if (check) {
									src = roomEWNJudgement.EnPosToNumPos(commandContext.split(" ")[0]);
									dst = roomEWNJudgement.EnPosToNumPos(commandContext.split(" ")[1]);
									dst_clr = roomEWNJudgement.dst_color(dst, chessBoard);

									tempJudgeResult = roomEWNJudgement.getActionName(src, dst, RandNum, chessBoard, chessPosition, playerColor);
								} else {
									tempJudgeResult = "IllegalAction";
								}

								// Multi-player games again replace an illegal move with a
								// generated one and make the seat a bot; with two players the
								// mover loses, and the text names the next surviving seat,
								// 1-based, as winner.
								if (tempJudgeResult.equals("IllegalAction")) {
									if (Players > 2 && !listPlayer.get(Survivallist.get(whoseTurn)).getIsBot()) {
										listPlayer.get(Survivallist.get(whoseTurn)).setIsBot(true);
										commandContext = roomEWNJudgement.move_generate(
												roomEWNTable.getPlayerColor(Survivallist.get(whoseTurn)),
												roomEWNTable.getChessBoard(),
												roomEWNTable.getChessPosition(),
												roomEWNTable.getLastNum());
										src = roomEWNJudgement.EnPosToNumPos(commandContext.split(" ")[0]);
										dst = roomEWNJudgement.EnPosToNumPos(commandContext.split(" ")[1]);
										dst_clr = roomEWNJudgement.dst_color(dst, chessBoard);
										nextStep = String.format("%s %s", commandContext.split(" ")[0], commandContext.split(" ")[1]);
										tempJudgeResult = "";
									} else { // judgeResult appear IllegalAction
										tempJudgeResult = String.format("%s,(%d)%s,%d", "IllegalAction", RandNum, nextStep,
												Survivallist.get((whoseTurn + 1) % Survivallist.size()) + 1);
									}
								}
							}

							// An empty verdict applies the move: the step is stored as "color
							// number src dst" with its time, and previousTimeStamp is the prior
							// step's stamp sent to clients.
							if (tempJudgeResult.equals("")) {
								roomEWNTable.increaseStepCount();
								stepCount = roomEWNTable.getStepCount();
								roomEWNTable.moveChessOnBoard(src, dst); // implement move action
								nextStep = String.format("%s %d %s", playerColor, RandNum, nextStep);
								roomEWNTable.insertStepArray(nextStep, stepCount);
								roomEWNTable.insertTimeArray(timeStamp + "", stepCount);
								previousTimeStamp = roomEWNTable.getTimeStamp(stepCount - 1);

								Object[] objects = roomEWNJudgement.moveChess(chessPosition, roomEWNTable.getColorOrder(),
										dst_clr, Survivallist.get(whoseTurn), playerColor, PlayerNoChess);
								PlayerNoChess = (Integer) objects[0];
								tempJudgeResult = (String) objects[1];

								// Removing an eliminated seat keeps whoseTurn on the mover: with
								// survivors [0,1,2], whoseTurn 1 and seat 0 out, whoseTurn becomes
								// 0, the list [1,2], and the advance below moves to index 1, seat
								// 2.
								if (PlayerNoChess != -1) {
									whoseTurn -= (Survivallist.indexOf(PlayerNoChess) < whoseTurn) ? 1 : 0;
									Survivallist.remove(Integer.valueOf(PlayerNoChess));
									DEBUG("NoChess " + listPlayer.get(PlayerNoChess).getPlayerName());
									processRecoder.addProcessLog(String.format("* %s has no chess.",
											listPlayer.get(PlayerNoChess).getPlayerName()));
								}
							}

							// judge
							DEBUG("tempJudgeResult " + tempJudgeResult);
							processRecoder.addProcessLog("tempJudgeResult = " + tempJudgeResult);

							// The turn advances even when the move ended the game, so the
							// broadcast names the next surviving seat.
							whoseTurn = (whoseTurn + 1) % Survivallist.size();

							DEBUG("===========================================");
							DEBUG("Turn => " + Survivallist.get(whoseTurn));
							DEBUG("Turn => " + listPlayer.get(Survivallist.get(whoseTurn)).getPlayerName());
							DEBUG("===========================================");
							processRecoder.addProcessLog("===========================================");
							processRecoder.addProcessLog("Turn => " + Survivallist.get(whoseTurn));
							processRecoder.addProcessLog("Turn => " + listPlayer.get(Survivallist.get(whoseTurn)).getPlayerName());
							processRecoder.addProcessLog("===========================================");

							if (tempJudgeResult.equals("")) {
								// Payload: step, step count, next seat (1-based), previous and
								// current stamps, an end flag of 0, the next random number, the
								// positions, and 1 if the next seat is a bot.
								RandNum = roomEWNTable.computeRandNum(listPlayer.get(0).getPlayerName(), listPlayer.get(1).getPlayerName());
								broadcastSend(actionNum,
										String.format(
												"%s,%d,%d,%s,%d,%d,%d,%s,%d",
												nextStep,
												stepCount,
												Survivallist.get(whoseTurn) + 1,
												previousTimeStamp,
												timeStamp,
												0,
												RandNum,
												roomEWNTable.getStrChessPosition(),
												listPlayer.get(Survivallist.get(whoseTurn)).getIsBot() ? 1 : 0));
								// A bot seat plays at once through a nested call; Java monitors
								// are reentrant, so it re-enters SyncRoot on this thread, and
								// consecutive bots chain through nested calls.
								if (Players > 2 && listPlayer.get(Survivallist.get(whoseTurn)).getIsBot()) {
									String step = roomEWNJudgement.move_generate(
											roomEWNTable.getPlayerColor(Survivallist.get(whoseTurn)),
											roomEWNTable.getChessBoard(),
											roomEWNTable.getChessPosition(),
											roomEWNTable.getLastNum());
									analysisCommand(listPlayer.get(Survivallist.get(whoseTurn)).getPlayerSocket(),
											RoomEWNPacketAction.Move,
											step,
											false);
								}
							} else if (!tempJudgeResult.contains("IllegalAction")) {
								broadcastSend(actionNum,
										String.format(
												"%s,%d,%d,%s,%d,%d,%d,%s,%d",
												nextStep,
												stepCount,
												Survivallist.get(whoseTurn) + 1,
												previousTimeStamp,
												timeStamp,
												1,
												0,
												roomEWNTable.getStrChessPosition(),
												listPlayer.get(Survivallist.get(whoseTurn)).getIsBot() ? 1 : 0));
								roomEWNTable.setJudgeResult(tempJudgeResult);
								SyncRoot.notify();
							} else {
								roomEWNTable.setJudgeResult(tempJudgeResult);
								SyncRoot.notify();
							}
						}
					} else {
						// A move after the result is set clears the current seat's response flag
						// and changes nothing else.
						if (listPlayer.get(Survivallist.get(whoseTurn)).getIsAlive()) {
							listPlayer.get(Survivallist.get(whoseTurn)).setIsResponse(false);
						}
					}

					return;
				}
			} else if (actionNum == RoomEWNPacketAction.GetBoardEndingRecord) {
				int socketOwner = getSocketOwner(socket);

				synchronized (SyncRoot) {
					if (commandContext.equals("1")) {
						listPlayer.get(socketOwner).setIsResponse(true);

						for (Player player : listPlayer) {
							if (!player.getIsResponse() && player.getIsAlive())
								return;
						}

						SyncRoot.notify();
					} else
						SyncRoot.notify();
					return;
				}
			} else if (actionNum == RoomEWNPacketAction.Abort) {
				synchronized (SyncRoot) {
					// Abort is granted only when the seat at listPlayer index whoseTurn has kind
					// "1" and at least one step has been played; the result names that seat,
					// 1-based. A grant after the result is already set sends no reply.
					if (listPlayer.get(whoseTurn).getPlayerKind().equals("1") && roomEWNTable.getStepCount() != 0) {
						if (roomEWNTable.getJudgeResult().equals("")) {
							roomEWNTable.setJudgeResult(String.format("%s,%d", "Abort", whoseTurn + 1));
							SyncRoot.notify();

							if (!socket.isInputShutdown()) {
								sendData(socket, RoomEWNPacketAction.Abort,
										String.format("%s", "1"));
							}
						}
					} else {
						if (!socket.isInputShutdown()) {
							sendData(socket, RoomEWNPacketAction.Abort,
									String.format("%s", "0"));
						}
					}

					return;
				}
			} else if (actionNum == RoomEWNPacketAction.Undo) {
				boolean isUndoSuccess = true;

				// Payload is the number of moves and a swap flag, for example "2,1"; the number
				// must lie between 1 and the current step count, and a missing swap field throws
				// inside the try and refuses the undo.
				int undoMoveLength = Integer.parseInt(commandContext.split(",")[0]);
				if (undoMoveLength > 0 && undoMoveLength <= roomEWNTable.getStepCount()) {

				} else
					isUndoSuccess = false;

				try {
					if (isUndoSuccess) {
						undoStepList = roomEWNTable.getStepList(undoMoveLength);
						undoTimeList = roomEWNTable.getTimeList(undoMoveLength);
						undoIsSwapColor = commandContext.split(",")[1].equals("1");
					}
				} catch (Exception e) {
					isUndoSuccess = false;
				}

				if (isUndoSuccess) {
					// The undo takes effect when roomMain starts its next game; the notify alone
					// does not end the current game, since roomMain keeps waiting until a result
					// is set.
					isUndo = true;

					if (!socket.isInputShutdown()) {
						sendData(socket, RoomEWNPacketAction.Undo,
								String.format("%s", "1"));
					}

					synchronized (SyncRoot) {
						SyncRoot.notify();
					}
				} else {
					if (!socket.isInputShutdown()) {
						sendData(socket, RoomEWNPacketAction.Undo,
								String.format("%s", "0"));
					}
				}

				return;
			} else {
				synchronized (SyncRoot) {
					processRecoder.addProcessLog(">>  actionNum = " + actionNum + ",   " + commandContext + " (Unknown actionNum)");

					// An unknown action resigns the sender: the next surviving seat wins, so with
					// survivors [0,1] a command from seat 0 gives "Resign,2".
					roomEWNTable.setJudgeResult(String.format("%s,%d", "Resign",
							Survivallist.get((Survivallist.indexOf(getSocketOwner(socket)) + 1) % Survivallist.size()) + 1));
					SyncRoot.notify();
				}
				return;
			}
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));

			DEBUG(sw.toString());
			ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

			// log Error msg
			processRecoder.addProcessLog(String.format("%s", sw.toString()));
			processRecoder.saveProcessLog("", "interrupt", listPlayer, roomEWNTable.getGameStartTimeStamp());
		}

	}

	/**
	 * Resets the turn and survivor list, places the initial board, then replays each stored step
	 * through the same checks as a live move. It returns "Success", or the first non-empty
	 * verdict, which stops the replay there.
	 */
	private String initializeTableAndJudgement(RoomEWNTable roomEWNTable, RoomEWNJudgement roomEWNJudgement,
			String initialChessBoard, String initialColorOrder, String initialStepList, String initialTimeList) {

		roomEWNTable.setChessBoardAndChessPosition(initialChessBoard);
		roomEWNTable.setColorOrder(initialColorOrder);

		whoseTurn = 0;
		Survivallist = new ArrayList<Integer>(Players);
		for (int i = 0; i < Players; i++) {
			Survivallist.add(i);
		}

		if (!initialStepList.equals("") && !initialTimeList.equals("")) {

			String[] initialStepArray = initialStepList.split(",");
			String[] initialTimeArray = initialTimeList.split(",");

			int stepCount = roomEWNTable.getStepCount();
			// The time list holds one more entry than the step list: index 0 is the start stamp
			// and step i uses time i+1, so a shorter time list throws on the parse.
			roomEWNTable.insertTimeArray(initialTimeArray[0], stepCount);

			for (int i = 0; i < initialStepArray.length; i++) {
				String nextStep = initialStepArray[i];
				String tempJudgeResult;
				long timeStamp = Long.parseLong(initialTimeArray[i + 1]);

				// A step must have four tokens, color, number, source and target, such as "R 3 A1
				// B2"; anything else is an IllegalAction naming the next surviving seat.
				if (nextStep.split(" ").length == 4) {

					// check time out
					long usedMilliSecond = roomEWNTable.getUsedMilliSecond(Survivallist.get(whoseTurn));
					int groupPlyCount = roomEWNTable.getGroupPlyCount(Survivallist.get(whoseTurn));

					// The replay passes only the stored used time to checkTimeOut and does not add
					// the gap between stamps.
					Object[] objects = roomEWNJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, Survivallist.get(whoseTurn));
					String checkTimeOut = (String) objects[0];
					usedMilliSecond = (long) objects[1];
					groupPlyCount = (int) objects[2];

					roomEWNTable.setUsedMilliSecond(Survivallist.get(whoseTurn), usedMilliSecond);
					roomEWNTable.setGroupPlyCount(Survivallist.get(whoseTurn), groupPlyCount);

					int RandNum = Integer.parseInt(nextStep.split(" ")[1]);
					int src = roomEWNJudgement.EnPosToNumPos(nextStep.split(" ")[2]);
					int dst = roomEWNJudgement.EnPosToNumPos(nextStep.split(" ")[3]);
					int[][] chessBoard = roomEWNTable.getChessBoard();
					int[] chessPosition = roomEWNTable.getChessPosition();
					char dst_clr = roomEWNJudgement.dst_color(dst, chessBoard);

					String playerColor = roomEWNTable.getPlayerColor(Survivallist.get(whoseTurn));
					tempJudgeResult = roomEWNJudgement.getActionName(src, dst, RandNum, chessBoard, chessPosition, playerColor);

					if (checkTimeOut.equals("") && tempJudgeResult.equals("")) {
						roomEWNTable.increaseStepCount();
						stepCount = roomEWNTable.getStepCount();
						roomEWNTable.increaseRandNum(RandNum);
						roomEWNTable.moveChessOnBoard(src, dst); // implement move action
						roomEWNTable.insertStepArray(nextStep, stepCount);
						roomEWNTable.insertTimeArray(timeStamp + "", stepCount);

						int PlayerNoChess = -1;
						objects = roomEWNJudgement.moveChess(chessPosition,
								roomEWNTable.getColorOrder(),
								dst_clr,
								Survivallist.get(whoseTurn),
								playerColor,
								PlayerNoChess);
						PlayerNoChess = (Integer) objects[0];
						tempJudgeResult = (String) objects[1];
						if (PlayerNoChess != -1) {
							whoseTurn -= (Survivallist.indexOf(PlayerNoChess) < whoseTurn) ? 1 : 0;
							Survivallist.remove(Integer.valueOf(PlayerNoChess));
							DEBUG("NoChess " + listPlayer.get(PlayerNoChess).getPlayerName());
							processRecoder.addProcessLog(String.format("* %s has no chess.",
									listPlayer.get(PlayerNoChess).getPlayerName()));
						}
						whoseTurn = (whoseTurn + 1) % Survivallist.size();
					} else {
						tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep,
								Survivallist.get((whoseTurn + 1) % Survivallist.size()) + 1);
					}
				} else {
					tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep,
							Survivallist.get((whoseTurn + 1) % Survivallist.size()) + 1);
				}

				// judge
				processRecoder.addProcessLog("initialTempJudgeResult = " + tempJudgeResult);

				// Any verdict, including a normal win reached by a replayed step, ends the replay
				// and is returned in place of "Success".
				if (!tempJudgeResult.equals("")) {
					return tempJudgeResult;
				}
			}
		}

		return "Success";
	}

	/**
	 * Matches by object identity against the seat sockets; a socket that matches no seat returns
	 * -1.
	 */
	private int getSocketOwner(Socket socket) {
		if (socket == listPlayer.get(0).getPlayerSocket())
			return 0;
		else if (socket == listPlayer.get(1).getPlayerSocket())
			return 1;
		else if (socket == listPlayer.get(2).getPlayerSocket())
			return 2;
		else if (socket == listPlayer.get(3).getPlayerSocket())
			return 3;
		return -1;
	}

	/**
	 * Writes a text record of the finished game under JudgementEWNLog/year/month/day, in a
	 * subfolder named after saveSituation unless it is "Normal", and returns the same text. A
	 * write failure is printed and the text built so far is returned.
	 */
	private String saveAndGetLogFile(String judgeResult, String saveSituation) {
		Date date = new Date();
		String folderName = String.format("JudgementEWNLog" + File.separator
				+ new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(date));

		if (!saveSituation.equals("Normal"))
			folderName += File.separator + saveSituation;

		String[] judgeResultArray = judgeResult.split(",");
		judgeResult = judgeResultArray[0];
		// The last field of the result is the 1-based winner: "IllegalAction,(3)A1 B2,2" splits
		// into three fields and names seat 2.
		int whoIsWinner = Integer.parseInt(judgeResultArray[judgeResultArray.length - 1]);

		String boardEndingRecordFileName = "";
		for (int i = 0; i < listPlayer.size(); i++) {
			if (i == 0)
				boardEndingRecordFileName += String.format("%s", listPlayer.get(i).getPlayerName());
			else
				boardEndingRecordFileName += String.format(" VS %s", listPlayer.get(i).getPlayerName());
		}
		// The name lists the players joined by " VS ", the finishing time, the winner, the result
		// kind and the situation; slashes and backslashes become underscores so names cannot add
		// path parts.
		boardEndingRecordFileName = String.format("%s (%s)-(%s(Win))_%s_%s.txt",
				boardEndingRecordFileName,
				new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date),
				listPlayer.get(whoIsWinner - 1).getPlayerName(),
				judgeResultArray[0],
				saveSituation);
		boardEndingRecordFileName = boardEndingRecordFileName.replace('/', '_').replace('\\', '_');

		File file = new File(folderName);
		if (!file.exists())
			file.mkdirs();

		String boardEndingRecord = "";

		try (OutputStream outputStream = new FileOutputStream(folderName + File.separator + boardEndingRecordFileName)) {

			// write game data
			SimpleDateFormat format = new SimpleDateFormat("K:mma MMM d, y", Locale.ENGLISH);
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
			symbols.setAmPmStrings(new String[] { "am", "pm" });
			format.setDateFormatSymbols(symbols);

			String start_time = format.format(new Date());
			String rowOfBoardEndingRecord = String.format("* %s\n", start_time);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			rowOfBoardEndingRecord = String.format("* %s vs %s", listPlayer.get(0).getPlayerName(),
					listPlayer.get(1).getPlayerName());
			for (int i = 2; i < listPlayer.size(); i++) {
				rowOfBoardEndingRecord += String.format(" vs %s", listPlayer.get(i).getPlayerName());
			}
			rowOfBoardEndingRecord += "\n";
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			rowOfBoardEndingRecord = String.format("* order %s\n", roomEWNTable.getColorOrder());
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			rowOfBoardEndingRecord = String.format("* board %d %d\n", BoardSize, PiecesNum);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			rowOfBoardEndingRecord = String.format("* time %s %s %s\n", setSecond, plySecondLimit, groupPly);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			rowOfBoardEndingRecord = String.format("* ini %s\n", roomEWNMode.getInitialChessBoard().replace(',', ' '));
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			String[] stepArray = TrimEnd(roomEWNTable.getStepList(), ',').split(",");
			for (int i = 0; i < stepArray.length; i++) {
				rowOfBoardEndingRecord = String.format("* %d. %s\n", i + 1, stepArray[i]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
				boardEndingRecord += rowOfBoardEndingRecord;
			}

			rowOfBoardEndingRecord = String.format("* %s %s wins\n", judgeResult, listPlayer.get(whoIsWinner - 1).getPlayerName());
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			rowOfBoardEndingRecord = "* Comment 0 0\n";

			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// Time rows are numbered from 0 because the first entry is the start stamp, not a
			// step.
			String[] timeArray = TrimEnd(roomEWNTable.getTimeList(), ',').split(",");
			for (int i = 0; i < timeArray.length; i++) {
				rowOfBoardEndingRecord = String.format("%d. %s\n", i, timeArray[i]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
				boardEndingRecord += rowOfBoardEndingRecord;
			}

			rowOfBoardEndingRecord = "Points   Total\n";
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// One row per index from 1 upward; index 0 of the counts is not written.
			int[] total = roomEWNTable.getRandNumCount();
			for (int i = 1; i < total.length; i++) {
				rowOfBoardEndingRecord = String.format("  %2d      %4d\n", i, total[i]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
				boardEndingRecord += rowOfBoardEndingRecord;
			}

			outputStream.flush();
			outputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return boardEndingRecord;
	}

	/**
	 * Maps "1" to "4" onto R, B, Y, G; any other text, including "0", gives "".
	 */
	private String transformColor(String num_color) {
		if (num_color.equals("1"))
			return "R";
		else if (num_color.equals("2"))
			return "B";
		else if (num_color.equals("3"))
			return "Y";
		else if (num_color.equals("4"))
			return "G";
		return "";
	}

	/**
	 * Shuts down output and input before closing each seat's socket, which ends that seat's reader
	 * thread, then stops the timer and closes the room; an IOException on one seat is printed and
	 * the others are still closed.
	 */
	private void finishGame() {
		// clean all network resource
		for (Player player : listPlayer) {
			try {
				if (player.getPlayerSocket() != null) {
					if (!player.getPlayerSocket().isOutputShutdown())
						player.getPlayerSocket().shutdownOutput();
					if (!player.getPlayerSocket().isInputShutdown())
						player.getPlayerSocket().shutdownInput();
					player.getPlayerSocket().close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		timer.cancel();
		super.closeRoom();
	}

	/**
	 * Runs every second under SyncRoot and applies the same limits as the Move handler to a seat
	 * that has not moved. With more than two players the late seat becomes a bot and plays a
	 * generated move; with two players a TimeOut result is set and roomMain woken.
	 */
	private class TimeTask extends TimerTask {

		@Override
		public void run() {

			try {
				synchronized (SyncRoot) {
					if (roomEWNTable == null) // the board is not set yet
						return;

					// First-ply case: GameStart has stamped the table (the stamp is no longer
					// "0"), no move has arrived yet and no result exists.
					if (!roomEWNTable.getGameStartTimeStamp().equals("0") && roomEWNTable.getIsWaitingFirstPly()
							&& roomEWNTable.getJudgeResult().equals("")) {
						long timeStamp = new Date().getTime();

						long gameStartTimeStamp = Long.parseLong(roomEWNTable.getGameStartTimeStamp());
						long usedMilliSecond = timeStamp - gameStartTimeStamp;

						if (usedMilliSecond >= 300000L
								+ Long.parseLong(setSecond) + Long.parseLong(plySecondLimit)) {
							if (Players > 2 && !listPlayer.get(Survivallist.get(whoseTurn)).getIsBot()) {
								listPlayer.get(Survivallist.get(whoseTurn)).setIsBot(true);
								String step = roomEWNJudgement.move_generate(
										roomEWNTable.getPlayerColor(Survivallist.get(whoseTurn)),
										roomEWNTable.getChessBoard(),
										roomEWNTable.getChessPosition(),
										roomEWNTable.getLastNum());
								analysisCommand(listPlayer.get(Survivallist.get(whoseTurn)).getPlayerSocket(),
										RoomEWNPacketAction.Move,
										step,
										false);
							} else if (Players == 2) {
								roomEWNTable.setJudgeResult(String.format("%s,%d", "TimeOut", 2 - whoseTurn));
								SyncRoot.notify();
							}
						}
						return;
					} else if (roomEWNTable.getJudgeResult().equals("") && !roomEWNTable.getIsWaitingFirstPly()
							&& roomEWNTable.getStepCount() > 0) {
						long timeStamp = new Date().getTime();
						long lastTimeStamp = Long.parseLong(roomEWNTable.getTimeStamp(roomEWNTable.getStepCount()));
						long usedMilliSecond = roomEWNTable.getUsedMilliSecond(Survivallist.get(whoseTurn)) + (timeStamp - lastTimeStamp);
						int groupPlyCount = roomEWNTable.getGroupPlyCount(Survivallist.get(whoseTurn));

						// Only the verdict is used here; the returned clock values are not stored,
						// so the stored time is still charged by the Move handler.
						Object[] objects = roomEWNJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, whoseTurn);
						String tempJudgeResult = (String) objects[0];

						if (tempJudgeResult.contains("TimeOut")) {
							if (Players > 2 && !listPlayer.get(Survivallist.get(whoseTurn)).getIsBot()) {
								listPlayer.get(Survivallist.get(whoseTurn)).setIsBot(true);
								String step = roomEWNJudgement.move_generate(
										roomEWNTable.getPlayerColor(Survivallist.get(whoseTurn)),
										roomEWNTable.getChessBoard(),
										roomEWNTable.getChessPosition(),
										roomEWNTable.getLastNum());
								analysisCommand(listPlayer.get(Survivallist.get(whoseTurn)).getPlayerSocket(),
										RoomEWNPacketAction.Move,
										step,
										false);
							} else if (Players == 2) {
								roomEWNTable.setJudgeResult(tempJudgeResult);
								SyncRoot.notify();
							}
						}
						return;
					}
				}
			} catch (Exception ex) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));

				DEBUG(sw.toString());
				ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

				// log error msg
				processRecoder
						.addProcessLog(String.format("%s", sw.toString()));
			}
		}
	}

	// small endian
	private byte[] shortToByteArray(short shortNum) {
		// Little-endian: 0x0102 becomes {0x02, 0x01}.
		return new byte[] { (byte) shortNum, (byte) (shortNum >> 8) };
	}

	// small endian
	private byte[] intToByteArray(int intNum) {
		// Little-endian: 6 becomes {6, 0, 0, 0}.
		return new byte[] { (byte) intNum, (byte) (intNum >> 8), (byte) (intNum >> 16), (byte) (intNum >> 24) };
	}

	// small endian
	private short byteArrayToShort(byte[] byteArray, int offset) {
		// The masks stop sign extension of bytes: {0x34, 0x12} gives 0x1234, and a byte 0xFF
		// counts as 255, not -1.
		return (short) (((byteArray[offset + 1] << 8) & 0xFF00) | (byteArray[offset] & 0xFF));
	}

	// small endian
	private int byteArrayToInt(byte[] byteArray, int offset) {
		// Little-endian four-byte read; each byte is masked into its own eight bits, so {6, 0, 0,
		// 0} gives 6.
		return (byteArray[offset + 3] << 24) & 0xFF000000 |
				(byteArray[offset + 2] << 16) & 0x00FF0000 |
				(byteArray[offset + 1] << 8) & 0x0000FF00 |
				(byteArray[offset]) & 0x000000FF;
	}

	///////////////////////// socket
	public class readData extends Thread {
		Socket socket;
		int packetLength;
		byte[] fullData;
		short actionNum;
		String context;

		Packet packet;
		StateObject stateObject;
		BufferedInputStream bufferedInputStream;
		int receiveLength;

		/**
		 * If the input stream cannot be opened, the seat's socket is closed and the process log is
		 * saved as "interrupt".
		 */
		public readData(Socket socket) {
			this.socket = socket;

			try {
				packet = new Packet(4);
				stateObject = new StateObject(this.socket, packet, 0);
				bufferedInputStream = new BufferedInputStream(this.socket.getInputStream());
			} catch (IOException ex) {
				synchronized (SyncRoot) {
					DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線",
							getRoomId(),
							getRoomState(),
							listPlayer.size(),
							socket.getRemoteSocketAddress()));
					listPlayer.get(getSocketOwner(socket)).closeSocket();
				}

				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));

				DEBUG(sw.toString());
				ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

				// log error msg
				processRecoder.addProcessLog(String.format("%s", sw.toString()));
				processRecoder.saveProcessLog("", "interrupt", listPlayer,
						roomEWNTable.getGameStartTimeStamp());
			}
		}

		public void run() {
			try {
				// isAwaitingData is checked before each packet, so after the last game the loop
				// ends once this seat has answered the ending record.
				while (isAwaitingData(socket)) {
					DEBUG("\n------------------RoomEWN.readData------------------");
					DEBUG(">>  " + listPlayer.get(getSocketOwner(socket)).getPlayerName());
					DEBUG("------------------RoomEWN.readData------------------\n");

					processRecoder.addProcessLog("\n------------------RoomEWN.readData------------------");
					processRecoder.addProcessLog(">>  " + listPlayer.get(getSocketOwner(socket)).getPlayerName());
					processRecoder.addProcessLog("------------------RoomEWN.readData------------------\n");

					packet = new Packet(4);
					stateObject = new StateObject(socket, packet, 0);
					// Reads the 4-byte length, repeating until the header is complete or a read
					// returns 0 or less.
					receiveLength = bufferedInputStream.read(stateObject.packet.data, 0, 4);
					stateObject.doneLength += receiveLength;
					while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0) {
						receiveLength = bufferedInputStream.read(stateObject.packet.data, stateObject.doneLength,
								stateObject.packet.dataLength - stateObject.doneLength);
						stateObject.doneLength += receiveLength;
					}
					packetLength = (receiveLength > 0) ? byteArrayToInt(stateObject.packet.data, 0) : 0;
					// a length too short for the action number or past 1 MiB is read as a closed connection
					packetLength = (packetLength >= 2 && packetLength <= 1 << 20) ? packetLength : 0;

					// The body is read into a buffer of the checked length; a length of 0 makes
					// read return 0, which takes the close branch below.
					packet = new Packet(packetLength);
					stateObject = new StateObject(socket, packet, 1);
					receiveLength = bufferedInputStream.read(stateObject.packet.data, 0, packetLength);
					stateObject.doneLength += receiveLength;
					while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0) {
						receiveLength = bufferedInputStream.read(stateObject.packet.data, stateObject.doneLength,
								stateObject.packet.dataLength - stateObject.doneLength);
						stateObject.doneLength += receiveLength;
					}

					if (receiveLength > 0) {
						fullData = stateObject.packet.data;
						actionNum = byteArrayToShort(fullData, 0);
						// Bytes after the 2-byte action number are decoded as UTF-16LE, matching
						// sendData.
						context = new String(fullData, 2, fullData.length - 2, StandardCharsets.UTF_16LE);
						analysisCommand(socket, actionNum, context, true);
					} else {
						synchronized (SyncRoot) {
							DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 關閉連線",
									getRoomId(),
									getRoomState(),
									listPlayer.size(),
									socket.getRemoteSocketAddress()));
							listPlayer.get(getSocketOwner(socket)).closeSocket();
						}
					}
				}
			} catch (IOException ex) {
				synchronized (SyncRoot) {
					DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線",
							getRoomId(),
							getRoomState(),
							listPlayer.size(),
							socket.getRemoteSocketAddress()));
					listPlayer.get(getSocketOwner(socket)).closeSocket();
				}

				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));

				DEBUG(sw.toString());
				ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

				// log error msg
				processRecoder.addProcessLog(String.format("%s", sw.toString()));
				processRecoder.saveProcessLog("", "interrupt", listPlayer,
						roomEWNTable.getGameStartTimeStamp());
			}
		}
	}

	// after the last game, a player's socket is read until it has answered the ending record
	private boolean isAwaitingData(Socket socket) {
		synchronized (SyncRoot) {
			return !isGameFinsh || !listPlayer.get(getSocketOwner(socket)).getIsResponse();
		}
	}

	/**
	 * Starts one reader thread per socket; the player must already be in listPlayer for the lookup
	 * by socket to succeed.
	 */
	private void gotoGameRoomReadData(Socket socket) {
		readData reaDataThread = new readData(socket);
		DEBUG(String.format("%s readData in gameRoom",
				listPlayer.get(getSocketOwner(socket)).getPlayerName()));
		reaDataThread.start();
	}

	/**
	 * Frames and writes one packet: for context "1", the text is 2 UTF-16LE bytes, the length is
	 * 2+2 = 4, and the 8 bytes sent are {4,0,0,0, action low, action high, 0x31, 0x00}.
	 */
	private void sendData(Socket socket, Short actionNum, String context) {
		DEBUG("\n------------------RoomEWN.SendData------------------");
		DEBUG("<<  actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomEWN.SendData------------------\n");

		processRecoder.addProcessLog("\n------------------RoomEWN.SendData------------------");
		processRecoder.addProcessLog("<<  actionNum = " + actionNum + ",   " + context);
		processRecoder.addProcessLog("------------------RoomEWN.SendData------------------\n");

		byte[] byteActionNum = shortToByteArray(actionNum);
		byte[] byteContext = context.getBytes(StandardCharsets.UTF_16LE);
		byte[] dataLength = intToByteArray(byteActionNum.length + byteContext.length);
		byte[] fullData = new byte[dataLength.length + byteActionNum.length + byteContext.length];

		System.arraycopy(dataLength, 0, fullData, 0, dataLength.length);
		System.arraycopy(byteActionNum, 0, fullData, dataLength.length, byteActionNum.length);
		System.arraycopy(byteContext, 0, fullData, dataLength.length + byteActionNum.length, byteContext.length);

		try {
			// A new buffered stream is wrapped around the socket on each call and flushed at once,
			// so no bytes stay buffered between calls; a write failure is only printed.
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
			bufferedOutputStream.write(fullData);
			bufferedOutputStream.flush();
		} catch (IOException ex) {
			DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線",
					super.getRoomId(),
					super.getRoomState(),
					listPlayer.size(),
					socket.getRemoteSocketAddress()));
			ex.printStackTrace();
		}
	}

	/**
	 * Sends only to seats with a socket that are alive; bot seats and closed seats are skipped.
	 */
	private void broadcastSend(short actionNum, String context) {
		DEBUG("\n------------------RoomEWN.broadcastSend------------------");
		DEBUG("<<  actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomEWN.broadcastSend------------------\n");

		for (Player playerInfo : listPlayer) {
			if (playerInfo.getPlayerSocket() != null && playerInfo.getIsAlive()) {
				sendData(playerInfo.getPlayerSocket(), actionNum, context);
			}
		}
	}

	/**
	 * Removes every trailing copy of c: "a,b,," gives "a,b". c is placed inside a regex character
	 * class, so it must be a character that is literal there, as ',' is.
	 */
	public static String TrimEnd(String input, char c) {
		return input.replaceAll("[" + c + "]+$", "");
	}

	/**
	 * Writes debug text to standard output.
	 */
	public static void DEBUG(String text) {
		System.out.println(text);
	}
}
