/*
 * API envelope whose data holds the list of Ads entries.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class AdsResult extends ApiResult<AdsResult.Data> {
    public static class Data {
        public ArrayList<Ads> items;
    }
}
