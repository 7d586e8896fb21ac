package de.dorrevia.mtext.tonic.domdiff.string;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * <p>
 * The position of an item in the text result of a DOMWalker process.<br/>
 * <p>
 * The item usually is an element, but also can
 * be an additional item (like a letter in a word). In this case, the
 * position of the element that divided the item into parts (the whole word, e.g.)
 * can be supplemented by an index (the index of the letter in the word).
 */
public class Position {

    /**
     * Shared with the positions derived through the copying constructor, so the letters of one
     * word differ only in their offset.
     */
    private final ElementData mElementData;
    
    private final int mOffset;
    
    public Position(AbstractPartInstance instance, Element element, int partRefCounter, boolean start, int offset) {
        mElementData = new ElementData(instance, element, partRefCounter, start);
        mOffset = offset;
    }
    
    public Position(Position source, int offset) {
        // Shares the source's element data rather than copying it; the source offset is replaced,
        // not added to.
        mElementData = source.mElementData;
        
        mOffset = offset;
    }

    public AbstractPartInstance getInstance() {
        return mElementData.mInstance;
    }

    public Element getElement() {
        return mElementData.mElement;
    }

    public int getPartRefCounter() {
        return mElementData.mPartRefCounter;
    }

    public int getOffset() {
        return mOffset;
    }

    public boolean isElementStart() {
        return mElementData.mStart;
    }
    
    @Override
    public int hashCode() {
        // Combines the same fields that equals compares.
        return mElementData.hashCode()*31 + mOffset;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Position other = (Position) obj;
        if (!mElementData.equals(other.mElementData))
            return false;
        if (mOffset != other.mOffset)
            return false;
        return true;
    }

    /**
     * <p>
     * Wrapper for the element, part instance and start/end flag.
     */
    private static class ElementData {
        private final AbstractPartInstance mInstance;

        private final Element mElement;

        /**
         * The nesting depth of part references at the element.
         */
        private final int mPartRefCounter;

        private final boolean mStart;

        ElementData(AbstractPartInstance instance, Element element, int partRefCounter, boolean start) {
            mInstance = instance;
            mElement = element;
            mPartRefCounter = partRefCounter;
            mStart = start;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mElement == null) ? 0 : mElement.hashCode());
            result = prime * result + ((mInstance == null) ? 0 : mInstance.hashCode());
            // The nesting depth is part of the identity, so one element seen at two part-reference
            // depths gives two positions.
            result = prime * result + mPartRefCounter;
            // The start flag separates the begin position of an element from its end position.
            result = prime * result + (mStart ? 15 : 0);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ElementData other = (ElementData) obj;
            // Element and instance are compared by identity, so equal content at different places
            // still counts as different positions.
            if (mElement != other.mElement)
                return false;
            if (mInstance != other.mInstance)
                return false;
            if (mPartRefCounter != other.mPartRefCounter)
                return false;
            if (mStart != other.mStart)
                return false;
            return true;
        }
    }
}
