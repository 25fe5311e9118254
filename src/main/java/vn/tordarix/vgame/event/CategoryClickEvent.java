/*
 * Carries the Category given to its constructor in one public field.
 */
package vn.tordarix.vgame.event;

import vn.tordarix.vgame.models.Category;

public class CategoryClickEvent {
    public Category category;
    public CategoryClickEvent(Category category){
        this.category = category;
    }
}
