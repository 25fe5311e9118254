/*
 * Application record whose fields, size and version included, all arrive as strings.
 */
package vn.tordarix.vgame.models;

public class ContentInfoResult {
    public String application_id;
    public String vietnamese_title;
    public String application_package;
    public String application_icon;
    public String application_author;
    public String application_capacity;
    public String application_newest_version;
}
