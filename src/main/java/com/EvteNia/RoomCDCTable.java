package com.EvteNia;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * One game's board and record. chessBoard is read [y][x], y 0 being rank 8; cell i of a board
 * string is chessBoard[i/4][i%4]. Ids follow RoomCDCJudgement.chessName: 0 empty, 1-7 red, 8
 * face-down, 9-15 black. A face-down cell "N*" is fixed in advance to kind N.
 */
public class RoomCDCTable
{
	private int[][] chessBoard;
	private int[][] custoBoard;              // the kind fixed to each face-down square, 8 where none is
	private int[] remainEvteNiaCount;        // face-down pieces left by chess id, [8] their total
	private int stepCount = 0;
	private int noEatFlipCount = 0;
	private String[] stepArray;
	private String[] timeArray;
	private String firstColor = "";
	private String[] playerColor = { "", "" };
	private String judgeResult;
	private String gameStartTimeStamp;
	private String boardEndingRecord;
	private String score;
	private long[] usedMilliSecond = new long[2];
	private int[] groupPlyCount = new int[2];
	private boolean isWaitingFirstPly = true;
	private Random random = null;

	RoomCDCTable()
	{
		resetRoomCDCTable();
	}

	void resetRoomCDCTable()
	{
		stepCount = 0;
		noEatFlipCount = 0;
		stepArray = new String[500];
		timeArray = new String[500];
		judgeResult = "";
		gameStartTimeStamp = "0";
		boardEndingRecord = "";
		score = "";
		usedMilliSecond = new long[2];
		groupPlyCount = new int[2];
		isWaitingFirstPly = true;
	}

	/**
	 * strChessBoard has 32 cells and strRemainEvteNiaCount the 14 face-down counts, K..P then k..p.
	 * False when the face-down squares and the counts disagree.
	 */
	boolean setChessBoardAndRemainEvteNiaCount(String strChessBoard, String strRemainEvteNiaCount)
	{
		chessBoard = new int[8][4];
		custoBoard = new int[8][4];
		remainEvteNiaCount = new int[16];
		int[] custoCount = new int[16];
		int hideCount = 0;

		String[] strChessBoardArray = strChessBoard.split(",");
		for (int i = 0; i < 32; i++)
		{
			boolean isCusto = strChessBoardArray[ i ].endsWith("*");
			int chessId = Integer.parseInt(strChessBoardArray[ i ].replace("*", ""));
			chessBoard[ i / 4 ][ i % 4 ] = isCusto ? 8 : chessId;
			custoBoard[ i / 4 ][ i % 4 ] = isCusto ? chessId : 8;
			custoCount[ custoBoard[ i / 4 ][ i % 4 ] ]++;
			hideCount += (chessBoard[ i / 4 ][ i % 4 ] == 8) ? 1 : 0;
		}

		String[] strRemainArray = strRemainEvteNiaCount.split(",");
		for (int i = 0; i < 14; i++)
		{
			remainEvteNiaCount[ toChessId(i) ] = Integer.parseInt(strRemainArray[ i ]);
			remainEvteNiaCount[ 8 ] += remainEvteNiaCount[ toChessId(i) ];
		}

		if (hideCount != remainEvteNiaCount[ 8 ])
			return false;
		for (int i = 0; i < 16; i++)
		{
			if (i != 8 && custoCount[ i ] > remainEvteNiaCount[ i ])
				return false;
		}
		return true;
	}

	void setFirstColor(String firstColor)
	{
		this.firstColor = firstColor;
	}

	void setPlayerColor(String player1Color, String player2Color)
	{
		playerColor = new String[] { player1Color, player2Color };
	}

	void setNoEatFlipCount(int noEatFlipCount)
	{
		this.noEatFlipCount = noEatFlipCount;
	}

	void increaseNoEatFlipCount()
	{
		noEatFlipCount++;
	}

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

	void setScore(String score)
	{
		this.score = score;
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

	void increaseStepCount()
	{
		stepCount++;
	}

	void insertStepArray(String nextstep, int stepCount)
	{
		if (stepCount == stepArray.length)
			stepArray = Arrays.copyOf(stepArray, stepArray.length * 2);
		stepArray[ stepCount ] = nextstep;
	}

	void insertTimeArray(String timeStamp, int stepCount)
	{
		if (stepCount == timeArray.length)
			timeArray = Arrays.copyOf(timeArray, timeArray.length * 2);
		timeArray[ stepCount ] = timeStamp;
	}

	void updateUsedMilliSecond(int whoseTurn, String preTimeStamp, String timeStamp)
	{
		usedMilliSecond[ whoseTurn ] += Long.parseLong(timeStamp) - Long.parseLong(preTimeStamp);
	}

	void shiftTimeList(long timeDiff)
	{
		for (int i = 0; i <= stepCount; i++)
			timeArray[ i ] = "" + (Long.parseLong(timeArray[ i ]) + timeDiff);
	}

	/**
	 * x[0],y[0] is the source and x[1],y[1] the target; a piece on the target is taken.
	 */
	void moveChessOnBoard(int[] x, int[] y)
	{
		chessBoard[ y[ 1 ] ][ x[ 1 ] ] = chessBoard[ y[ 0 ] ][ x[ 0 ] ];
		chessBoard[ y[ 0 ] ][ x[ 0 ] ] = 0;
	}

	void openChessOnBoard(int x, int y, int chessId)
	{
		chessBoard[ y ][ x ] = chessId;
		custoBoard[ y ][ x ] = 8;
		remainEvteNiaCount[ chessId ]--;
		remainEvteNiaCount[ 8 ]--;
	}

	int getCustoBoardChessId(int x, int y)
	{
		return custoBoard[ y ][ x ];
	}

	int openRetainChessId(int x, int y)
	{
		return custoBoard[ y ][ x ];
	}

	/**
	 * A kind drawn from the face-down pieces not fixed to a square, each with as many chances as
	 * remain of it; 8 when none is left.
	 */
	int computeRandChessId(String player1Name, String player2Name)
	{
		if (random == null)
		{
			Calendar calendar = Calendar.getInstance();
			String strTime = new SimpleDateFormat("yyyy").format(new Date()) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DATE) + calendar.get(Calendar.HOUR) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND);
			random = new Random(getHashCode(player1Name) ^ getHashCode(player2Name) ^ getHashCode(strTime));
		}

		int[] freeCount = remainEvteNiaCount.clone();
		for (int[] custoRow : custoBoard)
			for (int chessId : custoRow)
				freeCount[ chessId ]--;    // [8] takes the squares with no fixed kind, and is not drawn

		int total = 0;
		for (int i = 0; i < 14; i++)
			total += freeCount[ toChessId(i) ];
		if (total == 0)
			return 8;

		int randNum = random.nextInt(total);
		for (int i = 0; ; i++)
		{
			randNum -= freeCount[ toChessId(i) ];
			if (randNum < 0)
				return toChessId(i);
		}
	}

	void showChessBoard()
	{
		System.out.println("chessBoard[][] = ");
		for (int[] chessRow : chessBoard)
		{
			for (int chessId : chessRow)
				System.out.print(RoomCDCJudgement.chessName[ chessId ] + " ");
			System.out.println();
		}
	}

	int[][] getChessBoard()
	{
		return chessBoard;
	}

	/**
	 * The 32 cells as they stand, face-down as 8.
	 */
	String getStrChessBoard()
	{
		String strChessBoard = "";
		for (int[] chessRow : chessBoard)
			for (int chessId : chessRow)
				strChessBoard += chessId + ",";
		return RoomCDC.TrimEnd(strChessBoard, ',');
	}

	int[] getRemainEvteNiaCount()
	{
		return remainEvteNiaCount;
	}

	int getAllRemainEvteNiaCount()
	{
		return remainEvteNiaCount[ 8 ];
	}

	String getStrRemainEvteNiaCount()
	{
		String strRemainEvteNiaCount = "";
		for (int i = 0; i < 14; i++)
			strRemainEvteNiaCount += remainEvteNiaCount[ toChessId(i) ] + ",";
		return RoomCDC.TrimEnd(strRemainEvteNiaCount, ',');
	}

	/**
	 * The living pieces of each kind, face-up on the board and face-down, K..P then k..p.
	 */
	int[] getRemainChessCount()
	{
		int[] remainChessCount = new int[14];
		for (int i = 0; i < 14; i++)
		{
			remainChessCount[ i ] = remainEvteNiaCount[ toChessId(i) ];
			for (int[] chessRow : chessBoard)
				for (int chessId : chessRow)
					remainChessCount[ i ] += (chessId == toChessId(i)) ? 1 : 0;
		}
		return remainChessCount;
	}

	String getFirstColor()
	{
		return firstColor;
	}

	String getPlayerColor(int whoseTurn)
	{
		return playerColor[ whoseTurn ];
	}

	int getNoEatFlipCount()
	{
		return noEatFlipCount;
	}

	int getStepCount()
	{
		return stepCount;
	}

	String[] getStepArray()
	{
		return stepArray;
	}

	String getStepList()
	{
		return getStepList(stepCount);
	}

	/**
	 * The first movelength steps, comma-joined ([0] holds no step).
	 */
	String getStepList(int movelength)
	{
		return String.join(",", Arrays.copyOfRange(stepArray, 1, movelength + 1));
	}

	String getTimeList()
	{
		return getTimeList(stepCount);
	}

	/**
	 * The start and the first timelength time stamps, comma-joined.
	 */
	String getTimeList(int timelength)
	{
		return String.join(",", Arrays.copyOfRange(timeArray, 0, timelength + 1));
	}

	String getTimeStamp(int stepCount)
	{
		return timeArray[ stepCount ];
	}

	String getJudgeResult()
	{
		return judgeResult;
	}

	String getGameStartTimeStamp()
	{
		return gameStartTimeStamp;
	}

	String getBoardEndingRecord()
	{
		return boardEndingRecord;
	}

	String getScore()
	{
		return score;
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

	/* count index 0..13 (K..P, k..p) to chess id (1..7, 9..15) */
	private static int toChessId(int index)
	{
		return (index < 7) ? index + 1 : index + 2;
	}

	/* each char XORed into a byte lane, first char highest, as RoomEWNTable hashes its seed */
	private static int getHashCode(String text)
	{
		int hashCode = 0;
		for (int i = 0; i < text.length(); i++)
			hashCode ^= (text.charAt(i) << (3 - (i % 4)) * 8);
		return hashCode;
	}
}
