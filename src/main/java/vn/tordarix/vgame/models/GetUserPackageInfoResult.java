/*
 * API envelope whose data is the UserPackageInfo list itself, with no paging.
 */
package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class GetUserPackageInfoResult extends ApiResult<ArrayList<UserPackageInfo>> {
}
