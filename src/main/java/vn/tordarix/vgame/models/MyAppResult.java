package vn.tordarix.vgame.models;

public class MyAppResult {
    public int statusCode;
    public boolean success;
    public String message;
    public MyAppData data;
}
