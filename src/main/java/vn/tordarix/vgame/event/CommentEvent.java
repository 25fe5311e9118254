/*
 * Carries one float rating, supplied to the constructor and read publicly.
 */
package vn.tordarix.vgame.event;

public class CommentEvent {
    public float rating;
    public CommentEvent(float rating){
        this.rating =rating;
    }
}
