/*
 * Parses a comma-separated starting position for a board and keeps its parts as strings for the
 * room to read back. setInitialInformation splits off the board name, then slices fixed positions
 * into a visible board, a masked board and remaining counts, and variable-length move and time
 * lists. It returns "Success" or a mismatch message, but the fields are filled either way. The
 * two-argument overload only reports that this mode expects the default-board input.
 */
package com.EvteNia;

public class RoomCDCDefaultBoard extends RoomCDCMode{
    /**
     * Every field starts empty because the parser builds them with +=.
     */
    RoomCDCDefaultBoard(){
        this.initialInformation = ""; //BoardName之後的內容: ChessState(32), RemainEvteNiaCount(14), FirstColor, StepCount, StepList, TimeList長度, TimeList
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
    String setInitialInformation(String initialInformation){
        String result = "Success";
        RoomCDC.DEBUG(initialInformation);
        this.boardName = initialInformation.split(",")[0];
        initialInformation = initialInformation.substring(initialInformation.indexOf(',') + 1);
        this.initialInformation = initialInformation;

        String[] iiArray = this.initialInformation.split(",");
        for(int i = 0; i <32; i++)
        {
            this.initialChessBoard += iiArray[i] + ",";
            // A cell ending in "*" is stored as "8" in the hidden board, so a value like "5*"
            // stays in the full board but becomes "8" in the hidden one.
            this.initialHideChessBoard += ((iiArray[i].endsWith("*")) ? "8" : iiArray[i]) + ",";
        }
        this.initialChessBoard = RoomCDC.TrimEnd(this.initialChessBoard, ',');
        this.initialHideChessBoard = RoomCDC.TrimEnd(this.initialHideChessBoard, ',');
        for(int i = 32;i<46; i++) {
            this.initialRemainEvteNiaCount += iiArray[i] + ",";
        }
        this.initialRemainEvteNiaCount = RoomCDC.TrimEnd(this.initialRemainEvteNiaCount, ',');
        this.initialFirstColor = iiArray[46];
        this.initialStepCount = iiArray[47];
        int moveLength = Integer.parseInt(this.initialStepCount);
        for(int i = 48; i < 48 + moveLength; i++){
            this.initialStepList += iiArray[i] + ",";
        }
        this.initialStepList = RoomCDC.TrimEnd(this.initialStepList, ',');
        // The time count sits right after the steps: with 2 steps, steps occupy fields 48–49, the
        // count is field 50, and times start at 51.
        int timeLength = Integer.parseInt(iiArray[48 + moveLength]);
        for(int i = 48 + moveLength + 1; i < (48 + moveLength + 1) + timeLength; i++){
            this.initialTimeList += iiArray[i] + ",";
        }
        this.initialTimeList = RoomCDC.TrimEnd(this.initialTimeList, ',');
        // Only checked when both lists are non-empty, and needs one more time than moves: 2 moves
        // need 3 times.
        if ((moveLength != 0) && (timeLength != 0) && (moveLength + 1 != timeLength)){
            result = "moveLength and timeLength does not match";
        }

        // A non-zero step count with first color "2" is rejected; this check runs last, so its
        // message replaces the one above when both fail.
        if((Integer.parseInt(this.initialStepCount) != 0) && (this.initialFirstColor.equals("2"))){
            result = "StepCount and FirstColor does not match";
        }

        return result;
    }

    @Override
    String setInitialInformation(String initialChessBoard, StringBuilder chessNotes){
        chessNotes.append("");
        return "Mode Error! Should use DefaultBoard";
    }

    @Override
    void setInitialInformationOfBoard(String initialInformationOfBoard){
        this.initialInformationOfBoard = initialInformationOfBoard;
    }

    @Override
    String getInitialChessBoard(){
        return this.initialChessBoard;
    }

    @Override
    String getInitialRemainEvteNiaCount(){
        return this.initialRemainEvteNiaCount;
    }

    @Override
    String getInitialFirstColor() {return this.initialFirstColor;}

    @Override
    String getInitialStepCount() {return this.initialStepCount;}

    @Override
    String getInitialStepList() {return this.initialStepList;}

    @Override
    String getInitialTimeList() {return this.initialTimeList;}

    @Override
    String getInitialInformationOfBoard(){
        return this.initialInformationOfBoard;
    }

    @Override
    String getBoardName(){
        return this.boardName;
    }
}
