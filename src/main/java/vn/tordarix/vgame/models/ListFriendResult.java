/*
 * API envelope whose data is a ListFriendData page.
 */
package vn.tordarix.vgame.models;

public class ListFriendResult extends ApiResult<ListFriendData> {
}
