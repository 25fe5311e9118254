/*
 * Paging counters: total items, page count, current page and page size.
 */
package vn.tordarix.vgame.models;

public class MetaObject {
    public int totalCount;
    public int pageCount;
    public int currentPage;
    public int perPage;
}
