/*
 * Base class for game setup modes: it holds the starting board as size, piece count, players and
 * raw comma-joined strings. Subclasses fill these in through the abstract setters, and callers
 * read them back through the getters. SyncRoot is a dedicated Object that can serve as a monitor.
 */
package com.WelneRio;

abstract class RoomEWNMode {
    protected Object SyncRoot = new Object();
    protected String initialInformation;
    protected int BoardSize;    
    protected int PiecesNum;    
    protected int Players;
    protected String initialChessBoard;
    protected String initialColorOrder;
    protected String initialStepCount;
    protected String initialStepList;
    protected String initialTimeList;
    protected String initialInformationOfBoard;

    int getBoardSize() {
        return BoardSize;
    }

    int getPiecesNum() {
        return PiecesNum;
    }
    
    int getPlayers() {
        return Players;
    }

    String getInitialChessBoard() {
        return initialChessBoard;
    }

    String getInitialColorOrder() {
        return initialColorOrder;
    }

    String getInitialStepCount() {
        return initialStepCount;
    }
    
    String getInitialStepList() {
        return initialStepList;
    }
    
    String getInitialTimeList() {
        return initialTimeList;
    }

    String getInitialInformationOfBoard() {
        return initialInformationOfBoard;
    }
    
    /**
     * Parses a full board description and returns a status text, "Success" in the shown subclass.
     */
    abstract String setInitialInformation(String boardInfo);
    
    abstract void setInitialInformationOfBoard(String initialInformationOfBoard);
    
    abstract void setInitialChessBoard(String initialChessfBoard);
    
    abstract void setInitialColorOrder(String initialColorOrder);
    
}
