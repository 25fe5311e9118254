/*
 * One page of user search results, with the paging counters in _meta.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class FindFriendResult extends ApiResult<FindFriendResult.FindFriendData> {
    public static class FindFriendData {
        public ArrayList<FindFriendInfo> items;
        public MetaObject _meta;
    }
}
