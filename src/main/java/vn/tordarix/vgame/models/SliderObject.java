/*
 * Wraps a list of Ads entries under the field lstAds.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class SliderObject {
    public ArrayList<Ads> lstAds;
}
