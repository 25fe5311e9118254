/*
 * Event bus message with the id, price and title of the content to buy.
 */
package vn.tordarix.vgame.event;

public class BuyEvent {
    public int id;
    public double price;
    public String title;
    public BuyEvent(int id, double price, String title){
        this.id = id;
        this.price = price;
        this.title = title;
    }
}
