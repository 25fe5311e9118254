package vn.tordarix.vgame.models;

public class RelatedResult {
    public int statusCode;
    public boolean success;
    public String message;
    public RelatedData data;
}
