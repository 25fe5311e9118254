/*
 * One page of Content entries, with the paging counters in _meta.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class GetContentResult extends ApiResult<GetContentResult.Data> {
    public static class Data {
        public ArrayList<Content> items;
        public MetaObject _meta;
    }
}
