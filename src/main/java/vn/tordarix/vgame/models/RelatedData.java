/*
 * A list of RelatedInfo items with its accompanying MetaObject.
 */
package vn.tordarix.vgame.models;

import java.util.List;

public class RelatedData {
    public List<RelatedInfo> items;
    public MetaObject _meta;
}
