/*
 * Records a change of paragraph properties over the range mStart..mEnd. The constructor derives
 * two maps from the copied new properties: mNewForRedo keeps null values for redo, and
 * mNewProperties has its nulls replaced by Paragraph.EXPLICIT_NULL for the reset done on undo.
 * Undo resets the keys of mNewProperties and then applies the original properties if there are
 * any.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Set/reset operation for paragraph properties.
 */
public class UndoSetParagraphProperties
        extends UndoSetProperties {
    /**
     * Passed to resetParagraphProperties on undo. The shorter constructor sets it to false.
     */
    private final boolean mResetEnforcesDefaults;

    /*
     * The new properties set for redo. May differ from mNewProperties because of
     * EXPLICIT_NULL values.
     */
    private final HashMap mNewForRedo;

    public UndoSetParagraphProperties(boolean inverse, int start, int end, HashMap originalProperties,
                                      HashMap newProperties, HashMap originalFromModel, HashMap newFromModel) {
        this(inverse, start, end, originalProperties, newProperties, originalFromModel, newFromModel, false);
    }

    public UndoSetParagraphProperties(boolean inverse, int start, int end, HashMap originalProperties,
                                      HashMap newProperties, HashMap originalFromModel, HashMap newFromModel,
                                      boolean resetEnforcesDefaults) {
        super(inverse, start, end, originalProperties, newProperties, originalFromModel, newFromModel);
        mResetEnforcesDefaults = resetEnforcesDefaults;
        if (mNewProperties != null) {
            /* Null values are replaced by EXPLICIT_NULL in mNewProperties (used for the
             * reset on undo); redo keeps the original null values. */
            ArrayList nullValues = null;
            // Null-valued keys are collected first and replaced after the loop, and the clone is
            // taken before any replacement. For example, {a=1, b=null} gives mNewForRedo {a=1,
            // b=null} and mNewProperties {a=1, b=EXPLICIT_NULL}.
            for (Map.Entry e : (Set<Map.Entry>) mNewProperties.entrySet()) {
                Object key = e.getKey();
                if (e.getValue() == null) {
                    if (nullValues == null) {
                        nullValues = new ArrayList<Object>();
                    }
                    nullValues.add(key);
                }
            }
            if (nullValues != null) {
                mNewForRedo = (HashMap) mNewProperties.clone();
                for (Object key : nullValues) {
                    mNewProperties.put(key, Paragraph.EXPLICIT_NULL);
                }
            } else {
                // When there are no nulls, both fields refer to the same map object.
                mNewForRedo = mNewProperties;
            }
        } else {
            mNewForRedo = null;
        }
    }

    public void executeRedo(Document document) {
        document.setParagraphProperties(mStart, mEnd, mNewForRedo, mNewSetFromModel, false);
    }

    public void executeUndo(Document document) {
        // The reset must come before the set; the other order would clear the originals that were
        // just restored.
        document.resetParagraphProperties(mStart, mEnd, mResetEnforcesDefaults, mNewProperties, mNewSetFromModel, false);
        if (mOriginalProperties != null) {
            document.setParagraphProperties(mStart, mEnd, mOriginalProperties, mOriginalSetFromModel, false);
        }
    }

    public int internalGetUndoGroup() {
        return 8;
    }

    /**
     * Creates the original map on first use and adds a key to it, so a later undo also restores
     * that key. This is why mOriginalProperties is not final.
     */
    void addOriginalProperty(String key, Object value) {
        if (mOriginalProperties == null) {
            mOriginalProperties = new HashMap();
        }
        mOriginalProperties.put(key, value);
    }
}
