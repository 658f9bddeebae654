/*
 * Keeps the state of one game table: a grid of piece numbers with the matching per-piece cell
 * numbers, logs of moves and timestamps, time used and ply counts per player, and a source of
 * random numbers chosen by mode. resetRoomEWNTable sizes the per-player arrays and must run before
 * setChessBoardAndChessPosition, which reads BoardSize, PiecesNum and Players. Cells are numbered
 * from 1 in row-major order, and 0 means a taken piece. NumPosToEnPos and EnPosToNumPos convert
 * cell numbers to and from letter-digit coordinates. moveChessOnBoard keeps the grid and the
 * position array in step.
 */
package com.WelneRio;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class RoomEWNTable
{
	/**
	 * Indexed [row][column]; each cell holds a piece number from 1 to PiecesNum * Players, or -1
	 * when empty.
	 */
	private int[][] chessBoard;
	/**
	 * Slot 0 is unused; slot k holds the cell number of piece k, or 0 once it is taken.
	 */
	private int[] chessPosition;
	private int BoardSize;
	private int PiecesNum;
	private int Players;
	private int randomMode;   // don't allow getter
	private int[] RandomText;   // don't allow getter
	private int stepCount = 0;
	/**
	 * Move strings start at index 1, as getStepList reads them; timeArray starts at index 0, so it
	 * holds one more entry than the moves.
	 */
	private String[] stepArray;
	private String[] timeArray;
	private String ColorOrder;
	private String judgeResult;
	private String gameStartTimeStamp;
	private String boardEndingRecord;
	private String[] playerColor = { "", "" };
	private long[] usedMilliSecond  = new long[2];
	private int[] groupPlyCount = new int[2];
	/**
	 * One counter per drawn number, indexed 0 to PiecesNum.
	 */
	private int[] randomNumCount;
	private int lastNum;
	/**
	 * Read index into RandomText for mode 1, wrapping to 0 at the end.
	 */
	private int randomp;
	/**
	 * Created on the first draw in modes 0 and 3 and kept afterwards; nothing in this class sets
	 * it back to null, so a reset does not reseed it.
	 */
	private Random random = null;
	private boolean isWaitingFirstPly = true;
	
	RoomEWNTable(int BoardSize, int PiecesNum, int Players)
	{
		resetRoomEWNTable(BoardSize, PiecesNum, Players);
	}
	
	/**
	 * Player counts other than 2, 3 or 4 keep the previous ColorOrder and per-player arrays.
	 * randomMode, RandomText, the Random and the board are left as they are. The 500-entry logs
	 * grow on demand in the insert methods.
	 */
	void resetRoomEWNTable(int BoardSize, int PiecesNum, int Players)
	{
		stepCount = 0;
		stepArray = new String[500];
		timeArray = new String[500];
		judgeResult = "";
		switch(Players)
		{
			case 2:
				ColorOrder = "RB";
				playerColor = new String[2];
				usedMilliSecond = new long[2];
				groupPlyCount = new int[2];
				break;
			case 3:
				ColorOrder = "RBY";
				playerColor = new String[3];
				usedMilliSecond = new long[3];
				groupPlyCount = new int[3];
				break;
			case 4:
				ColorOrder = "RGBY";
				playerColor = new String[4];
				usedMilliSecond = new long[4];
				groupPlyCount = new int[4];
				break;
			default:
				break;
		}
		gameStartTimeStamp = "0";
		boardEndingRecord = "";
		this.BoardSize = BoardSize;
		this.PiecesNum = PiecesNum;
		this.Players = Players;
		randomp = 0;
		randomNumCount = new int[ PiecesNum + 1 ];
		for (int i = 0; i <= PiecesNum; i++)
			randomNumCount[ i ] = 0;
		isWaitingFirstPly = true;
	}
	
	/**
	 * Example with BoardSize 5: entry "B3" gives cell 12, which lands in row (12-1)/5 = 2, column
	 * (12-1)%5 = 1, and that cell gets piece i+1.
	 */
	void setChessBoardAndChessPosition(String strChessBoard)
	{
		chessPosition = new int[ PiecesNum * Players + 1];
		for (int i = 0; i <= PiecesNum * Players; i++)
			chessPosition[ i ] = 0;
		chessBoard = new int[ BoardSize ][];
		for (int i = 0; i < BoardSize; i++)
		{
			chessBoard[ i ] = new int[ BoardSize ];
			for (int j = 0; j < BoardSize; j++)
				chessBoard[ i ][ j ] = -1;
		}
		String[] strChessBoardArray = strChessBoard.split(",");
		// Splitting an empty string still yields one element, so this test is what leaves an empty
		// input as a board with every piece at 0 and every cell at -1; otherwise the list needs
		// PiecesNum * Players entries in piece order.
		if (strChessBoard.length() > 0)
		{
			for (int i = 0; i < PiecesNum * Players; i++)
			{
				chessPosition[ i + 1 ] = EnPosToNumPos(strChessBoardArray[ i ]);
				if (chessPosition[ i + 1 ] != 0)	// 0: the piece is already taken
					chessBoard[ (chessPosition[ i + 1 ] - 1) / BoardSize ][ (chessPosition[ i + 1 ] - 1) % BoardSize ] = i + 1;
			}
		}
	}

	void setColorOrder(String ColorOrder)
	{
		this.ColorOrder = ColorOrder;
		setPlayerColor(ColorOrder);
	}

	/**
	 * Keeps the first non-empty result; later calls are ignored until resetRoomEWNTable clears it.
	 */
	void setJudgeResult(String judgeResult)
	{
		if (this.judgeResult.equals(""))
			this.judgeResult = judgeResult;
	}

	void setGameStartTimeStamp(String gameStartTimeStamp)
	{
		this.gameStartTimeStamp = gameStartTimeStamp;
	}
	
	void setBoardEndingRecord(String boardEndingRecord)
	{
		this.boardEndingRecord = boardEndingRecord;
	}
	
	/**
	 * Stores one letter per player; OrderColor must not be longer than the array sized in
	 * resetRoomEWNTable.
	 */
	void setPlayerColor(String OrderColor)
	{
		for (int i = 0; i < OrderColor.length(); i++)
			this.playerColor[ i ] = String.valueOf(OrderColor.charAt(i));
	}
	
	void setUsedMilliSecond(int whoseTurn, long usedMilliSecond)
	{
		this.usedMilliSecond[ whoseTurn ] = usedMilliSecond;
	}
	
	void setGroupPlyCount(int whoseTurn, int groupPlyCount)
	{
		this.groupPlyCount[ whoseTurn ] = groupPlyCount;
	}
	
	void setIsWaitingFirstPly(boolean isWaitingFirstPly)
	{
		this.isWaitingFirstPly = isWaitingFirstPly;
	}
	
	/**
	 * Only the two fields change; arrays built earlier keep their sizes until a reset or
	 * setChessBoardAndChessPosition rebuilds them.
	 */
	void setBoardSizeAndPiecesNum(int boardsize, int piecesnum)
	{
		BoardSize = boardsize;
		PiecesNum = piecesnum;
	}
	
	void setRandMode(int randomMode)
	{
		this.randomMode = randomMode;
	}
	
	/**
	 * Needs setRandMode first. In mode 1 the text is a comma list of numbers and ranges, counted
	 * down when the first bound is larger: "3,1-3,6-5" gives 3,1,2,3,6,5, expanded through a
	 * 1000-entry buffer. In mode 3 it is a single integer seed; other modes ignore it.
	 */
	void setRandText(String RandomTextStr)
	{
		if (randomMode == 1)
		{
			String[] str = RandomTextStr.split(",");
			int[] Num_temp = new int[1000];
			int index = 0;
			for (int i = 0; i < str.length; i++)
			{
				if (str[ i ].indexOf('-') != -1)
				{
					String[] Num_str = str[ i ].split("-");
					int Num1 = Integer.parseInt(Num_str[ 0 ]);
					int Num2 = Integer.parseInt(Num_str[ 1 ]);
					if (Num1 > Num2)
					{
						for (int j = Num1; j >= Num2; j--)
						{
							Num_temp[ index ] = j;
							index++;
						}
					}
					else
					{
						for(int j = Num1; j <= Num2; j++)
						{
							Num_temp[ index ] = j;
							index++;
						}
					}
				}
				else
				{
					Num_temp[ index ] = Integer.parseInt(str[ i ]);
					index++;
				}
			}
			RandomText = new int[ index ];
			for (int i = 0; i < index; i++)
				RandomText[i] = Num_temp[i]; 
			randomp = 0;
		}
		else if (randomMode == 3)
		{
			RandomText = new int[1];
			RandomText[ 0 ] = Integer.parseInt(RandomTextStr);
		}
	}

	/**
	 * Keeps the caller's array itself, so later counts show up in it too.
	 */
	void setRandNumCount(int randomNumCount[ ])
	{
		this.randomNumCount = randomNumCount;
	}

	void increaseRandNum(int Num)
	{
		randomNumCount[ Num ]++;
	}
	
	void increaseStepCount()
	{
		stepCount++;
	}
	
	void increaseGroupPlyCount(int whoseTurn)
	{
		groupPlyCount[ whoseTurn ]++;
	}

	/**
	 * Grows only when writing at exactly the current length, so steps must be written in order,
	 * one index at a time.
	 */
	void insertStepArray(String nextstep, int stepCount)
	{
		if (stepCount == stepArray.length)
			stepArray = Arrays.copyOf(stepArray, stepArray.length * 2);
		stepArray[ stepCount ] = nextstep;
	}

	/**
	 * Same growth rule as insertStepArray.
	 */
	void insertTimeArray(String timeStamp, int stepCount)
	{
		if (stepCount == timeArray.length)
			timeArray = Arrays.copyOf(timeArray, timeArray.length * 2);
		timeArray[ stepCount ] = timeStamp;
	}
	
	/**
	 * Timestamps are decimal millisecond strings; "1000" then "1750" adds 750 to that player's
	 * total.
	 */
	void updateUsedMilliSecond(int whoseTurn, String preTimeStamp, String timeStamp)
	{
		usedMilliSecond[ whoseTurn ] += Long.parseLong(timeStamp) - Long.parseLong(preTimeStamp);
	}

	/**
	 * Exchanges only the first two players' slots, as swapGoupPlyCount does for ply counts.
	 */
	void swapUsedMilliSecond()
	{
		long tempUsedMilliSecond = usedMilliSecond[ 0 ];
		usedMilliSecond[ 0 ] = usedMilliSecond[ 1 ];
		usedMilliSecond[ 1 ] = tempUsedMilliSecond;
	}
	
	void swapGoupPlyCount()
	{
		int tempGoupPlyCount = groupPlyCount[ 0 ];
		groupPlyCount[ 0 ] = groupPlyCount[ 1 ];
		groupPlyCount[ 1 ] = tempGoupPlyCount;
	}

	/**
	 * Fills diagonals outward from cell 1: diagonal y has y cells, from row 1 column y down to row
	 * y column 1, so with BoardSize 5 the first three pieces take cells 1, 2 and 6. Each cell gets
	 * a random piece not yet placed, and the other players get that same piece at the matching
	 * rotated cells. Stops after PiecesNum cells, which must fit within the first BoardSize - 1
	 * diagonals.
	 */
	String computeRandBoard()
	{
		int[] Position = new int[ PiecesNum * Players ];
		for (int i = 0; i < PiecesNum * Players; i++)
			Position[ i ] = 0;
		
		// A fresh local Random, so drawing a board does not use up the seeded field random.
		Random random = new Random();
		int x = 0;
		for (int y = 1; y < BoardSize; y++)
		{
			int col = y;
			for (int row = 1; row <= y; row++)
			{
				// Retries until it hits a piece index with no cell yet; cell numbers start at 1,
				// so 0 marks unplaced.
				int temp;
				while (Position[ (temp = random.nextInt(PiecesNum)) ] != 0);
				
				if (Players >= 2)
				{
					Position[ temp ] = (row - 1) * BoardSize + col;
					// A 180-degree rotation: with BoardSize 5, cell 1 (row 1, column 1) maps to
					// 4*5 + 5 = 25.
					Position[ temp + PiecesNum ] = (BoardSize - row + 1 - 1) * BoardSize + (BoardSize - col + 1);
				}
				if (Players >= 3)
					Position[ temp + PiecesNum * 2 ] = (col - 1) * BoardSize + (BoardSize - row + 1);
				if (Players == 4)
					Position[ temp + PiecesNum * 3 ] = (BoardSize - col + 1 - 1) * BoardSize + row;

				x++;
				if (x == PiecesNum)
					break;
				col--;
			}
			if (x == PiecesNum)
				break;
		}
		
		String initboard = "";
		// The second player's block is written first, then the first player's, then any others, so
		// that block becomes pieces 1..PiecesNum when setChessBoardAndChessPosition reads the
		// string back.
		for (int i = PiecesNum; i < PiecesNum * 2; i++)
			initboard += String.format("%s,", NumPosToEnPos(Position[ i ]));
		for (int i = 0; i < PiecesNum; i++)
			initboard += String.format("%s,", NumPosToEnPos(Position[ i ]));
		if (Players > 2)
			for (int i = PiecesNum * 2; i < PiecesNum * Players; i++)
				initboard += String.format("%s,", NumPosToEnPos(Position[ i ]));
		initboard = RoomEWN.TrimEnd(initboard, ',');
		return initboard;
	}

	/**
	 * Returns a number in 1..PiecesNum for modes 0 and 3, the next listed value for mode 1, and 0
	 * for modes 2 and 4, which skip the count; each returned value becomes lastNum.
	 */
	int computeRandNum(String player1Name, String player2Name)
	{
		int randNum = 0;
		if (randomMode == 0)
		{
			if (random == null)
			{
				// The seed mixes both names and the current time: each string is folded by XOR,
				// with character i shifted into byte lane 3 - i%4, so characters 0 to 3 land at
				// shifts 24, 16, 8 and 0 and then repeat.
				int retHashCode = 0;
				int hashSocket = 0;
				int hashTime = 0;
				for (int i = 0; i < player1Name.length(); i++)
					retHashCode ^= (player1Name.charAt(i) << (3 - (i % 4)) * 8);   // convert char to int, and 8 means byte = 8 bit;
				hashSocket ^= retHashCode;
				retHashCode = 0;
				for (int i = 0; i < player2Name.length(); i++)
					retHashCode ^= (player2Name.charAt(i) << (3 - (i % 4)) * 8);   // convert char to int, and 8 means byte = 8 bit;
				hashSocket ^= retHashCode;
				Calendar calendar = Calendar.getInstance();
				String strTime = new SimpleDateFormat("yyyy").format(new Date()) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DATE) + calendar.get(Calendar.HOUR) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND);
				retHashCode = 0;
				for (int i = 0; i < strTime.length(); i++)
					retHashCode ^= (strTime.charAt(i) << (3 - (i % 4)) * 8);   // convert char to int, and 8 means byte = 8 bit;
				hashTime = retHashCode;
				int nRandHashKey = hashSocket ^ hashTime;
				random = new Random(nRandHashKey);
			}
			randNum = random.nextInt(PiecesNum) + 1;
		}
		else if (randomMode == 1)
		{
			// Listed values index randomNumCount directly, so they must lie in 0..PiecesNum.
			randNum = RandomText[ randomp ];
			randomp++;
			randomp %= RandomText.length;
		}
		else if (randomMode == 2)
		{
			lastNum = randNum;
			return randNum;
		}
		else if (randomMode == 3)
		{
			// Seeded once from the mode 3 integer, so the same seed and PiecesNum replay the same
			// sequence.
			if (random == null)
				random = new Random(RandomText[ 0 ]);
			randNum = random.nextInt(PiecesNum) + 1;
		}
		else if (randomMode == 4)
		{
			lastNum = randNum;
			return randNum;
		}
		randomNumCount[ randNum ]++;
		lastNum = randNum;
		return randNum;
	}

	/**
	 * Records a number drawn elsewhere; num must lie in 0..PiecesNum.
	 */
	void setRandNum(int num)
	{
		randomNumCount[ num ]++;
		lastNum = num;
	}

	/**
	 * Column letters skip 'I': column index 8 prints as 'J'. With BoardSize 5, cell 12 gives
	 * column 1 and row 3, so "B3".
	 */
	String NumPosToEnPos(int pos)
	{
		if (pos == 0)
			return "0";
		
		String PosStr = "";
		int PosX = (pos - 1) % BoardSize;
		int PosY = (pos - 1) / BoardSize + 1;
		PosStr = String.format("%c%d", (PosX >= 8)? (char)('A' + PosX + 1):(char)('A' + PosX), PosY);
		return PosStr;
	}
	
	/**
	 * Inverse of NumPosToEnPos: letters from 'I' on are shifted back by one, so 'J' gives column
	 * 8; with BoardSize 5, "B3" gives 2*5 + 1 + 1 = 12.
	 */
	int EnPosToNumPos(String pos)
	{
		if (pos.equals("0"))
			return 0;
		
		int PosNum = 0;
		int PosX = (pos.charAt(0) >= 'I')? (pos.charAt(0) - 65) - 1:(pos.charAt(0) - 65);
		int PosY = Integer.parseInt(pos.substring(1));
		PosNum = ((PosY - 1) * BoardSize) + PosX + 1;
		return PosNum;
	}

	/**
	 * Both cells are 1-based and the source must hold a piece. The destination's occupant is
	 * zeroed in chessPosition before the grid cell is overwritten, which is how a capture is
	 * recorded.
	 */
	void moveChessOnBoard(int pos1, int pos2)
	{
		int[] x = { (pos1 - 1) % BoardSize, (pos2 - 1) % BoardSize };
		int[] y = { (pos1 - 1) / BoardSize, (pos2 - 1) / BoardSize };
		chessPosition[ chessBoard[ y[ 0 ] ][ x[ 0 ] ] ] = pos2;
		if (chessBoard[ y[ 1 ] ][ x[ 1 ] ] != -1)
			chessPosition[ chessBoard[ y[ 1 ] ][ x[ 1 ] ] ] = 0;
		chessBoard[ y[ 1 ] ][ x[ 1 ] ] = chessBoard[ y[ 0 ] ][ x[ 0 ] ];
		chessBoard[ y[ 0 ] ][ x[ 0 ] ] = -1;
	}

	/**
	 * Adds timeDiff to entries 0..stepCount, each of which must parse as a long.
	 */
	void shiftTimeList(long timeDiff)
	{
		for (int i = 0; i <= stepCount; i++)
			timeArray[ i ] = "" + (Long.parseLong(timeArray[ i ]) + timeDiff);
	}

	/**
	 * Prints the positions of the first two players' pieces only, then the grid with each cell as
	 * a signed value.
	 */
	void showChessBoard()
	{
		for (int i = 1; i <= PiecesNum * 2; i++)
			System.out.print(chessPosition[ i ] + " ");
		System.out.println("\nchessBoard[][] = ");
		for (int i = 0; i < BoardSize; i++)
		{
			for (int j = 0; j < BoardSize; j++)
				System.out.print(String.format("%+03d ", chessBoard[ i ][ j ]));
			System.out.println();
		}
		System.out.println();
	}

	public int getPlayers()
	{
		return Players;
	}
	
	public int[] getRandNumCount()
	{
		return randomNumCount;
	}
	
	public int getLastNum()
	{
		return lastNum;
	}
	
	/**
	 * Hands out the live grid, not a copy.
	 */
	int[][] getChessBoard()
	{
		return chessBoard;
	}

	/**
	 * Rows come out from the last row to the first, each left to right, so the string is the grid
	 * flipped vertically.
	 */
	public String getStrChessBoard()
	{
		String strChessBoard = "";
		for (int i = 0; i < chessBoard.length; i++)
		{
			for (int j = 0; j < chessBoard[ i ].length; j++)
				strChessBoard += chessBoard[ chessBoard.length - 1 - i ][ j ] + ",";   // i mean y axis, j mean x axis
		}
		return RoomEWN.TrimEnd(strChessBoard, ',');
	}
	
	int[] getChessPosition()
	{
		return chessPosition;
	}
	
	String getStrChessPosition()
	{
		String strChessPosition = "";
		for (int i = 1; i <= PiecesNum * Players; i++)
			strChessPosition += NumPosToEnPos(chessPosition[ i ]) + " ";
		return RoomEWN.TrimEnd(strChessPosition, ' ');
	}
	
	int getStepCount()
	{
		return stepCount;
	}
	
	String getColorOrder()
	{
		return ColorOrder;
	}

	String getJudgeResult()
	{
		return judgeResult;
	}

	String[] getStepArray()
	{
		return stepArray;
	}

	/**
	 * Joins moves 1..stepCount; getStepList(int) does the same up to movelength.
	 */
	String getStepList()
	{
		String stepList = "";
		stepList += stepArray[ 1 ];  // skip [0]
		for (int i = 2; i <= stepCount; i++)
			stepList += "," + stepArray[ i ];
		return stepList;
	}

	String getStepList(int movelength)
	{
		String stepList = "";
		stepList += stepArray[ 1 ];  // skip [0]
		for (int i = 2; i <= movelength; i++)
			stepList += "," + stepArray[ i ];
		return stepList;
	}

	String[] getTimeArray()
	{
		return timeArray;
	}

	/**
	 * Joins entries 0..stepCount, one more than the move list.
	 */
	String getTimeList()
	{
		String timeList = "";
		timeList += timeArray[ 0 ];  // don't skip [0]
		for (int i = 1; i <= stepCount; i++)  // don't skip [0]
			timeList += "," + timeArray[ i ];
		return timeList;
	}

	String getTimeList(int timelength)
	{
		String timeList = "";
		timeList += timeArray[ 0 ];  // don't skip [0]
		for (int i = 1; i <= timelength; i++)  // don't skip [0]
			timeList += "," + timeArray[ i ];
		return timeList;
	}
	
	String getTimeStamp(int stepCount)
	{
		return timeArray[ stepCount ];
	}

	String getBoardEndingRecord()
	{
		return boardEndingRecord;
	}

	String getGameStartTimeStamp()
	{
		return gameStartTimeStamp;
	}
	
	String getPlayerColor(int whoseTurn)
	{
		return playerColor[ whoseTurn ];
	}
	
	long getUsedMilliSecond(int whoseTurn)
	{
		return usedMilliSecond[ whoseTurn ];
	}
	
	int getGroupPlyCount(int whoseTurn)
	{
		return groupPlyCount[ whoseTurn ];
	}
	
	boolean getIsWaitingFirstPly()
	{
		return isWaitingFirstPly;
	}
}
