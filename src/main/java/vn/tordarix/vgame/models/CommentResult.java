/*
 * API envelope whose data holds a list of comments.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class CommentResult extends ApiResult<CommentResult.Data> {
    public static class Data {
        public ArrayList<CommentInfo> items;
    }
}
