/*
 * One content entry in a listing, with its price, rating, version, logos and whether it is a
 * favorite.
 */
package vn.tordarix.vgame.models;

public class Content {
    public int id;
    public int content_id;
    public String name;
    public String developer_name;
    public Version version;
    public double rating;
    public String logos;
    public double price;
    public String package_id;
    public boolean is_favorite;
}
