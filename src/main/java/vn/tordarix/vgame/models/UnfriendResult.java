/*
 * ApiResult whose payload is a MessageData object.
 */
package vn.tordarix.vgame.models;

public class UnfriendResult extends ApiResult<MessageData> {
}
