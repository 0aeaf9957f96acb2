/*
 * Fixed-size ring buffer of elements tagged with int ids; once full, each add overwrites the
 * oldest slot, and lookups return a slot index for getElement.
 */
package de.draterex.mvpicture;

public class ImageBuffer<T> {
    private Object[] images;
    private int[] ids;
    private int pointer;

    public ImageBuffer(int bufferSize) {

        images = new Object[bufferSize];
        ids = new int[bufferSize];
        pointer = 0;
    }

    public void add(T element, int id) {
        ids[pointer] = id;
        images[pointer] = element;
        pointer++;
        // Wraps to slot 0: with size 3, the fourth add replaces the first.
        if (pointer >= images.length) {
            pointer = 0;
        }
    }

    public T getElement(int pos) {
        return (T) images[pos];
    }

    /**
     * Returns the first filled slot index holding id, or -1.
     */
    public int isIdInBuffer(int id) {
        for (int i = 0; i < ids.length; i++) {
            // The null check keeps untouched slots, whose id defaults to 0, from matching id 0.
            if (ids[i] == id && images[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        images = new Object[images.length];
        ids = new int[ids.length];
        pointer = 0;
    }
}
