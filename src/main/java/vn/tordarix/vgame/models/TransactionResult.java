/*
 * ApiResult whose payload is a TransactionData list with its MetaObject.
 */
package vn.tordarix.vgame.models;

public class TransactionResult extends ApiResult<TransactionData> {
}
