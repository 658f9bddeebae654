/*
 * A board mode that loads a position already in progress from one comma-separated string. It keeps
 * the board name, the 32 cells, the remaining-piece counts, the first colour and the step and time
 * lists as strings for the room to read. The other setup overload only returns an error message.
 */
package com.EvteNia;

public class RoomCDCMidBoard extends RoomCDCMode
{
    RoomCDCMidBoard()
    {
        // Starts every field empty, because setInitialInformation builds the board and list fields
        // by appending to them.
        this.initialInformation = "";
        this.initialChessBoard = "";
        this.initialHideChessBoard = "";
        this.initialRemainEvteNiaCount = "";
        this.initialFirstColor = "";
        this.initialStepCount = "";
        this.initialStepList = "";
        this.initialTimeList = "";
        this.boardName = "";
        this.initialInformationOfBoard = "";
    }

    @Override
    String setInitialInformation(String boardInfo)
    {
        String setBoardResult = "Success";
        RoomCDC.DEBUG(boardInfo);
        this.boardName = boardInfo.split(",")[0];
        boardInfo = boardInfo.substring(boardInfo.indexOf(',') + 1);
        this.initialInformation = boardInfo;
        String[] initialInformationArray = this.initialInformation.split(",");
        for(int i = 0; i < 32; i++)
        {
            this.initialChessBoard += initialInformationArray[i] + ",";
            // A cell ending in '*' is stored as 8, the face-down id, in the hidden board, while
            // initialChessBoard keeps the cell as given.
            this.initialHideChessBoard += ((initialInformationArray[i].endsWith("*"))? "8": initialInformationArray[i]) + ",";
        }
        this.initialChessBoard = RoomCDC.TrimEnd(this.initialChessBoard, ',');
        this.initialHideChessBoard = RoomCDC.TrimEnd(this.initialHideChessBoard, ',');

        for(int i = 32; i < 46; i++)
        {
            this.initialRemainEvteNiaCount += initialInformationArray[i] + ",";
        }
        this.initialRemainEvteNiaCount = RoomCDC.TrimEnd(this.initialRemainEvteNiaCount, ',');

        this.initialFirstColor = initialInformationArray[46];
        this.initialStepCount = initialInformationArray[47];
        int moveLength = Integer.parseInt(this.initialStepCount);
        for(int i = 48; i < 48 + moveLength; i++)
        {
            this.initialStepList += initialInformationArray[i] + ",";
        }
        this.initialStepList = RoomCDC.TrimEnd(this.initialStepList, ',');
        int timeLength = Integer.parseInt(initialInformationArray[48 + moveLength]);
        for(int i = 48 + moveLength + 1; i < 48 + moveLength + 1 + timeLength; i++)
        {
            this.initialTimeList += initialInformationArray[i] + ",";
        }
        this.initialTimeList = RoomCDC.TrimEnd(this.initialTimeList, ',');
        // When both lists are non-empty there must be one more time than moves; for example, 3
        // moves need 4 times.
        if(moveLength != 0 && timeLength != 0 && moveLength + 1 != timeLength)
        {
            setBoardResult = "moveLength and timeLength does not match";
        }
        if(Integer.parseInt(this.initialStepCount) != 0
                && this.initialFirstColor.equals("2"))
        {
            setBoardResult = "StepCount and FirstColor does not match";
        }
        return setBoardResult;
    }

    @Override
    String setInitialInformation(String hostName, StringBuilder moreInfo)
    {
        // Appending an empty string leaves moreInfo unchanged.
        moreInfo.append("");
        return "Mode Error! Should use MidBoard";
    }

    @Override
    void setInitialInformationOfBoard(String initialInformationOfBoard) { this.initialInformationOfBoard = initialInformationOfBoard; }

    @Override
    String getInitialChessBoard() { return this.initialChessBoard; }

    @Override
    String getInitialRemainEvteNiaCount() { return this.initialRemainEvteNiaCount; }

    @Override
    String getInitialFirstColor() { return this.initialFirstColor; }

    @Override
    String getInitialStepCount() { return this.initialStepCount; }

    @Override
    String getInitialStepList() { return this.initialStepList; }

    @Override
    String getInitialTimeList() { return this.initialTimeList; }

    @Override
    String getInitialInformationOfBoard() { return this.initialInformationOfBoard; }

    @Override
    String getBoardName() { return this.boardName; }
}
