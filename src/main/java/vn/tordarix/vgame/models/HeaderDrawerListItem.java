/*
 * Section title row in the drawer; it gets item_drawer_header, and taps on it post nothing.
 */
package vn.tordarix.vgame.models;

public class HeaderDrawerListItem extends DrawerListItem {
    private String title;

    public HeaderDrawerListItem(String title) {
        this.title = title;
    }

    @Override
    public int getType() {
        return TYPE_HEADER;
    }

    public String getTitle() {
        return title;
    }
}
