package com.Selretra;

/**
 * Base class for the room's start modes: the initial steps and times as comma-joined strings, and
 * the initial-board message sent to the players.
 */
abstract class RoomOTHMode
{
    protected String initialStepList = "";
    protected String initialTimeList = "";
    protected String initialInformationOfBoard = "";

    String getInitialStepList()
    {
        return initialStepList;
    }

    String getInitialTimeList()
    {
        return initialTimeList;
    }

    String getInitialInformationOfBoard()
    {
        return initialInformationOfBoard;
    }

    /**
     * Returns "Success" or what is wrong with boardInfo.
     */
    abstract String setInitialInformation(String boardInfo);

    void setInitialInformationOfBoard(String initialInformationOfBoard)
    {
        this.initialInformationOfBoard = initialInformationOfBoard;
    }
}
