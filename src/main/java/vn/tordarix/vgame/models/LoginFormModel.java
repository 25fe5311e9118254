/*
 * API envelope whose data is the user's profile together with an access_token.
 */
package vn.tordarix.vgame.models;

public class LoginFormModel extends ApiResult<LoginFormModel.Data> {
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
