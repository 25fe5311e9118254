/*
 * One package of a user; expired_at is a long, and is_my_packages is an int rather than a boolean.
 */
package vn.tordarix.vgame.models;

public class UserPackageInfo {
    public int id;
    public String name;
    public String description;
    public String thumbnail;
    public double price;
    public long expired_at;
    public int free_download_count;
    public int free_gift_count;
    public int is_my_packages;
}
