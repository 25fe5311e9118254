/*
 * A user found by search; is_my_friend is an int, not a boolean.
 */
package vn.tordarix.vgame.models;

public class FindFriendInfo {
    public int id;
    public String full_name;
    public String username;
    public int is_my_friend;
}
