/*
 * A list of MyAppInfo items with its accompanying MetaObject.
 */
package vn.tordarix.vgame.models;

import java.util.List;

public class MyAppData {
    public List<MyAppInfo> items;
    public MetaObject _meta;
}
