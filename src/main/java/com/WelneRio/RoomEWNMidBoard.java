/*
 * Sets up a game that starts from a given position. It parses one comma-separated description into
 * the inherited board size, piece count, color order, piece positions, move list and time list,
 * and reports when the move and time counts disagree.
 */
package com.WelneRio;

public class RoomEWNMidBoard extends RoomEWNMode {

    /**
     * Starts every string at "", so the += appends in setInitialInformation do not begin with
     * "null".
     */
    RoomEWNMidBoard() {
        initialInformation = "";
        initialChessBoard = "";
        initialColorOrder = "";
        initialStepCount = "";
        initialStepList = "";
        initialTimeList = "";
        initialInformationOfBoard = "";
    }
    
    /**
     * The first field is dropped, and the rest reads: BoardSize, PiecesNum, color order,
     * PiecesNum*Players positions, move count, moves, time count, times. Players is taken from the
     * length of the color order. The lists are appended to the current fields, so a second call
     * adds onto the first call's data.
     */
    String setInitialInformation(String boardInfo) {
        String setBoardResult = "Success";

        boardInfo = boardInfo.substring(boardInfo.indexOf(',')+1);
        
        RoomEWN.DEBUG(boardInfo);
        
        initialInformation = boardInfo;
        String []initialInformationArray = initialInformation.split(",");
        BoardSize = Integer.parseInt(initialInformationArray[0]);
        PiecesNum = Integer.parseInt(initialInformationArray[1]);
        initialColorOrder = initialInformationArray[2];
        Players = initialColorOrder.length();

        for (int i = 0; i < PiecesNum*Players; i++) {
             initialChessBoard +=  initialInformationArray[3 + i]+",";
        }
        initialChessBoard = RoomEWN.TrimEnd(initialChessBoard,',');

        initialStepCount = initialInformationArray[3 + PiecesNum*Players];
        int moveLength = Integer.parseInt(initialStepCount);
        for (int i = 0; i < moveLength; i++) {
             initialStepList += initialInformationArray[3 + PiecesNum*Players + 1 + i]+",";
        }
        initialStepList = RoomEWN.TrimEnd(initialStepList,',');
        
        int timeLength = Integer.parseInt(initialInformationArray[3 + PiecesNum*Players + 1 + moveLength]);
        for (int i = 0; i < timeLength; i++) {
            initialTimeList += initialInformationArray[3 + PiecesNum*Players + 2 + moveLength + i]+",";
        }
        initialTimeList = RoomEWN.TrimEnd(initialTimeList,',');
       
        // When both counts are nonzero there must be one more time than moves, e.g. 4 moves with 5
        // times; if either count is 0 no check is made.
        if (moveLength != 0 && timeLength != 0 && moveLength+1 != timeLength)
             setBoardResult = "moveLength and timeLength does not match";
        
        return setBoardResult;
    }

    void setInitialInformationOfBoard(String initialInformationOfBoard) {
        this.initialInformationOfBoard = initialInformationOfBoard;
    }
    
    void setInitialChessBoard(String initialChessfBoard) {
        this.initialChessBoard = initialChessfBoard;
    }
    
    void setInitialColorOrder(String initialColorOrder) {
        this.initialColorOrder = initialColorOrder;
    }
    
}
