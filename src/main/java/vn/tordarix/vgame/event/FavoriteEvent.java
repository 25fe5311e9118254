/*
 * Carries three ints. The constructor takes position, typeFavorite, typeList in that order, which
 * differs from the order the fields are declared in.
 */
package vn.tordarix.vgame.event;

public class FavoriteEvent {
    public int typeList;
    public int position;
    public int typeFavorite;
    public FavoriteEvent(int position, int typeFavorite, int typeList){
        this.position = position;
        this.typeFavorite = typeFavorite;
        this.typeList =typeList;
    }
}
