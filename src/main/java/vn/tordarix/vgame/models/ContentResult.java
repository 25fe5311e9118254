/*
 * Application list with its own success flag and total, outside the ApiResult envelope.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class ContentResult {
    public boolean success;
    public int total_quantity;
    public ArrayList<ContentInfoResult> items;
}
