/*
 * A growable stack of ints backed by an array that starts with eight slots and doubles when full.
 * clear empties it and shrinks the storage back to eight.
 */
package video.movieous.engine.image.util;

/**
 * int 栈
 */
public class IntStack {

    private int[] items = new int[8];
    private int size = 0;

    public void push(int item) {
        if (items.length == size) {
            int[] t = new int[size + size];
            System.arraycopy(items, 0, t, 0, size);
            items = t;
        }
        items[size++] = item;
    }

    public int pop() {
        size--;
        return items[size];
    }

    public int size() {
        return size;
    }

    /**
     * Returns the backing array, whose length can exceed size.
     */
    public int[] getItems() {
        return items;
    }

    public void clear() {
        size = 0;
        if (items.length != 8) {
            items = new int[8];
        }
    }
}
