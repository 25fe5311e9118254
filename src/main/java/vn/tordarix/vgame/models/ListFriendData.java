/*
 * One page of ListFriendInfo entries and its paging counters.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class ListFriendData {
    public ArrayList<ListFriendInfo> items;
    public MetaObject _meta;
}
