/*
 * ApiResult whose payload is a list of CommentInfo entries.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class MyFeedbackResult extends ApiResult<ArrayList<CommentInfo>> {
}
