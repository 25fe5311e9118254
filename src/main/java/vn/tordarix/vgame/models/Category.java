/*
 * Category id and name; CategoryAdapter shows display_name.
 */
package vn.tordarix.vgame.models;

public class Category {
    public int id;
    public String display_name;
}
