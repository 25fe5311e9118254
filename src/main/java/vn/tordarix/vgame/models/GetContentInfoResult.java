package vn.tordarix.vgame.models;

public class GetContentInfoResult {
    public int statusCode;
    public boolean success;
    public String message;
    public ContentDetail data;
}
