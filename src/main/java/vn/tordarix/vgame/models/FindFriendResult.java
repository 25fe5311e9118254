package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class FindFriendResult {
    public int statusCode;
    public boolean success;
    public String message;
    public FindFriendData data;

    public static class FindFriendData {
        public ArrayList<FindFriendInfo> items;
        public MetaObject _meta;
    }
}
