/*
 * Action codes for game packets: short values 0x16 through 0x23 in sequence, plus three string
 * message names used for match ordering and results.
 */
package com.WelneRio;

final class RoomEWNPacketAction {
    static short InitialSetting = 0x16;
    static short InitialPosition = 0x17;
    static short InitialBoard = 0x18;
    static short GameStart = 0X19;
    static short Move = 0X1A;
    static short Open = 0X1B;
    static short GameResult = 0X1C;
    static short GetBoardEndingRecord = 0X1D;
    static short GameFinish = 0X1E;
    static short Resign = 0X1F;
    static short DrawOffer = 0x20;
    static short Abort = 0x21;
    static short Undo = 0x22;
    static short IllegalAction = 0x23;
    static String MatchOrder = "MatchOrder";
    static String MatchResult = "MatchResult";
    static String FillUpMatchResult = "FillUpMatchResult";
}
