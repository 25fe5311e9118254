/*
 * One comment; rating arrives as text and updated_at as a number.
 */
package vn.tordarix.vgame.models;

public class CommentInfo {
    public String id;
    public String user_id;
    public String username;
    public String title;
    public String content;
    public String rating;
    public long updated_at;
}
