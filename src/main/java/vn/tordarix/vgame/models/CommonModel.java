package vn.tordarix.vgame.models;

public class CommonModel {
    public int statusCode;
    public boolean success;
    public String message;
    public Data data;

    public static class Data {
        public String download_url;
        public int favorite_count;
        public String password;
    }
}
