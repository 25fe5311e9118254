/*
 * Drawer row for one category; DrawerListAdapter shows categoryName with the iconRes icon, and
 * hides the icon when iconRes is 0.
 */
package vn.tordarix.vgame.models;

public class CategoryDrawerListItem extends DrawerListItem {
    private int iconRes;
    private String categoryImageUrl;
    private String categoryName;
    private int categoryNumberDownload;
    private int categoryId;

    /**
     * Leaves every field null or 0, to be filled through the setters; iconRes has no setter, so
     * such a row shows no icon.
     */
    public CategoryDrawerListItem() {
    }

    public CategoryDrawerListItem(int iconRes, String categoryName, int categoryNumberDownload, int categoryId) {
        this.iconRes = iconRes;
        this.categoryName = categoryName;
        this.categoryNumberDownload = categoryNumberDownload;
        this.categoryId = categoryId;
    }

    @Override
    public int getType() {
        return TYPE_CATEGORY;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setCategoryImageUrl(String categoryImageUrl) {
        this.categoryImageUrl = categoryImageUrl;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCategoryNumberDownload(int categoryNumberDownload) {
        this.categoryNumberDownload = categoryNumberDownload;
    }

    /**
     * The category id travels with the item in DrawerListItemClickEvent when the row is tapped.
     */
    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
}
