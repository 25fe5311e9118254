/*
 * Image-only drawer row: the adapter hides its empty title, and taps on it post nothing.
 */
package vn.tordarix.vgame.models;

public class LogoDrawerListItem extends DrawerListItem {
    private int drawableRes;

    public LogoDrawerListItem(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    @Override
    public int getType() {
        return TYPE_LOGO;
    }

    public int getDrawableRes() {
        return drawableRes;
    }
}
