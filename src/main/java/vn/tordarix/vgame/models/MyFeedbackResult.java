package vn.tordarix.vgame.models;

import java.util.ArrayList;

public class MyFeedbackResult {
    public int statusCode;
    public boolean success;
    public String message;
    public ArrayList<CommentInfo> data;
}
