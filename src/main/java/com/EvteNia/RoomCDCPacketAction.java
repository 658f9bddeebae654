/*
 * Numeric action codes and string names that label room packets, kept as static fields so other
 * classes can refer to them.
 */
package com.EvteNia;

public class RoomCDCPacketAction
{
    static short InitialBoard = 22;
    static short GameStart = 23;
    static short Move = 24;
    static short Open = 25;
    static short GameResult = 26;
    static short GetBoardEndingRecord = 27;
    static short GameFinish = 28;
    static short Resign = 29;
    static short DrawOffer = 30;
    static short Abort = 31;
    static short Undo = 32;
    static String MatchOrder = "MatchOrder";
    static String MatchResult = "MatchResult";
    static String FillUpMatchResult = "FillUpMatchResult";
}
