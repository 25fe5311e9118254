/*
 * Stores the UserPackageInfo passed in under the public field packageObject.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.UserPackageInfo;

public class LoadGameInVipPackageEvent {
    public UserPackageInfo packageObject;
    public LoadGameInVipPackageEvent(UserPackageInfo packageInfo){
        this.packageObject = packageInfo;
    }
}
