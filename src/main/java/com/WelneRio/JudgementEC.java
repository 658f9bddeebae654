/*
 * Referees one game on a square board where each side owns PiecesNum numbered pieces: it draws the
 * die value, checks each submitted move against that value, applies it, and decides the outcome
 * and the winner. The constructor reads the time and random settings.
 * setInitChessBoardAndChessPosition must run before any move is judged, and setRandomText must run
 * before getRandNum in random modes 1 and 3. chessBoard (piece id per cell, -1 for empty) and
 * chessPosition (cell per piece id, 0 for captured) mirror each other and are both updated on
 * every applied move. getJudgeResult also accumulates each side's used time and the step and time
 * lists, and getWhoIsWinner maps a result string to a player number.
 */
package com.WelneRio;

import com.PlayerInfoDLL.PlayerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

class JudgementEC
{
    /**
     * Result and action strings. getWhoIsWinner matches IllegalAction, Draw and Abort as
     * substrings and the others by exact equality.
     */
    final static String MoveChess                 = "MoveChess";
    final static String OpenChess                 = "OpenChess";
    final static String CaptureChess              = "CaptureChess";
    final static String IllegalAction             = "IllegalAction";
    final static String ChessTotheCorner          = "ChessTotheCorner";
    final static String NoMove                    = "NoMove";
    final static String PositionRepetitionDraw    = "PositionRepetitionDraw";
    final static String TimeOut                   = "TimeOut";
    final static String SocketBroken              = "SocketBroken";
    final static String Resign                    = "Resign";
    final static String DrawOffer                 = "DrawOffer";
    final static String Abort                     = "Abort";


    /**
     * setSecond is the base time budget per side in seconds, with 0 meaning no limit.
     * plySecondLimit is the extra seconds allowed beyond it, and groupPly is how many moves spent
     * in that extra time reset the clock; see isTimeOut.
     */
    private final int setSecond;
    private final int plySecondLimit;
    private final int groupPly;
    private final int BoardSize;
    private final int PiecesNum;
    private final int randomMode;          //0：真隨機、1：預定義、2：盲吃(不產生亂數)、3：以RandomText[0]為種子的亂數
    private int[] RandomText;              //預定義的亂數序列
    private long[] usedMilliSecond;        //雙方已使用的毫秒數
    private int[] accumulateStepCount;     //超時時互動期間累計的步數
    private String stepList;               //記錄每一步內容
    private String timeList;               //記錄每一步使用之時間戳記
    private int[][] chessBoard;
    private int[] chessPosition;
    private int randomp;                   //RandomText的讀取位置
    /**
     * Indexed directly by die value, so slot 0 is only touched if a preset sequence contains 0.
     */
    int[] randomnumcount;           //每一次比賽儲存亂數比數


    JudgementEC(String gameData)
    {
        // gameData holds six comma-separated integers in the order read below; too few fields or
        // non-numeric text throws here, and nothing catches it.
        String[] gameDataArray = gameData.split(",");
        setSecond       = Integer.parseInt(gameDataArray[0]);
        plySecondLimit  = Integer.parseInt(gameDataArray[1]);
        groupPly        = Integer.parseInt(gameDataArray[2]);
        BoardSize       = Integer.parseInt(gameDataArray[3]);
        PiecesNum       = Integer.parseInt(gameDataArray[4]);
        randomMode      = Integer.parseInt(gameDataArray[5]);
        usedMilliSecond = new long[2];
        accumulateStepCount = new int[2];
        stepList = "";
        timeList = "";
	// The extra slot lets die values 1..PiecesNum index the array without an offset.
	randomnumcount= new int[PiecesNum+1];
        for (int i = 0; i <= PiecesNum; i++)
	{
    	randomnumcount[i] = 0;
	}
    }

    /**
     * Created on the first draw in modes 0 and 3 and then reused, so one seed serves every later
     * draw of this instance.
     */
    private Random random=null;
    /**
     * Returns a die value in 1..PiecesNum in modes 0 and 3, the next preset value in mode 1, and
     * -1 in mode 2 or for any unknown mode. Every value other than -1 is tallied in
     * randomnumcount.
     */
    int getRandNum(List<PlayerInfo> listPlayerInfo)
    {
        int randNum = -1;
        if (randomMode == 0)//真實亂數
        {
            if (random==null)
	    {
            int hashSocket = 0;
            for (int i = 0; i < listPlayerInfo.size(); i++)
            {

		//混亂值過程:房間玩家名稱、系統日期與時間(至毫秒)
                hashSocket ^= ConvertStringToAnsiHashCode(listPlayerInfo.get(i).name);
            }

            String strTime = new SimpleDateFormat("yyyy").format(new Date());

            Calendar calendar = Calendar.getInstance();
            // Adds month, day, 12-hour clock, minute, second and millisecond into one int, which
            // is appended to the year text before hashing.
            int time = calendar.get(Calendar.MONTH) + calendar.get(Calendar.DATE) + calendar.get(Calendar.HOUR) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND);

            int hashTime = ConvertStringToAnsiHashCode(strTime + time);

            // The XOR of the name hash and the time hash seeds Random, so the same names at the
            // same summed time give the same sequence.
            int nRandHashKey = hashSocket ^ hashTime;
            random = new Random(nRandHashKey);
	     }
            randNum = random.nextInt(PiecesNum) + 1;
        }
        else if (randomMode == 1)//設定亂數
        {
            // Reads RandomText cyclically: a 3-entry list yields entries 0, 1, 2, 0, 1 and so on,
            // because randomp wraps to 0 after the last entry.
            randNum = RandomText[randomp];
            randomp++;
            randomp %= RandomText.length;
        }
        else if (randomMode == 2)//對戰盤面盲吃，不產生亂數，會出現-1
        {
        }
        else if (randomMode == 3)//以RandomText[0]為種子的亂數
        {
		    if (random==null)
		        random = new Random(RandomText[0]);
            randNum = random.nextInt(PiecesNum) + 1;
        }



        // A preset value outside 0..PiecesNum would index past randomnumcount and throw here.
        if(randNum!=-1)
        {
            randomnumcount[randNum]++;
        }
        return randNum;
    }

    /**
     * Returns "" when play continues, or one of the result constants when it does not. Any
     * exception, such as a malformed nextStep or an uninitialised board, becomes IllegalAction and
     * is logged.
     */
    String getJudgeResult(String nextStep, int randNum, int stepCount, int whoseTurn, String playerColor, long preTimeStamp, long timeStamp)
    {
        String judgeResult = "";
        try
        {
            // The first call also stores preTimeStamp, so timeList always holds one more entry
            // than stepList.
            if (timeList.equals(""))
            {
                timeList += (preTimeStamp) + ",";
            }

            timeList += (timeStamp) + ",";
            stepList += (nextStep) + ",";


            // The difference goes through text: a negative elapsed time fails parseUnsignedLong
            // and ends in the catch as IllegalAction.
            usedMilliSecond[whoseTurn] += Long.parseUnsignedLong(Long.toString(timeStamp - preTimeStamp));

                String actionName = "";


                // nextStep is "from to" separated by one space, each a 1-based row-major cell
                // number. With BoardSize 5, "7 13" moves from row 1, column 1 to row 2, column 2
                // (0-based).
                int[] pos = new int[] { Integer.parseInt(nextStep.split(" ")[0]), Integer.parseInt(nextStep.split(" ")[1]) };
                String nextPlayerColor = (playerColor.equals("0")) ? "1" : "0";

                actionName = getActionName(pos[0], pos[1],randNum, stepCount, playerColor);

                if (actionName.equals(JudgementEC.MoveChess))
                {
                    // set chessBoard and chessPosition and judge NoMove
                    setChessBoardAndPosition(pos[0],pos[1], whoseTurn);

                    // The opponent having no pieces left is checked first, so a move that both
                    // empties the opponent and reaches the corner reports NoMove.
                    if (isNoMove(nextPlayerColor)) //游戲結束，沒子
                    {
                        judgeResult = JudgementEC.NoMove;
                    }

		    else if (isChessTotheCorner(playerColor)) //游戲結束，有任何一隻走到底
                    {
                        judgeResult = JudgementEC.ChessTotheCorner;
                    }

                    else
                        judgeResult = "";

                }
                else
                {
                    judgeResult = JudgementEC.IllegalAction;
                }



            // Runs after the move verdict and overrides it, so an over-time move reports TimeOut
            // even if it was illegal or winning.
            if (isTimeOut(whoseTurn))
            {
                DEBUG("setSecond = " + setSecond);
                judgeResult = JudgementEC.TimeOut;
            }

        }
        catch (Exception exception)
        {
            judgeResult = JudgementEC.IllegalAction;
            exception.printStackTrace();
            saveToErrorLog(exception);
        }
        return judgeResult;
    }


    /**
     * Color "0" owns ids PiecesNum+1..2*PiecesNum and aims for the last cell, BoardSize². Color
     * "1" owns ids 1..PiecesNum and aims for cell 1. Any other color string returns false.
     */
    private boolean isChessTotheCorner(String playerColor)
    {
        boolean ischesstothecorner = false;
	int rightdownpos = BoardSize*BoardSize;
        if (playerColor.equals("0"))
        { 
            for (int i = PiecesNum + 1; i <= PiecesNum * 2; i++)
            {
                if (chessPosition[i] == rightdownpos)
                {
                    ischesstothecorner = true;
                    break;
                }
            }
        }

        else if (playerColor.equals("1"))
        {
            for (int i = 1; i <= PiecesNum; i++)
            {
                if (chessPosition[i] == 1)
                {
                    ischesstothecorner = true;
                    break;
                }
            }
        }
        return ischesstothecorner;
    }


    /**
     * True when every piece of the given color is at position 0 (captured); an unrecognised color
     * also returns true.
     */
    private boolean isNoMove(String playerColor) //該方棋子是否已全被吃光
    {
        boolean isNoChess = true;
        if (playerColor.equals("0"))
        {
            for (int i = PiecesNum + 1; i <= PiecesNum * 2; i++)
            {
                if (chessPosition[i] != 0)
                {
                    isNoChess = false;
                    break;
                }
            }
        }
        else if (playerColor.equals("1"))
        {
            for (int i = 1; i <= PiecesNum; i++)
            {
                if (chessPosition[i] != 0)
                {
                    isNoChess = false;
                    break;
                }
            }
        }
        return isNoChess;
    }


    /**
     * Returns 1 or 2 for the winner, 0 for a draw or abort, and -1 for an unmatched result. With
     * whoseTurn 0, whoseTurn+1 is 1 (the side at whoseTurn) and 2-whoseTurn is 2 (the other side).
     */
    int getWhoIsWinner(String judgeResult, int stepCount, int whoseTurn, String playerColor)
    {

        String nextPlayerColor = (playerColor.equals("0")) ? "1" : "0";

        if (judgeResult.contains(JudgementEC.IllegalAction))
        {
            return 2 - whoseTurn;
        }
        else if (judgeResult.equals(JudgementEC.NoMove))
        {
            // Re-examines the board: the color that has lost every piece loses, and if neither
            // has, the side at whoseTurn loses.
            if (isNoMove(playerColor))
                return 2 - whoseTurn;
            else if (isNoMove(nextPlayerColor))
                return whoseTurn+1;
            else
                return 2 - whoseTurn;
        }
	else if (judgeResult.equals(JudgementEC.ChessTotheCorner))
        {
            // A piece of playerColor in its target corner wins for whoseTurn; in every other case
            // the other side wins.
            if (isChessTotheCorner(playerColor))
                return whoseTurn+1;
            else if (isChessTotheCorner(nextPlayerColor))
		return 2-whoseTurn;
            else
                return 2 - whoseTurn; 
        }

        else if (judgeResult.equals(JudgementEC.TimeOut))//超時的人是輸家
        {

            return 2 - whoseTurn;
        }
        else if (judgeResult.equals(JudgementEC.SocketBroken))
        {
            return 2 - whoseTurn;
        }
        else if (judgeResult.equals(JudgementEC.Resign))
        {
            // Resign yields whoseTurn+1, whereas the time-out and socket cases yield 2-whoseTurn.
            return whoseTurn+1;
        }
        else if (judgeResult.contains("Draw") || judgeResult.contains("Abort")) //和局或中止
        {
            return 0;
        }
        return -1;
	
    }


    /**
     * initChessBoard lists 2*PiecesNum comma-separated cells, the i-th for piece id i. An empty
     * string leaves the board empty, while fewer entries or a cell outside 1..BoardSize² throws.
     */
    void setInitChessBoardAndChessPosition(String initChessBoard)
    {
        chessPosition = new int[PiecesNum * 2 + 1];  //白棋(1~PiecesNum號)、黑棋(PiecesNum+1~2*PiecesNum號)
        for (int i = 0; i <= PiecesNum * 2; i++)
        {
            chessPosition[i] = 0;  //盤面上沒有子(0)或有子(1~BoardSize^2)
        }
        chessBoard = new int[BoardSize][];
        for (int i = 0; i < BoardSize; i++)
        {
            chessBoard[i] = new int[BoardSize];
            for (int j = 0; j < BoardSize; j++)
            {
                chessBoard[i][j] = -1;  //盤面上沒有子(-1)或有子1~2*PiecesNum的其中一個值
            }
        }

        String[] initChessBoardArray = initChessBoard.split(",");
        // The raw string is tested because splitting "" still yields one empty element, which
        // would fail to parse.
        if (initChessBoard.length() > 0)
        {
            for (int i = 0; i < PiecesNum * 2; i++)
            {
                chessPosition[i + 1] = Integer.parseInt(initChessBoardArray[i]);
                // Cell 12 on a 5-wide board lands at row 2, column 1, since (12-1)/5 = 2 and
                // (12-1)%5 = 1.
                chessBoard[(chessPosition[i + 1] - 1) / BoardSize][(chessPosition[i + 1] - 1) % BoardSize] = i + 1;
            }
        }
    }

    /**
     * Lists the cell of each piece id 1..2*PiecesNum separated by spaces, with 0 for captured
     * pieces; trimEnd drops the trailing space.
     */
    public String getStrChessPosition()
    {
        String strChessPosition = "";
        for (int i = 1; i <= PiecesNum * 2; i++)
        {

            strChessPosition +=  (String.valueOf(chessPosition[i]))+" ";
        }
        return trimEnd(strChessPosition,' ');
    }

    long[] getUsedMilliSecond()
    {
        //做陣列的複製
        long[] returnUsedMilliSecond = new long[usedMilliSecond.length];
        System.arraycopy(usedMilliSecond, 0, returnUsedMilliSecond, 0, usedMilliSecond.length);
        return returnUsedMilliSecond;
    }

    /**
     * Returns the live tally array itself, so changes made by the caller alter later totals.
     */
    public int[] getRandNumTotal(){

        return randomnumcount;
    }

    /**
     * Returns MoveChess only when both cells are on the board, the source holds a piece of
     * playerColor that matches the die rule, and the step is one cell toward that color's goal.
     * Otherwise it returns IllegalAction.
     */
    private String getActionName(int pos1, int pos2, int randNum, int stepCount, String playerColor)
    {
        String actionName = JudgementEC.IllegalAction;


	if( pos1 >= 1 && pos1 <= BoardSize*BoardSize && pos2 >= 1 && pos2 <= BoardSize*BoardSize )
	{


	int[] x = new int[] { (pos1 - 1) % BoardSize, (pos2 - 1) % BoardSize }; //x方向的格(從0起算)
        int[] y = new int[] { (pos1 - 1) / BoardSize, (pos2 - 1) / BoardSize }; //y方向的格(從0起算)

	int pos1id;

                // Maps both colors' ids onto 1..PiecesNum: with PiecesNum 6, id 9 gives (9-1)%6+1
                // = 3. An empty cell (-1) gives -1 when PiecesNum is 3 or more.
                pos1id = (chessBoard[y[0]][x[0]]-1)%PiecesNum+1;

            if (playerColor.equals("0"))//黑棋
            { 
		if(pos1id==-1)  return actionName;
                // Ids 1..PiecesNum belong to color "1", so color "0" may not move them.
                if( chessBoard[y[0]][x[0]] <= PiecesNum) return actionName;
		
		int rnum=-1,lnum=-1;
		// rnum is the first living piece at or above randNum and lnum the first at or below it;
		// each stays -1 when no living piece exists on that side.
		for(int i=randNum;i <= PiecesNum;i++)
		{
			if(chessPosition[i+PiecesNum]!=0) 
			{
				rnum = i;
				break;
			}	
		}
		for(int i=randNum;i >=1 ;i--)
		{
			if(chessPosition[i+PiecesNum]!=0) 
			{
				lnum = i;
				break;
			}	
		}


		if( pos1id == rnum || pos1id == lnum ) //r.l 滿足至少一個
                {
	 	   // Color "0" may step right, down or diagonally down-right, toward cell BoardSize².
	 	   if(!( (y[0]==y[1] && x[0]+1==x[1])|| ( (y[0]+1==y[1] && x[0]==x[1]) ) || ( (y[0]+1==y[1] && x[0]+1==x[1]) ) ) ) return actionName;
               
		}
	   	else  return actionName;
            }

            else if (playerColor.equals("1"))//白棋
            {

                if(pos1id==-1 )  return actionName;
                // Ids above PiecesNum belong to color "0".
                if( chessBoard[y[0]][x[0]] > PiecesNum) return actionName;
		
		int rnum=-1,lnum=-1;
		// Both searches start at randNum, as for colour "0": the rolled piece if it is alive,
		// otherwise the nearest living piece above or below it.
		for(int i = randNum ;i <= PiecesNum;i++)
		{
			if(chessPosition[i]!=0) 
			{
				rnum = i ;
				break;
			}	
		}
		for(int i = randNum ;i >=1 ;i--)
		{
			if(chessPosition[i]!=0) 
			{
				lnum = i ;
				break;
			}	
		}
		
		if( pos1id == randNum || pos1id == rnum || pos1id == lnum )
		{
	            // Color "1" mirrors this: left, up or diagonally up-left, toward cell 1.
	            if (!( (y[0]==y[1] && x[0]-1==x[1]) || (y[0]-1==y[1] && x[0]==x[1]) || (y[0]-1==y[1]&& x[0]-1==x[1]) )) return  actionName;
		}
		else return actionName;
            }

	        actionName = JudgementEC.MoveChess;
	}
        return actionName;
    }

    /**
     * Keeps the caller's array and restarts preset reading at entry 0. Mode 3 reads entry 0 only
     * when it first builds its Random.
     */
    public void setRandomText(int[] RandomText)
    {
	this.RandomText = RandomText;
	randomp=0;	// reset
    }

    /**
     * With setSecond 600, plySecondLimit 10 and groupPly 5: 611000 ms used is 11000 over the
     * budget and times out. 605000 ms is within the extra 10 s and counts one move, and the fifth
     * such move resets the used time to 600000.
     */
    private boolean isTimeOut(int whoseTurn)
    {
        if (setSecond == 0)//超時時間為0秒:無限時(即不會有超時情況)
            return false;

        boolean timeOut = false;

        long diffTime = usedMilliSecond[whoseTurn] - setSecond*1000;
        if (diffTime > 0 && diffTime > plySecondLimit*1000)
        {
            timeOut = true;  // timeOut
        }
        else if (diffTime > 0 && diffTime <= plySecondLimit*1000)
        {
            accumulateStepCount[whoseTurn]++;
            if (accumulateStepCount[whoseTurn] >= groupPly)
            {
                accumulateStepCount[whoseTurn] = 0;
                usedMilliSecond[whoseTurn] = setSecond*1000;
            }
        }

        return timeOut;
    }

    /**
     * Moves the source piece to pos2 and marks whatever stood on pos2 as captured (position 0)
     * before overwriting that cell. The source must hold a piece, which getActionName has already
     * required.
     */
    private void setChessBoardAndPosition(int pos1, int pos2, int whoseTurn)
    {

        int[] x = new int[] { (pos1 - 1) % BoardSize, (pos2 - 1) % BoardSize };
        int[] y = new int[] { (pos1 - 1) / BoardSize, (pos2 - 1) / BoardSize };

        chessPosition[chessBoard[y[0]][x[0]]] = pos2;
        if (chessBoard[y[1]][x[1]] != -1)
        {
            chessPosition[chessBoard[y[1]][x[1]]] = 0;
        }
        chessBoard[y[1]][x[1]] = chessBoard[y[0]][x[0]];
        chessBoard[y[0]][x[0]] = -1;
    }

    /**
     * XORs each char into one of four byte lanes by its index: index 0 shifts by 24, 1 by 16, 2 by
     * 8 and 3 by 0, then the pattern repeats. Chars above 255 spill into the neighbouring lane.
     */
    private int ConvertStringToAnsiHashCode(String strData)
    {
        int retHashCode = 0;
        for (int i = 0; i < strData.length(); i++)
            retHashCode ^= strData.charAt(i) << (3 -(i % 4) ) * 8;
        return retHashCode;
    }

    /**
     * Returns targetString up to its last char that differs from targetChar, or "" when every char
     * matches or the string is empty.
     */
    private String trimEnd(String targetString, char targetChar)
    {
        String resultString = "";
        for (int i = targetString.length() - 1; i >= 0; i--)
        {
            if (targetString.charAt(i) != targetChar)
            {
                resultString = targetString.substring(0, i + 1);
                break;
            }
        }
        return resultString;

    }

    private static void display(String message)
    {
        System.out.println(message);
    }

    private static void DEBUG(String message)
    {
        System.out.println(message);
    }

    /**
     * Appends to one file per day, making the folders it needs.
     */
    private static void saveToErrorLog(Exception outerException)
    {
        Date date = new Date();

        // The path is relative, so the folder is created under the process's working directory.
        String folderName = "WelneRio" + File.separator + "JudgementECErrorLog";
        String fileName = String.format("%s_%s", new SimpleDateFormat("yyyy_MM_dd").format(date), "JudgementECErrorLog.txt");

        String message = String.format("%s,  ", new SimpleDateFormat("HH:mm:ss").format(date));
        // Each stack frame follows on its own tab-indented line as class.method(Line: n).
        message += String.format("%s\n\t", outerException.toString());
        StackTraceElement[] stackTraceElements = outerException.getStackTrace();
        for (int i = 0; i < stackTraceElements.length; i++)
        {
            message += String.format("%s.%s", stackTraceElements[i].getClassName(), stackTraceElements[i].getMethodName());
            message += String.format("(Line: %s)\n\t", stackTraceElements[i].getLineNumber());
        }
        message += "\n";

        File file = new File(folderName);
        if (!file.exists())
            file.mkdirs();
        try (OutputStream outputStream = new FileOutputStream(folderName + File.separator + fileName, true))
        {
            outputStream.write(message.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
