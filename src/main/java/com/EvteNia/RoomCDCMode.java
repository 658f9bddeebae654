/*
 * Abstract base for how a room sets up its starting board, storing each setup part as a string
 * field that subclasses fill and return through the getters.
 */
package com.EvteNia;

public abstract class RoomCDCMode
{
    protected Object SyncRoot = new Object();
    protected String initialInformation;
    protected String initialChessBoard;
    protected String initialHideChessBoard;
    protected String initialRemainEvteNiaCount;
    protected String initialFirstColor;
    protected String initialStepCount;
    protected String initialStepList;
    protected String initialTimeList;
    protected String boardName;
    protected String initialInformationOfBoard;
    abstract String setInitialInformation(String boardInfo);
    abstract String setInitialInformation(String hostName, StringBuilder moreInfo);
    abstract void setInitialInformationOfBoard(String initialInformationOfBoard);
    abstract String getInitialChessBoard();
    /**
     * Concrete so every mode shares it; subclasses only need to fill initialHideChessBoard.
     */
    String getInitialHideChessBoard() { return this.initialHideChessBoard; }
    abstract String getInitialRemainEvteNiaCount();
    abstract String getInitialFirstColor();
    abstract String getInitialStepCount();
    abstract String getInitialStepList();
    abstract String getInitialTimeList();
    abstract String getInitialInformationOfBoard();
    abstract String getBoardName();
}
