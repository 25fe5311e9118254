package vn.tordarix.vgame.models;

public class CheckAppVersionResult {
    public int statusCode;
    public boolean success;
    public String message;
    public Data data;

    public static class Data {
        public int id;
        public int version_code;
        public String download_url;
    }
}
