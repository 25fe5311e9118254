/*
 * Content plus its text details, counts, screenshot list and categories; download_count and
 * favorite_count are strings, while rating_count is an int.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

/** content/detail with expand=categories. */
public class ContentDetail extends Content {
    public String description;
    public String link_qrcode;
    public String website;
    public String email;
    public String download_count;
    public String favorite_count;
    public int rating_count;
    public ArrayList<Category> categories;
    public ArrayList<String> screenshots;
}
