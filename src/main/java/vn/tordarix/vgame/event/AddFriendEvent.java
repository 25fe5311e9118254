/*
 * Pairs a FindFriendInfo with an int position; the constructor sets both and exposes them as
 * public fields.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.FindFriendInfo;

public class AddFriendEvent {
    public FindFriendInfo friendInfo;
    public int position;
    public AddFriendEvent(FindFriendInfo friendInfo, int position){
        this.friendInfo = friendInfo;
        this.position = position;
    }
}
