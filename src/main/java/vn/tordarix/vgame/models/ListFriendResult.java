package vn.tordarix.vgame.models;

public class ListFriendResult {
    public int statusCode;
    public boolean success;
    public String message;
    public ListFriendData data;
}
