/*
 * Drawer menu row with an icon and a title; menuId is not shown, but travels with the item in
 * DrawerListItemClickEvent when the row is tapped.
 */
package vn.tordarix.vgame.models;

public class MenuDrawerListItem extends DrawerListItem {
    private int iconRes;
    private String title;
    private int menuId;

    public MenuDrawerListItem(int iconRes, String title, int menuId) {
        this.iconRes = iconRes;
        this.title = title;
        this.menuId = menuId;
    }

    @Override
    public int getType() {
        return TYPE_MENU;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getMenuId() {
        return menuId;
    }
}
