/*
 * Carries two strings, a display name and then an email, set by the constructor.
 */
package vn.tordarix.vgame.event;

public class LoginEvent {
    public String sDisplayName;
    public String sUserEmail;
    public LoginEvent(String _displayName, String _userEmail){
        sDisplayName = _displayName;
        sUserEmail = _userEmail;
    }
}
