/*
 * Mutable state for walking serial data: the parent provider, the current index, the next provider
 * to come and the document content in use. Index and next provider change through package-level
 * setters, and hasNext stays true only while a next provider is set.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;

public class SerialDataProviderState {
    private DataProvider mParent;
    private int mIndex;
    private DataProvider mNext;
    private DocumentContent mDocumentContent;

    SerialDataProviderState(DataProvider parent, DataProvider next, DocumentContent documentContent, int initialIndex) {
        this.mParent = parent;
        this.mNext = next;
        this.mDocumentContent = documentContent;
        this.mIndex = initialIndex;
    }

    DataProvider getParent() {
        return mParent;
    }

    int getIndex() {
        return mIndex;
    }

    void setIndex(int index) {
        this.mIndex = index;
    }

    DataProvider getNext() {
        return mNext;
    }

    void setNext(DataProvider next) {
        this.mNext = next;
    }

    public boolean hasNext() {
        return mNext != null;
    }

    DocumentContent getDocumentContent() {
        return mDocumentContent;
    }
}
