package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Undo clears the newly set properties and then reapplies the original ones; redo sets the new
 * ones again.
 */
public class UndoSetParagraphProperties extends UndoSetProperties {

    /** True if resetParagraphProperties() should enforce all defaults to be defined/overriden */
    private final boolean mResetEnforcesDefaults;

    /** The properties for the redo calls : null values are kept instead of EXPLICIT_NULL. */
    private final HashMap mNewForRedo;

    public UndoSetParagraphProperties(boolean wasMTextSet, int start, int end,
                                      HashMap originalProperties, HashMap newProperties,
                                      HashMap originalSetFromModel, HashMap newSetFromModel) {
        this(wasMTextSet, start, end, originalProperties, newProperties,
                originalSetFromModel, newSetFromModel, false);
    }

    public UndoSetParagraphProperties(boolean wasMTextSet, int start, int end,
                                      HashMap originalProperties, HashMap newProperties,
                                      HashMap originalSetFromModel, HashMap newSetFromModel,
                                      boolean resetEnforcesDefaults) {
        super(wasMTextSet, start, end, originalProperties, newProperties,
				originalSetFromModel, newSetFromModel);

        mResetEnforcesDefaults = resetEnforcesDefaults;

        // Example: new {a=1, b=null} keeps {a=1, b=null} for redo, while mNewProperties becomes
        // {a=1, b=EXPLICIT_NULL}. Without null values, both fields refer to the same map.
        if (mNewProperties != null) {

            // Null values are stored as EXPLICIT_NULL for the undo, while
            // redo uses a copy that keeps the null values :
            ArrayList nullValues = null;
            final Iterator it = mNewProperties.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry entry = (Map.Entry) it.next();
                final Object key = entry.getKey();
                if (entry.getValue() == null) {
                    if (nullValues == null)
                        nullValues = new ArrayList();
                    nullValues.add(key);
                }
            }
            if (nullValues != null) {
                // The clone has to be made before the replacement below, so that the redo copy
                // still holds the plain null values.
                mNewForRedo = (HashMap) mNewProperties.clone();
                final Iterator itKeys = nullValues.iterator();
                while (itKeys.hasNext()) {
                    final Object key = itKeys.next();
                    mNewProperties.put(key, Paragraph.EXPLICIT_NULL);
                }

            } else {
                mNewForRedo = mNewProperties;
            }
        } else {
            mNewForRedo = null;
        }
    }

    @Override
    public void executeRedo(Document doc) {
        doc.setParagraphProperties(mStart, mEnd, mNewForRedo, mNewSetFromModel, false);
    }

    @Override
    public void executeUndo(Document doc) {
        // Reset with the EXPLICIT_NULL form, so keys set to null are also covered. The original
        // values are applied afterwards, so they are the ones left in effect.
        doc.resetParagraphProperties(mStart, mEnd, mResetEnforcesDefaults, mNewProperties, mNewSetFromModel, false);

        // Set the previous properties:
        if (mOriginalProperties != null) {
            doc.setParagraphProperties(mStart, mEnd, mOriginalProperties, mOriginalSetFromModel, false);
        }
    }

    @Override
    public int internalGetUndoGroup() {
        // Same value that UndoDefineStyles returns, so both can fall into one undo group.
        return UndoManager.UNDO_PARAGRAPH_PROPERTY_CHANGE;
    }

    /**
     * Add an original property value.
     * @param key the key of the attribute.
     * @param value the value of the attribute.
     */
    void addOriginalProperty(String key, Object value) {
        // Created on demand; a second call with the same key replaces the earlier value.
        if (mOriginalProperties == null) {
            mOriginalProperties = new HashMap<String, Object>();
        }
        mOriginalProperties.put(key, value);
    }

}
