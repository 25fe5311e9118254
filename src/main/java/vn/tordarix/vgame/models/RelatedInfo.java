/*
 * One related entry. version starts as an empty Version object, so a freshly built instance never
 * has it null.
 */
package vn.tordarix.vgame.models;

public class RelatedInfo {
    public int id;
    public String name;
    public String logos;
    public String developer_name;
    public String package_id;
    public float rating;
    public double price;
    public boolean is_favorite;
    public Version version = new Version();
}
