package com.ibm.rmi.util.list;

/**
 * A singly linked list of items that carry their own links.
 */
public class LinkedList {

    /**
     * An item of a list; an item is in at most one list at a time.
     */
    public static class Item {

        private Item next;

        /**
         * @return the next item of the list, or null
         */
        public Item getNext() {
            return next;
        }
    }

    private Item first;

    private Item last;

    public Item getFirst() {
        return first;
    }

    public Item getLast() {
        return last;
    }

    public void addLast(Item item) {
        // The link is reset so an item taken from the middle of another list brings none of that
        // list's tail with it.
        item.next = null;
        if (last == null) {
            first = item;
        } else {
            last.next = item;
        }
        last = item;
    }

    /**
     * Removes the items before the given item, which becomes the first.
     */
    public void clearBeforeItem(Item item) {
        // If the item is not in the list, every item is removed; clear relies on this by passing
        // null.
        while (first != null && first != item) {
            Item removed = first;
            first = first.next;
            removed.next = null;
        }
        if (first == null) {
            last = null;
        }
    }

    public void clear() {
        clearBeforeItem(null);
    }
}
