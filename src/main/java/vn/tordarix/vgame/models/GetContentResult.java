package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class GetContentResult {
    public int statusCode;
    public boolean success;
    public String message;
    public Data data;

    public static class Data {
        public ArrayList<Content> items;
        public MetaObject _meta;
    }
}
