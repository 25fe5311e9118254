package vn.tordarix.vgame.models;

public class TransactionResult {
    public int statusCode;
    public boolean success;
    public String message;
    public TransactionData data;
}
