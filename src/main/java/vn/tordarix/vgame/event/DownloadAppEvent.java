/*
 * Holds the ListContentItemInfo given at construction in one public field.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.ListContentItemInfo;

public class DownloadAppEvent {
   public ListContentItemInfo listContentItemInfo;
    public DownloadAppEvent(ListContentItemInfo listContentItemInfo){
        this.listContentItemInfo = listContentItemInfo;
    }
}
