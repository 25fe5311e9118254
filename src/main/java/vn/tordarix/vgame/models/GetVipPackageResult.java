package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class GetVipPackageResult {
    public int statusCode;
    public boolean success;
    public String message;
    public Data data;

    public static class Data {
        public ArrayList<UserPackageInfo> items;
        public MetaObject _meta;
    }
}
