/*
 * ApiResult whose payload is a RelatedData list with its MetaObject.
 */
package vn.tordarix.vgame.models;

public class RelatedResult extends ApiResult<RelatedData> {
}
