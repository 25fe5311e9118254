package vn.tordarix.vgame.models;

public class GetUserInfoResult {
    public int statusCode;
    public boolean success;
    public String message;
    public UserInfo data;
}
