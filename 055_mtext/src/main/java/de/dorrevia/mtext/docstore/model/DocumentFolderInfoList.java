/*
 * Keeps an ordered list of DocumentFolderInfo items by delegating every operation to a raw Vector
 * and adding the casts that give typed results. The typed add and set methods only accept
 * DocumentFolderInfo, so the casts in get, remove, set and toArray hold as long as no code writes
 * other objects into the protected vector directly.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.Vector;

public class DocumentFolderInfoList {
    /**
     * This elements vector contains the list's data.
     */
    protected Vector data;

    /**
     * Constructs a new list.
     */
    public DocumentFolderInfoList() {
        data = new Vector();
    }

    /**
     * Constructs a list with the specified initial capacity.
     */
    public DocumentFolderInfoList(int initCapacity) {
        data = new Vector(initCapacity);
    }

    public void add(int index, DocumentFolderInfo item) {
        data.add(index, item);
    }

    public boolean add(DocumentFolderInfo item) {
        return data.add(item);
    }

    public void clear() {
        data.clear();
    }

    public boolean contains(DocumentFolderInfo item) {
        return data.contains(item);
    }

    public void ensureCapacity(int capacity) {
        data.ensureCapacity(capacity);
    }

    public DocumentFolderInfo get(int index) {
        return (DocumentFolderInfo)data.get(index);
    }

    public int indexOf(DocumentFolderInfo item) {
        return data.indexOf(item);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public int lastIndexOf(DocumentFolderInfo item) {
        return data.lastIndexOf(item);
    }

    public DocumentFolderInfo remove(int index) {
        return (DocumentFolderInfo)data.remove(index);
    }

    public DocumentFolderInfo set(int index, DocumentFolderInfo item) {
        return (DocumentFolderInfo)data.set(index, item);
    }

    public int size() {
        return data.size();
    }

    /**
     * Builds a new typed array element by element, because Vector.toArray() without an argument
     * would give Object[]. The array is fresh, but its elements are the list's own instances.
     */
    public DocumentFolderInfo[] toArray() {
        DocumentFolderInfo[] result = new DocumentFolderInfo[data.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = (DocumentFolderInfo)data.get(index);
        }
        return result;
    }

    public void trimToSize() {
        data.trimToSize();
    }
}
