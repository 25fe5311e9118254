/*
 * Pairs the LoginFormModel.Data user record with the isRemember flag. Both come from the
 * constructor and are public.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.LoginFormModel;

public class LoginSuccessEvent {
    public LoginFormModel.Data user;
    public boolean isRemember;
    public LoginSuccessEvent(LoginFormModel.Data data, boolean isRemember){
        this.user = data;
        this.isRemember = isRemember;
    }
}
