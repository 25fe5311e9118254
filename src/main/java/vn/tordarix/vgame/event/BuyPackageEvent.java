/*
 * Carries a single UserPackageInfo, passed to the constructor and kept in a public field.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.UserPackageInfo;

public class BuyPackageEvent {
    public UserPackageInfo packageInfo;
    public BuyPackageEvent(UserPackageInfo packageInfo){
        this.packageInfo = packageInfo;
    }
}
