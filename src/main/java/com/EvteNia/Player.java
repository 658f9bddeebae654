/*
 * Holds one connected participant's identity and connection status: the constructor copies socket,
 * name and kind from a PlayerInfo, and the flags record pending reads, heartbeat replies, draw
 * offers and liveness. Callers set the flags through setters and read them through getters.
 * closeSocket and getIsAlive share the isAlive flag, so once either sets it false the player stays
 * reported as dead.
 */
package com.EvteNia;

import com.PlayerInfoDLL.PlayerInfo;

import java.net.Socket;

public class Player {
    private final Socket playerSocket;
    private final String playerName;
    private final String playerKind;
    private final String socketRemoteEndpoint;
    private boolean isWaitingReadData = false; //是否正在讀取資料 避免重複讀取吃到不完整的資料
    private boolean isResponse = true; //for 心跳紀錄
    private boolean isDrawOffer = false; //記錄有無求和
    private boolean isAlive = true; //最後一次心跳(現在要檢測時) 是否可連線
    private boolean isSocketClose = false; //Socket 是否已經關閉

    Player(PlayerInfo playerInfo) {
        this.playerSocket = playerInfo.socket;
        this.playerName = playerInfo.name;
        this.playerKind = playerInfo.playerKind;
        // A null socket gives an empty endpoint string; otherwise the remote address is stored as
        // text once, so later calls don't touch the socket.
        this.socketRemoteEndpoint = (playerInfo.socket == null) ? "" : String.format("%s", playerInfo.socket.getRemoteSocketAddress());
    }

    void setIsWaitingReadData(boolean IsWaitingReadData) {
        this.isWaitingReadData = IsWaitingReadData;
    }

    void setIsResponse(boolean IsResponse) {
        this.isResponse = IsResponse;
    }

    void setIsDrawOffer(boolean IsDrawOffer) {
        this.isDrawOffer = IsDrawOffer;
    }

    void setIsAlive(final int TimeOutMilliSecond) {
    }

    /**
     * The guard makes repeated calls change nothing; the first call also forces isAlive false, so
     * getIsAlive returns false from then on.
     */
    void closeSocket(){
        if(!this.isSocketClose) {
            this.isSocketClose = true;
            this.isAlive = false;
        }
    }

    Socket getPlayerSocket() {
        return this.playerSocket;
    }

    String getPlayerName() {
        return this.playerName;
    }

    String getPlayerKind() {
        return this.playerKind;
    }

    String getSocketRemoteEndpoint() {
        return this.socketRemoteEndpoint;
    }

    boolean getIsWaitingReadData() {
        return this.isWaitingReadData;
    }

    boolean getIsResponse() {
        return this.isResponse;
    }

    boolean getIsDrawOffer() {
        return this.isDrawOffer;
    }

    boolean getIsAlive() {
        //已判定斷線則維持false，否則檢查socket是否仍可接收資料
        return isAlive = (!this.isAlive) ? false : !(this.playerSocket.isInputShutdown());
    }

    boolean getIsSocketClose(){
        return this.isSocketClose;
    }
}
