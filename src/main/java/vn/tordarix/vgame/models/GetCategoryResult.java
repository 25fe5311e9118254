/*
 * One page of Category entries, with the paging counters in _meta.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class GetCategoryResult extends ApiResult<GetCategoryResult.Data> {
    public static class Data {
        public ArrayList<Category> items;
        public MetaObject _meta;
    }
}
