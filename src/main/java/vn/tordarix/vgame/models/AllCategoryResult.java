/*
 * Categories with image, name and content count, as a bare list without the ApiResult status
 * fields.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class AllCategoryResult {
    public ArrayList<CategoryObject> items;

    public static class CategoryObject {
        public int category_id;
        public String category_image;
        public String category_name;
        public int number_content_in_category;
    }
}
