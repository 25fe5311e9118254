package vn.tordarix.vgame.models;

public class RegisterResult {
    public int statusCode;
    public boolean success;
    public String message;
    public Data data;

    public static class Data {
        public String otp;
        public String message;
    }
}
