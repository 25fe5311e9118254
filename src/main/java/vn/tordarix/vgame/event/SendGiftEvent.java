/*
 * Carries one String, name, supplied at construction.
 */
package vn.tordarix.vgame.event;

public class SendGiftEvent {
    public String name;
    public SendGiftEvent(String name){
        this.name = name;
    }
}
