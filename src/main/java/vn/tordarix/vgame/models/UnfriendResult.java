package vn.tordarix.vgame.models;

public class UnfriendResult {
    public int statusCode;
    public boolean success;
    public String message;
    public MessageData data;
}
