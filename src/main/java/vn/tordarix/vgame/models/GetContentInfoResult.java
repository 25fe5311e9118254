/*
 * API envelope whose data is the full ContentDetail.
 */
package vn.tordarix.vgame.models;

public class GetContentInfoResult extends ApiResult<ContentDetail> {
}
