package com.Selretra;

/**
 * Mode that starts each game from a mid-game position, reached by replaying its steps.
 */
public class RoomOTHMidBoard extends RoomOTHMode
{
    /**
     * boardInfo is "name,stepCount,<steps>,timeCount,<times>", steps like "f5" or "--". The name is
     * dropped. Returns "Success" or the mismatch message.
     */
    @Override
    String setInitialInformation(String boardInfo)
    {
        String setBoardResult = "Success";

        boardInfo = boardInfo.substring(boardInfo.indexOf(',') + 1);
        RoomOTH.DEBUG(boardInfo);

        String[] initialInformationArray = boardInfo.split(",");
        int moveLength = Integer.parseInt(initialInformationArray[0]);
        for (int i = 0; i < moveLength; i++)
            initialStepList += initialInformationArray[1 + i] + ",";
        initialStepList = RoomOTH.TrimEnd(initialStepList, ',');

        int timeLength = Integer.parseInt(initialInformationArray[1 + moveLength]);
        for (int i = 0; i < timeLength; i++)
            initialTimeList += initialInformationArray[2 + moveLength + i] + ",";
        initialTimeList = RoomOTH.TrimEnd(initialTimeList, ',');

        // There must be one more time entry than steps, unless either count is 0.
        if (moveLength != 0 && timeLength != 0 && moveLength + 1 != timeLength)
            setBoardResult = "moveLength and timeLength does not match";

        return setBoardResult;
    }
}
