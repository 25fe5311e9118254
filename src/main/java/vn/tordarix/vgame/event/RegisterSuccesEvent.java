/*
 * Carries the CommonModel.Data user record passed to its constructor.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.CommonModel;

public class RegisterSuccesEvent {
    public CommonModel.Data user;
    public RegisterSuccesEvent(CommonModel.Data data){
        this.user = data;
    }
}
