/*
 * Name, numeric code and file size of one app version.
 */
package vn.tordarix.vgame.models;

public class Version {
    public String name;
    public int code;
    public long file_size;
}
