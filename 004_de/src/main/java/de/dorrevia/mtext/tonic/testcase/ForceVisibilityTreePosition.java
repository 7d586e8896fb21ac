package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Objects;

/**
 * Position of an element in the document tree, saved as child indices from the root.
 */
public class ForceVisibilityTreePosition {

    /**
     * Equals the number of ancestors of the element.
     */
    private int mLength;

    /**
     * Index 0 is the child index under the root. The last entry is the element's index within its
     * direct parent.
     */
    private Integer[] mPositions;
    
    /**
     * Rebuilds a position from the serialized length and positions. The array is kept as given.
     */
    public ForceVisibilityTreePosition(int length, Integer[] positions) {
        this.mLength = length;
        this.mPositions = positions;
    }

    /**
     * Walks the parent chain twice: once to size the array, then to fill it from the end. An
     * element inside a section under the root gives length 2 with {section index, element index}.
     */
    public ForceVisibilityTreePosition(AbstractElement element) {
        int cnt = 0;

        // determine the length of the parents of the given element
        Element parent = element.getParent();
        while (parent != null) {
            cnt++;
            parent = parent.getParent();
        }

        // initialize element positions array
        mPositions = new Integer[cnt];
        mLength = cnt;

        // calculate element index for all parents 
        parent = element.getParent();
        Element child = element;
        while (parent != null) {
            mPositions[--cnt] = getChildElementIndex(parent, child);
            child = parent;
            parent = parent.getParent();
        }

    }

    /**
     * Find the index of the given child element at the given parent.
     * 
     * @param parent
     * @param child
     * @return Index of child element at parent
     */
    private int getChildElementIndex(Element parent, Element child) {
        ElementList children = parent.getChildren();

        // A child not in the direct children list is resolved by the parent itself.
        if (children.indexOf(child) == -1) {
            return parent.getChildElementIndex(child);
        }

        // Calculate child index
        int result = -1;
        for (Object o : children) {

            // Only count persistent objects
            if (o instanceof AbstractElement) {
                if (!((AbstractElement) o).isTemporary()) {
                    result++;
                }
            }

            if (child.equals(o)) {
                break;
            }
        }

        return result;
    }

    /**
     * Finds the element based on the saved positions.
     * 
     * @param root
     *            Document root to find the element in
     * @return Element found at the saved positions. <code>null</code> if
     *         element was not found.
     */
    public AbstractPart findElement(Root root) {
        Element element = root;

        for (int i = 0; i < mLength; i++) {

            int index = mPositions[i];
            
            ElementList children = element.getChildren();
            // Checks the index against the raw children count. resolveChildElement can still
            // reject it, which is also reported as not found.
            if (children == null || children.isEmpty() || children.size() - 1 < index) {
                return null;
            }

            try {
                element = element.resolveChildElement(index);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        // Element have reached the last position, if the calculated element is
        // of type Part.
        return element instanceof AbstractPart ? ((AbstractPart) element) : null;
    }

    /**
     * Hashes only the first mLength positions, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result;

        for (int i = 0; i < mLength; i++) {
            result = prime * result + mPositions[i];
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, so a subclass instance is never equal.
        if (getClass() != obj.getClass())
            return false;

        final ForceVisibilityTreePosition other = (ForceVisibilityTreePosition) obj;

        if (mLength != other.mLength)
            return false;

        for (int i = 0; i < mLength; i++) {
            if (!Objects.equals(mPositions[i], other.mPositions[i]))
                return false;
        }

        return true;

    }

    /**
     * @return the length
     */
    @Attribute
    public int getLength() {
        return mLength;
    }

    /**
     * @return the positions
     */
    @Attribute
    public Integer[] getPositions() {
        return mPositions;
    }
}
