/*
 * Banner entry with a name, an image and a content id.
 */
package vn.tordarix.vgame.models;

public class Ads {
    public static final int ADS_TYPE = 1;
    public static final int CONTENT_TYPE = 2;

    public String name;
    public String image;
    public int content_id;

    @Override
    public String toString() {
        // Prints name (content_id) image, e.g. "Sale (12) a.png".
        return name + " (" + content_id + ") " + image;
    }
}
