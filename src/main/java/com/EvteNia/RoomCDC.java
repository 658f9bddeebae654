/*
 * Hosts one two-player room of a board game: the constructor reads the room settings from a comma
 * list and starts a one-second TimeTask, roomSetBoard parses and checks the starting boards, and
 * addPlayer seats up to two sockets and starts a readData thread for each. roomMain then plays
 * restartTimes games in turn. For each game it sends the board, waits for both players to confirm,
 * sends GameStart, waits for a judge result, then scores, writes a record file and waits for a
 * second confirmation. The reader threads (through analysisCommand), the timer and roomMain share
 * roomCDCTable, whoseTurn, the undo fields and the player flags under the SyncRoot lock. Only
 * roomMain waits on that lock; the other threads set a result or a flag and then notify it. Every
 * packet, in either direction, is a 4-byte little-endian length, a 2-byte little-endian action
 * number and UTF-16LE text.
 */
package com.EvteNia;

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
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RoomCDC extends GameRoom {
	// synchronize
	private Object SyncRoot = new Object();
	/**
	 * Created and scheduled in the constructor, before any board exists; finishGame cancels it.
	 */
	private Timer timer;

	// Player Information
	private ArrayList<Player> listPlayer;

	// Room Information
	private String gameType;
	private String hostName;
	private String hostPlayerKind;
	private String guestName;
	private String guestPlayerKind;

	// game setting
	private String readMidBoard;
	/**
	 * Parsed as an int in roomMain and used as the number of games in the series.
	 */
	private String restartTimes;
	private String takeColor;
	private String changeFirst;
	private String setSecond;
	private String plySecondLimit;
	private String groupPly;
	private String maxPositionRepetionCount;
	private String maxNoEatFlipCount;
	private double winScore;
	private double drawScore;
	private double loseScore;
	/**
	 * Fourteen weights; getScore multiplies entries 0-6 and 7-13 by the matching entries of the
	 * remaining-piece counts, one group per color.
	 */
	private double[] pieceScore;
	/**
	 * Maximum extra score for a material lead; see getScore for how bonuslimit scales it.
	 */
	private double bonus;
	private double bonuslimit;
	/**
	 * Stays 0 until roomMain starts, so the board roomSetBoard selects is the first one; roomMain
	 * counts from 1 and advances it only when no undo is pending.
	 */
	private int gameCount = 0;
	/**
	 * Index into listPlayer of the seat allowed to act. analysisCommand flips it after every
	 * accepted Move or Open, and roomMain sets it from the parity of the step count at game start.
	 */
	private int whoseTurn;

	// rule
	private RoomCDCMode roomCDCMode;
	/**
	 * Rebuilt by roomSetBoard; roomMain resets it at the start of every game instead of replacing
	 * it.
	 */
	private RoomCDCTable roomCDCTable;
	/**
	 * Created in roomSetBoard and reused unchanged for every game of the room.
	 */
	private RoomCDCJudgement roomCDCJudgement;

	// Process Recoder
	private ProcessRecoder processRecoder;

	// undo setting
	private String undoStepList;
	private String undoTimeList;
	private String undoFirstColor;
	/**
	 * Set by a successful Undo command and read by roomMain when it next wakes. While it is set,
	 * the board is not reloaded, the game number is not advanced and the series is not marked
	 * finished.
	 */
	private boolean isUndo = false;
	/**
	 * Taken from the second field of the Undo request; if true, the seats are swapped before the
	 * replayed game instead of following changeFirst.
	 */
	private boolean undoIsSwapColor;

	// rule
	private ArrayList<String> arrBoardInfo = new ArrayList<String>();
	private ArrayList<String> arrBoardName = new ArrayList<String>();

	// game start
	private int boardRepeatCount;

	// game finsh
	private boolean isGameFinsh;

	/**
	 * Expects strRoomInfo to hold at least 31 comma-separated fields: 0-2 type, host and host
	 * kind, 3-11 game settings kept as text, 12-14 win/draw/lose scores, 15-28 piece weights,
	 * 29-30 bonus and bonus limit. Too few fields throw ArrayIndexOutOfBoundsException, and a
	 * non-numeric score throws NumberFormatException, so the room is never built.
	 */
	public RoomCDC(int roomId, RoomState.roomState roomState, String strRoomInfo, PlayerInfo host) {
		super(roomId, roomState);

		timer = new Timer();
		// The first run is one second after construction and then every second. TimeTask returns
		// at once while roomCDCTable is still null, which is the case until roomSetBoard succeeds.
		timer.schedule(new TimeTask(), 1000, 1000);

		// Player Information
		listPlayer = new ArrayList<Player>();

		// Room Information
		String[] roomInfo = strRoomInfo.split(",");
		// Fields 0-2 describe the room and host; the guest fields are filled in later by
		// addPlayer.
		gameType = roomInfo[0];
		hostName = roomInfo[1];
		hostPlayerKind = roomInfo[2];

		// game setting
		readMidBoard = roomInfo[3];
		restartTimes = roomInfo[4];
		takeColor = roomInfo[5];
		changeFirst = roomInfo[6];
		setSecond = roomInfo[7];
		plySecondLimit = roomInfo[8];
		groupPly = roomInfo[9];
		maxPositionRepetionCount = roomInfo[10];
		maxNoEatFlipCount = roomInfo[11];
		winScore = Double.parseDouble(roomInfo[12]);
		drawScore = Double.parseDouble(roomInfo[13]);
		loseScore = Double.parseDouble(roomInfo[14]);
		pieceScore = new double[14];
		// Builds only the debug text; the trailing comma is removed by TrimEnd when it is printed.
		String pieceScoreStr = "";
		for (int i = 0; i < 14; i++) {
			pieceScore[i] = Double.parseDouble(roomInfo[15 + i]);
			pieceScoreStr += pieceScore[i] + ",";
		}
		// Fields 29 and 30 come right after the fourteen piece weights, which end at field 28.
		bonus = Double.parseDouble(roomInfo[29]);
		bonuslimit = Double.parseDouble(roomInfo[30]);

		DEBUG("strRoomInfo = " + strRoomInfo);
		DEBUG("gameType = " + gameType);
		DEBUG("hostName = " + hostName);
		DEBUG("hostPlayerKind = " + hostPlayerKind);
		DEBUG("readMidBoard = " + readMidBoard);
		DEBUG("restartTimes = " + restartTimes);
		DEBUG("takeColor = " + takeColor);
		DEBUG("changeFirst = " + changeFirst);
		DEBUG("setSecond = " + setSecond);
		DEBUG("plySecondLimit = " + plySecondLimit);
		DEBUG("groupPly = " + groupPly);
		DEBUG("maxPositionRepetionCount = " + maxPositionRepetionCount);
		DEBUG("maxNoEatFlipCount = " + maxNoEatFlipCount);
		DEBUG("winScore = " + winScore);
		DEBUG("drawScore = " + drawScore);
		DEBUG("loseScore = " + loseScore);
		DEBUG("pieceScore = " + TrimEnd(pieceScoreStr, ','));
		DEBUG("bonus = " + bonus);
		DEBUG("bonuslimit = " + bonuslimit);

		// A single recorder is shared by all games; roomMain saves and resets it after each game.
		processRecoder = new ProcessRecoder();
	}

	/**
	 * Returns 13 comma fields: room id, room state, host name, host kind, then the nine text
	 * settings from readMidBoard to maxNoEatFlipCount. The game type, the guest and the score
	 * settings are left out.
	 */
	@Override
	public String getRoomInfo() {
		String roomInfo = "";
		roomInfo += String.format("%d,%s,%s,%s,%s,%s,%s,", super.getRoomId(), super.getRoomState(), hostName,
				hostPlayerKind, readMidBoard, restartTimes, takeColor);
		roomInfo += String.format("%s,%s,%s,%s,%s,%s", changeFirst, setSecond, plySecondLimit, groupPly,
				maxPositionRepetionCount, maxNoEatFlipCount);
		return roomInfo;
	}

	@Override
	public String getGameType() {
		return gameType;
	}

	/**
	 * boardInfo is "n,segment1,segment2,...", where n is how many consecutive games reuse one
	 * segment. Each segment is 48 board fields, a move count m, m moves, a time count t and t
	 * times. Modes "0" and "1" replay every segment into a fresh table and judgement to check it;
	 * the first failure returns false with its message in setBoardResult. Mode "2" is refused. Any
	 * other mode leaves result as "Unknown Error", so the method returns false with that text.
	 */
	@Override
	public boolean roomSetBoard(String boardInfo, StringBuilder setBoardResult) {
		String result = "Unknown Error";

		// boardRepeatCount is later used as a divisor when picking a board, so a value of 0 throws
		// ArithmeticException there.
		boardRepeatCount = Integer.parseInt(boardInfo.split(",")[0]);
		// boardInfo => "n,boardInfo1,boardInfo2,...,boardInfoN"
		boardInfo = boardInfo.substring(boardInfo.indexOf(',') + 1);

		int timeLength;
		int curLoc;
		int moveLength;
		if (readMidBoard.equals("0") || readMidBoard.equals("1")) {
			while (!boardInfo.equals("")) {
				roomCDCMode = new RoomCDCMidBoard();

				// Field 48 is the move count, and the time count sits right after the moves.
				// Example: with m = 2, field 48 is "2", fields 49-50 are moves, field 51 is t = 3
				// and fields 52-54 are times.
				moveLength = Integer.parseInt(boardInfo.split(",")[48]);
				timeLength = Integer.parseInt(boardInfo.split(",")[49 + moveLength]);

				curLoc = 0;
				// Moves curLoc past as many commas as the segment has fields: 48+1+2+1+3 = 55 in
				// the example above. The cut lands at the start of the next segment. When commas
				// run out, curLoc sticks at the string length, so a last segment without a
				// trailing comma takes the rest.
				for (int i = 1; i <= 48 + 1 + moveLength + 1 + timeLength; i++) {
					curLoc = boardInfo.indexOf(',', curLoc);
					curLoc = curLoc == -1 ? boardInfo.length() : curLoc + 1;
				}

				// The stored segment keeps its trailing comma; RoomCDCMidBoard receives it in this
				// form.
				arrBoardInfo.add(boardInfo.substring(0, curLoc));

				// Moves on to the next segment; the while loop ends when nothing is left.
				boardInfo = boardInfo.substring(curLoc, boardInfo.length());

				DEBUG(arrBoardInfo.get(arrBoardInfo.size() - 1));

				// Each segment gets its own mode object, so a parse error is reported for the
				// first bad segment before any later segment is read.
				result = roomCDCMode.setInitialInformation(arrBoardInfo.get(arrBoardInfo.size() - 1));

				// result != "Success" => InitBoard and InitRemainEvteNiaCount error
				if (!result.equals("Success")) {
					setBoardResult.append(result);
					return false;
				}

				roomCDCTable = new RoomCDCTable();

				roomCDCJudgement = new RoomCDCJudgement(
						String.format("%s,%s,%s,%s,%s", setSecond, plySecondLimit, groupPly,
								maxPositionRepetionCount, maxNoEatFlipCount));

				String initialChessBoard = roomCDCMode.getInitialChessBoard();
				String initialRemainEvteNiaCount = roomCDCMode.getInitialRemainEvteNiaCount();
				String initialStepList = roomCDCMode.getInitialStepList();
				String initialTimeList = roomCDCMode.getInitialTimeList();
				String initialFirstColor = roomCDCMode.getInitialFirstColor();

				// Replays the segment's stored steps against this fresh table; an illegal step or
				// a finished position makes the whole board set fail.
				result = initializeTableAndJudgement(
						roomCDCTable,
						roomCDCJudgement,
						initialChessBoard,
						initialRemainEvteNiaCount,
						initialStepList,
						initialTimeList,
						initialFirstColor);

				if (!result.equals("Success")) {
					setBoardResult.append(result);
					return false;
				}
			}

			roomCDCMode = new RoomCDCMidBoard();

			// Chooses the board for the current game number. With gameCount 0 this is always index
			// 0. The arrBoardInfo list keeps every segment for roomMain to cycle through.
			result = roomCDCMode.setInitialInformation(
					arrBoardInfo.get((gameCount / boardRepeatCount) % arrBoardInfo.size()));
		} else if (readMidBoard.equals("2")) {
			// Mode "2" is refused with this message and nothing is built.
			setBoardResult.append("Local Server doesn't provide");
			return false;
		}

		// result != "Success" => InitBoard and InitRemainEvteNiaCount error
		if (!result.equals("Success")) {
			setBoardResult.append(result);
			return false;
		}

		// These final table and judgement objects are the ones roomMain uses; the ones built
		// inside the loop only served the check.
		roomCDCTable = new RoomCDCTable();

		roomCDCJudgement = new RoomCDCJudgement(
				String.format("%s,%s,%s,%s,%s", setSecond, plySecondLimit, groupPly,
						maxPositionRepetionCount, maxNoEatFlipCount));

		String initialChessBoard = roomCDCMode.getInitialChessBoard();
		String initialRemainEvteNiaCount = roomCDCMode.getInitialRemainEvteNiaCount();
		String initialStepList = roomCDCMode.getInitialStepList();
		String initialTimeList = roomCDCMode.getInitialTimeList();
		String initialFirstColor = roomCDCMode.getInitialFirstColor();

		result = initializeTableAndJudgement(
				roomCDCTable,
				roomCDCJudgement,
				initialChessBoard,
				initialRemainEvteNiaCount,
				initialStepList,
				initialTimeList,
				initialFirstColor);

		if (!result.equals("Success")) {
			setBoardResult.append(result);
			return false;
		}

		return true;
	}

	/**
	 * Loads the board and the remaining-piece counts, rejects an inconsistent first color and
	 * assigns colors to the seats. It then replays any stored steps with their timestamps through
	 * the same judgement calls used for live play. It returns "Success", a mismatch message, or
	 * the first non-empty judge result, such as an IllegalAction, an ending or a TimeOut.
	 * roomSetBoard uses the return value as a check; roomMain ignores it.
	 */
	private String initializeTableAndJudgement(
			RoomCDCTable roomCDCTable,
			RoomCDCJudgement roomCDCJudgement,
			String initialChessBoard,
			String initialRemainEvteNiaCount,
			String initialStepList,
			String initialTimeList,
			String firstColor) {
		// initBoard and initRemainEvteNiaCount does not match
		boolean isSuccess = roomCDCTable.setChessBoardAndRemainEvteNiaCount(
				initialChessBoard,
				initialRemainEvteNiaCount);

		// First color "2" (no piece turned yet) is rejected if stored steps exist or if there are
		// no pieces left to turn.
		if ((isSuccess == true && initialStepList.equals("") == false && firstColor.equals("2"))
				|| (roomCDCTable.getAllRemainEvteNiaCount() == 0 && firstColor.equals("2"))) {
			isSuccess = false;
		}

		if (isSuccess == false) {
			return "initBoard and initRemainEvteNiaCount and initFirstColor does not match";
		}

		// 0:紅方先手, 1:黑方先手, 2:未翻第一顆
		roomCDCTable.setFirstColor(firstColor);
		// Seat 0 gets the first color and seat 1 the other; both stay empty until a first piece is
		// turned. Example: "1" gives seat 0 "Black" and seat 1 "Red".
		roomCDCTable.setPlayerColor(
				firstColor.equals("2") ? "" : firstColor.equals("0") ? "Red" : "Black",
				firstColor.equals("2") ? "" : firstColor.equals("0") ? "Black" : "Red");

		// Steps are replayed only when both lists are non-empty. Time entry 0 is the base stamp at
		// the current step count, and step i uses time entry i+1, so the time list needs one more
		// entry than the step list.
		if (initialStepList.equals("") == false && initialTimeList.equals("") == false) {
			int stepCount = -1;
			long timeStamp = -1;
			String nextStep = "";
			String tempJudgeResult = "";
			String[] initialStepArray = initialStepList.split(",");
			String[] initialTimeArray = initialTimeList.split(",");

			stepCount = roomCDCTable.getStepCount();
			roomCDCTable.insertTimeArray(initialTimeArray[0], stepCount);

			// i % 2 gives the seat, so the first stored step is always charged to seat 0.
			for (int i = 0; i < initialStepArray.length; i++) {
				nextStep = initialStepArray[i];
				timeStamp = Long.parseLong(initialTimeArray[i + 1]);

				if (nextStep.contains("-")) {
					int[] x = new int[2];
					int[] y = new int[2];

					// The column letter maps from 'a' to 0, and the row digit is flipped so that
					// '1' gives 7 and '8' gives 0. Example: "a1-b2" gives x = {0,1} and y = {7,6}.
					x[0] = nextStep.charAt(0) - 'a';
					y[0] = 7 - (nextStep.charAt(1) - '1');
					x[1] = nextStep.charAt(3) - 'a';
					y[1] = 7 - (nextStep.charAt(4) - '1');

					int[][] chessBoard = roomCDCTable.getChessBoard();
					String playerColor = roomCDCTable.getPlayerColor(i % 2);
					String actionName = roomCDCJudgement.getActionName(x, y, chessBoard, playerColor);

					if (actionName.equals("MoveChess")) {
						roomCDCTable.increaseStepCount();
						stepCount = roomCDCTable.getStepCount();
						// A plain move raises the no-capture-no-flip counter, while a capture or a
						// flip resets it to 0; moveChess receives the new value with the step
						// array.
						roomCDCTable.increaseNoEatFlipCount();
						int noEatFlipCount = roomCDCTable.getNoEatFlipCount();
						roomCDCTable.moveChessOnBoard(x, y);
						// The step and its timestamp are stored at the same index as the new step
						// count, which later time lookups rely on.
						roomCDCTable.insertStepArray(nextStep, stepCount);
						roomCDCTable.insertTimeArray(String.valueOf(timeStamp), stepCount);

						int[] remainEvteNiaCount = roomCDCTable.getRemainEvteNiaCount();
						String[] stepArray = roomCDCTable.getStepArray();

						tempJudgeResult = roomCDCJudgement.moveChess(
								noEatFlipCount,
								stepCount,
								stepArray,
								playerColor,
								remainEvteNiaCount,
								chessBoard,
								i % 2);
					} else if (actionName.equals("CaptureChess")) {
						roomCDCTable.increaseStepCount();
						stepCount = roomCDCTable.getStepCount();
						roomCDCTable.setNoEatFlipCount(0);
						roomCDCTable.moveChessOnBoard(x, y);
						roomCDCTable.insertStepArray(nextStep, stepCount);
						roomCDCTable.insertTimeArray(String.valueOf(timeStamp), stepCount);

						int[] remainEvteNiaCount = roomCDCTable.getRemainEvteNiaCount();

						// A capture is judged through captureChess with the counts after the piece
						// was taken.
						tempJudgeResult = roomCDCJudgement.captureChess(
								playerColor,
								remainEvteNiaCount,
								chessBoard,
								i % 2);
					} else {
						// Illegal results name the step and the 1-based seat that made it, for
						// example "IllegalAction,a1-a3,1".
						tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, (i % 2) + 1);
					}
				} else if (nextStep.contains("(")) {
					// A flip is written as a square followed by a piece letter in parentheses. The
					// letter at index 3 is found by a linear search of chessName, so a letter
					// missing from chessName runs the index past the end and throws
					// ArrayIndexOutOfBoundsException.
					int x = 0, y = 0, randChessId = 0;

					x = nextStep.charAt(0) - 'a';
					y = 7 - (nextStep.charAt(1) - '1');

					while (nextStep.charAt(3) != RoomCDCJudgement.chessName[randChessId]) {
						randChessId++;
					}

					int[][] chessBoard = roomCDCTable.getChessBoard();
					String playerColor = roomCDCTable.getPlayerColor(i % 2);
					String actionName = roomCDCJudgement.getActionName(x, y, randChessId, chessBoard, playerColor);

					if (actionName.equals("OpenChess")) {
						roomCDCTable.increaseStepCount();
						stepCount = roomCDCTable.getStepCount();
						roomCDCTable.setNoEatFlipCount(0);
						roomCDCTable.openChessOnBoard(x, y, randChessId);
						roomCDCTable.insertStepArray(nextStep, stepCount);
						roomCDCTable.insertTimeArray(String.valueOf(timeStamp), stepCount);

						int[] remainEvteNiaCount = roomCDCTable.getRemainEvteNiaCount();

						// A flip is also judged through captureChess, after the piece is revealed
						// on the board.
						tempJudgeResult = roomCDCJudgement.captureChess(
								playerColor,
								remainEvteNiaCount,
								chessBoard,
								i % 2);
					} else {
						tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, (i % 2) + 1);
					}
				} else {
					tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, (i % 2) + 1);
				}

				// Only when the rules gave no result is the clock checked. checkTimeOut returns
				// the result, the updated used milliseconds and the updated group ply count, and
				// both counters are written back to the table.
				if (tempJudgeResult.equals("") == true) {
					long usedMilliSecond = roomCDCTable.getUsedMilliSecond(i % 2);
					int groupPlyCount = roomCDCTable.getGroupPlyCount(i % 2);

					Object[] objects = roomCDCJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, i % 2);
					tempJudgeResult = ((String) objects[0]);
					usedMilliSecond = ((long) objects[1]);
					groupPlyCount = ((int) objects[2]);

					roomCDCTable.setUsedMilliSecond(i % 2, usedMilliSecond);
					roomCDCTable.setGroupPlyCount(i % 2, groupPlyCount);
				}

				processRecoder.addProcessLog("initialTempJudgeResult = " + tempJudgeResult);

				// The first non-empty result ends the replay and is returned to the caller
				// unchanged.
				if (tempJudgeResult.equals("") == false) {
					return tempJudgeResult;
				}

				// The board is shown after every accepted replayed step.
				roomCDCTable.showChessBoard();
			}

			return "Success";
		}

		return "Success";
	}

	/**
	 * The first player takes seat 0. The second is seated only if the first is still alive;
	 * otherwise the first socket is closed and the whole room is finished. A third player is
	 * refused with a message. Each seated player gets a reader thread at once, so packets and
	 * disconnects are seen even before the game starts.
	 */
	@Override
	protected boolean addPlayer(PlayerInfo playerInfo, final String context, StringBuilder addPlayerResult) {
		boolean isSuccess = true;
		String result = "";

		if (listPlayer.size() == 0) {
			listPlayer.add(new Player(playerInfo));
			gotoGameRoomReadData(playerInfo.socket);
			return isSuccess;
		} else if (listPlayer.size() == 1) {
			if (listPlayer.get(0).getIsAlive() == false) {
				isSuccess = false;
				listPlayer.get(0).closeSocket();
				finishGame();
				return isSuccess;
			}

			// guestName and guestPlayerKind are only set here, so they stay null until a second
			// player joins.
			listPlayer.add(new Player(playerInfo));
			guestName = playerInfo.name;
			guestPlayerKind = playerInfo.playerKind;
			gotoGameRoomReadData(playerInfo.socket);

			DEBUG(String.format("gameReady = %b", super.gameReady()));
		} else {
			isSuccess = false;
			addPlayerResult.append("You can not enter the room, because someone has entered the room.");
			return isSuccess;
		}

		return isSuccess;
	}

	@Override
	protected void roomMain() {
		// Any exception in the series ends up in the catch below, which logs it as "interrupt" and
		// closes the room.
		try {
			// takeColor "2" swaps the seats before the first game, so the guest plays as seat 0.
			if (takeColor.equals("2")) {
				Player tempPlayer = listPlayer.get(0);
				listPlayer.set(0, listPlayer.get(1));
				listPlayer.set(1, tempPlayer);
			}

			gameCount = 1;

			// Runs restartTimes games, stopping early once isGameFinsh is set.
			while (gameCount <= Integer.parseInt(restartTimes) && isGameFinsh == false) {
				roomCDCTable.resetRoomCDCTable();

				// During an undo, the mode of the game being replayed is kept, so the same board
				// returns.
				if (isUndo == false) {
					roomCDCMode = new RoomCDCMidBoard();
					// gameCount starts at 1 here but was 0 in roomSetBoard; subtracting 1 keeps
					// both on board 0 for the first game. Example with boardRepeatCount 2 and
					// three boards: games 1-2 use board 0, 3-4 board 1, 5-6 board 2 and game 7
					// board 0 again.
					roomCDCMode.setInitialInformation(
							arrBoardInfo.get(((gameCount - 1) / boardRepeatCount) % arrBoardInfo.size()));
				}

				String initialChessBoard = roomCDCMode.getInitialChessBoard();
				String initialRemainEvteNiaCount = roomCDCMode.getInitialRemainEvteNiaCount();
				String initialStepList = roomCDCMode.getInitialStepList();
				String initialTimeList = roomCDCMode.getInitialTimeList();
				String initialFirstColor = roomCDCMode.getInitialFirstColor();

				// An undo replaces the stored steps, times and first color with the lists taken
				// when the Undo was accepted. The flag is cleared here, so only this one game uses
				// them.
				if (isUndo == true) {
					initialStepList = undoStepList;
					initialTimeList = undoTimeList;
					initialFirstColor = undoFirstColor;
					isUndo = false;
				}

				// Rebuilds the position and clocks from the starting board plus any stored or undo
				// steps before anything is sent.
				initializeTableAndJudgement(
						roomCDCTable,
						roomCDCJudgement,
						initialChessBoard,
						initialRemainEvteNiaCount,
						initialStepList,
						initialTimeList,
						initialFirstColor);

				// InitialBoard text: hidden board, initial counts, first color, step count and
				// steps, time count and times, then the board and counts after the replay. An
				// empty list is sent as a single "0" count. Example with three steps:
				// "...,3,s1,s2,s3,4,t0,t1,t2,t3,...".
				String initialInformationOfBoard = "";
				initialInformationOfBoard += roomCDCMode.getInitialHideChessBoard() + ",";
				initialInformationOfBoard += initialRemainEvteNiaCount + ",";
				initialInformationOfBoard += initialFirstColor + ",";
				initialInformationOfBoard += !initialStepList.equals("")
						? TrimEnd(initialStepList, ',').split(",").length + "," + TrimEnd(initialStepList, ',') + ","
						: "0,";
				initialInformationOfBoard += !initialTimeList.equals("")
						? TrimEnd(initialTimeList, ',').split(",").length + "," + TrimEnd(initialTimeList, ',') + ","
						: "0,";
				initialInformationOfBoard += roomCDCTable.getStrChessBoard() + ",";
				initialInformationOfBoard += roomCDCTable.getStrRemainEvteNiaCount();
				roomCDCMode.setInitialInformationOfBoard(initialInformationOfBoard);

				// First handshake: each live player's response flag is cleared before the board is
				// sent. analysisCommand notifies only when both seats have replied "1" or are
				// dead. If neither is alive there is no wait.
				synchronized (SyncRoot) {
					for (int i = 0; i < listPlayer.size(); i++) {
						if (listPlayer.get(i).getIsAlive() == true) {
							listPlayer.get(i).setIsResponse(false);
							sendData(
									listPlayer.get(i).getPlayerSocket(),
									RoomCDCPacketAction.InitialBoard,
									roomCDCMode.getInitialInformationOfBoard());
						}
					}

					// Needs two seats; the room only reaches this point with both seated.
					if (listPlayer.get(0).getIsAlive() == true
							|| listPlayer.get(1).getIsAlive() == true) {
						SyncRoot.wait();
					}
				}

				// GameStart sends both seats' names and kinds plus the receiver's own 1-based seat
				// number.
				synchronized (SyncRoot) {
					for (int i = 0; i < listPlayer.size(); i++) {
						if (listPlayer.get(i).getIsAlive() == true) {
							sendData(
									listPlayer.get(i).getPlayerSocket(),
									RoomCDCPacketAction.GameStart,
									String.format("%s,%s,%s,%s,%d",
											listPlayer.get(0).getPlayerName(),
											listPlayer.get(0).getPlayerKind(),
											listPlayer.get(1).getPlayerName(),
											listPlayer.get(1).getPlayerKind(),
											(i + 1)));
						}
					}

					// 第一步時間計算方法
					// 多加五分鐘緩衝
					roomCDCTable.setGameStartTimeStamp(String.format("%d", new Date().getTime()));

					// Parity of the replayed step count decides who moves first. Example: three
					// stored steps make seat 1 the mover.
					whoseTurn = roomCDCTable.getStepCount() % 2;
					listPlayer.get(whoseTurn).setIsResponse(false);

					// DrawOffer and Undo notify without setting a result, so the loop returns to
					// waiting until a move, a resign, an abort, an unknown action or a timeout
					// sets one.
					while (roomCDCTable.getJudgeResult().equals("") == true) {
						SyncRoot.wait();
					}

					processRecoder.addProcessLog("==  judgeResult = " + roomCDCTable.getJudgeResult());
					DEBUG("==  judgeResult = " + roomCDCTable.getJudgeResult());
				}

				// 算分後正常結束才進入的儲存
				String judgeResult = "";

				// Scores, announces and records the finished game, then runs the second handshake
				// on the ending record.
				synchronized (SyncRoot) {
					judgeResult = roomCDCTable.getJudgeResult();
					roomCDCTable.setScore(
							getScore(judgeResult, roomCDCTable.getFirstColor(), roomCDCTable.getRemainChessCount()));

					broadcastSend(RoomCDCPacketAction.GameResult,
							String.format("%d,%s,%s", gameCount, judgeResult, roomCDCTable.getScore()));

					// A result containing SocketBroken sends the record to a "Socket" subfolder
					// instead of the normal dated folder.
					roomCDCTable.setBoardEndingRecord(saveAndGetLogFile(judgeResult,
							judgeResult.contains("SocketBroken") ? "Socket" : "Normal"));

					// The series ends only after the last game with no undo pending;
					// isAwaitingData then lets each reader thread stop once its player has
					// answered the ending record.
					if (gameCount == Integer.parseInt(restartTimes) && isUndo == false) {
						isGameFinsh = true;
					}

					for (int i = 0; i < listPlayer.size(); i++) {
						if (listPlayer.get(i).getIsAlive() == true) {
							listPlayer.get(i).setIsResponse(false);
							sendData(
									listPlayer.get(i).getPlayerSocket(),
									RoomCDCPacketAction.GetBoardEndingRecord,
									roomCDCTable.getBoardEndingRecord());
						}
					}

					// An Undo accepted during this wait also notifies, so roomMain can wake with
					// isUndo set and replay the game.
					if (listPlayer.get(0).getIsAlive() == true
							|| listPlayer.get(1).getIsAlive() == true) {
						SyncRoot.wait();
					}
				}

				// One process log is written per game and then cleared for the next game.
				processRecoder.saveProcessLog(judgeResult,
						judgeResult.contains("SocketBroken") ? "Socket" : "Normal", listPlayer,
						roomCDCTable.getGameStartTimeStamp());
				processRecoder.resetProcessRecoder();

				// 交換執子
				if (listPlayer.size() == 2
						&& (isUndo == true ? undoIsSwapColor == true : changeFirst.equals("1"))) {
					// For an undo, the swap follows the request's own flag; otherwise it follows
					// changeFirst "1".
					Player tempPlayer = listPlayer.get(0);
					listPlayer.set(0, listPlayer.get(1));
					listPlayer.set(1, tempPlayer);
				}

				// an undo replays the same game number
				if (isUndo == false) {
					gameCount++;
				}
			}

			// GameFinish goes to every live player before the sockets are closed and the room is
			// finished.
			broadcastSend(RoomCDCPacketAction.GameFinish, "");

			for (int i = 0; i < listPlayer.size(); i++) {
				listPlayer.get(i).closeSocket();
			}

			finishGame();
		} catch (Exception exception) {
			// The stack trace is written to the console, the error log and this game's process
			// log, which is saved as "interrupt".
			StringWriter sw = new StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
			DEBUG(sw.toString());

			ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

			processRecoder.addProcessLog(String.format("%s", sw.toString()));
			processRecoder.saveProcessLog("", "interrupt", listPlayer, roomCDCTable.getGameStartTimeStamp());

			finishGame();
		}
	}

	/**
	 * Runs on the sender's readData thread and handles one packet by its action number. Every
	 * change to shared game state is made under SyncRoot, followed by a notify where roomMain has
	 * to react. Exceptions are logged and the reader keeps running.
	 */
	private void analysisCommand(Socket socket, final short actionNum, final String context) {
		DEBUG("\n------------------RoomCDC.analysisCommand------------------");
		DEBUG(">>  " + "actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomCDC.analysisCommand------------------\n");

		processRecoder.addProcessLog("\n------------------RoomCDC.analysisCommand------------------");
		processRecoder.addProcessLog(">>  " + "actionNum = " + actionNum + ",   " + context);
		processRecoder.addProcessLog("------------------RoomCDC.analysisCommand------------------\n");

		try {
			// InitialBoard and GetBoardEndingRecord acknowledgements count only when the text is
			// "1". roomMain is woken once both seats have answered or are dead.
			if (actionNum == RoomCDCPacketAction.InitialBoard) {
				int socketOwner = getSocketOwner(socket);
				synchronized (SyncRoot) {
					if (context.equals("1")) {
						listPlayer.get(socketOwner).setIsResponse(true);

						if ((listPlayer.get(0).getIsResponse() || listPlayer.get(0).getIsAlive() == false)
								&& (listPlayer.get(1).getIsResponse()
										|| listPlayer.get(1).getIsAlive() == false)) {
							SyncRoot.notify();
						}
					}
				}
			} else if (actionNum == RoomCDCPacketAction.Move || actionNum == RoomCDCPacketAction.Open) {
				// Taken before the lock is acquired, so Diff_timeStamp below measures how long
				// this thread waited for SyncRoot.
				long Recv_timeStamp = new Date().getTime();

				synchronized (SyncRoot) {
					String nextStep = "";

					int socketOwner = getSocketOwner(socket);
					// The sender's response flag is set even when it is not their turn; an
					// out-of-turn packet is then dropped without an answer.
					listPlayer.get(socketOwner).setIsResponse(true);

					if (socketOwner != whoseTurn) {
						return;
					}

					// 走子有效
					if (roomCDCTable.getJudgeResult().equals("") == true) {
						int stepCount = -1;
						long timeStamp = -1;
						long Diff_timeStamp = -1;
						String tempJudgeResult = "";
						String previousTimeStamp = "";

						timeStamp = new Date().getTime();
						// 接收時間與計算時間差(毫秒)
						Diff_timeStamp = timeStamp - Recv_timeStamp;

						String checkTimeOut = "";
						// first-ply timeout is checked here as well as in the timer
						if (roomCDCTable.getIsWaitingFirstPly() == true
								&& roomCDCTable.getJudgeResult().equals("") == true) {
							// First-ply limit is 300000 plus setSecond plus plySecondLimit, all
							// added as raw numbers and compared with elapsed milliseconds.
							// Example: setSecond 1000 and plySecondLimit 2000 give 303000. A
							// TimeOut found here is kept and applied after the action is judged.
							long gameStartTimeStamp = Long.parseLong(roomCDCTable.getGameStartTimeStamp());
							long usedMilliSecond = timeStamp - gameStartTimeStamp;
							if (usedMilliSecond >= (300000 + Long.parseLong(setSecond)
									+ Long.parseLong(plySecondLimit))) {
								checkTimeOut = String.format("%s,%d", "TimeOut", whoseTurn + 1);
							}
						}

						// 第一步時間計算方法
						if (roomCDCTable.getIsWaitingFirstPly() == true && readMidBoard.equals("0") == true) {
							// 不是中盤第一手棋
							roomCDCTable.setIsWaitingFirstPly(false);
							// Full-board game: the first ply stores its own arrival time as the
							// base stamp at the current step index.
							stepCount = roomCDCTable.getStepCount();

							roomCDCTable.insertTimeArray(String.valueOf(timeStamp), stepCount);
						} else if (roomCDCTable.getIsWaitingFirstPly() == true && readMidBoard.equals("0") == false) {
							// 中盤第一手棋
							roomCDCTable.setIsWaitingFirstPly(false);
							// Mid-board game: the stored times are shifted by the gap between now
							// and the last stored stamp, so the replayed history ends at this ply.
							stepCount = roomCDCTable.getStepCount();

							long lastTimeStamp = Long.parseLong(roomCDCTable.getTimeStamp(stepCount));
							roomCDCTable.shiftTimeList(timeStamp - lastTimeStamp);
						} else if (roomCDCTable.getIsWaitingFirstPly() == false && Diff_timeStamp > 0) {
							roomCDCTable.shiftTimeList(Diff_timeStamp);
						}

						if (actionNum == RoomCDCPacketAction.Move) {
							nextStep = context;

							// Same square notation as the replay: "a1" maps to x 0, y 7.
							int[] x = new int[2];
							int[] y = new int[2];
							x[0] = nextStep.charAt(0) - 'a';
							y[0] = 7 - (nextStep.charAt(1) - '1');
							x[1] = nextStep.charAt(3) - 'a';
							y[1] = 7 - (nextStep.charAt(4) - '1');

							int[][] chessBoard = roomCDCTable.getChessBoard();
							String playerColor = roomCDCTable.getPlayerColor(whoseTurn);
							String actionName = roomCDCJudgement.getActionName(x, y, chessBoard, playerColor);

							if (actionName.equals("MoveChess")) {
								roomCDCTable.increaseStepCount();
								stepCount = roomCDCTable.getStepCount();
								roomCDCTable.increaseNoEatFlipCount();
								int noEatFlipCount = roomCDCTable.getNoEatFlipCount();
								roomCDCTable.moveChessOnBoard(x, y);
								roomCDCTable.insertStepArray(nextStep, stepCount);
								String[] stepArray = roomCDCTable.getStepArray();

								roomCDCTable.insertTimeArray(String.valueOf(timeStamp), stepCount);

								// The previous step's stamp bounds this ply's thinking time.
								// updateUsedMilliSecond charges it to the mover, and it is also
								// sent in the broadcast.
								previousTimeStamp = roomCDCTable.getTimeStamp(stepCount - 1);
								roomCDCTable.updateUsedMilliSecond(whoseTurn, previousTimeStamp,
										String.valueOf(timeStamp));

								int[] remainEvteNiaCount = roomCDCTable.getRemainEvteNiaCount();

								tempJudgeResult = roomCDCJudgement.moveChess(
										noEatFlipCount,
										stepCount,
										stepArray,
										playerColor,
										remainEvteNiaCount,
										chessBoard,
										whoseTurn);
							} else if (actionName.equals("CaptureChess")) {
								roomCDCTable.increaseStepCount();
								stepCount = roomCDCTable.getStepCount();
								roomCDCTable.setNoEatFlipCount(0);
								roomCDCTable.moveChessOnBoard(x, y);
								roomCDCTable.insertStepArray(nextStep, stepCount);
								roomCDCTable.insertTimeArray(String.valueOf(timeStamp), stepCount);

								previousTimeStamp = roomCDCTable.getTimeStamp(stepCount - 1);
								roomCDCTable.updateUsedMilliSecond(whoseTurn, previousTimeStamp,
										String.valueOf(timeStamp));

								int[] remainEvteNiaCount = roomCDCTable.getRemainEvteNiaCount();

								tempJudgeResult = roomCDCJudgement.captureChess(
										playerColor,
										remainEvteNiaCount,
										chessBoard,
										whoseTurn);
							} else {
								tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, whoseTurn + 1);
							}
						} else if (actionNum == RoomCDCPacketAction.Open) {
							int x = 0, y = 0, randChessId = 0;

							x = context.charAt(0) - 'a';
							y = 7 - (context.charAt(1) - '1');

							// 隨機取明子
							if (roomCDCTable.getCustoBoardChessId(x, y) == 8) {
								// A value of 8 on the custom board means the revealed piece is
								// computed from both player names; any other square gives up the
								// id stored for it.
								randChessId = roomCDCTable.computeRandChessId(listPlayer.get(0).getPlayerName(),
										listPlayer.get(1).getPlayerName());
							} else {
								randChessId = roomCDCTable.openRetainChessId(x, y);
							}

							// Rebuilt in the replay notation, with the revealed letter in
							// parentheses, so logs, records and the broadcast all show the piece.
							nextStep = String.format("%c%c(%c)", context.charAt(0), context.charAt(1),
									RoomCDCJudgement.chessName[randChessId]);

							int[][] chessBoard = roomCDCTable.getChessBoard();
							String playerColor = roomCDCTable.getPlayerColor(whoseTurn);
							String actionName = roomCDCJudgement.getActionName(x, y, randChessId, chessBoard,
									playerColor);

							if (actionName == "OpenChess") {
								// 確定第一手棋種類
								if (roomCDCTable.getFirstColor().equals("2")) {
									// The first flip fixes colors for the whole game: an id below
									// 8 makes the first color "0" and the mover Red, otherwise "1"
									// and the mover Black.
									String firstColor = randChessId < 8 ? "0" : "1";
									roomCDCTable.setFirstColor(firstColor);
									roomCDCTable.setPlayerColor(
											firstColor.equals("0") ? "Red" : "Black",
											firstColor.equals("0") ? "Black" : "Red");
								}

								roomCDCTable.increaseStepCount();
								stepCount = roomCDCTable.getStepCount();
								roomCDCTable.setNoEatFlipCount(0);
								roomCDCTable.openChessOnBoard(x, y, randChessId);
								roomCDCTable.insertStepArray(nextStep, stepCount);
								roomCDCTable.insertTimeArray(String.valueOf(timeStamp), stepCount);

								previousTimeStamp = roomCDCTable.getTimeStamp(stepCount - 1);
								roomCDCTable.updateUsedMilliSecond(whoseTurn, previousTimeStamp,
										String.valueOf(timeStamp));

								int[] remainEvteNiaCount = roomCDCTable.getRemainEvteNiaCount();

								tempJudgeResult = roomCDCJudgement.captureChess(
										playerColor,
										remainEvteNiaCount,
										chessBoard,
										whoseTurn);
							} else {
								tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, whoseTurn + 1);
							}
						}

						if (tempJudgeResult.equals("") == true) {
							// lastTimeStamp is the stamp just stored for this step, so the added
							// time is near zero. The check mainly applies the updated used time
							// and the group ply count.
							long lastTimeStamp = Long
									.parseLong(roomCDCTable.getTimeStamp(roomCDCTable.getStepCount()));
							long usedMilliSecond = roomCDCTable.getUsedMilliSecond(whoseTurn)
									+ (timeStamp - lastTimeStamp);
							int groupPlyCount = roomCDCTable.getGroupPlyCount(whoseTurn);

							Object[] objects = roomCDCJudgement.checkTimeOut(usedMilliSecond, groupPlyCount,
									whoseTurn);
							tempJudgeResult = (String) objects[0];
							usedMilliSecond = (long) objects[1];
							groupPlyCount = (int) objects[2];

							// A first-ply TimeOut found earlier takes precedence over whatever
							// checkTimeOut reports here.
							checkTimeOut = checkTimeOut == "" ? tempJudgeResult : checkTimeOut;
							tempJudgeResult = checkTimeOut;

							roomCDCTable.setUsedMilliSecond(whoseTurn, usedMilliSecond);
							roomCDCTable.setGroupPlyCount(whoseTurn, groupPlyCount);
						}

						processRecoder.addProcessLog("tempJudgeResult = " + tempJudgeResult);

						// The turn passes even when the action ends the game, so the broadcast
						// reports the next seat.
						whoseTurn = 1 - whoseTurn;
						listPlayer.get(whoseTurn).setIsResponse(false);

						// Broadcast: step, counter, step count, next 1-based seat, previous stamp,
						// this stamp, and 0 if play continues or 1 if this action ended the game.
						// An illegal action is not broadcast; it only becomes the judge result.
						if (tempJudgeResult == "") {
							broadcastSend(actionNum,
									String.format("%s,%d,%d,%d,%s,%d,%d", nextStep,
											roomCDCTable.getNoEatFlipCount(),
											stepCount,
											whoseTurn + 1,
											previousTimeStamp,
											timeStamp,
											0));
						} else if (tempJudgeResult.contains("IllegalAction") == false) {
							broadcastSend(actionNum,
									String.format("%s,%d,%d,%d,%s,%d,%d", nextStep,
											roomCDCTable.getNoEatFlipCount(),
											stepCount,
											whoseTurn + 1,
											previousTimeStamp,
											timeStamp,
											1));

							roomCDCTable.setJudgeResult(tempJudgeResult);
							SyncRoot.notify();
						} else {
							roomCDCTable.setJudgeResult(tempJudgeResult);
							SyncRoot.notify();
						}
					} else {
						// After a result exists, late packets change only the current mover's
						// response flag: false if alive, true if dead.
						if (listPlayer.get(whoseTurn).getIsAlive()) {
							listPlayer.get(whoseTurn).setIsResponse(false);
						} else {
							listPlayer.get(whoseTurn).setIsResponse(true);
						}
					}
				}
			} else if (actionNum == RoomCDCPacketAction.GetBoardEndingRecord) {
				int socketOwner = getSocketOwner(socket);
				synchronized (SyncRoot) {
					if (context.equals("1")) {
						listPlayer.get(socketOwner).setIsResponse(true);

						if ((listPlayer.get(0).getIsResponse() || listPlayer.get(0).getIsAlive() == false)
								&& (listPlayer.get(1).getIsResponse()
										|| listPlayer.get(1).getIsAlive() == false)) {
							SyncRoot.notify();
						}
					}
				}
			} else if (actionNum == RoomCDCPacketAction.Resign
					&& listPlayer.get(whoseTurn).getPlayerKind().equals("1")) {
				// Accepted only when the seat whose turn it is has kind "1"; the result names the
				// sender's seat, for example "Resign,2".
				synchronized (SyncRoot) {
					roomCDCTable.setJudgeResult(String.format("%s,%d", "Resign", getSocketOwner(socket) + 1));

					SyncRoot.notify();
				}
			} else if (actionNum == RoomCDCPacketAction.DrawOffer) {
				synchronized (SyncRoot) {
					// Every draw offer is declined with "0"; the notify leaves roomMain waiting
					// because no result is set.
					sendData(socket, RoomCDCPacketAction.DrawOffer, "0");
					SyncRoot.notify();
				}
			} else if (actionNum == RoomCDCPacketAction.Abort) {
				synchronized (SyncRoot) {
					// Abort needs the current seat to have kind "1" and at least one step made.
					// getScore turns an Abort result into 0,0. The sender gets "1" when the abort
					// is accepted and "0" when it is refused, and no reply once their input is
					// shut down.
					if (listPlayer.get(whoseTurn).getPlayerKind().equals("1")
							&& roomCDCTable.getStepCount() != 0) {
						if (roomCDCTable.getJudgeResult().equals("") == true) {
							roomCDCTable.setJudgeResult(String.format("%s,%d", "Abort", whoseTurn + 1));
							SyncRoot.notify();
							if (socket.isInputShutdown() == false) {
								sendData(socket, RoomCDCPacketAction.Abort, String.format("%s", "1"));
							}
						}
					} else {
						if (socket.isInputShutdown() == false) {
							sendData(socket, RoomCDCPacketAction.Abort, String.format("%s", "0"));
						}
					}
				}
			} else if (actionNum == RoomCDCPacketAction.Undo) {
				boolean isUndoSuccess = true;

				// Request text is "n,s". n must lie between 1 and the current step count and is
				// passed to getStepList and getTimeList; s "1" asks for a seat swap. After the
				// series is finished, every undo is refused.
				int undoMoveLength = Integer.parseInt(context.split(",")[0]);
				// after the room's last result no game is left to replay
				if (undoMoveLength <= 0 || undoMoveLength > roomCDCTable.getStepCount() || isGameFinsh == true) {
					isUndoSuccess = false;
				}

				// Any failure while building the undo lists turns the reply into "0" instead of
				// reaching the outer catch.
				try {
					if (isUndoSuccess == true) {
						undoStepList = roomCDCTable.getStepList(undoMoveLength);
						undoTimeList = roomCDCTable.getTimeList(undoMoveLength);
						undoIsSwapColor = context.split(",")[1].equals("1");
						undoFirstColor = roomCDCTable.getFirstColor();
					}
				} catch (Exception exception) {
					isUndoSuccess = false;
				}

				if (isUndoSuccess == true) {
					// Setting the flag only marks the undo as pending; roomMain acts on it the
					// next time it wakes from one of its waits.
					isUndo = true;

					if (socket.isInputShutdown() == false) {
						sendData(socket, RoomCDCPacketAction.Undo, String.format("%s", "1"));
					}

					synchronized (SyncRoot) {
						SyncRoot.notify();
					}
				} else {
					if (socket.isInputShutdown() == false) {
						sendData(socket, RoomCDCPacketAction.Undo, String.format("%s", "0"));
					}
				}
			} else {
				// Any unrecognised action number counts as a resignation by the sender.
				synchronized (SyncRoot) {
					processRecoder.addProcessLog(">>  " + "actionNum = " + actionNum + ",   " + context
							+ " (Unknown actionNum)");
					roomCDCTable.setJudgeResult(String.format("%s,%d", "Resign", getSocketOwner(socket) + 1));

					SyncRoot.notify();
				}
			}
		} catch (Exception exception) {
			// Logs the failure and saves the process log as "interrupt"; the room keeps running.
			StringWriter sw = new StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
			DEBUG(sw.toString());

			ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

			processRecoder.addProcessLog(String.format("%s", sw.toString()));
			processRecoder.saveProcessLog("", "interrupt", listPlayer, roomCDCTable.getGameStartTimeStamp());
		}
	}

	/**
	 * Reads one socket's frames and passes each one to analysisCommand. Example frame for action 3
	 * with text "1": length 4 (bytes 04 00 00 00), then 03 00, then 31 00 in UTF-16LE.
	 */
	public class readData extends Thread {
		byte[] fullData;
		short actionNum;
		int packetLength;
		int receiveLength;
		String context;

		Socket socket;
		StateObject stateObject;
		Packet packet;
		BufferedInputStream bufferedInputStream;

		public readData(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				bufferedInputStream = new BufferedInputStream(socket.getInputStream());
				// Keeps reading until the series is finished and this player has answered the
				// ending record.
				while (isAwaitingData(socket)) {
					DEBUG("------------------RoomCDC.readData------------------\n");
					DEBUG(">>  " + listPlayer.get(getSocketOwner(socket)).getPlayerName());
					DEBUG("------------------RoomCDC.readData------------------\n");

					// The 4-byte length prefix is read in a loop, because read may return fewer
					// bytes than asked.
					packet = new Packet(4);
					stateObject = new StateObject(socket, packet, 0);

					receiveLength = bufferedInputStream.read(stateObject.packet.data, 0, 4);
					stateObject.doneLength += receiveLength;
					// Stops on a full prefix or on a read that returns 0 or -1; the test below
					// then treats the connection as closed.
					while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0) {
						receiveLength = bufferedInputStream.read(
								stateObject.packet.data,
								stateObject.doneLength,
								stateObject.packet.dataLength - stateObject.doneLength);
						stateObject.doneLength += receiveLength;
					}

					packetLength = receiveLength > 0 ? byteArrayToInt(stateObject.packet.data, 0) : 0;
					// a length too short for the action number or past 1 MiB is read as a closed connection
					packetLength = (packetLength >= 2 && packetLength <= 1 << 20) ? packetLength : 0;
					// A rejected length gives an empty packet. Reading 0 bytes returns 0, so
					// receiveLength is 0 and the else branch shuts the input down.
					packet = new Packet(packetLength);
					stateObject = new StateObject(socket, packet, 1);

					receiveLength = bufferedInputStream.read(stateObject.packet.data, 0,
							packetLength);
					stateObject.doneLength += receiveLength;
					while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0) {
						receiveLength = bufferedInputStream.read(
								stateObject.packet.data,
								stateObject.doneLength,
								stateObject.packet.dataLength - stateObject.doneLength);
						stateObject.doneLength += receiveLength;
					}

					if (receiveLength > 0) {
						fullData = stateObject.packet.data;
						actionNum = byteArrayToShort(fullData, 0);
						// The action number takes bytes 0-1; everything after it is the UTF-16LE
						// text.
						context = new String(fullData, 2, fullData.length - 2, StandardCharsets.UTF_16LE);

						analysisCommand(socket, actionNum, context);
					} else {
						synchronized (SyncRoot) {
							DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 關閉連線",
									getRoomId(), getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));
							// Input is shut down under the lock; the Abort and Undo handlers check
							// isInputShutdown before they reply.
							socket.shutdownInput();
						}
					}
				}
			} catch (IOException exception) {
				// A read error shuts the input down, logs the trace and saves the process log as
				// "interrupt"; the thread then ends.
				synchronized (SyncRoot) {
					DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線",
							getRoomId(), getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));
					try {
						socket.shutdownInput();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				StringWriter sw = new StringWriter();
				exception.printStackTrace(new PrintWriter(sw));
				DEBUG(sw.toString());

				ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

				processRecoder.addProcessLog(String.format("%s", sw.toString()));
				processRecoder.saveProcessLog("", "interrupt", listPlayer, roomCDCTable.getGameStartTimeStamp());
			}
		}
	}

	// after the last game, a player's socket is read until it has answered the ending record
	private boolean isAwaitingData(Socket socket) {
		// Read under the lock, so the check sees the flags roomMain and analysisCommand write
		// under it.
		synchronized (SyncRoot) {
			return isGameFinsh == false || listPlayer.get(getSocketOwner(socket)).getIsResponse() == false;
		}
	}

	/**
	 * The player must already be in listPlayer, since the debug line looks up the seat by socket.
	 */
	private void gotoGameRoomReadData(Socket socket) {
		readData reaDataThread = new readData(socket);
		DEBUG(String.format("%s readData in gameRoom", listPlayer.get(getSocketOwner(socket)).getPlayerName()));
		reaDataThread.start();
	}

	/**
	 * Builds the same frame readData parses. The length counts the action bytes plus the text
	 * bytes, not the prefix itself. Example: text "1" gives length 4 and 8 bytes in total. A write
	 * failure is only logged; the caller is not told.
	 */
	private void sendData(Socket socket, Short actionNum, String context) {// 封包
		DEBUG("\n------------------RoomCDC.SendData------------------");
		DEBUG("<<  " + "actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomCDC.SendData------------------\n");

		byte[] byteActionNum = shortToByteArray(actionNum);
		byte[] byteContext = context.getBytes(StandardCharsets.UTF_16LE);
		byte[] dataLength = intToByteArray(byteActionNum.length + byteContext.length);
		byte[] fullData = new byte[dataLength.length + byteActionNum.length + byteContext.length];
		System.arraycopy(dataLength, 0, fullData, 0, dataLength.length);
		System.arraycopy(byteActionNum, 0, fullData, dataLength.length, byteActionNum.length);
		System.arraycopy(byteContext, 0, fullData, dataLength.length + byteActionNum.length,
				byteContext.length);

		try {
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
			bufferedOutputStream.write(fullData);
			bufferedOutputStream.flush();
		} catch (IOException ioException) {
			DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線",
					super.getRoomId(), super.getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));
			ioException.printStackTrace();
		}
	}

	/**
	 * Skips players with a null socket and players that are not alive.
	 */
	private void broadcastSend(short actionNum, String context) {
		DEBUG("\n------------------RoomMJ.broadcastSend------------------");
		DEBUG("<<  " + "actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomMJ.broadcastSend------------------\n");

		for (Player playerInfo : listPlayer) {
			if (playerInfo.getPlayerSocket() != null && playerInfo.getIsAlive()) {
				sendData(playerInfo.getPlayerSocket(), actionNum, context);
			}
		}
	}

	/**
	 * Matches by socket identity, not equality, and returns the seat index.
	 */
	private int getSocketOwner(Socket socket) {
		if (socket == listPlayer.get(0).getPlayerSocket()) {
			return 0;
		} else if (socket == listPlayer.get(1).getPlayerSocket()) {
			return 1;
		} else if (socket == listPlayer.get(2).getPlayerSocket()) {
			return 2;
		} else if (socket == listPlayer.get(3).getPlayerSocket()) {
			return 3;
		}

		return -1;
	}

	/**
	 * Runs every second under SyncRoot. Before the first ply it applies the same 300000-based
	 * limit as analysisCommand. After that it adds the time since the last stored step to the
	 * mover's used time and checks it with checkTimeOut. Only TimeOut results are applied here,
	 * and the counters returned by checkTimeOut are not written back.
	 */
	private class TimeTask extends TimerTask {
		@Override
		public void run() {
			try {

				synchronized (SyncRoot) {
					// Nothing is checked until roomSetBoard has built the table.
					if (roomCDCTable == null) // the board is not set yet
						return;

					// 第一步時間計算方法
					if (!roomCDCTable.getGameStartTimeStamp().equals("0") // 有gamestart資訊
							&& roomCDCTable.getIsWaitingFirstPly() == true && roomCDCTable.getJudgeResult().equals("") == true) {
						// A start stamp of "0" counts as not started, so this branch waits until
						// roomMain has sent GameStart.
						long timeStamp = new Date().getTime();
						long gameStartTimeStamp = Long.parseLong(roomCDCTable.getGameStartTimeStamp());
						long usedMilliSecond = timeStamp - gameStartTimeStamp;
						if (usedMilliSecond >= (300000 + Long.parseLong(setSecond) + Long.parseLong(plySecondLimit))) {
							roomCDCTable.setJudgeResult(String.format("%s,%d", "TimeOut", whoseTurn + 1));
							SyncRoot.notify();
						}
					} else if (roomCDCTable.getJudgeResult().equals("") == true // gamestart後之後的計
							&& roomCDCTable.getIsWaitingFirstPly() == false && roomCDCTable.getStepCount() > 0) {

						// Needs at least one stored step, so that getTimeStamp(stepCount) exists.
						long timeStamp = new Date().getTime();
						long lastTimeStamp = Long.parseLong(roomCDCTable.getTimeStamp(roomCDCTable.getStepCount()));
						long usedMilliSecond = roomCDCTable.getUsedMilliSecond(whoseTurn)
								+ (timeStamp - lastTimeStamp);
						int groupPlyCount = roomCDCTable.getGroupPlyCount(whoseTurn);

						Object[] objects = roomCDCJudgement.checkTimeOut(usedMilliSecond, groupPlyCount,
								whoseTurn);
						String tempJudgeResult = (String) objects[0];

						if (tempJudgeResult.contains("TimeOut")) {
							roomCDCTable.setJudgeResult(tempJudgeResult);

							SyncRoot.notify();
						}
					}
				}
			} catch (Exception exception) {
				// Errors are logged and the timer keeps running.
				StringWriter sw = new StringWriter();
				exception.printStackTrace(new PrintWriter(sw));
				DEBUG(sw.toString());

				ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));

				processRecoder.addProcessLog(String.format("%s", sw.toString()));
			}
		}
	}

	/**
	 * Writes the game record to JudgementCDCLog/yyyy/MM/dd, in a subfolder when saveSituation is
	 * not "Normal". Each line is written in UTF-8 and also added to the returned string. The last
	 * field of the result is the seat whose loss it records, so "Resign,2" makes seat 1 the
	 * winner. The fields before it become the result text, for example "IllegalAction,a1-a3".
	 */
	private String saveAndGetLogFile(String judgeResult, String saveSituation) {
		Date date = new Date();
		String folderName = String.format("JudgementCDCLog" + File.separator
				+ new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(date));
		if (!(saveSituation.equals("Normal")))
			folderName += File.separator + saveSituation;

		String[] judgeResultArray = judgeResult.split(",");

		judgeResult = judgeResultArray[0];

		// Joins every field except the last; a one-field result keeps only field 0.
		for (int i = 1; i < judgeResultArray.length - 1; i++) {
			judgeResult += "," + judgeResultArray[i];
		}

		int whoIsWinner = (Integer.parseInt(judgeResultArray[judgeResultArray.length - 1]) == 1) ? 2 : 1;
		String boardEndingRecordFileName = "";

		// Pattern "P1 VS P2 (stamp)-(name(Win or Draw))_type_situation.txt". The names are passed
		// through toFileNamePart so they cannot add path levels.
		if (judgeResult.contains("Draw")) {
			boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(Draw))_%s_%s.txt",
					toFileNamePart(listPlayer.get(0).getPlayerName()),
					toFileNamePart(listPlayer.get(1).getPlayerName()),
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date),
					toFileNamePart(listPlayer.get(0).getPlayerName()),
					toFileNamePart(judgeResultArray[0]), saveSituation);
		} else {
			boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(Win))_%s_%s.txt",
					toFileNamePart(listPlayer.get(0).getPlayerName()),
					toFileNamePart(listPlayer.get(1).getPlayerName()),
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date),
					toFileNamePart(listPlayer.get(whoIsWinner - 1).getPlayerName()),
					toFileNamePart(judgeResultArray[0]), saveSituation);
		}

		// Creates missing date folders before the file is opened.
		File file = new File(folderName);
		if (!file.exists())
			file.mkdirs();

		String boardEndingRecord = "";

		try (OutputStream outputStream = new FileOutputStream(
				folderName + File.separator + boardEndingRecordFileName)) {

			// Hour 0-11, minutes and lowercase am/pm in English, taken when the file is written.
			SimpleDateFormat format = new SimpleDateFormat("K:mma MMM d, y", Locale.ENGLISH);
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
			symbols.setAmPmStrings(new String[] { "am", "pm" });
			format.setDateFormatSymbols(symbols);
			String start_time = format.format(new Date());

			// boardName
			String rowOfBoardEndingRecord = String.format("%s\n", roomCDCMode.getBoardName());
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// date
			rowOfBoardEndingRecord = String.format("* %s\n", start_time);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// player color, others: [0=red, 1=black]
			String strFirstColor = "0".equals(roomCDCTable.getFirstColor()) ? "Red" : "Black";
			// The first color maps to Red for "0" and Black otherwise. Comparing it with seat 0's
			// color decides which seat's name is written first.
			String player1Color = roomCDCTable.getPlayerColor(0);

			rowOfBoardEndingRecord = String.format("* %s vs %s\n",
					strFirstColor == player1Color ? listPlayer.get(0).getPlayerName()
							: listPlayer.get(1).getPlayerName(),
					strFirstColor == player1Color ? listPlayer.get(1).getPlayerName()
							: listPlayer.get(0).getPlayerName());
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// init remain chess count
			rowOfBoardEndingRecord = String.format("* %s\n",
					roomCDCMode.getInitialRemainEvteNiaCount().replace(',', ' '));
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// init board
			String[] initialChessBoardArray = roomCDCMode.getInitialHideChessBoard().split(",");
			// The first 32 hidden-board entries are written as 8 rows of 4, each id replaced by
			// its chessName letter.
			for (int i = 0; i < 4 * 8; i += 4) {
				initialChessBoardArray[i] = String.valueOf(RoomCDCJudgement.chessName[Integer.parseInt(initialChessBoardArray[i])]);
				initialChessBoardArray[i + 1] = String.valueOf(RoomCDCJudgement.chessName[Integer.parseInt(initialChessBoardArray[i + 1])]);
				initialChessBoardArray[i + 2] = String.valueOf(RoomCDCJudgement.chessName[Integer.parseInt(initialChessBoardArray[i + 2])]);
				initialChessBoardArray[i + 3] = String.valueOf(RoomCDCJudgement.chessName[Integer.parseInt(initialChessBoardArray[i + 3])]);

				rowOfBoardEndingRecord = String.format("* %s %s %s %s\n", initialChessBoardArray[i],
						initialChessBoardArray[i + 1], initialChessBoardArray[i + 2], initialChessBoardArray[i + 3]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
				boardEndingRecord += rowOfBoardEndingRecord;
			}

			// init firstColor
			rowOfBoardEndingRecord = String.format("* first %s\n", roomCDCTable.getFirstColor());
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// time
			rowOfBoardEndingRecord = String.format("* time %d\n", Integer.parseInt(setSecond));
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// moveNum
			String[] stepArray = TrimEnd(roomCDCTable.getStepList(), ',').split(",");
			for (int i = 0, j = 1; i < stepArray.length; i += 2, j++) {
				if (i + 1 == stepArray.length) {
					rowOfBoardEndingRecord = String.format("* %d. %s\n", j, stepArray[i]);
					outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
					boardEndingRecord += rowOfBoardEndingRecord;
				} else {
					rowOfBoardEndingRecord = String.format("* %d. %s %s\n", j, stepArray[i], stepArray[i + 1]);
					outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
					boardEndingRecord += rowOfBoardEndingRecord;
				}
			}

			// boardEndingResult
			if (judgeResult.contains("Draw")) {
				rowOfBoardEndingRecord = String.format("* %s %s Draw %s\n", judgeResult,
						listPlayer.get(0).getPlayerName(), roomCDCTable.getScore());
			} else {
				rowOfBoardEndingRecord = String.format("* %s %s wins %s\n", judgeResult,
						listPlayer.get(whoIsWinner - 1).getPlayerName(), roomCDCTable.getScore());
			}
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// store time
			rowOfBoardEndingRecord = "* Comment 0 0\n";
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;

			// Times are numbered from 0, and entry 0 is the base stamp stored before the first
			// step.
			String[] timeArray = TrimEnd(roomCDCTable.getTimeList(), ',').split(",");
			for (int i = 0; i < timeArray.length; i++) {
				rowOfBoardEndingRecord = String.format("%d. %s\n", i, timeArray[i]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
				boardEndingRecord += rowOfBoardEndingRecord;
			}

			outputStream.flush();
			outputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return boardEndingRecord;
	}

	/**
	 * An Abort result scores "0.0,0.0". Otherwise each seat gets win, lose or draw points, and
	 * piece totals weight the remaining counts by color: seat 0 takes indices 0-6 when the first
	 * color is "0" and 7-13 when it is "1". A first color of "2" leaves both totals 0. A seat with
	 * the larger piece total and a win or draw gets the bonus in proportion to the lead up to
	 * bonuslimit. Example: bonus 10, limit 20, lead 5 gives 2.5, and a lead of 20 or more gives
	 * 10. The result is printed with %f, e.g. "1.000000,0.000000".
	 */
	String getScore(String judgeResult, String firstColor, int[] remainChessCount) {
		if (judgeResult.contains("Abort")) {
			return "0.0,0.0";
		}

		double[] playerTotal = new double[2];
		double[] pieceTotal = new double[2];

		String[] judgeResultArray = judgeResult.split(",");
		// The last field is the seat that lost, so 1 makes seat 2 the winner and any other value
		// seat 1.
		int whoIsWinner = (Integer.parseInt(judgeResultArray[judgeResultArray.length - 1]) == 1) ? 2 : 1;

		playerTotal[0] = 0.0;
		playerTotal[1] = 0.0;
		if (judgeResult.contains("Draw")) {
			playerTotal[0] += this.drawScore;
			playerTotal[1] += this.drawScore;
		} else {
			playerTotal[0] += (whoIsWinner == 1) ? this.winScore : this.loseScore;
			playerTotal[1] += (whoIsWinner == 1) ? this.loseScore : this.winScore;
		}

		if (firstColor.equals("0")) {
			for (int i = 0; i < 7; i++) {
				pieceTotal[0] += (remainChessCount[i] * this.pieceScore[i]);
				pieceTotal[1] += (remainChessCount[7 + i] * this.pieceScore[7 + i]);
			}
		} else if (firstColor.equals("1")) {
			for (int i = 0; i < 7; i++) {
				pieceTotal[1] += (remainChessCount[i] * this.pieceScore[i]);
				pieceTotal[0] += (remainChessCount[7 + i] * this.pieceScore[7 + i]);
			}
		}

		// The bonus test compares the base points with winScore or drawScore, so it depends on
		// those settings having distinct values from loseScore.
		if (pieceTotal[0] > pieceTotal[1]
				&& (playerTotal[0] == this.winScore || playerTotal[0] == this.drawScore)) {
			if ((pieceTotal[0] - pieceTotal[1]) >= this.bonuslimit) {
				playerTotal[0] += this.bonus;
			} else {
				playerTotal[0] += ((this.bonus / this.bonuslimit) * (pieceTotal[0] - pieceTotal[1]));
			}
		}

		if (pieceTotal[1] > pieceTotal[0]
				&& (playerTotal[1] == this.winScore || playerTotal[1] == this.drawScore)) {
			if ((pieceTotal[1] - pieceTotal[0]) >= this.bonuslimit) {
				playerTotal[1] += this.bonus;
			} else {
				playerTotal[1] += ((this.bonus / this.bonuslimit) * (pieceTotal[1] - pieceTotal[0]));
			}
		}

		return String.format("%f,%f", playerTotal[0], playerTotal[1]);
	}

	/**
	 * Same scoring as above, but with the winner given by the caller instead of being read from
	 * the result, and with no Abort case.
	 */
	private String getScore(String judgeResult, int whoIsWinner, String firstColor, int[] remainChessCount) {
		double[] playerTotal = new double[2];
		double[] pieceTotal = new double[2];

		String[] judgeResultArray = judgeResult.split(",");

		playerTotal[0] = 0.0;
		playerTotal[1] = 0.0;
		if (judgeResult.contains("Draw")) {
			playerTotal[0] += this.drawScore;
			playerTotal[1] += this.drawScore;
		} else {
			playerTotal[0] += (whoIsWinner == 1) ? this.winScore : this.loseScore;
			playerTotal[1] += (whoIsWinner == 1) ? this.loseScore : this.winScore;
		}

		if (firstColor.equals("0")) {
			for (int i = 0; i < 7; i++) {
				pieceTotal[0] += (remainChessCount[i] * this.pieceScore[i]);
				pieceTotal[1] += (remainChessCount[7 + i] * this.pieceScore[7 + i]);
			}
		} else if (firstColor.equals("1")) {
			for (int i = 0; i < 7; i++) {
				pieceTotal[1] += (remainChessCount[i] * this.pieceScore[i]);
				pieceTotal[0] += (remainChessCount[7 + i] * this.pieceScore[7 + i]);
			}
		}

		if (pieceTotal[0] > pieceTotal[1]
				&& (playerTotal[0] == this.winScore || playerTotal[0] == this.drawScore)) {
			if ((pieceTotal[0] - pieceTotal[1]) >= this.bonuslimit) {
				playerTotal[0] += this.bonus;
			} else {
				playerTotal[0] += ((this.bonus / this.bonuslimit) * (pieceTotal[0] - pieceTotal[1]));
			}
		}

		if (pieceTotal[1] > pieceTotal[0]
				&& (playerTotal[1] == this.winScore || playerTotal[1] == this.drawScore)) {
			if ((pieceTotal[1] - pieceTotal[0]) >= this.bonuslimit) {
				playerTotal[1] += this.bonus;
			} else {
				playerTotal[1] += ((this.bonus / this.bonuslimit) * (pieceTotal[1] - pieceTotal[0]));
			}
		}

		return String.format("%f,%f", playerTotal[0], playerTotal[1]);
	}

	/**
	 * Shuts down output, then input, then closes each socket. An IOException is logged for that
	 * player and the loop goes on, then the timer is cancelled and the room closed.
	 */
	private void finishGame() {
		for (Player i : listPlayer) {
			try {
				if (i.getPlayerSocket() != null) {
					if (i.getPlayerSocket().isOutputShutdown() == false) {
						i.getPlayerSocket().shutdownOutput();
					}
					if (i.getPlayerSocket().isInputShutdown() == false) {
						i.getPlayerSocket().shutdownInput();
					}

					i.getPlayerSocket().close();
				}
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}

		timer.cancel();
		super.closeRoom();
	}

	/**
	 * Little-endian: 0x0102 becomes {0x02, 0x01}.
	 */
	private byte[] shortToByteArray(short shortNum) {
		return new byte[] { (byte) shortNum, (byte) (shortNum >> 8) };
	}

	private byte[] intToByteArray(int intNum) {
		return new byte[] { (byte) intNum, (byte) (intNum >> 8), (byte) (intNum >> 16), (byte) (intNum >> 24) };
	}

	private short byteArrayToShort(byte[] byteArray, int offset) {
		return (short) (((byteArray[offset + 1] << 8) & 0xFF00) | ((byteArray[offset] & 0xFF)));
	}

	/**
	 * Each byte is masked before it is shifted and combined, so a low byte of 0xFF yields 255
	 * instead of a sign-extended -1.
	 */
	private int byteArrayToInt(byte[] byteArray, int offset) {
		return ((byteArray[offset + 3] << 24) & 0xFF000000)
				| ((byteArray[offset + 2] << 16) & 0xFF0000)
				| ((byteArray[offset + 1] << 8) & 0xFF00)
				| ((byteArray[offset] & 0xFF));
	}

	/**
	 * Replaces '/', '\\' and the platform separator with '_'; null becomes an empty string.
	 */
	private static String toFileNamePart(String name) {
		if (name == null) {
			return "";
		}
		return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}

	/**
	 * The character is placed inside a regex character class and every trailing copy is removed,
	 * so "a,b,," becomes "a,b"; this class calls it only with ','.
	 */
	public static String TrimEnd(String source, char characters) {
		return source.replaceAll("[" + characters + "]+$", "");
	}

	/**
	 * Prints every message to standard output, with no level or switch to turn it off.
	 */
	public static void DEBUG(String Message) {
		System.out.println(Message);
	}
} // end RoomCDC class
