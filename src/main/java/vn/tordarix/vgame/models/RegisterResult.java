/*
 * ApiResult whose payload, Data, carries an otp string and a message.
 */
package vn.tordarix.vgame.models;

public class RegisterResult extends ApiResult<RegisterResult.Data> {
    public static class Data {
        public String otp;
        public String message;
    }
}
