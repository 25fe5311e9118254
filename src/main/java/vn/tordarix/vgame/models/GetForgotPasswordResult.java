/*
 * The status fields of ApiResult alone, with no data and without extending it.
 */
package vn.tordarix.vgame.models;

public class GetForgotPasswordResult {
    public int statusCode;
    public boolean success;
    public String message;
}
