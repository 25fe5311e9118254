/*
 * ApiResult whose payload is the nested CommentResult, three rating numbers decoded from the
 * answer.
 */
package vn.tordarix.vgame.models;

public class PostCommentResult extends ApiResult<PostCommentResult.CommentResult> {
    public static class CommentResult {
        public double rating;
        public int rating_count;
        public double currentRating;
    }
}
