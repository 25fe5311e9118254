package vn.tordarix.vgame.models;

public class LoginFormModel {
    public int statusCode;
    public boolean success;
    public String message;
    public Data data;

    public static class Data {
        public int id;
        public String username;
        public String full_name;
        public String email;
        public String phone_number;
        public String company;
        public String access_token;
    }
}
