/*
 * A list of TransactionInfo items with its accompanying MetaObject.
 */
package vn.tordarix.vgame.models;

import java.util.List;

public class TransactionData {
    public List<TransactionInfo> items;
    public MetaObject _meta;
}
