package vn.tordarix.vgame.models;

/**
 * The envelope of every API answer; statusCode is 401 when the route needs a signed-in user.
 */
public class ApiResult<T> {
    public int statusCode;
    public boolean success;
    public String message;
    public T data;
}
