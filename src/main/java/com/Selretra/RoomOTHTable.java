/*
 * Keeps one game's record for the room: step strings from index 1 and time stamps from index 0,
 * where [0] is the start. It also holds a judge result that can be set only once until the next
 * reset, and a clock and ply count for each seat, indexed by whoseTurn 0 or 1. Callers pass the
 * slot index to the insert methods and advance stepCount separately through increaseStepCount.
 * shiftTimeList and the list getters then read through stepCount, so slots 0..stepCount must be
 * filled before they are used.
 */
package com.Selretra;

import java.util.Arrays;

/**
 * One game's record: steps, time stamps, the judge's result and each side's clock.
 */
public class RoomOTHTable
{
	private int stepCount = 0;
	private String[] stepArray;
	private String[] timeArray;
	private String judgeResult;
	private String gameStartTimeStamp;
	private String boardEndingRecord;
	/**
	 * Milliseconds used by each seat. updateUsedMilliSecond adds the difference of two stamps, so
	 * stamps "1000" then "4500" add 3500.
	 */
	private long[] usedMilliSecond = new long[2];
	private int[] groupPlyCount = new int[2];
	private boolean isWaitingFirstPly = true;

	RoomOTHTable(int BoardSize)
	{
		resetRoomOTHTable(BoardSize);
	}

	/* BoardSize: the board itself is the judge's, so the record needs no size */
	void resetRoomOTHTable(int BoardSize)
	{
		stepCount = 0;
		// Both arrays start with 500 slots. The insert methods double them when needed.
		stepArray = new String[500];
		timeArray = new String[500];
		judgeResult = "";
		gameStartTimeStamp = "0";
		boardEndingRecord = "";
		usedMilliSecond = new long[2];
		groupPlyCount = new int[2];
		isWaitingFirstPly = true;
	}

	/**
	 * The first result set stays for the rest of the game.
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
		// The array grows only when the index equals its length, so indices must arrive one at a
		// time and in order. Index 500 on 500 slots doubles the array to 1000, but a jump past the
		// end throws ArrayIndexOutOfBoundsException.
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
		// Every stamp 0..stepCount is parsed as a number. A shift of -2000 turns "5000" into
		// "3000".
		for (int i = 0; i <= stepCount; i++)
			timeArray[ i ] = "" + (Long.parseLong(timeArray[ i ]) + timeDiff);
	}

	int getStepCount()
	{
		return stepCount;
	}

	String getJudgeResult()
	{
		return judgeResult;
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
	 * Steps 1..movelength, comma-joined ([0] holds no step).
	 */
	String getStepList(int movelength)
	{
		// With movelength 0 the range is empty and the result is "".
		return String.join(",", Arrays.copyOfRange(stepArray, 1, movelength + 1));
	}

	String getTimeList()
	{
		return getTimeList(stepCount);
	}

	/**
	 * Time stamps 0..timelength, comma-joined ([0] is the start).
	 */
	String getTimeList(int timelength)
	{
		return String.join(",", Arrays.copyOfRange(timeArray, 0, timelength + 1));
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
