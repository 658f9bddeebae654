package com.Selretra;

/**
 * Othello judge on an 8x8 board. A square is pos = row*8 + column, so "f5" (column f, row 5) is
 * 4*8+5. Seat 0 plays black and moves first. The judging methods return "" while play goes on,
 * otherwise "ResultName,...,<1-based loser>".
 */
public class RoomOTHJudgement
{
	static final String MoveChess = "MoveChess";
	static final String IllegalAction = "IllegalAction";
	static final String NoMove = "NoMove";
	static final String NoMoveDraw = "NoMoveDraw";
	static final String TimeOut = "TimeOut";

	private static final int BoardSize = 8;
	private static final int[][] direction = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};

	private final int setSecond;
	private final int plySecondLimit;
	private final int groupPly;

	private int[] chessBoard;          // 0 empty, 1 black, 2 white
	private int sideToMove;            // 0 black, 1 white
	private boolean[] legalMove;       // the squares the side to move may play
	private boolean isIllegalPass;     // the last pass came from a side that could move

	/**
	 * gameData is "setSecond,plySecondLimit,groupPly" as integers.
	 */
	RoomOTHJudgement(String gameData)
	{
		String[] gameDataArray = gameData.split(",");
		setSecond = Integer.parseInt(gameDataArray[0]);
		plySecondLimit = Integer.parseInt(gameDataArray[1]);
		groupPly = Integer.parseInt(gameDataArray[2]);
	}

	/**
	 * The standard opening: white d4 and e5, black d5 and e4, black to move.
	 */
	void Init()
	{
		chessBoard = new int[BoardSize * BoardSize];
		chessBoard[3 * BoardSize + 3] = 2;
		chessBoard[4 * BoardSize + 4] = 2;
		chessBoard[4 * BoardSize + 3] = 1;
		chessBoard[3 * BoardSize + 4] = 1;
		sideToMove = 0;
		isIllegalPass = false;
		legalMove = getLegalMove(sideToMove);
	}

	String getActionName(int pos)
	{
		return (pos >= 0 && pos < chessBoard.length && legalMove[pos]) ? MoveChess : IllegalAction;
	}

	/**
	 * Plays pos for the side to move (-1 passes), turning every bracketed line, then works out the
	 * legal moves of the side to move next.
	 */
	void GenAllMove(int pos)
	{
		isIllegalPass = (pos == -1 && hasMove(legalMove));
		if (pos != -1)
		{
			chessBoard[pos] = sideToMove + 1;
			for (int[] d : direction)
			{
				int flipCount = getFlipCount(pos, sideToMove, d);
				for (int i = 1; i <= flipCount; i++)
					chessBoard[pos + i * (d[0] * BoardSize + d[1])] = sideToMove + 1;
			}
		}
		sideToMove = 1 - sideToMove;
		legalMove = getLegalMove(sideToMove);
	}

	/**
	 * whoseTurn is the side that has just played. Returns "" when the side to move next can move,
	 * "Pass" when only whoseTurn can, else the end: the side with fewer discs loses.
	 */
	String moveChess(int whoseTurn)
	{
		if (isIllegalPass)
			return String.format("%s,%s,%d", IllegalAction, "--", whoseTurn + 1);
		if (hasMove(legalMove))
			return "";
		if (hasMove(getLegalMove(1 - sideToMove)))
			return "Pass";

		int[] score = getScore();
		if (score[0] == score[1])
			return String.format("%s,%d", NoMoveDraw, whoseTurn + 1);
		return String.format("%s,%d", NoMove, (score[0] < score[1]) ? 1 : 2);
	}

	/*依每Ply後的已花費時間"usedMilliSecond"來判斷是否超時，
	是則回傳對應結果且傳回的"usedMilliSecond"重設 ，
	否則回傳空字串且傳回的"usedMilliSecond"為原始時間。
	*/
	Object[] checkTimeOut(long usedMilliSecond, int groupPlyCount, int whoseTurn)
	{
		String tempJudgeResult = "";
		if (setSecond == 0 && plySecondLimit == 0 && groupPly == 0)
			return new Object[]{tempJudgeResult, usedMilliSecond, groupPlyCount};

		if (usedMilliSecond - (setSecond + plySecondLimit) * 1000 > 0)
		{	// 沒時間
			tempJudgeResult = String.format("%s,%d", TimeOut, whoseTurn + 1);
			usedMilliSecond = setSecond * 1000;
			groupPlyCount = 0;
		}
		else if (groupPly > 0 && ++groupPlyCount >= groupPly)
		{	// 有時間: groupPly 手後重設
			usedMilliSecond = setSecond * 1000;
			groupPlyCount = 0;
		}
		return new Object[]{tempJudgeResult, usedMilliSecond, groupPlyCount};
	}

	/**
	 * {black, white} disc counts.
	 */
	int[] getScore()
	{
		int[] score = new int[2];
		for (int chess : chessBoard)
			if (chess != 0)
				score[chess - 1]++;
		return score;
	}

	String getStrScore()
	{
		int[] score = getScore();
		return String.format("%d,%d", score[0], score[1]);
	}

	private boolean[] getLegalMove(int side)
	{
		boolean[] move = new boolean[chessBoard.length];
		for (int pos = 0; pos < chessBoard.length; pos++)
			for (int[] d : direction)
				move[pos] |= (chessBoard[pos] == 0 && getFlipCount(pos, side, d) > 0);
		return move;
	}

	private static boolean hasMove(boolean[] move)
	{
		for (boolean isLegal : move)
			if (isLegal)
				return true;
		return false;
	}

	/**
	 * How many of the other side's discs lie from pos in direction d before one of side's own; 0
	 * when the line does not close.
	 */
	private int getFlipCount(int pos, int side, int[] d)
	{
		int row = pos / BoardSize + d[0];
		int column = pos % BoardSize + d[1];
		int count = 0;
		while (row >= 0 && row < BoardSize && column >= 0 && column < BoardSize)
		{
			int chess = chessBoard[row * BoardSize + column];
			if (chess == 2 - side)	// the other side's disc
				count++;
			else
				return (chess == side + 1) ? count : 0;
			row += d[0];
			column += d[1];
		}
		return 0;
	}
}
