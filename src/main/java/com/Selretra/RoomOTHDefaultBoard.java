package com.Selretra;

/**
 * Mode that starts every game from the standard opening, with no initial steps or times.
 */
public class RoomOTHDefaultBoard extends RoomOTHMode
{
    /**
     * Takes the board information as it is.
     */
    @Override
    String setInitialInformation(String boardInfo)
    {
        return "Success";
    }
}
