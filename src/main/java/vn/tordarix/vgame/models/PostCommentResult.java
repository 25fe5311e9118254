package vn.tordarix.vgame.models;

public class PostCommentResult {
    public int statusCode;
    public boolean success;
    public String message;
    public CommentResult data;

    public static class CommentResult {
        public double rating;
        public int rating_count;
        public double currentRating;
    }
}
