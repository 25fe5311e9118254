package vn.tordarix.vgame.models;

public class FeedbackAppResult {
    public int statusCode;
    public boolean success;
    public String message;
    public MessageData data;
}
