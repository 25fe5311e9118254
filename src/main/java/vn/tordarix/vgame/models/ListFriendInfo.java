/*
 * A friend row: its id, its names and the suggest_by and suggest_name texts.
 */
package vn.tordarix.vgame.models;

public class ListFriendInfo {
    public int friend_id;
    public String full_name;
    public String username;
    public String suggest_by;
    public String suggest_name;
}
