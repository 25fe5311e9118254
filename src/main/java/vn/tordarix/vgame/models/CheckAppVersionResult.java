/*
 * API envelope with a version code and the download URL for that build.
 */
package vn.tordarix.vgame.models;

public class CheckAppVersionResult extends ApiResult<CheckAppVersionResult.Data> {
    public static class Data {
        public int id;
        public int version_code;
        public String download_url;
    }
}
