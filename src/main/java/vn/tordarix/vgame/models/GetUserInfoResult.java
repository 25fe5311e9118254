/*
 * API envelope whose data is one UserInfo.
 */
package vn.tordarix.vgame.models;

public class GetUserInfoResult extends ApiResult<UserInfo> {
}
