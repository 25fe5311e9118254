package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class GetUserPackageInfoResult {
    public int statusCode;
    public boolean success;
    public String message;
    public ArrayList<UserPackageInfo> data;
}
