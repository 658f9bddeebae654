/*
 * Referees a game on an 8-row, 4-column board from state the caller passes in: piece ids 1–7 are
 * Red, 9–15 are Black, 0 is an empty square and 8 is a face-down piece. getActionName sorts a
 * requested action into a move, capture, flip or illegal action. moveChess, captureChess and
 * checkTimeOut then turn the position, move history and clock into comma-separated result strings,
 * where an empty string means play goes on. Time and draw limits are fixed when the object is
 * built, and no game state is kept between calls. isNoMove works out its answer by calling
 * getActionName for every reply the opponent could make.
 */
package com.EvteNia;

public class RoomCDCJudgement
{
    /**
     * Display letter for each piece id, where the array index is the id, so it lines up with
     * chessId.
     */
    static final char[] chessName =
            {'-', 'K', 'G', 'M', 'R', 'N', 'C', 'P', 'X', 'k', 'g', 'm', 'r', 'n', 'c', 'p'};
    static final int[] chessId =
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Letter form of chessIdLevel, with the same rows in the same order.
     */
    static final char[][] chessNameLevel =
            {{}, {'k', 'g', 'm', 'r', 'n', 'c'}, {'g', 'm', 'r', 'n', 'c', 'p'}, {'m', 'r', 'n', 'c', 'p'}, {'r', 'n', 'c', 'p'}, {'n', 'c', 'p'}, {}, {'k', 'p'},
                    {}, {'K', 'G', 'M', 'R', 'N', 'C'}, {'G', 'M', 'R', 'N', 'C', 'P'}, {'M', 'R', 'N', 'C', 'P'}, {'R', 'N', 'C', 'P'}, {'N', 'C', 'P'}, {}, {'K', 'P'}};
    /**
     * Row n lists the ids that piece id n may capture by an adjacent step; for example id 1 lists
     * 9–14 but not 15, while id 7 lists only 9 and 15. Rows 6 and 14 are empty because
     * getActionName handles those ids with the jump rule instead, and no row contains a
     * same-colour id or 8.
     */
    static final int[][] chessIdLevel =
            {{}, {9, 10, 11, 12, 13, 14}, {10, 11, 12, 13, 14, 15}, {11, 12, 13, 14, 15}, {12, 13, 14, 15}, {13, 14, 15}, {}, {9, 15},
                    {}, {1, 2, 3, 4, 5, 6}, {2, 3, 4, 5, 6, 7}, {3, 4, 5, 6, 7}, {4, 5, 6, 7}, {5, 6, 7}, {}, {1, 7}};

    /**
     * Action and result names; each result string is one of these names followed by
     * comma-separated numbers.
     */
    static final String MoveChess = "MoveChess";
    static final String OpenChess = "OpenChess";
    static final String CaptureChess = "CaptureChess";
    static final String IllegalAction = "IllegalAction";
    static final String NoMove = "NoMove";
    static final String PositionRepetitionDraw = "PositionRepetitionDraw";
    static final String NoEatFlipDraw = "NoEatFlipDraw";
    static final String TimeOut = "TimeOut";
    static final String SocketBroken = "SocketBroken";
    static final String Resign = "Resign";
    static final String DrawOffer = "DrawOffer";
    static final String Abort = "Abort";

    /**
     * setSecond, plySecondLimit and groupPly drive checkTimeOut, and when all three are 0 time is
     * not checked.
     */
    private final int setSecond;
    private final int plySecondLimit;
    private final int groupPly;
    private final int maxBoardRepetitionCount;   // N連捉
    private final int maxNoEatFlipCount;           // N步無吃子

    /**
     * gameData must hold at least five comma-separated integers in this order; a short or
     * non-numeric string makes the constructor throw ArrayIndexOutOfBoundsException or
     * NumberFormatException.
     */
    RoomCDCJudgement(String gameData)
    {
        String[] gameDataArray = gameData.split(",");
        this.setSecond = Integer.parseInt(gameDataArray[0]);
        this.plySecondLimit = Integer.parseInt((gameDataArray[1]));
        this.groupPly = Integer.parseInt(gameDataArray[2]);
        this.maxBoardRepetitionCount = Integer.parseInt(gameDataArray[3]);
        this.maxNoEatFlipCount = Integer.parseInt(gameDataArray[4]);
    }

    /**
     * Checks run in a fixed order, so the no-capture draw takes priority over the repetition draw,
     * and both take priority over NoMove. With whoseTurn 0 the draw results carry player 1, while
     * NoMove carries player 2, the side that cannot move.
     */
    String moveChess(int noEatFlipCount, int stepCount,
                     String[] stepArray, String playerColor,
                     int[] remainEvteNiaCount, int[][] chessBoard,
                     int whoseTurn)
    {
        String tempJudgeResult = "";
        int positionRepetitionCount = 0;
        int positionRepetitionInPly = 0;
        // The repetition search runs on every call, even when the no-capture draw is the result
        // that gets reported.
        Object[] objects = isPositionRepetionDraw(stepCount, stepArray, noEatFlipCount,
                playerColor, positionRepetitionCount, positionRepetitionInPly);

        if(noEatFlipCount >= maxNoEatFlipCount)
        {
            tempJudgeResult =
                    String.format("%s,%d",
                                  NoEatFlipDraw,
                                  whoseTurn+1);
        }
        else if((Boolean) objects[0])
        {
            // objects[1] and objects[2] are the repeat count and the period in plies from
            // isPositionRepetionDraw.
            tempJudgeResult =
                    String.format("%s,%d,%d,%d",
                                  PositionRepetitionDraw,
                                  objects[1],
                                  objects[2],
                                  whoseTurn+1);
        }
        else if(isNoMove(remainEvteNiaCount, chessBoard, playerColor))
        {//輪到對手NoMove時
            tempJudgeResult = String.format("%s,%d", NoMove, 2-whoseTurn);
        }
        return tempJudgeResult;
    }

    /**
     * Only NoMove can come out of this method; the draw counters are not checked after a capture.
     */
    String captureChess(String playerColor,
                        int[] remainEvteNiaCount, int[][] chessBoard,
                        int whoseTurn)
    {
        String tempJudgeResult = "";
        if(isNoMove(remainEvteNiaCount, chessBoard, playerColor))
        {//輪到對手NoMove時
            tempJudgeResult = String.format("%s,%d", NoMove, 2-whoseTurn);
        }
        else if(isNoChess(remainEvteNiaCount, chessBoard, playerColor))
        {//對手沒棋時
            tempJudgeResult = String.format("%s,%d", NoMove, 2-whoseTurn);
        }
        return tempJudgeResult;
    }

    /*依每Ply後的已花費時間"usedMilliSecond"來判斷是否超時，
    是則回傳對應結果且傳回的"usedMilliSecond"重設 ，
    否則回傳空字串且傳回的"usedMilliSecond"為原始時間。
    */
    Object[] checkTimeOut(long usedMilliSecond, int groupPlyCount, int whoseTurn)
    {
        String tempJudgeResult = "";
        Object[] objects = {tempJudgeResult, usedMilliSecond, groupPlyCount};
        if(setSecond == 0 && plySecondLimit == 0 && groupPly == 0)
        {
            return objects;
        }

        // The limit is the sum of both second settings. For example, with setSecond 600 and
        // plySecondLimit 10 the limit is 610000 ms, so 610001 ms times out and resets the clock to
        // 600000.
        long diffTime = usedMilliSecond - (setSecond + plySecondLimit) * 1000;
        if(diffTime > 0)
        {   // 沒時間
            tempJudgeResult = String.format("%s,%d", TimeOut, whoseTurn + 1);
            usedMilliSecond = setSecond * 1000;       // 超時歸零
            groupPlyCount = 0;                        // START from Ply0
        }
        else if(diffTime <= 0 && groupPly > 0)
        {   // 有時間
            groupPlyCount++;
            if(groupPlyCount >= groupPly )
            {
                usedMilliSecond = setSecond * 1000;               // 累積救命
                groupPlyCount = 0;                                // P次則 = 0
            }
        }
        objects[0] = tempJudgeResult;
        objects[1] = usedMilliSecond;
        objects[2] = groupPlyCount;
        return objects;
    }

    /**
     * x and y each hold {from, to} as column and row, and the board is indexed [row][column]. The
     * mover must own the piece on the from-square, or the action is illegal.
     */
    String getActionName(int[] x, int[] y, int[][] chessBoard, String playerColor)
    {
        String actionName = IllegalAction;
        int[] twoChessId =
                {chessBoard[y[0]][x[0]], chessBoard[y[1]][x[1]]};

        //裁判判斷
        if((playerColor.equals("Black") && twoChessId[0] >= 9 && twoChessId[0] <= 15)
                || (playerColor.equals("Red") && twoChessId[0] >= 1 && twoChessId[0] <= 7))
        {//走子者身分正確
            // The two displacements together give the Manhattan distance, so a sum of 1 means
            // orthogonally adjacent; a diagonal step sums to 2.
            int xDisplacement = (x[0] < x[1]) ? (x[1] - x[0]) : (x[0] - x[1]);
            int yDisplacement = (y[0] < y[1]) ? (y[1] - y[0]) : (y[0] - y[1]);
            if(twoChessId[1] == 0)
            {//空位
                if(xDisplacement + yDisplacement == 1)
                {//正確走法
                    actionName = MoveChess;
                }
            }
            else
            {//空位以外
                // A capture is legal only if the target id appears in this piece's chessIdLevel
                // row and the target is adjacent, which rules out own pieces and face-down 8s.
                if(twoChessId[0] != 6 && twoChessId[0] != 14)
                {//非炮
                    for (int i = 0; i < RoomCDCJudgement.chessIdLevel[twoChessId[0]].length; i++)
                    {
                        if(twoChessId[1] == RoomCDCJudgement.chessIdLevel[twoChessId[0]][i]
                                && xDisplacement + yDisplacement == 1)
                        {//吃子規格・正確吃法
                            actionName = CaptureChess;
                            break;
                        }
                    }
                }
                else
                {//過子判斷
                    // Ids 6 and 14 may land only on an opponent piece, never on an 8, but the
                    // target may be any distance away along a row or column.
                    if((playerColor.equals("Black") && twoChessId[1] >= 1 && twoChessId[1] <= 7)
                            || (playerColor.equals("Red") && twoChessId[1] >= 9 && twoChessId[1] <= 15))
                    {//吃子資格・正確吃法
                        // Any non-zero square between the two ends counts as a screen, face-down
                        // 8s included. For example, a piece at column 0, row 0 with row 1 empty
                        // and row 2 holding 8 takes the piece at row 3. If the ends share neither
                        // a row nor a column, or are adjacent, the count stays 0 and the capture
                        // is illegal.
                        int midPieceCount = 0;
                        //中間子
                        if(x[0] == x[1])
                        {//直走
                            int startPosition = (y[0]<y[1])?y[0]:y[1];
                            int endPosition = (y[0]>y[1])?y[0]:y[1];
                            for(int i = startPosition + 1; i < endPosition; i++)
                            {
                                if(chessBoard[i][x[0]] != 0)
                                {//找到
                                    midPieceCount++;
                                }
                            }
                        }
                        else if(y[0] == y[1])
                        {//橫走
                            int startPosition = (x[0]<x[1])?x[0]:x[1];
                            int endPosition = (x[0]>x[1])?x[0]:x[1];
                            for(int i = startPosition + 1; i < endPosition; i++)
                            {
                                if(chessBoard[y[0]][i] != 0)
                                {//找到
                                    midPieceCount++;
                                }
                            }
                        }

                        if(midPieceCount == 1)
                        {//找到
                            actionName = CaptureChess;
                        }
                    }
                }
            }
        }

        return actionName;
    }

    //判斷翻暗子的結果
    String getActionName(int x, int y, int newChessId, int[][] chessBoard, String playerColor)
    {
        String actionName = IllegalAction;
        int[] twoChessId = {chessBoard[y][x], newChessId};
        //裁判判斷
        if(twoChessId[0] == 8)
        {//暗子
            actionName = OpenChess;
        }
        return actionName;
    }

    int getSetSecond(){ return setSecond; }

    int getPlySecondLimit(){ return plySecondLimit; }

    int getGroupPly(){ return groupPly; }

    int getMaxBoardRepetitionCount(){ return maxBoardRepetitionCount; }

    int getMaxNoEatFlipCount(){ return maxNoEatFlipCount; }

    //盤面判定無路可走
    private boolean isNoMove(int[] remainEvteNiaCount, int[][] chessBoard, String playerColor)
    {
        // If slot 8 is non-zero the loops never run and the method returns false.
        boolean noMove = (remainEvteNiaCount[8] == 0);
        String nextPlayerColor = (playerColor.equals("Red"))?"Black": "Red";
        // Index 0 holds the square being tested and index 1 holds the candidate destination, and
        // both are reused for every square.
        int[] x = {-1, -1}, y = {-1, -1};
        int[] chessIdBetween = {-1, -1};
        chessIdBetween[0] = (nextPlayerColor.equals("Red"))? 1 :9;
        chessIdBetween[1] = (nextPlayerColor.equals("Red"))? 7 : 15;
        String newActionName = "";

        for(int i = 0; noMove && i < chessBoard.length; i++)
        {
            y[0] = i;
            for(int j = 0; noMove && j < chessBoard[i].length; j++)
            {
                x[0] = j;
                if(noMove && (chessBoard[i][j] >= chessIdBetween[0] && chessBoard[i][j] <= chessIdBetween[1]))
                {
                    // Tries the four neighbours; the bounds of 8 rows and 4 columns are fixed
                    // here, not read from the board.
                    for(int k = 0; k < 4; k++)
                    {
                        if(k == 0 && i-1 >= 0)
                        {
                            x[1] = x[0]; y[1] = i-1;
                            newActionName = getActionName(x, y, chessBoard, nextPlayerColor);
                        }
                        else if(k == 1 && i+1 < 8)
                        {
                            x[1] = x[0]; y[1] = i+1;
                            newActionName = getActionName(x, y, chessBoard, nextPlayerColor);
                        }
                        else if(k == 2 && j-1 >= 0)
                        {
                            x[1] = j-1; y[1] = y[0];
                            newActionName = getActionName(x, y, chessBoard, nextPlayerColor);
                        }
                        else if(k == 3 && j+1 < 4)
                        {
                            x[1] = j+1; y[1] = y[0];
                            newActionName = getActionName(x, y, chessBoard, nextPlayerColor);
                        }
                        // When a direction is skipped at the edge, newActionName keeps its
                        // previous value, which can only be "" or IllegalAction because a legal
                        // result has already ended the loop.
                        if(!newActionName.equals("") && !newActionName.equals(IllegalAction))
                        {
                            noMove = false;
                            break;
                        }
                    }
                }
                // Jump captures: in each direction the first occupied square is the screen and the
                // second is the candidate target. For example, a piece on row 5 with rows 3 and 1
                // occupied scans upward and tests row 1.
                if(noMove && ((nextPlayerColor.equals("Red") && chessBoard[i][j] == 6) || (nextPlayerColor.equals("Black") && chessBoard[i][j] == 14)))
                {
                    for(int k = 0; k < 4; k++)
                    {
                        int passChessCount = 0;
                        if(k == 0)
                        {
                            x[1] = x[0];
                            for(int m = y[0]-1; m >= 0; m--)
                            {
                                if(chessBoard[m][x[0]] != 0)
                                {
                                    passChessCount++;
                                }
                                if(passChessCount == 2)
                                {
                                    y[1] = m;
                                    break;
                                }
                            }
                        }
                        else if(k == 1)
                        {
                            x[1] = x[0];
                            for(int m = y[0]+1; m < 8; m++)
                            {
                                if(chessBoard[m][x[0]] != 0)
                                {
                                    passChessCount++;
                                }
                                if(passChessCount == 2)
                                {
                                    y[1] = m;
                                    break;
                                }
                            }
                        }
                        else if(k == 2)
                        {
                            y[1] = y[0];
                            for(int m = x[0]-1; m >= 0; m--)
                            {
                                if(chessBoard[y[0]][m] != 0)
                                {
                                    passChessCount++;
                                }
                                if(passChessCount == 2)
                                {
                                    x[1] = m;
                                    break;
                                }
                            }
                        }
                        else if(k == 3)
                        {
                            y[1] = y[0];
                            for(int m = x[0]+1; m < 4; m++)
                            {
                                if(chessBoard[y[0]][m] != 0)
                                {
                                    passChessCount++;
                                }
                                if(passChessCount == 2)
                                {
                                    x[1] = m;
                                    break;
                                }
                            }
                        }
                        // getActionName is called only when a second occupied square exists, and
                        // it then checks the target's colour and recounts the screen.
                        if(passChessCount == 2)
                        {
                            newActionName = getActionName(x, y, chessBoard, nextPlayerColor);
                        }
                        if(!newActionName.equals("") && !newActionName.equals(IllegalAction))
                        {
                            noMove = false;
                            break;
                        }
                    }
                }
            }
        }
        return noMove;
    }

    //判斷重複着子結果
    private Object[] isPositionRepetionDraw(int stepCount, String[] stepArray,
                                            int noEatFlipCount, String playerColor,
                                            int positionRepetitionCount, int positionRepetitionInPly)
    {
        boolean positionRepetionDraw = false;
        int stepArrayIndex = 0;
        int recordPositionRepetitionCount = 0;
        int recordPositionRepetitionInPly = 0;
        // Looks back only an even number of entries, starting two entries before the newest.
        for(stepArrayIndex = stepCount-2; stepArrayIndex >= 0; stepArrayIndex-=2)
        {//先從前次盤面開始比對
            // Matches must lie inside the last noEatFlipCount entries. With noEatFlipCount 5 and
            // stepCount 12, the entries at index 10 and 8 are searched, and index 6 stops the
            // loop.
            if(stepCount-stepArrayIndex >= noEatFlipCount)
            {//不足以形成完整的連捉N次
                positionRepetionDraw = false;
                break;
            }
            if(stepArray[stepCount].equals(stepArray[stepArrayIndex]))
            {//連捉N次規則內發現重複盤面
                positionRepetionDraw = true;
                positionRepetitionInPly = stepCount-stepArrayIndex;
                // With a match found at period p, checks that each earlier block of p entries
                // repeats the newest block. For example, with maxBoardRepetitionCount 3, stepCount
                // 12 and p 4, entries 12..9 are compared with 8..5 and then with 4..1. If
                // maxBoardRepetitionCount is 1 or less, this loop is skipped and the first match
                // alone is reported as a draw with count 0.
                for(positionRepetitionCount = 1;
                    positionRepetitionCount < maxBoardRepetitionCount;
                    positionRepetitionCount++)
                {//檢查之前盤面比對是否有再次重複，非重複N次
                    for(int i = 0; i < positionRepetitionInPly; i++)
                    {
                        int lastRepetitionIndex = stepCount-i;
                        int compareRepetitionIndex = stepCount-positionRepetitionCount*positionRepetitionInPly-i;
                        if(stepCount-compareRepetitionIndex >= noEatFlipCount)
                        {//不足以形成完整的連捉N次
                            positionRepetionDraw = false;
                            break;
                        }
                        if(!stepArray[lastRepetitionIndex].equals(stepArray[compareRepetitionIndex]))
                        {
                            positionRepetionDraw = false;
                            break;
                        }
                    }
                    if(!positionRepetionDraw)
                    {
                        break;
                    }
                    else if(positionRepetitionCount + 1 > recordPositionRepetitionCount)
                    {//再發現存取更大連捉次數的資料
                        recordPositionRepetitionCount = positionRepetitionCount + 1;
                        recordPositionRepetitionInPly = positionRepetitionInPly;
                    }
                }
            }
            // A complete run ends the search; after a failed run the outer loop goes on to try a
            // longer period.
            if(positionRepetionDraw)
            {//最多N次連捉後即可退出
                break;
            }
        }
        positionRepetitionCount = recordPositionRepetitionCount;
        positionRepetitionInPly = recordPositionRepetitionInPly;
        return new Object[]{positionRepetionDraw, positionRepetitionCount, positionRepetitionInPly};
    }

    /**
     * True when the opponent of playerColor has no face-up pieces on the board and no face-down
     * pieces counted in remainEvteNiaCount.
     */
    private boolean isNoChess(int[] remainEvteNiaCount, int[][] chessBoard, String playerColor)
    {
        int chessCount = 0;
        String nextPlayerColor = (playerColor.equals("Red"))?"Black": "Red";
        int[] chessIdBetween = {-1, -1};
        chessIdBetween[0] = (nextPlayerColor.equals("Red"))? 1 :9;
        chessIdBetween[1] = (nextPlayerColor.equals("Red"))? 7 : 15;
        for(int i = 0; i < chessBoard.length; i++)
        {
            for(int j = 0; j < chessBoard[i].length; j++)
            {
                // Counts the opponent's face-up pieces on the board.
                if((chessBoard[i][j] >= chessIdBetween[0] && chessBoard[i][j] <= chessIdBetween[1]))
                {
                    chessCount++;
                }
            }
        }
        // remainEvteNiaCount is indexed by piece id, so adding slots 1–7 or 9–15 adds the
        // opponent's pieces that are still hidden.
        for(int i = 0; i < remainEvteNiaCount.length; i++)
        {
            if((i >= chessIdBetween[0] && i <= chessIdBetween[1]))
            {
                chessCount += remainEvteNiaCount[i];
            }
        }
        if(chessCount == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
