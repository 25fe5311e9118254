/*
 * Drawer row for the signed-in account; DrawerListAdapter shows displayName as the title and email
 * as the subtitle, hiding the subtitle when the email is null or empty.
 */
package vn.tordarix.vgame.models;

public class AccountDrawerListItem extends DrawerListItem {
    private String avatar;
    private String displayName;
    private String email;
    private int accountType;

    public AccountDrawerListItem(String avatar, String displayName, String email, int accountType) {
        this.avatar = avatar;
        this.displayName = displayName;
        this.email = email;
        this.accountType = accountType;
    }

    @Override
    public int getType() {
        return TYPE_ACCOUNT;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public int getAccountType() {
        return accountType;
    }
}
