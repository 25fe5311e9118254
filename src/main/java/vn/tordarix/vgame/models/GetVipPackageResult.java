/*
 * One page of UserPackageInfo entries, with the paging counters in _meta.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class GetVipPackageResult extends ApiResult<GetVipPackageResult.Data> {
    public static class Data {
        public ArrayList<UserPackageInfo> items;
        public MetaObject _meta;
    }
}
