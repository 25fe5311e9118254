/*
 * Records a DrawerListItem together with its int position. The constructor takes the item first
 * and the position second.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.DrawerListItem;

public class DrawerListItemClickEvent {
    public int position;
    public DrawerListItem mDrawerListItem;

    public DrawerListItemClickEvent(DrawerListItem _drawerListItem, int _position){
        position = _position;
        mDrawerListItem = _drawerListItem;
    }
}
