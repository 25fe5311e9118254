package vn.tordarix.vgame.models;

/** The data of the answers whose success text comes in data.message. */
public class MessageData {
    public String message;
}
