/*
 * Configures a room mode whose start position is empty. The constructor keeps the board size,
 * piece count and colour order, and blanks every other initial string inherited from RoomEWNMode.
 * The overrides below let callers store board information, a board layout or a colour order later.
 */
package com.WelneRio;

public class RoomEWNDefaultBoard extends RoomEWNMode
{
    /**
     * Players is accepted but not stored.
     */
    RoomEWNDefaultBoard(int BoardSize, int PiecesNum, int Players, String ColorOrder)
    {
        this.initialInformation = "";
        this.BoardSize = BoardSize;
        this.PiecesNum = PiecesNum;

        this.initialChessBoard = "";

        this.initialColorOrder = ColorOrder;

        this.initialStepCount = "";
        this.initialStepList = "";
        this.initialTimeList = "";

        this.initialInformationOfBoard = "";
    }

    //---------------------------------------------------------------------------
    // Function : setInitialInformation
    // Description : Accepts the board information without changing anything
    // return : always "Success"
    //---------------------------------------------------------------------------
    @Override
    String setInitialInformation(String boardInfo)
    {
        return "Success";
    }

    @Override
    void setInitialInformationOfBoard(String initialInformationOfBoard)
    {
        this.initialInformationOfBoard = initialInformationOfBoard;
    }

    @Override
    void setInitialChessBoard(String initialChessfBoard)
    {
        this.initialChessBoard = initialChessfBoard;
    }

    @Override
    void setInitialColorOrder(String initialColorOrder)
    {
        this.initialColorOrder = initialColorOrder;
    }


}
