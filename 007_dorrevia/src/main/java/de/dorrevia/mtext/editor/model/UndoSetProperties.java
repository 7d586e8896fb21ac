/*
 * Holds the range and the four property maps shared by the paragraph and table property
 * operations. The constructor takes a shallow clone of each map, so changes the caller makes to
 * the passed maps afterwards do not alter what is restored. newProperties is cloned without a null
 * check and must be non-null; the other maps may be null. mOriginalProperties stays non-final so
 * subclasses can fill it in later.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

/**
 * Set/reset operation for properties of paragraphs or tables.
 */
public abstract class UndoSetProperties
        extends AbstractUndoOperation {
    final int mStart;
    final int mEnd;
    HashMap mOriginalProperties;
    final HashMap mNewProperties;
    final HashMap mOriginalSetFromModel;
    final HashMap mNewSetFromModel;

    /**
     * Create property undo operation; the given maps are copied.
     */
    public UndoSetProperties(boolean inverse, int start, int end, HashMap originalProperties,
                             HashMap newProperties, HashMap originalFromModel, HashMap newFromModel) {
        super(inverse);
        mStart = start;
        mEnd = end;
        mOriginalProperties = originalProperties == null ? null : (HashMap) originalProperties.clone();
        mNewProperties = (HashMap) newProperties.clone();
        mOriginalSetFromModel = originalFromModel == null ? null : (HashMap) originalFromModel.clone();
        mNewSetFromModel = newFromModel == null ? null : (HashMap) newFromModel.clone();
    }
}
