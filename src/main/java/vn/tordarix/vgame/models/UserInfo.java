/*
 * Plain holder of a user's name, contact and company fields, filled by field name.
 */
package vn.tordarix.vgame.models;

public class UserInfo {
    public String username;
    public String full_name;
    public String email;
    public String company;
    public String phone_number;
}
