/*
 * Wraps one UserPackageInfo, set by the constructor, in a public field for whoever receives the
 * event.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.UserPackageInfo;

public class ActionPackageEvent {
    public UserPackageInfo userPackageInfo;
    public ActionPackageEvent(UserPackageInfo userPackageInfo){
        this.userPackageInfo = userPackageInfo;
    }
}
