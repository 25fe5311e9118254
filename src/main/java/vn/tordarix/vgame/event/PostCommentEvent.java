/*
 * Pairs a success flag with a PostCommentResult.CommentResult. The constructor assigns both as
 * given, and they are read through public fields.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.PostCommentResult;

public class PostCommentEvent {
    public boolean isSuccess;
    public PostCommentResult.CommentResult result;
    public PostCommentEvent(boolean isSuccess, PostCommentResult.CommentResult result){
        this.isSuccess = isSuccess;
        this.result = result;
    }
}
