/*
 * Wraps a RelatedInfo; the constructor leaves content_id at its default of 0.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.RelatedInfo;

public class MoreBuyEvent {
    public RelatedInfo info;
    public int content_id;
    public MoreBuyEvent(RelatedInfo relatedInfo){
        this.info = relatedInfo;
    }
}
