/*
 * Envelope shared by several answers; SendGiftFragment reads only its status fields.
 */
package vn.tordarix.vgame.models;

public class CommonModel extends ApiResult<CommonModel.Data> {
    public static class Data {
        public String download_url;
        public int favorite_count;
        public String password;
    }
}
