/*
 * Runs a two-player board-game room on an 8×8 grid. It parses a comma-separated settings string,
 * builds a board mode, a table and a judge, accepts two sockets and plays one or more games over a
 * length-prefixed binary protocol. Each joined player gets a reader thread that decodes packets
 * and passes them to analysisCommand. roomMain drives every game: it sends the start position,
 * names the players, waits for a judge result, broadcasts it, writes a record file and waits for
 * acknowledgements. A one-second timer task checks the clock of the side to move. Reader threads,
 * the timer and roomMain share the table, the turn index and the player flags under the SyncRoot
 * monitor. roomMain sleeps on it with wait() until a reader or the timer calls notify(), and it
 * needs roomSetBoard to have created the mode, table and judge first.
 */
package com.Selretra;

import com.PacketAndStateObjectDLL.Packet;
import com.PacketAndStateObjectDLL.StateObject;
import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.GameRoom;
import com.RoomDLL.RoomState;
import com.WelneRio.Player;
import com.WelneRio.ProcessRecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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

public class RoomOTH extends GameRoom
{
	/* Constant */
	enum command_state {init, waiting, end};

	/* Variables */
	private Object SyncRoot;
	/**
	 * Fires TimeTask once a second from construction until finishGame cancels it, even before a
	 * board exists (the task returns early while roomOTHTable is null).
	 */
	private Timer timer;
	/**
	 * Holds at most Players entries. After roomMain's swap, index 0 is the side that moves first,
	 * and whoseTurn indexes into this list.
	 */
	private ArrayList<Player> listPlayer;	//玩家list

	private String roomInfo;
	private final String gameType;
	private final String hostName;
	private final String hostPlayerKind;
	private String guestName;
	private String guestPlayerKind;

	private final String readMidBoard;
	private final String restartTimes;
	/**
	 * "1" means the host moves first and "2" means the host moves second; roomSetBoard can flip it
	 * for a mid-game board, and roomMain reads it once to order listPlayer.
	 */
	private String takeColor;
	private final String changeFirst;

	private String setSecond;
    private String plySecondLimit;
    private String groupPly;
	/**
	 * Moves are written column letter plus row digit, so with 8 the legal text range is a1..h8,
	 * mapped to positions 0..63.
	 */
	private int BoardSize = 8;
	/**
	 * Room capacity used by addPlayer; the turn logic indexes only players 0 and 1.
	 */
	private int Players = 2;
	private int gameCount = 0;
	/**
	 * Flips with 1 - whoseTurn after each handled move. The number sent to clients and put into
	 * judge results is whoseTurn + 1.
	 */
	private int whoseTurn;	//0: play1, 1: play2
	/**
	 * Milliseconds the time list is shifted when a real move follows a pass.
	 */
	private long PassStopTime = 3*1000;//長度

	/**
	 * Set when the last handled move was a pass ("--"), so that the next real move shifts the
	 * stored timestamps by PassStopTime.
	 */
	private boolean isPass = false;
	private boolean isUndo = false;	//棋步回溯: 下一局由前幾手重新開始
	/**
	 * Filled by a successful undo request (action 32) and used once by roomMain in place of the
	 * mode's initial lists, then isUndo is cleared.
	 */
	private String undoStepList = "";
	private String undoTimeList = "";
	private boolean isSendGameInfo = false;
	/**
	 * Set by roomMain only before the last game's record is sent. isAwaitingData reads it so
	 * reader threads stop once their player has acknowledged that record.
	 */
	private boolean isGameFinsh;
	private command_state InitialBoard_State;
	private command_state GetBoardEndingRecord_State;

	//物件
	private RoomOTHMode roomOTHMode;
	private RoomOTHTable roomOTHTable;	
	private RoomOTHJudgement roomOTHJudgement;
	private ProcessRecoder processRecoder;

	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	public RoomOTH(int roomId, RoomState.roomState roomState, String strRoomInfo, PlayerInfo playerInfo)
	{
		super(roomId, roomState);

		SyncRoot = new Object();
		timer = new Timer();
		// First tick after one second, then every second; the task guards itself against an unset
		// board.
		timer.schedule(new TimeTask(), 1000, 1000);//interval
		
		processRecoder = new ProcessRecoder();
		
		gameCount = 0;
		whoseTurn = 0;
		isGameFinsh = false;
		listPlayer = new ArrayList<>();
		
		//get room information 
		String[] roomInfo = strRoomInfo.split(",");
		// The settings string must have at least ten comma-separated fields in this order,
		// otherwise the array access throws and the room is never built.
		gameType = roomInfo[0];
		hostName = roomInfo[1];
		hostPlayerKind = roomInfo[2];
		readMidBoard = roomInfo[3];
		restartTimes = roomInfo[4];
		takeColor = roomInfo[5];
		changeFirst = roomInfo[6];
		
		setSecond = roomInfo[7];
	    plySecondLimit = roomInfo[8];
	    groupPly = roomInfo[9];
		
		DEBUG("strRoomInfo = "+strRoomInfo);
		DEBUG("gameType = "+gameType);
		DEBUG("hostName = "+hostName);
		DEBUG("hostPlayerKind = "+hostPlayerKind);
		DEBUG("readMidBoard = "+readMidBoard);
		DEBUG("restartTimes = "+restartTimes);
		DEBUG("takeColor = "+takeColor);
		DEBUG("changeFirst = "+changeFirst);		
		DEBUG("setSecond = "+setSecond);
		DEBUG("plySecondLimit = "+plySecondLimit);
		DEBUG("groupPly = "+groupPly);
	}
	
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	// Public Function
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	@Override
	public String getRoomInfo() 
	{
		// Serialises the room as roomId, state and the settings in constructor order, leaving out
		// gameType and the guest fields, e.g. "3,Waiting,host,1,0,2,1,1,900,30,0".
		String roomInfo = "";
		
		// roomId,roomState,hostName,hostPlayerKind,
		roomInfo = roomInfo + String.format("%d,%s,%s,%s,%s,%s,%s," , super.getRoomId(), super.getRoomState(),
				hostName, hostPlayerKind, readMidBoard, restartTimes, takeColor);

		roomInfo = roomInfo + String.format("%s,%s,%s,%s", changeFirst, setSecond, plySecondLimit, groupPly);
		
		return roomInfo;
	}	

	@Override
	public String getGameType() 
	{
		return this.gameType;
	}

	@Override
	public boolean roomSetBoard(String boardInfo, StringBuilder setBoardResult)
	{
		/* Set Board Module */	
		Integer.parseInt(boardInfo.split(",")[0]);
		// The first field of boardInfo must parse as an integer (a bad value throws
		// NumberFormatException out of this method) and is then dropped; only the rest is given to
		// the board mode.
		String result = "Unknown Error";
		boardInfo = boardInfo.substring(boardInfo.indexOf(',') + 1);
		
		// Any readMidBoard value other than "0", "1" or "2" leaves result as "Unknown Error", so
		// the call returns false.
		if (readMidBoard.equals("0"))//use Default Board
		{
			roomOTHMode = new RoomOTHDefaultBoard();
			result = roomOTHMode.setInitialInformation(boardInfo);

		}
		else if(readMidBoard.equals("1"))//read Mid Board
		{
			roomOTHMode = new RoomOTHMidBoard();
			result = roomOTHMode.setInitialInformation(boardInfo);

			// With a mid-game board the side to move depends on how many moves were already
			// played: an odd count hands the move to the second colour, so takeColor is flipped.
			// Example: takeColor "1" and 5 initial moves gives "2".
			int initialStepCount = roomOTHMode.getInitialStepList().split(",").length;
			if(takeColor.equals("1") && initialStepCount%2==0)//orginal black and now black
			{
				takeColor = "1";
			}
			else if(takeColor.equals("1") && initialStepCount%2==1)//orginal black and now white
			{
				takeColor = "2";
			}
			else if(takeColor.equals("2") && initialStepCount%2==0)//orginal white and now white
			{
				takeColor = "2";
			}
			else if(takeColor.equals("2") && initialStepCount%2==1)//orginal white and now black
			{
				takeColor = "1";	
			}
		}
		else if(readMidBoard.equals("2"))//read Ending Board
		{
			// Ending boards are rejected before any table or judge is built.
			setBoardResult.append("Local Server doesn't provide");
			return false;
		}
		
		// Any mode message other than exactly "Success" is passed back to the caller as the
		// failure text.
		if (!result.equals("Success"))//判定結果 wrong information
		{
			setBoardResult.append(result);
			return false;
		}
		
		// -- --
		roomOTHTable = new RoomOTHTable(BoardSize);
		roomOTHJudgement = new RoomOTHJudgement(String.format("%s,%s,%s", setSecond, plySecondLimit, groupPly));
		
		String initialStepList   = roomOTHMode.getInitialStepList();
		String initialTimeList = roomOTHMode.getInitialTimeList();

		// Replays the initial moves to check that they are legal and within time. The first
		// non-empty judge result, or an exception text, becomes the failure reason.
		result = initializeTableAndJudgement(roomOTHTable, roomOTHJudgement, initialStepList, initialTimeList);
		
		// return info to caller
		setBoardResult.append(result);
		if (!result.equals("Success"))
			return false;

		return true;
	}

	@Override
	protected boolean addPlayer(PlayerInfo playerInfo, String context, StringBuilder addPlayerResult) 
	{
		boolean isSuccess = true;
		
		// Accepts a join only while fewer than Players are seated, so a third join is refused with
		// a message.
		if (listPlayer.size() <= Players - 1)//can't > Players
		{
			listPlayer.add(new Player(playerInfo));
			// The reader thread starts as soon as the player is seated, so commands can arrive
			// before roomMain runs.
			gotoGameRoomReadData(playerInfo.socket);//call readData thread
			DEBUG(">>> PASS ReadData Thread");
	
			// super.gameReady() is evaluated as part of the debug text, so it runs whenever the
			// room fills while still Waiting.
			if (listPlayer.size() == Players && super.getRoomState() == RoomState.roomState.Waiting)
			{
				DEBUG(String.format("gameReady = %b", super.gameReady()));

			}	
		}
		else
		{
			isSuccess = false;
			addPlayerResult.append("You can not enter the room, because someone has entered the room.");
		}
		
		return isSuccess;		
	}

	@Override
	protected void roomMain()
	{
		try 
		{
			// Swaps the seats so index 0 always holds the side that moves first. This needs both
			// players seated, or get(1) throws.
			if(takeColor.equals("2"))//代表是 host 執白(second)
			{
				//確保 list 第一個是黑子
				Player tempPlayer = listPlayer.get(0);
				listPlayer.set(0,listPlayer.get(1));
				listPlayer.set(1, tempPlayer);
			}

			gameCount = 1;//counter 換邊
			// Plays restartTimes games numbered from 1; an accepted undo replays the same game
			// number instead of advancing.
			while (gameCount <= Integer.parseInt(restartTimes))
			{
				isSendGameInfo = false;
				InitialBoard_State = command_state.init;
				GetBoardEndingRecord_State = command_state.init;
				
				/* 1. Initialize Every Parameters for the Game */
				roomOTHTable.resetRoomOTHTable(BoardSize);
				
				String initialStepList   = roomOTHMode.getInitialStepList();
				String initialTimeList = roomOTHMode.getInitialTimeList();
				// An accepted undo replaces the start position with the first N moves and their
				// times from the previous game, and is used once.
				if (isUndo)
				{
					initialStepList = undoStepList;
					initialTimeList = undoTimeList;
					isUndo = false;
				}

				// The result is not checked here, because the same lists were already validated by
				// roomSetBoard or taken from a game that was played.
				initializeTableAndJudgement(roomOTHTable, roomOTHJudgement, initialStepList, initialTimeList);
				
				// 存殘局訊息
				String initialInformationOfBoard = "";
				
				// initialStepList
				initialInformationOfBoard = initialInformationOfBoard + 
						((!initialStepList.equals("")) ? (TrimEnd(initialStepList, ',').split(",").length + "," + TrimEnd(initialStepList, ',') + ",") : "0,");
				
				// initialTimeList
				initialInformationOfBoard = initialInformationOfBoard + 
						((!initialTimeList.equals("")) ? (TrimEnd(initialTimeList, ',').split(",").length + "," + TrimEnd(initialTimeList, ',') + ",") : "0,");
				
				// scoreInfo
				initialInformationOfBoard = initialInformationOfBoard + roomOTHJudgement.getStrScore();
				// Stored text is "stepCount,steps...,timeCount,times...,score". Example: steps
				// "d3,c5," and times "t0,t1,t2," give "2,d3,c5,3,t0,t1,t2," followed by the
				// judge's score string; empty lists contribute "0,".
				roomOTHMode.setInitialInformationOfBoard(initialInformationOfBoard);
				
				synchronized (SyncRoot) 
				{
					// Clears every live player's response flag, then waits until analysisCommand
					// for action 22 has seen an acknowledgement from each live player. Dead
					// players are skipped, so wait() is entered only if someone can answer.
					InitialBoard_State = command_state.waiting;
					for (int i=0; i< listPlayer.size(); i++)
					{
						if(listPlayer.get(i).getIsAlive())
						{
							listPlayer.get(i).setIsResponse(false);
							sendData(listPlayer.get(i).getPlayerSocket(), (short)22, roomOTHMode.getInitialInformationOfBoard());//初始訊息(圖)
						}	
					}
					
					if(listPlayer.get(0).getIsAlive() || listPlayer.get(1).getIsAlive())
					{
						// wait() releases SyncRoot, which lets the reader threads enter
						// analysisCommand and notify.
						SyncRoot.wait();//等待玩家收到
					}
					InitialBoard_State = command_state.end;
				}
				
				/* 2. 讓野手知道初始對戰資訊 */
				synchronized (SyncRoot) 
				{
					for (int i=0; i<listPlayer.size(); i++) 
					{	
						if(listPlayer.get(i).getIsAlive())
						{
							// Each player gets both names and kinds in seat order plus its own
							// seat number (1 or 2), so a client learns which colour it plays.
							sendData(listPlayer.get(i).getPlayerSocket(), (short)23, 
								String.format("%s,%s,%s,%s,%d", listPlayer.get(0).getPlayerName(), listPlayer.get(0).getPlayerKind(), 
								listPlayer.get(1).getPlayerName(), listPlayer.get(1).getPlayerKind(), i+1));//告知開局資訊 身份 與 代碼
						}
					}	
					
					// Starts the first-move clock that TimeTask and action 24 compare against.
					roomOTHTable.setGameStartTimeStamp(String.format("%d", new Date().getTime()));
							
					// For a mid-game start with an odd number of moves, the second seat is to
					// move. Only that player's flag is cleared.
					whoseTurn = roomOTHTable.getStepCount() % 2;//代表誰的回合
					listPlayer.get(whoseTurn).setIsResponse(false);//等待下棋
					
					// 等待 judgeResult 產生
					while (roomOTHTable.getJudgeResult().equals(""))
					{
						// Waits in a loop because notify also comes from acknowledgements, action
						// 30 and undo requests. Only a non-empty judge result, set by a move,
						// timeout, resign, abort or unknown command, ends the game.
						SyncRoot.wait();	
					}
					
					processRecoder.addProcessLog("==  judgeResult = "+roomOTHTable.getJudgeResult());
					DEBUG("==  judgeResult = "+roomOTHTable.getJudgeResult());
				}
				
				String judgeResult = "";
				synchronized (SyncRoot) 
				{
					// Message 26 carries the game number and the raw result, e.g. "1,TimeOut,2".
					judgeResult = roomOTHTable.getJudgeResult();
					
					// 通知每個 client judgeResult 內容	
					broadcastSend((short)26, String.format("%d,%s", gameCount, judgeResult));
					
					// 獲取遊戲戰局, 存起來				
					roomOTHTable.setBoardEndingRecord(saveAndGetLogFile(judgeResult, 
							(judgeResult.contains("SocketBroken")) ? "Socket" : "Normal"));
					
					// Marks the room finished before the last record is sent, under the same lock,
					// so isAwaitingData lets each reader exit only after its player acknowledges
					// message 27. After an undo the game is replayed, so it is not the last.
					if (gameCount == Integer.parseInt(restartTimes) && !isUndo)//最後一局
						isGameFinsh=true;
					
					// Same acknowledgement handshake as for the initial board, now for action 27.
					GetBoardEndingRecord_State = command_state.waiting;
					for (int i=0; i<listPlayer.size(); i++) 
					{		
						if(listPlayer.get(i).getIsAlive())
						{
							listPlayer.get(i).setIsResponse(false);
							sendData(listPlayer.get(i).getPlayerSocket(), (short)27, roomOTHTable.getBoardEndingRecord());	
						}
					}
					
					if(listPlayer.get(0).getIsAlive() || listPlayer.get(1).getIsAlive())
					{
						SyncRoot.wait();
					}
					GetBoardEndingRecord_State = command_state.end;
				}

				// 存檔案
				processRecoder.saveProcessLog(judgeResult, (judgeResult.contains("SocketBroken")) ? "Socket" : "Normal", listPlayer, roomOTHTable.getGameStartTimeStamp());
				processRecoder.resetProcessRecoder();
				
				// 換方向 (回溯的棋局不換)
				if(listPlayer.size()==2 && changeFirst.equals("1") && !isUndo)
				{
					// Swaps seats between games when changeFirst is "1", so the other player moves
					// first next time; an undo replays with the same seating.
					Player tempPlayer = listPlayer.get(0);
					listPlayer.set(0,listPlayer.get(1));
					listPlayer.set(1, tempPlayer);	
				}
				
				// gameCount is not advanced after an undo, so the while condition allows the
				// replay.
				if (!isUndo)//回溯的棋局重下同一局
					gameCount++;//換邊
			}
			
			// 通知每個 client , gameRoom 將要關閉囉!
			broadcastSend((short)28, "");	
			
			// 關閉連線
			for (int i=0; i< listPlayer.size(); i++)
			{
				// Closes each socket after message 28 so its reader thread ends; finishGame then
				// shuts down whatever is still open.
				listPlayer.get(i).closeSocket();
			}
				
			finishGame();

		} 
		catch (Exception e) 
		{
			// Any exception in the game loop, including InterruptedException from wait() or a bad
			// record result, is logged and the room is closed.
			ProcessRecoder.saveToErrorLog(String.format("%s", e.toString()));
			DEBUG(String.format("%s", e.toString()));
			processRecoder.addProcessLog(String.format("%s", e.toString()));
			processRecoder.saveProcessLog("", "interrupt", listPlayer, roomOTHTable.getGameStartTimeStamp());
			finishGame();
		}

	}
	
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	// Private Function
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	/* readData Thread */
	public class readData extends Thread
	{
		/**
		 * Per-player reader thread. It decodes frames of a 4-byte little-endian length, a 2-byte
		 * little-endian action number and a UTF-16LE text, and passes each one to analysisCommand.
		 */
		Socket socket;
		Packet packet;
		StateObject stateObject;
		BufferedInputStream bufferedInputStream;

		int receiveLength;
		int packetLength;
	    byte[] fullData;
	    short actionNum;
	    String context;

	    //constructor
		public readData(Socket socket)
		{
			this.socket = socket;
		}

		@Override
		public void run() 
		{
			try 
			{
				// The loop keeps reading until isAwaitingData reports that the game is finished
				// and this player has acknowledged the final record.
				bufferedInputStream = new BufferedInputStream(socket.getInputStream());
				while(isAwaitingData(socket))//如果遊戲結束且已回應棋譜 => break while loop
				{
					DEBUG("------------------RoomOTH.readData------------------\n");
					DEBUG(">>  " + listPlayer.get(getSocketOwner(socket)).getPlayerName());
					DEBUG("------------------RoomOTH.readData------------------\n");
					
					// 1. 讀取 Packet 長度資訊
					packet = new Packet(4);
					stateObject = new StateObject(socket, packet, 0);
					
					// Reads the 4-byte header, repeating short reads. If read returns -1 the loop
					// stops and the length is taken as 0 below.
					receiveLength = bufferedInputStream.read(stateObject.packet.data, 0, 4);
					stateObject.doneLength += receiveLength;
					while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0)
					{
						receiveLength = bufferedInputStream.read(stateObject.packet.data, 
								stateObject.doneLength, stateObject.packet.dataLength - stateObject.doneLength);
						stateObject.doneLength += receiveLength;
					}
					
					// 2. 透過 Packet 長度資訊讀取 "背包" -- READ_LEN
					packetLength = (receiveLength > 0) ? byteArrayToInt(stateObject.packet.data, 0) : 0;
					// A negative length yields no payload, and readPayload returns null if the
					// stream ends early. Both give receiveLength -1, while a zero length gives 0,
					// and every one of these cases takes the shutdown branch.
					byte[] payload = (packetLength >= 0) ? readPayload(bufferedInputStream, packetLength) : null;
					receiveLength = (payload != null) ? payload.length : -1;
					packet = new Packet((payload != null) ? payload.length : 0);
					stateObject = new StateObject(socket, packet, 1);
					
					if (payload != null)
					{
						System.arraycopy(payload, 0, stateObject.packet.data, 0, payload.length);
						stateObject.doneLength += payload.length;
					}
					
					// 3. 送出資訊
					if (receiveLength > 0)
					{						
				        fullData = stateObject.packet.data;
			            // The first two payload bytes are the action number, e.g. bytes 0x18 0x00
			            // give 24; the remaining bytes are decoded as UTF-16LE text.
			            actionNum = byteArrayToShort(fullData, 0);
						context   = new String(fullData, 2, fullData.length - 2, StandardCharsets.UTF_16LE);	
						
			        	// isRecv is true because the command came from this client, which lets
			        	// analysisCommand enforce turn order.
			        	analysisCommand(socket, actionNum, context, true);	
					}
					else
					{						
						synchronized (SyncRoot) 
						{
							DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 關閉連線", 
								getRoomId(), getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));
							
							// Marks the socket input as shut down so later sends and checks like
							// isInputShutdown treat this player as gone.
							socket.shutdownInput();//作用: 防止中斷連線的socket持續追蹤, 不會判別不過去的問題
						}
					}
				}
			}
			catch (IOException e) 
			{
				// A read failure shuts down input under the lock, logs the stack trace and saves
				// the process log as interrupted; the thread then ends.
				synchronized (SyncRoot) 
				{
					DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線", 
							getRoomId(), getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));
			
					try {socket.shutdownInput();} catch (IOException e1){e1.printStackTrace();}
				}				
				
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				DEBUG(sw.toString());
				ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));
				processRecoder.addProcessLog(String.format("%s", sw.toString()));
				processRecoder.saveProcessLog("", "interrupt", listPlayer, roomOTHTable.getGameStartTimeStamp());
			}
		}

	}

	/* 依實際收到的資料逐段讀取封包內容, 連線中斷時回傳 null */
	private byte[] readPayload(BufferedInputStream inputStream, int length) throws IOException
	{
		// Reads exactly length bytes in chunks of up to 8192. It returns an empty array for 0 and
		// null if the stream ends first, e.g. length 20000 takes three reads of 8192, 8192 and
		// 3616 when each read is full.
		byte[] chunk = new byte[8192];
		// The initial buffer is capped at one chunk, so a large declared length does not
		// pre-allocate that much memory.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0)
		{
			int count = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count <= 0)
				return null;
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}

	/* 遊戲結束後, 該玩家回應棋譜前仍須讀取 */
	private boolean isAwaitingData(Socket socket)
	{
		synchronized (SyncRoot)
		{
			// True while games remain, or while this player has not yet answered; the answer is
			// the action 27 acknowledgement once isGameFinsh is set.
			return !isGameFinsh || !listPlayer.get(getSocketOwner(socket)).getIsResponse();
		}
	}

	/* 前往gameRoom接收資料 */
	private void gotoGameRoomReadData(Socket socket)
	{
		/* Read Data Thread */
		readData reaDataThread = new readData(socket);

		// 開始produce
		DEBUG(String.format("%s readData in gameRoom", listPlayer.get(getSocketOwner(socket)).getPlayerName()));
		// Started after the player is added to listPlayer, so getSocketOwner in the thread can
		// find this socket.
		reaDataThread.start();
	}
	
	/* Send Data Function */
	private void sendData(Socket socket, Short actionNum, String context)
	{
		DEBUG("\n------------------RoomOTH.SendData------------------"); 
		DEBUG("<<  actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomOTH.SendData------------------\n");

		// 制作 ActionNum
		byte[] byteActionNum = shortToByteArray(actionNum);
		
		// 制作 Context
		byte[] byteContext = context.getBytes(StandardCharsets.UTF_16LE);
		// The length field counts the action bytes plus the text bytes but not itself. Example:
		// action 26 with text "1,Win" (10 UTF-16LE bytes) gives length 12 and a 16-byte frame.
		byte[] dataLength = intToByteArray(byteActionNum.length + byteContext.length);
		byte[] fullData = new byte[dataLength.length + byteActionNum.length + byteContext.length];
		
		System.arraycopy(dataLength, 0, fullData, 0, dataLength.length);
		System.arraycopy(byteActionNum, 0, fullData, dataLength.length, byteActionNum.length);
		System.arraycopy(byteContext, 0, fullData, dataLength.length + byteActionNum.length, byteContext.length);

	    try 
	    {
			// A new buffered wrapper is flushed on every send, so nothing stays buffered between
			// calls.
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
			bufferedOutputStream.write(fullData);
			bufferedOutputStream.flush();
	    } 
	    catch (IOException e) 
	    {
	    	// Send failures are only logged; the caller gets no signal, and player liveness is not
	    	// changed here.
	    	DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線", 
	    			super.getRoomId(), super.getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));

			e.printStackTrace();
		}
	}

	/* Broadcast Send Data to All Player */	
	private void broadcastSend(short actionNum, String context) 
	{
		DEBUG("\n------------------RoomMJ.broadcastSend------------------");
		DEBUG("<<  actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomMJ.broadcastSend------------------\n");

		for (Player playerInfo : listPlayer) 
		{
			// Skips players without a socket or not alive, so a dropped player does not stop the
			// others from being notified.
			if(playerInfo.getPlayerSocket() != null && playerInfo.getIsAlive())
			{
				sendData(playerInfo.getPlayerSocket(), actionNum, context);	
			}	
		}
	}

	private int getSocketOwner(Socket socket)
	{	
		// Matches by reference identity against each seat in order and returns the first match; -1
		// only if seats 0 to 3 all exist and none match.
		if (socket == listPlayer.get(0).getPlayerSocket())
		{
			return 0;
		}
		else if (socket == listPlayer.get(1).getPlayerSocket())
		{
			return 1;
		}
		else if (socket == listPlayer.get(2).getPlayerSocket())
		{
			return 2;
		}
		else if (socket == listPlayer.get(3).getPlayerSocket())
		{
			return 3;
		}
		
		return -1;
	}

	/**
	 * Runs every second under SyncRoot. It has two cases: the first move of a game, checked
	 * against a fixed allowance, and later moves, checked through the judge's per-side time
	 * budget.
	 */
	private class TimeTask extends TimerTask 
	{
		public void run() 
		{
			try 
			{
				synchronized(SyncRoot)
				{
					// Returns until roomSetBoard has built the table.
					if (roomOTHTable == null)//尚未設定棋盤
						return;
					
					// A start timestamp of "0" is treated as no game running, so the first-move
					// check waits until roomMain has stamped the start.
					if (!roomOTHTable.getGameStartTimeStamp().equals("0") && roomOTHTable.getIsWaitingFirstPly() && roomOTHTable.getJudgeResult().equals(""))
					{
						long timeStamp = new Date().getTime();
						long gameStartTimeStamp = Long.parseLong(roomOTHTable.getGameStartTimeStamp());

						long usedMilliSecond = timeStamp - gameStartTimeStamp;
						
						// The first move is allowed 300 s plus both time settings. Example:
						// setSecond 900 and plySecondLimit 30 give 300000 + 930000 = 1230000 ms.
						if (usedMilliSecond >= 300000 + (Long.parseLong(setSecond) + Long.parseLong(plySecondLimit)) * 1000)
						{
							roomOTHTable.setJudgeResult(String.format("%s,%d", "TimeOut", whoseTurn + 1));
							SyncRoot.notify();
						}
						// The first-move case returns here, so the per-move check below never runs
						// in the same tick.
						return;
					}				
					else if (roomOTHTable.getJudgeResult().equals("") && !roomOTHTable.getIsWaitingFirstPly() && roomOTHTable.getStepCount() > 0)
					{	
						long timeStamp = new Date().getTime();			
						long lastTimeStamp = Long.parseLong(roomOTHTable.getTimeStamp(roomOTHTable.getStepCount()));
						// Elapsed time for the side to move is its stored total plus the time
						// since the last recorded move. Only the verdict is used; the stored
						// totals are updated by action 24 when a move arrives.
						long usedMilliSecond = roomOTHTable.getUsedMilliSecond(whoseTurn) + (timeStamp - lastTimeStamp);
						int groupPlyCount = roomOTHTable.getGroupPlyCount(whoseTurn);	

						// checkTimeOut returns {result text, updated used ms, updated group ply
						// count}; any result containing "TimeOut" ends the game.
						Object[] objects = roomOTHJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, whoseTurn);
						String tempJudgeResult = (String)objects[0];
						
						if (tempJudgeResult.contains("TimeOut"))
						{
							roomOTHTable.setJudgeResult(tempJudgeResult);
							SyncRoot.notify();
						}
						return;
					}
				}	
			}
			catch (Exception e) 
			{
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				DEBUG(sw.toString());
				ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));
				processRecoder.addProcessLog(String.format("%s", sw.toString()));
			}		
		}
	}
	
	/* Check Action Command Function */
	private void analysisCommand(Socket socket, short actionNum, String context, boolean isRecv)
	{
		DEBUG("\n------------------RoomOTH.analysisCommand------------------"); 
		DEBUG(">>  actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomOTH.analysisCommand------------------\n");
		
		processRecoder.addProcessLog("\n------------------RoomOTH.analysisCommand------------------"); 
		processRecoder.addProcessLog(">>  actionNum = " + actionNum + ",   " + context);
		processRecoder.addProcessLog("------------------RoomOTH.analysisCommand------------------\n");
		
		try 
		{
			// Context "1" acknowledges the initial board. roomMain is woken only once each seat
			// has acknowledged or is no longer alive.
			if (actionNum == 22)//發初始訊息
			{
				int socketOwner = getSocketOwner(socket);
				synchronized (SyncRoot) 
				{	
					if (context.equals("1"))
					{
						listPlayer.get(socketOwner).setIsResponse(true);
						if((listPlayer.get(0).getIsResponse() || !listPlayer.get(0).getIsAlive()) 
							&& (listPlayer.get(1).getIsResponse() || !listPlayer.get(1).getIsAlive()))
						{
							SyncRoot.notify();
						}
					}
				}
			}
			else if (actionNum == 24)//read command
			{
				// Taken before the lock is acquired, so Diff_timeStamp below measures how long
				// this command waited for SyncRoot.
				long Recv_timeStamp = new Date().getTime();

				synchronized (SyncRoot) 
				{	
					int socketOwner = getSocketOwner(socket);

					// 如果接收到資料並非照順序存取 => 丟棄(資料不同步問題)
					if (isRecv)//客戶端傳來
					{
						// Any move from a client counts as a response, but a move sent out of turn
						// is then dropped without effect.
						listPlayer.get(socketOwner).setIsWaitingReadData(false);
						listPlayer.get(socketOwner).setIsResponse(true);
						// Automatic passes are called with isRecv false, which skips this check
						// because they are made for the player whose turn it already is.
						if(socketOwner != whoseTurn)//確保在對方一方的指令
						{
							return;
						}
					}
					
					// Moves arriving after a result are not played; the else branch only adjusts
					// the response flag of the side to move.
					if (roomOTHTable.getJudgeResult().equals(""))
					{
						int stepCount = -1;
						String tempJudgeResult = "";
						String nextStep = "";
						String previousTimeStamp = "";
						long timeStamp = new Date().getTime();
						long Diff_timeStamp = (timeStamp - Recv_timeStamp);//時間計算差
						String checkTimeOut = "";
						
						//1. 取得下一個手數
						nextStep = context;
						
						//2. 第一時間
						if (roomOTHTable.getIsWaitingFirstPly() && roomOTHTable.getJudgeResult().equals(""))
						{
							// Time since the game start for the first move. A timeout found here
							// takes precedence in step 7 over the judge's own time check.
							long gameStartTimeStamp = Long.parseLong(roomOTHTable.getGameStartTimeStamp());
							long usedMilliSecond = (timeStamp - gameStartTimeStamp);//處理時間
								
							// 檢查第一手時間是否超時
							if (usedMilliSecond >= 300000+(Long.parseLong(setSecond) + Long.parseLong(plySecondLimit)) * 1000)
							{
								checkTimeOut = String.format("%s,%d", "TimeOut", whoseTurn + 1);					
							}
						}

						//3. PASS
						if (nextStep.equals("--"))//PASS
						{
							// 取得上一步的出手資訊
							stepCount = roomOTHTable.getStepCount();
							// A pass takes the previous move's timestamp, so the passing side is
							// charged no time. The next real move then shifts the whole time list
							// by PassStopTime (3 s).
							long lastTimeStamp = Long.parseLong(roomOTHTable.getTimeStamp(stepCount));
							timeStamp = lastTimeStamp;
							isPass = true;
						}
						else if (isPass)
						{
							// 將時間軸往後位移PassStop秒
							roomOTHTable.shiftTimeList(PassStopTime);
							isPass = false;
						}
						
						//4. 該名玩家第一時間
						if (roomOTHTable.getIsWaitingFirstPly() && readMidBoard.equals("0"))
						{ 
							// On a default board the current time becomes the base entry of the
							// time list at the current step count.
							roomOTHTable.setIsWaitingFirstPly(false);
							stepCount = roomOTHTable.getStepCount();
							roomOTHTable.insertTimeArray(timeStamp+"", stepCount);
						}
						else if (roomOTHTable.getIsWaitingFirstPly() && !readMidBoard.equals("0"))
						{
							// On a preset board the stored times are shifted forward by the gap to
							// now, so the recorded history continues from the current moment.
							roomOTHTable.setIsWaitingFirstPly(false);
							stepCount = roomOTHTable.getStepCount();
							long lastTimeStamp = Long.parseLong(roomOTHTable.getTimeStamp(stepCount));
							roomOTHTable.shiftTimeList(timeStamp - lastTimeStamp);
						}
						else if (!roomOTHTable.getIsWaitingFirstPly() && Diff_timeStamp > 0 && isSendGameInfo)
						{
							// Shifts by the time this command waited for the lock, and only while
							// isSendGameInfo is true.
							roomOTHTable.shiftTimeList(Diff_timeStamp); //位移
							isSendGameInfo = false;
						}
						
						//5. 判斷行棋之合法性
						int pos=-1;
						String actionName = "IllegalAction";

						if (!nextStep.equals("--"))
						{
							// Text moves must start with a column in a..h and a row in 1..8;
							// anything else stays IllegalAction. A pass is always treated as a
							// legal move.
							int[] temppos = new int[2];
							if (nextStep.charAt(0) >= 'a' && nextStep.charAt(0) < 'a' + BoardSize && 
								nextStep.charAt(1) >= '1' && nextStep.charAt(1) < '1' + BoardSize)
							{
								//將之key至temppos
								temppos[0] = nextStep.charAt(0) - 'a';
								temppos[1] = nextStep.charAt(1) - '1';
								// Row-major position, e.g. "d3" gives column 3 and row 2, so 2*8+3
								// = 19.
								pos = temppos[1]*BoardSize + temppos[0];//0-63
								
								actionName = roomOTHJudgement.getActionName(pos);
							}
						}
						else//--
						{
							actionName = "MoveChess";
						}	
					
						//6. 儲存手數資訊(行棋)
						if (actionName.equals("MoveChess"))
						{
							// 儲存手數資訊
							roomOTHTable.increaseStepCount();
							// The new step number and its timestamp are stored before the judge is
							// updated. The side's used time grows by the gap between the previous
							// and current timestamps.
							stepCount = roomOTHTable.getStepCount();
							roomOTHTable.insertStepArray(nextStep, stepCount);
							
							// 儲存時間資訊
							roomOTHTable.insertTimeArray(timeStamp+"", stepCount);
							previousTimeStamp = roomOTHTable.getTimeStamp(stepCount-1);//前一個出手時間
							roomOTHTable.updateUsedMilliSecond(whoseTurn, previousTimeStamp, timeStamp + "");	//處理時間
					
							// 基於此手數重新計算合法手序列與取子數
							roomOTHJudgement.GenAllMove(pos);
					
							// 下棋
							DEBUG("-");
							// moveChess for the side to move returns "" if play continues. A
							// result containing "Pass" means the next side has no legal move; any
							// other text ends the game.
							tempJudgeResult = roomOTHJudgement.moveChess(whoseTurn);
							DEBUG("- " + tempJudgeResult);//message
						}
						else//非法移動 
						{
							// The result names the illegal move text and the offending player,
							// e.g. "IllegalAction,z9,2".
							tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, whoseTurn + 1);
						}
						
						//7. 檢查是否到了棋局結束
						if (tempJudgeResult.equals("")) 
						{
							// Only when the move produced no result: the judge checks the side's
							// time budget, and its updated used time and group ply count are
							// written back to the table.
							long lastTimeStamp = Long.parseLong(roomOTHTable.getTimeStamp(roomOTHTable.getStepCount()));
							long usedMilliSecond = roomOTHTable.getUsedMilliSecond(whoseTurn) + (timeStamp - lastTimeStamp);
							int groupPlyCount = roomOTHTable.getGroupPlyCount(whoseTurn);	

							Object[] objects = roomOTHJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, whoseTurn);
							tempJudgeResult = (String)objects[0];
							usedMilliSecond = (long) objects[1];//更新時間
							groupPlyCount = (int) objects[2];//玩家第幾次下子
							
							// A first-move timeout found in step 2 overrides the judge's check.
							checkTimeOut = (checkTimeOut.equals("")) ? tempJudgeResult : checkTimeOut;
							tempJudgeResult = checkTimeOut;//check第一時間
							
							// 設定使用時間 & PlyCount
							roomOTHTable.setUsedMilliSecond(whoseTurn, usedMilliSecond);	
							roomOTHTable.setGroupPlyCount(whoseTurn, groupPlyCount);
						}
						
						// The turn flips before broadcasting, so whoseTurn+1 in the messages names
						// the side that moves next. When the next side must pass, the third field
						// is 3 and analysisCommand is called again with "--" for that side,
						// re-entering SyncRoot on the same thread.
						processRecoder.addProcessLog("tempJudgeResult = "+tempJudgeResult);
						// 換對另一方	
						whoseTurn = 1-whoseTurn;
				
						//8. 送出資訊 相關命令判斷
						if (tempJudgeResult.contains("Pass"))
						{
							// 行棋紀錄
							broadcastSend(actionNum, String.format("%s,%d,%d,%s,%d,%d", 
									nextStep, stepCount, 3, previousTimeStamp, timeStamp, 0));
							
							// 替另一方自動送出 PASS
							analysisCommand(listPlayer.get(whoseTurn).getPlayerSocket(), actionNum, "--", false);
							
							
						}
						else if (tempJudgeResult.equals(""))
						{
							// 行棋紀錄	
							broadcastSend(actionNum, String.format("%s,%d,%d,%s,%d,%d", 
									nextStep, stepCount, whoseTurn+1, previousTimeStamp, timeStamp, 0));
						}
						else if (!tempJudgeResult.contains("IllegalAction"))
						{	
							// Broadcast fields are move, step number, next player (or 3 for a
							// forced pass), previous timestamp, this timestamp and an end flag; 1
							// marks the move that ended the game.
							broadcastSend(actionNum, String.format("%s,%d,%d,%s,%d,%d", 
									nextStep, stepCount, whoseTurn+1, previousTimeStamp, timeStamp, 1));
							
							roomOTHTable.setJudgeResult(tempJudgeResult);//有可能是 time out, draw, resign etc
							SyncRoot.notify();
						}
						else
						{
							// An illegal move ends the game without telling the clients about the
							// move; they learn the result from message 26.
							roomOTHTable.setJudgeResult(tempJudgeResult);//有可能是 time out, draw, resign etc
							SyncRoot.notify();		
						}
					}
					else
					{
						// After a result is set, late moves from a live side to move clear its
						// response flag. For a dead side the flag is set to true so it does not
						// count as an outstanding answer.
						if(listPlayer.get(whoseTurn).getIsAlive())
						{
							listPlayer.get(whoseTurn).setIsResponse(false);
						}
						else//不需要了, 但怕會 wait
						{
							listPlayer.get(whoseTurn).setIsResponse(true);
						}	
					}
				}
			}
			else if (actionNum == 27)//送出棋譜
			{
				// Same acknowledgement as action 22, but for the game record (message 27); it also
				// lets isAwaitingData end the reader thread after the final game.
				int socketOwner = getSocketOwner(socket);
				synchronized (SyncRoot) 
				{	
					if (context.equals("1"))
					{
						listPlayer.get(socketOwner).setIsResponse(true);
						if((listPlayer.get(0).getIsResponse() || !listPlayer.get(0).getIsAlive()) 
							&& (listPlayer.get(1).getIsResponse() || !listPlayer.get(1).getIsAlive()))
						{
							SyncRoot.notify();
						}
					}
				}
			}
			else if (actionNum == 29 && listPlayer.get(whoseTurn).getPlayerKind().equals("1"))//玩家認輸
			{
				// Accepted only when the side to move has kind "1". The result names the sender's
				// seat, so the sender loses.
				synchronized (SyncRoot)
				{
					roomOTHTable.setJudgeResult(String.format("%s,%d", "Resign", getSocketOwner(socket) + 1));
					SyncRoot.notify();	
				}
			}
			else if (actionNum == 30)//棋譜庫
			{
				// Always answers "0" and wakes the main thread, which keeps waiting unless a judge
				// result already exists.
				synchronized (SyncRoot)
				{
					sendData(socket, (short)30, "0");
					SyncRoot.notify();	
				}
			}
			else if (actionNum == 31)//要求流局
			{
				synchronized (SyncRoot)
				{
					// 必須為玩家本人提出申請, 並且在於非開局狀態
					if (listPlayer.get(whoseTurn).getPlayerKind().equals("1") && roomOTHTable.getStepCount() != 0)
					{
						// Only the first abort sets a result and gets a reply "1". Later aborts
						// during the same game get no reply; a refused abort gets "0".
						if (roomOTHTable.getJudgeResult().equals(""))//做一次就好了
						{
							roomOTHTable.setJudgeResult(String.format("%s,%d", "Abort", whoseTurn + 1));
							SyncRoot.notify();
							if(!socket.isInputShutdown())
								sendData(socket, (short)31, String.format("%s", "1"));
						}
					}
					else
					{
						if(!socket.isInputShutdown())
							sendData(socket, (short)31, String.format("%s", "0"));
					}
				}
			}
			else if (actionNum == 32)//要求棋步回溯
			{
				boolean isUndoSuccess = true;
				// The first context field is the number of moves to keep; a non-number throws and
				// is handled by the catch below.
				int undoMoveLength = Integer.parseInt(context.split(",")[0]);
				
				synchronized(SyncRoot)
				{
					// 最後一局結果之後已無棋局可重下
					if (undoMoveLength <= 0 || undoMoveLength > roomOTHTable.getStepCount() || isGameFinsh)
						isUndoSuccess = false;
					else
					{
						// Keeps the first undoMoveLength moves and their times. Example: 10 moves
						// played and an undo of 4 stores the first four moves as the next start.
						undoStepList = roomOTHTable.getStepList(undoMoveLength);
						undoTimeList = roomOTHTable.getTimeList(undoMoveLength);
						isUndo = true;
					}
				}
				
				// The reply and notify do not end a game in progress by themselves, because
				// roomMain keeps waiting for a judge result; the stored lists take effect at the
				// next game start.
				if (isUndoSuccess)
				{
					if(!socket.isInputShutdown())
						sendData(socket, (short)32, String.format("%s", "1"));
					
					synchronized(SyncRoot)
					{
						SyncRoot.notify();
					}
				}
				else
				{
					if(!socket.isInputShutdown())
						sendData(socket, (short)32, String.format("%s", "0"));
				}
			}
			else//undefined
			{
				synchronized (SyncRoot) 
				{	
					processRecoder.addProcessLog(">>  actionNum = " + actionNum + ",   " + context + " (Unknown actionNum)");
					// An unknown action number counts as a resignation by the sender.
					roomOTHTable.setJudgeResult(String.format("%s,%d", "Resign", getSocketOwner(socket)+1));
					SyncRoot.notify();
				}
			}							
		} 
		catch (Exception e) 
		{
			// Errors while handling a command are logged and the process log is saved as
			// interrupted. The game itself goes on until a result is set.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			DEBUG(sw.toString());
			ProcessRecoder.saveToErrorLog(String.format("%s", sw.toString()));
			processRecoder.addProcessLog(String.format("%s", sw.toString()));
			processRecoder.saveProcessLog("", "interrupt", listPlayer, roomOTHTable.getGameStartTimeStamp());
		}
	}

	/**
	 * Resets the judge and replays a move list onto the table, assigning moves to sides by parity
	 * (even index is the first mover). The time list has one base entry plus one per move, e.g.
	 * steps "d3,c5" with times "t0,t1,t2". Returns "Success", the first judge result, or an
	 * exception text.
	 */
	private String initializeTableAndJudgement(RoomOTHTable table, RoomOTHJudgement judgement, String initialStepList, String initialTimeList)
	{
		try 
		{
			// 規則初始化
			judgement.Init();
			
			// pass information
			isPass = false;
			
			// An empty list of either kind means a fresh board, so nothing is replayed.
			if (initialStepList.equals("") || initialTimeList.equals(""))
				return "Success";
			
			int stepCount = -1;
			long timeStamp = -1;
			String tempJudgeResult = "";
			String nextStep = "";
			
			String[] initialStepArray = initialStepList.split(",");
			String[] initialTimeArray = initialTimeList.split(",");
			
			stepCount = table.getStepCount();
			// The first time entry is the base stamp stored at the current step count, before any
			// moves.
			table.insertTimeArray(initialTimeArray[0], stepCount);
			
			for (int i=0; i<initialStepArray.length; i++)
			{
				nextStep = initialStepArray[i];
				// Move i uses time entry i+1, so a time list with fewer than steps+1 entries
				// throws and the exception text is returned.
				timeStamp = Long.parseLong(initialTimeArray[i+1]);
				
				int pos=-1;
				String actionName = "IllegalAction";
				if (!nextStep.equals("--"))
				{
					int[] temppos = new int[2];
					if (nextStep.charAt(0) >= 'a' && nextStep.charAt(0) < 'a' + BoardSize && 
						nextStep.charAt(1) >= '1' && nextStep.charAt(1) < '1' + BoardSize)
					{
						temppos[0] = nextStep.charAt(0) - 'a';
						temppos[1] = nextStep.charAt(1) - '1';
						pos = temppos[1]*BoardSize + temppos[0];
						
						actionName = judgement.getActionName(pos);			
					}
				}
				else//--
				{
					actionName = "MoveChess";
				}	
				
				if (actionName.equals("MoveChess"))
				{
					// 儲存手數資訊
					table.increaseStepCount();
					stepCount = table.getStepCount();
					table.insertStepArray(nextStep, stepCount);
					
					// 儲存時間資訊
					table.insertTimeArray(timeStamp+"", stepCount);
					
					// 基於此手數重新計算合法手序列與取子數
					judgement.GenAllMove(pos);
					// A "Pass" during replay only records that the next move follows a pass. It
					// does not end the replay, because the list itself contains the "--" move that
					// follows.
					tempJudgeResult = judgement.moveChess(i%2);
					
					if (tempJudgeResult.equals("Pass"))
					{
						tempJudgeResult = "";
						isPass = true;
					}
					else
					{
						isPass = false;
					}
				}
				else
				{
					tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, i%2+1);
				}
				
				if (tempJudgeResult.equals(""))
				{
					// The replay checks the stored totals without adding wall-clock time, so only
					// the judge's per-move rules can report a timeout here.
					long usedMilliSecond = table.getUsedMilliSecond(i%2);

					int groupPlyCount = table.getGroupPlyCount(i%2);	
					
					Object[] objects = judgement.checkTimeOut(usedMilliSecond, groupPlyCount, i%2);		
					tempJudgeResult = (String)objects[0];
					usedMilliSecond = (long) objects[1];
					groupPlyCount = (int) objects[2];
					
					// 設定使用時間 & PlyCount
					table.setUsedMilliSecond(i%2, usedMilliSecond);
					table.setGroupPlyCount(i%2, groupPlyCount);
				}
				
				processRecoder.addProcessLog("initialTempJudgeResult = "+tempJudgeResult);	
				
				// Replay stops at the first non-empty result, which the caller treats as a failed
				// board.
				if (!tempJudgeResult.equals(""))
				{
					return tempJudgeResult;
				}
			}
			
			return "Success";
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any exception becomes its text, which is not "Success", so roomSetBoard reports
			// failure.
			return e.toString();
		}
	}
	
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	// GameRoom Off!
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	
	private void finishGame()
	{	
		// 關閉所有玩家連線
		for(Player player : listPlayer)
		{
			try 
			{
				// Shuts down each direction only if it is still open, then closes the socket; an
				// IOException for one player does not stop the loop over the others.
				if (player.getPlayerSocket() != null)
				{
					if (!player.getPlayerSocket().isOutputShutdown())
						player.getPlayerSocket().shutdownOutput();//tx shut down
					
					if(!player.getPlayerSocket().isInputShutdown())
						player.getPlayerSocket().shutdownInput();//rx shut down
					
					player.getPlayerSocket().close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		// 關閉計時器
		timer.cancel();
		// 正式GameRoom Off!!!!!
		super.closeRoom();
	}

	
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	// Log
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	private String saveAndGetLogFile(String judgeResult, String saveSituation)
	{
		// 取得對戰資訊
		Date date = new Date();
		
		// 檔案路徑
		String folderName = String.format(
				"JudgementOTHLog" + File.separator + new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(date));//年，月，日
		
		// Records are kept under JudgementOTHLog/year/month/day, with a Socket subfolder when a
		// broken connection ended the game.
		if (!saveSituation.equals("Normal"))	//不一樣
			folderName += File.separator + saveSituation;
			
		// 檔案名稱
		String[] judgeResultArray = judgeResult.split(",");
		// The last field of a result is a seat number and is dropped from the label, e.g.
		// "IllegalAction,z9,1" becomes "IllegalAction,z9".
		judgeResult = judgeResultArray[0];
		
		for(int i=1; i<judgeResultArray.length-1; i++)	//最後一個值是玩家編號, 不併入
		{
			judgeResult = judgeResult + "," + judgeResultArray[i];
		}	
		
		// The seat in the result is the side that lost, timed out or acted, so the other seat
		// wins, e.g. "TimeOut,2" makes seat 1 the winner. A last field that is not a number throws
		// out of this method into roomMain's catch.
		int whoIsWinner = (Integer.parseInt(judgeResultArray[judgeResultArray.length-1]) == 1) ? 2 : 1;	//誰是贏家 (玩家編號 1 或 2)
		String boardEndingRecordFileName;
		
		// A draw names seat 0 with "Draw" in the file name instead of a winner.
		if (judgeResult.contains("Draw"))	//和棋
		{
			boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(%s))_%s_%s.txt",		
					listPlayer.get(0).getPlayerName(), listPlayer.get(1).getPlayerName(),
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date),
					listPlayer.get(0).getPlayerName(), "Draw",
					judgeResultArray[0], saveSituation);
		}
		else		
		{
			boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(%s))_%s_%s.txt",
					listPlayer.get(0).getPlayerName(), listPlayer.get(1).getPlayerName(),
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date),
					listPlayer.get(whoIsWinner - 1).getPlayerName(), "Win",
					judgeResultArray[0], saveSituation);
		}	
		
		File file = new File(folderName);
		if (!file.exists())//一起建立 多層資料夾
			file.mkdirs();
						
		String boardEndingRecord = "";
		try (OutputStream outputStream = new FileOutputStream(folderName + File.separator + boardEndingRecordFileName))
		{		
	
			//Starting time
			SimpleDateFormat format = new SimpleDateFormat("K:mma MMM d, y", Locale.ENGLISH);
		     // Custom symbols make the start line print lowercase "am"/"pm" in English, e.g.
		     // "3:07pm Mar 4, 2021".
		     DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
			symbols.setAmPmStrings(new String[]{"am", "pm"});
			format.setDateFormatSymbols(symbols);

		     String start_time = format.format(new Date());	
			String rowOfBoardEndingRecord = String.format("* %s\n", start_time);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord; //unicode utf-8

			//vs
			rowOfBoardEndingRecord = String.format("* %s vs %s\n", listPlayer.get(0).getPlayerName(), listPlayer.get(1).getPlayerName());
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord; //unicode utf-8
			
			//board 8
			rowOfBoardEndingRecord = String.format("* board %d\n", BoardSize);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord; //unicode utf-8
			
			//game type
			rowOfBoardEndingRecord = String.format("* time %d %d %d\n", Integer.parseInt(setSecond), Integer.parseInt(plySecondLimit), Integer.parseInt(groupPly));
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord; //unicode utf-8
			
			//step
			String[] stepArray = TrimEnd(roomOTHTable.getStepList(), ',').split(",");
			
			// Two moves per line with their numbers, e.g. "*  1. d3  2. c5"; an odd final move
			// gets a line of its own.
			for (int i=0; i<stepArray.length; i=i+2)
			{
				if (i+1 == stepArray.length)
				{
					rowOfBoardEndingRecord = String.format("* %2d. %2s\n", i+1, stepArray[i]);
					outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
					boardEndingRecord += rowOfBoardEndingRecord;	
				}
				else
				{
					rowOfBoardEndingRecord = String.format("* %2d. %2s %2d. %2s\n", i+1, stepArray[i], i+2, stepArray[i+1]);
					outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
					boardEndingRecord += rowOfBoardEndingRecord;
				}
			}
			
			//score
			int Score[] = roomOTHJudgement.getScore();
			rowOfBoardEndingRecord = String.format("\"* BB:WW - %2d:%2d\n", Score[0], Score[1]);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;
			
			//judgeResult
			if (judgeResult.contains("Draw"))
			{
				rowOfBoardEndingRecord = String.format("* %s %s Draw\n", judgeResult ,listPlayer.get(0).getPlayerName());
			}
			else
			{
				rowOfBoardEndingRecord = String.format("* %s %s wins\n", judgeResult, listPlayer.get(whoIsWinner - 1).getPlayerName());		
			}
			
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;
			
			//comment
			rowOfBoardEndingRecord = String.format("* Comment 0 0\n");
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			boardEndingRecord += rowOfBoardEndingRecord;
			
			// time
			String[] timeArray = TrimEnd(roomOTHTable.getTimeList(), ',').split(",");
			for (int i=0; i<timeArray.length; i++)
			{

				// Time entries are numbered from 0, so entry 0 is the base stamp taken before the
				// first move.
				rowOfBoardEndingRecord = String.format("%d. %s\n", i, timeArray[i]);			
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));	
				boardEndingRecord += rowOfBoardEndingRecord;
	 		}
			outputStream.flush();
			outputStream.close();	//write data
			
			return boardEndingRecord;
		} 
		catch (Exception e)
		{
			e.printStackTrace();		
			// On a write error the text built so far is returned, so the record sent to clients
			// can be incomplete.
			return boardEndingRecord;
		}
	}
	
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	// Utility
	// === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
	
	private byte[] shortToByteArray(short shortNum) 
	{
	    // Little-endian: 24 gives {0x18, 0x00}.
	    return new byte[] {(byte) shortNum, (byte) (shortNum >> 8)};
	}
	
	private byte[] intToByteArray(int intNum) 
	{
	    // Little-endian, matching the length header that byteArrayToInt reads.
	    return new byte[] {(byte) intNum, (byte) (intNum >> 8), (byte) (intNum >> 16), (byte) (intNum >> 24)};
	}
	
	private short byteArrayToShort(byte[] byteArray, int offset) 
	{
		// Masks the low byte so its sign extension cannot set the high bits, e.g. {0xFF, 0x00}
		// gives 255, not -1.
		return (short) ((byteArray[offset+1] << 8) & 0xFF00 | (byteArray[offset]   & 0xFF));
	}
	
	private int byteArrayToInt(byte[] byteArray, int offset) 
	{
		// Each byte is masked after shifting, so bytes above 0x7F do not smear sign bits, e.g.
		// {0x0C, 0, 0, 0} gives 12.
		return  (byteArray[offset+3] << 24) & 0xFF000000 |  
				(byteArray[offset+2] << 16) & 0xFF0000   |
				(byteArray[offset+1] << 8 ) & 0xFF00     |
				(byteArray[offset]   & 0xFF);
	}
	
    public static String TrimEnd(String text, char characters)
    {
        // Removes every trailing copy of the character, e.g. "d3,c5,," becomes "d3,c5". The
        // character sits unescaped inside a regex class, so it must be literal there, as ',' is.
        return text.replaceAll("[" + characters + "]+$", "");
    }
	
	public static void DEBUG(String message)
	{
		// Debug output goes only to standard output.
		System.out.println(message);
	}
}
