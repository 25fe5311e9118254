/*
 * API envelope whose data carries one message text.
 */
package vn.tordarix.vgame.models;

public class FeedbackAppResult extends ApiResult<MessageData> {
}
