package vn.tordarix.vgame.models;

/** A row of the navigation drawer; the type tells DrawerListAdapter how to show it. */
public abstract class DrawerListItem {
    public static final int TYPE_ACCOUNT = 1;
    public static final int TYPE_MENU = 2;
    public static final int TYPE_HEADER = 3;
    public static final int TYPE_CATEGORY = 4;
    public static final int TYPE_LOGO = 5;

    public abstract int getType();
}
