/*
 * Holds one seat's socket, name and kind, taken from a PlayerInfo, plus status flags that the room
 * sets and reads: waiting for data, responded, draw offered, bot, alive and socket closed.
 * closeSocket and getIsAlive share isAlive, which stays false once it is cleared.
 */
package com.WelneRio;

import com.PlayerInfoDLL.PlayerInfo;

import java.net.Socket;

public class Player
{
    private Socket playerSocket;
    private String playerName;
    private String playerKind;
    private String socketRemoteEndpoint;
    private boolean isWaitingReadData = false;
    private boolean isResponse = true;
    private boolean isDrawOffer = false;
    private boolean isBot = false;
    private boolean isAlive = true;
    private boolean isSocketClose = false;

    public Player(PlayerInfo playerInfo)
    {
        playerSocket = playerInfo.socket;
        playerName = playerInfo.name;
        playerKind = playerInfo.playerKind;
        // A null socket is accepted here and gives an empty endpoint string.
        socketRemoteEndpoint = (playerInfo.socket == null) ? "" : "" + playerInfo.socket.getRemoteSocketAddress();
    }

    PlayerInfo getPlayerInfo()
    {
        // Builds a fresh PlayerInfo from the stored socket, name and kind.
        return new PlayerInfo(playerSocket, playerName, playerKind);
    }

    public void setIsWaitingReadData(boolean isWaitingReadData)
    {
        this.isWaitingReadData = isWaitingReadData;
    }

    public void setIsResponse(boolean isResponse)
    {
        this.isResponse = isResponse;
    }

    void setIsDrawOffer(boolean isDrawOffer)
    {
        this.isDrawOffer = isDrawOffer;
    }

    void setIsAlive(int timeOutMilliSecond)
    {
        //不執行任何動作
    }

    void setIsBot(boolean isBot)
    {
        this.isBot = isBot;
    }

    /**
     * Only sets the two flags; the Socket object itself is not closed here, and repeat calls
     * change nothing.
     */
    public void closeSocket()
    {
        if (!isSocketClose)
        {
            isSocketClose = true;
            isAlive = false;
        }
    }

    public Socket getPlayerSocket()
    {
        return playerSocket;
    }

    public String getPlayerName()
    {
        return playerName;
    }

    public String getPlayerKind()
    {
        return playerKind;
    }

    String getSocketRemoteEndpoint()
    {
        return socketRemoteEndpoint;
    }

    boolean getIsWaitingReadData() { return isWaitingReadData; }

    public boolean getIsResponse()
    {
        return isResponse;
    }

    boolean getIsDrawOffer()
    {
        return isDrawOffer;
    }

    public boolean getIsAlive()
    {
        // Once false it stays false; otherwise it is true while the socket's input side has not
        // been shut down.
        isAlive = (!isAlive) ? false : !playerSocket.isInputShutdown() ;
        return isAlive;
    }

    boolean getIsBot()
    {
        return isBot;
    }

    boolean getIsSocketClose() { return isSocketClose; }

}
