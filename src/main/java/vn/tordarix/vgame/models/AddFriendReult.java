/*
 * API envelope whose data carries a single message text.
 */
package vn.tordarix.vgame.models;

public class AddFriendReult extends ApiResult<MessageData> {
}
