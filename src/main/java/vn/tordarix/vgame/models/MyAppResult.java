/*
 * ApiResult whose payload is a MyAppData list with its MetaObject.
 */
package vn.tordarix.vgame.models;

public class MyAppResult extends ApiResult<MyAppData> {
}
