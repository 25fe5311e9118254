/*
 * Carries a position and a favorite type code, both ints set by the constructor.
 */
package vn.tordarix.vgame.event;

public class FavoriteRelatedEvent {
    public int pos;
    public int typeFavorite;
    public FavoriteRelatedEvent(int pos, int typeFav){
        this.pos = pos;
        this.typeFavorite = typeFav;
    }
}
