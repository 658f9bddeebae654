/*
 * Judges turns of a board game with up to four colors on a square board whose squares are numbered
 * 1 to BoardSize² row by row. It checks a proposed move against a die roll and reports when the
 * mover reaches its target corner or every opponent has run out of pieces. It also runs a
 * per-player clock, converts squares to and from letter-digit coordinates, and builds a simple
 * move for a color. The settings are parsed once in the constructor and never change. In
 * chessPosition each color owns a block of PiecesNum slots (B 1..P, R P+1..2P, Y 2P+1..3P, G
 * 3P+1..4P), and a 0 there means the piece is off the board; chessBoard holds the same piece ids,
 * indexed [row][column].
 */
package com.WelneRio;

import java.util.Random;

public class RoomEWNJudgement {
    
    /**
     * Result tags; judge results are built as "Tag,playerNumber", and getActionName returns
     * IllegalAction on its own.
     */
    final static String MoveChess       = "MoveChess";
    final static String IllegalAction   = "IllegalAction";
    final static String ChessTotheCorner= "ChessTotheCorner";
    final static String NoMove          = "NoMove";
    final static String NoChess         = "NoChess";
    final static String TimeOut         = "TimeOut";
    final static String SocketBroken    = "SocketBroken";
    final static String Resign          = "Resign";
    final static String DrawOffer       = "DrawOffer";
    final static String Abort           = "Abort";
    
    /**
     * Clock settings used by checkTimeOut: a move is over time once the used milliseconds exceed
     * (setSecond + plySecondLimit) * 1000, and groupPly sets how many plies pass before the
     * counter is reset to setSecond * 1000.
     */
    private final int setSecond;
    private final int plySecondLimit;
    private final int groupPly;
    private final int BoardSize;
    private final int PiecesNum;
    private final int Players;
    
    /**
     * Expects at least six comma-separated integers in this order: setSecond, plySecondLimit,
     * groupPly, BoardSize, PiecesNum, Players, e.g. "0,0,0,5,6,2". Missing fields throw
     * ArrayIndexOutOfBoundsException and non-numeric ones throw NumberFormatException.
     */
    RoomEWNJudgement(String gameData) {
        String []gameDataArray = gameData.split(",");
        setSecond = Integer.parseInt(gameDataArray[0]);
        plySecondLimit = Integer.parseInt(gameDataArray[1]);
        groupPly = Integer.parseInt(gameDataArray[2]);
        BoardSize = Integer.parseInt(gameDataArray[3]);
        PiecesNum = Integer.parseInt(gameDataArray[4]);
        Players = Integer.parseInt(gameDataArray[5]);
    };
    
    /**
     * Runs after a move and checks every opponent color (colorOrder with playerColor removed) for
     * having no pieces left. The incoming PlayerNoChess is overwritten with -1, and it becomes
     * dst_color's index in colorOrder if that color is now empty. Returns {Integer, String}, where
     * the string is empty while play continues.
     */
    Object[] moveChess(int[] chessPosition, String colorOrder, char dst_color, int whoseTurn, String playerColor,int PlayerNoChess) {
        int NoChessCount = 0;
        String tempJudgeResult = "";
        PlayerNoChess = -1;
        String Color = colorOrder.replace(playerColor,"");
        for (int i = 0;i < Color.length(); i++) {
            if (isNoChess(chessPosition, Color.charAt(i))) {
                NoChessCount++;
                if (Color.charAt(i) == dst_color) {
                    PlayerNoChess = colorOrder.indexOf(dst_color);
                }
            }
        }
        // If every opponent is empty the result is NoMove, and the corner check is skipped; e.g.
        // colorOrder "BR", mover "B", all R slots 0 and Players 2 gives a count of 1 == 1 and,
        // with whoseTurn 0, "NoMove,1".
        if (NoChessCount == Players-1) {
            tempJudgeResult = String.format("%s,%d",
                    RoomEWNJudgement.NoMove, whoseTurn+1);
        } else {
            if (isChessTotheCorner(chessPosition, playerColor)==true) {
                tempJudgeResult = String.format("%s,%d",
                        RoomEWNJudgement.ChessTotheCorner, whoseTurn+1);
            }
        }
        Object[] objects = {PlayerNoChess, tempJudgeResult};
        return objects;
    };
    
    /**
     * Returns {String, Long, Integer}, holding the result and the updated used time and ply count,
     * which the caller must store and pass back next turn. When all three settings are 0 the clock
     * is off and the inputs come back unchanged.
     */
    Object[] checkTimeOut(long usedMilliSecond, int groupPlyCount, int whoseTurn) {
        String tempJudgeResult = "";
        Object[] objects = {tempJudgeResult,usedMilliSecond,groupPlyCount};
        if (setSecond==0 && plySecondLimit==0 && groupPly==0) {
            return objects;
        }

        // Example: setSecond 10 and plySecondLimit 5 give a limit of 15000; used 15001 leaves
        // diffTime 1, which is a timeout. The player reported is (whoseTurn+1)%Players+1, so
        // whoseTurn 0 with two players names player 2.
        long diffTime = usedMilliSecond - (setSecond + plySecondLimit)*1000;
        if (diffTime>0) {
           tempJudgeResult = String.format("%s,%d",
                   RoomEWNJudgement.TimeOut, (whoseTurn+1)%Players+1);
           usedMilliSecond = setSecond*1000;
           groupPlyCount = 0;
        } else {
            // Within the limit, each ply is counted, and once groupPly plies have passed the used
            // time is reset to the base and counting restarts.
            if (diffTime<=0 && groupPly>0) {
                groupPlyCount++;
                if (groupPlyCount>=groupPly) {
                   usedMilliSecond = setSecond*1000;
                   groupPlyCount = 0;
                }
            }
        }
        objects[0] = tempJudgeResult;
        objects[1] = usedMilliSecond;
        objects[2] = groupPlyCount;
        return objects;
    }
    
    /**
     * Returns "" for a legal move and IllegalAction otherwise; any playerColor other than R, B, Y
     * or G is not checked and gets "". pos1 and pos2 are the from and to squares, and randNum is
     * the die, which must be in 1..PiecesNum.
     */
    String getActionName(int pos1, int pos2, int randNum, int[][] chessBoard, int[] chessPosition, String playerColor) {
        String actionName = RoomEWNJudgement.IllegalAction;
        if (randNum<1 || randNum>PiecesNum) {return actionName;}
        if (pos1<1 || pos1>BoardSize*BoardSize || pos2<1 || pos2 >BoardSize*BoardSize) { return actionName;}
        // Columns come from (pos-1)%BoardSize and rows from (pos-1)/BoardSize; with BoardSize 5,
        // square 7 is column 1, row 1.
        int[] x = {(pos1-1)%BoardSize, (pos2-1)%BoardSize};
        int[] y = {(pos1-1)/BoardSize, (pos2-1)/BoardSize};
        // pos1id is the piece's number within its color, 1..PiecesNum; e.g. R id 8 with PiecesNum
        // 6 gives 2.
        int pos1id = (chessBoard[y[0]][x[0]]-1)%PiecesNum + 1;
        if (playerColor.equals("R")) {
        	// Rejects a from-square that does not hold an R id (PiecesNum+1..2*PiecesNum), which
        	// also covers an empty square.
        	if ( pos1id == -1 || PiecesNum >= chessBoard[y[0]][x[0]] || chessBoard[y[0]][x[0]] > PiecesNum*2 ) { return actionName;}
        	
        	int rnum = -1;
            int lnum = -1;
        	// rnum and lnum are the nearest piece numbers, at or above and at or below the die,
        	// that are still on the board; if the rolled piece is present both equal randNum. They
        	// stay -1 when that side has no piece left.
        	for (int i = randNum ; i <= PiecesNum; i++) {
                if ( chessPosition[i+PiecesNum] != 0 ) {
                  rnum = i;
                  break;
                }
            }
            for (int i = randNum ; i >= 1; i--) {
                if ( chessPosition[i+PiecesNum] != 0 ) {
                  lnum = i;
                  break;
                }
            }
            if (pos1id == rnum || pos1id == lnum) {
                // R steps right, down, or diagonally down-right; with BoardSize 5, from square 7
                // only 8, 12 and 13 pass.
                if ((y[0]==y[1] && x[0]+1 == x[1]) || (y[0]+1==y[1] && x[0]  == x[1]) || (y[0]+1==y[1] && x[0]+1== x[1])) {return "";}
                else return actionName;
            } else return actionName;
        }
        else if (playerColor.equals("B")) {
        	// B holds ids 1..PiecesNum; an empty square (0) fails the lower bound.
        	if ( pos1id == -1 || chessBoard[y[0]][x[0]] > PiecesNum || chessBoard[y[0]][x[0]] <= 0 ) { return actionName;}
            int rnum = -1;
            int lnum = -1;
        	for (int i = randNum ; i <= PiecesNum; i++) {
                if ( chessPosition[i] != 0 ) {
                  rnum = i;
                  break;
                }
            }
            for (int i = randNum ; i >= 1; i--) {
                if ( chessPosition[i] != 0 ) {
                  lnum = i;
                  break;
                }
            }
            if (pos1id == randNum || pos1id == rnum || pos1id == lnum) {
            	// B steps left, up, or diagonally up-left.
            	if ((y[0]==y[1] && x[0]-1 == x[1]) || (y[0]-1==y[1] && x[0]  == x[1]) || (y[0]-1==y[1] && x[0]-1== x[1])) {return "";}
                else return actionName;
            } else return actionName;
        }
        else if (playerColor.equals("Y")) {
        	// Y holds ids 2*PiecesNum+1..3*PiecesNum.
        	if ( pos1id == -1 || PiecesNum*2 >= chessBoard[y[0]][x[0]] || chessBoard[y[0]][x[0]] > PiecesNum*3 ) { return actionName;}
        	int rnum = -1;
            int lnum = -1;
        	for (int i = randNum ; i <= PiecesNum; i++) {
                if ( chessPosition[i+PiecesNum*2] != 0 ) {
                  rnum = i;
                  break;
                }
            }
            for (int i = randNum ; i >= 1; i--) {
                if ( chessPosition[i+PiecesNum*2] != 0 ) {
                  lnum = i;
                  break;
                }
            }
            if (pos1id == randNum || pos1id == rnum || pos1id == lnum) {
            	// Y steps left, down, or diagonally down-left.
            	if ((y[0]==y[1] && x[0]-1 == x[1]) || (y[0]+1==y[1] && x[0]  == x[1]) || (y[0]+1==y[1] && x[0]-1== x[1])) {return "";}
                else return actionName;
            } else return actionName;
        }
        else if (playerColor.equals("G")) {
        	// G holds ids 3*PiecesNum+1..4*PiecesNum.
        	if ( pos1id == -1 || PiecesNum*3 >= chessBoard[y[0]][x[0]] || chessBoard[y[0]][x[0]] > PiecesNum*4 ) { return actionName;}
        	int rnum = -1;
            int lnum = -1;
        	for (int i = randNum ; i <= PiecesNum; i++) {
                if ( chessPosition[i+PiecesNum*3] != 0 ) {
                  rnum = i;
                  break;
                }
            }
            for (int i = randNum ; i >= 1; i--) {
                if ( chessPosition[i+PiecesNum*3] != 0 ) {
                  lnum = i;
                  break;
                }
            }
            if (pos1id == randNum || pos1id == rnum || pos1id == lnum) {
            	// G steps right, up, or diagonally up-right.
            	if ((y[0]==y[1] && x[0]+1 == x[1]) || (y[0]-1==y[1] && x[0]  == x[1]) || (y[0]-1==y[1] && x[0]+1== x[1])) {return "";}
                else return actionName;
            } else return actionName;
        }
        else return "";
    }
    
    int getSetSecond() {
        return this.setSecond;
    }
    
    int getPlySecondLimit() {
        return this.plySecondLimit;
    }
    
    int getGroupPly() {
        return this.groupPly;
    }
    
    /**
     * True when every slot in the color's block is 0. A char other than R, B, Y or G matches no
     * case and also gives true.
     */
    private boolean isNoChess(int[] chessPosition, char Color) {
        boolean isNoChess = true;
        switch (Color) {
        case 'R':
            for (int j = PiecesNum+1; j <= 2*PiecesNum; j++) {
                if ( chessPosition[j] != 0 ) {
                   isNoChess = false;
                   break;
                }
            }
            break;
        case 'B':
            for (int j = 1; j <= PiecesNum; j++) {
                if ( chessPosition[j] != 0 ) {
                   isNoChess = false;
                   break;
                }
            }
            break;
        case 'Y':
            for (int j = 2*PiecesNum+1; j <= 3*PiecesNum; j++) {
                if ( chessPosition[j] != 0) {
                   isNoChess = false;
                   break;
                }
            }
            break;
        case 'G':
            for (int j = 3*PiecesNum+1; j <= 4*PiecesNum; j++) {
                if ( chessPosition[j] != 0 ) {
                   isNoChess = false;
                   break;
                }
            }
            break;
        }
        return isNoChess;
    }
    
    /**
     * Target corners: B square 1 (top-left), R BoardSize² (bottom-right), Y
     * BoardSize*(BoardSize-1)+1 (bottom-left), G BoardSize (top-right); with BoardSize 5 these are
     * 1, 25, 21 and 5. The result is true if any one piece of the color sits on its corner.
     */
    private boolean isChessTotheCorner(int[] chessPosition, String playerColor) {
   	 boolean ischesstothecorner = false;
        switch (playerColor) {
        case "B":
            for (int i = 1; i <= PiecesNum; i++) {
                RoomEWN.DEBUG(String.valueOf(chessPosition[i]));
                if (chessPosition[i] == 1) {
               	ischesstothecorner = true;
               	break;
                }
            }
            break;
        case "R":
            for (int i = PiecesNum+1; i <= 2*PiecesNum; i++) {
                if (chessPosition[i] == BoardSize*BoardSize) {
               	 ischesstothecorner = true;
               	 break;
                }
            }
            break;
        case "Y":
            for (int i = 2*PiecesNum+1; i <= 3*PiecesNum; i++) {
                if (chessPosition[i] == BoardSize*(BoardSize-1)+1) {
               	 ischesstothecorner = true;
               	 break;
                }
            }
            break;
        case "G":
       	 for (int i = 3*PiecesNum+1; i <= 4*PiecesNum; i++)
                if (chessPosition[i] == BoardSize) {
               	 ischesstothecorner = true;
               	 break;
                }
            break;
        }
        return ischesstothecorner;
   }
    
    /**
     * Column letters start at A and skip I (column index 8 becomes J), and rows are 1-based; with
     * BoardSize 5, square 13 becomes "C3", and 0 maps to "0".
     */
    String NumPosToEnPos(int pos) {
        if (pos == 0) return "0";
        String PosStr = "";
        int PosX, PosY;
        PosX = (pos-1)%BoardSize;
        PosY = (pos-1)/BoardSize + 1;
        PosStr = String.format("%c%d",(PosX >= 8)? (char)('A'+PosX+1): (char)('A'+PosX),PosY);
        RoomEWN.DEBUG(String.format("%d to %s",pos,PosStr));
        return PosStr;
    }

    int EnPosToNumPos(String pos) {
        if (pos.equals("0")) return 0;
        int PosNum = 0;
        int PosX, PosY;
        PosX = (pos.charAt(0)>='I')? pos.charAt(0)-'A'-1:pos.charAt(0)-'A';
        PosY = Integer.parseInt(pos.substring(1));
        PosNum = (PosY-1)*BoardSize + PosX +1;
        RoomEWN.DEBUG(String.format("%s to %d",pos,PosNum));
        return PosNum;
    }
    
    /**
     * Builds a move "from to die" for color. A num of 0 rolls a random die in 1..PiecesNum. If
     * that piece is gone or already on its corner, another is chosen: the upward scan runs first,
     * then the downward scan starts from where it stopped. So the nearest usable piece below the
     * die wins, and failing that, the nearest one above.
     */
    String move_generate(String color, int[][]chessBoard, int[] chessPosition,int num) {
        RoomEWN.DEBUG("genmove color = "+color);
        String move = "";
        int pos;
        int randNum = (num==0)? new Random().nextInt(PiecesNum)+1:num;
        num = randNum;
        int x,y;
        switch (color) {
        case "B":
        	pos = chessPosition[num];
            if (chessPosition[num]==0 || chessPosition[num] == 1) {
              for (int i = num+1 ; i <= PiecesNum; i++) {
                  if ( chessPosition[i] != 0 && chessPosition[i] != 1) {
                    num = i;
                    pos = chessPosition[num];
                    break;
                  }
              }
              for (int i = num-1 ; i >= 1; i--) {
                  if ( chessPosition[i] != 0 && chessPosition[i] != 1) {
                    num = i;
                    pos = chessPosition[num];
                    break;
                  }
              }
            }
        	// B heads for square 1: diagonally up-left unless on the top row (then left) or the
        	// left column (then up). With BoardSize 5, square 13 gives "C3 B2 n".
        	x = (pos-1)%BoardSize; y = (pos-1)/BoardSize;
            if (x!=0) {
          	    if (y!=0) move = String.format("%s %s %d",
          			     NumPosToEnPos(chessPosition[num]),
    				     NumPosToEnPos(pos-(BoardSize+1))
    				     ,randNum);
                else      move = String.format("%s %s %d",
                        NumPosToEnPos(chessPosition[num]),
    			    	NumPosToEnPos(pos-1),randNum);
    		} else        move = String.format("%s %s %d",
    		                NumPosToEnPos(chessPosition[num]),
    				   	    NumPosToEnPos(pos-BoardSize),randNum);
            break;
        case "R":
            num = num+PiecesNum;pos = chessPosition[num];
            if (chessPosition[num]==0 || chessPosition[num] == BoardSize*BoardSize) {
              for (int i = num+1 ; i <= 2*PiecesNum; i++) {
                  if ( chessPosition[i] != 0 && chessPosition[i] != BoardSize*BoardSize) {
                    num = i;
                    pos = chessPosition[num];
                    break;
                  }
              }
              for (int i = num-1 ; i >= 1+PiecesNum; i--) {
                  if ( chessPosition[i] != 0 && chessPosition[i] != BoardSize*BoardSize) {
                    num = i;
                    pos = chessPosition[num];
                    break;
                  }
              }
            }
        	// R heads for the last square: diagonally down-right, but right on the bottom row and
        	// down in the right column.
        	x = (pos-1)%BoardSize; y = (pos-1)/BoardSize;
            if (x!=BoardSize-1) {
         	    if (y!=BoardSize-1) move = String.format("%s %s %d",
         			     NumPosToEnPos(chessPosition[num]),
    				     NumPosToEnPos(pos+(BoardSize+1)),randNum);
                else      move = String.format("%s %s %d",
                        NumPosToEnPos(chessPosition[num]),
    				    NumPosToEnPos(pos+1),randNum);
    		} else        move = String.format("%s %s %d",
    				        NumPosToEnPos(chessPosition[num]),
    				        NumPosToEnPos(pos+BoardSize),randNum);
            break;
        case "G":
        	num = num+3*PiecesNum;pos = chessPosition[num];
            if (chessPosition[num]==0 || chessPosition[num] == BoardSize) {
              for (int i = num+1 ; i <= 4*PiecesNum; i++) {
                  if ( chessPosition[i] != 0 && chessPosition[i] != BoardSize) {
                    num = i;
                    pos = chessPosition[num];
                    break;
                  }
              }
              for (int i = num-1 ; i >= 1+3*PiecesNum; i--) {
                  if ( chessPosition[i] != 0 && chessPosition[i] != BoardSize) {
                    num = i;
                    pos = chessPosition[num];
                    break;
                  }
              }
            }
        	// G heads for the top-right corner: up-right (pos-(BoardSize-1)), but up in the right
        	// column and right on the top row.
        	x = (pos-1)%BoardSize; y = (pos-1)/BoardSize;
    		if (y!=0) {
          	    if (x!=BoardSize-1) move = String.format("%s %s %d",
          			     NumPosToEnPos(chessPosition[num]),
    				     NumPosToEnPos(pos-(BoardSize-1)),randNum);
                else      move = String.format("%s %s %d",
                        NumPosToEnPos(chessPosition[num]),
    				    NumPosToEnPos(pos-BoardSize),randNum);
    			} else        move = String.format("%s %s %d",
    							NumPosToEnPos(chessPosition[num]),
    			                NumPosToEnPos(pos+1),randNum);
            break;
        case "Y":
        	num = num+2*PiecesNum;pos = chessPosition[num];
            if (chessPosition[num]==0 || chessPosition[num] == BoardSize*(BoardSize-1)+1) {
              for (int i = num+1 ; i <= 3*PiecesNum; i++) {
                  if ( chessPosition[i] != 0 && chessPosition[i] != BoardSize*(BoardSize-1)+1) {
                    num = i;
                    pos = chessPosition[num];
                    break;
                  }
              }
              for (int i = num-1 ; i >= 1+2*PiecesNum; i--) {
                  if ( chessPosition[i] != 0 && chessPosition[i] != BoardSize*(BoardSize-1)+1) {
                    num = i;
                    pos = chessPosition[num];
                    break;
                  }
              }
            }
        	// Y heads for the bottom-left corner: down-left (pos+(BoardSize-1)), but down in the
        	// left column and left on the bottom row.
        	x = (pos-1)%BoardSize; y = (pos-1)/BoardSize;
    		if (y!=BoardSize-1) {
         	    if (x!=0) move = String.format("%s %s %d",
         			     NumPosToEnPos(chessPosition[num]),
    				     NumPosToEnPos(pos+(BoardSize-1)),randNum);
                else      move = String.format("%s %s %d",
                        NumPosToEnPos(chessPosition[num]),
    				    NumPosToEnPos(pos+BoardSize),randNum);
    			} else        move = String.format("%s %s %d",
    							NumPosToEnPos(chessPosition[num]),
    			                NumPosToEnPos(pos-1),randNum);
            break;
        }
        return move;
    }
    
    /**
     * Maps the id on square dst to its color by block; with PiecesNum 6, id 14 (>12) is 'Y', and
     * an empty square gives '0'.
     */
    public char dst_color(int dst, int[][] chessBoard) {
        char dst_color = '0';
        int x = (dst-1)%BoardSize; int y = (dst-1)/BoardSize;
        if (chessBoard[y][x] > PiecesNum*3) dst_color = 'G';
        else if (chessBoard[y][x] > PiecesNum*2) dst_color = 'Y';
        else if (chessBoard[y][x] > PiecesNum) dst_color = 'R';
        else if (chessBoard[y][x] > 0) dst_color = 'B';
        return dst_color;
    }
}
