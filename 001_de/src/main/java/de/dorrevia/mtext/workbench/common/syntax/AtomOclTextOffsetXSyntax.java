/*
 * Represents an ".OCL PAGE_CONTROL TEXT_OFFSET_X=" line whose only value is an integer horizontal
 * offset. generateLine writes the stored offset through Constants.twipsToMGraf, so the conversion
 * happens only when text is produced. setTextOffsetX compares, stores and notifies in that order.
 * The property methods expose the same value under the name "textOffsetX".
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * "On-Change-Line (OCL)" PAGE_CONTROL TEXT_OFFSET_X syntax.
 *
 */
public final class AtomOclTextOffsetXSyntax extends AtomMTextSyntax {
    /**
     * Held in the unit the constructor and setter receive; it is converted only inside
     * generateLine.
     */
    private int mTextOffsetX;

    public AtomOclTextOffsetXSyntax(ISyntaxElement parent, ISourceSnippet snippet, int textOffsetX) {
        super(parent, snippet, MTextCommand.OCL, "AtomOclTextOffsetXSyntax" + uniqueTagIdent());

        mTextOffsetX = textOffsetX;
    }

    /**
     * Returns null when the element is empty; otherwise the fixed prefix is followed by the
     * converted offset, so changing the conversion changes every generated line but not the stored
     * value.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".OCL PAGE_CONTROL TEXT_OFFSET_X=");
        result.append(Constants.twipsToMGraf(mTextOffsetX));

        return result.toString();
    }

    /* -----------------------------------------------------------------------
     * Specific on-change line methods
     * -----------------------------------------------------------------------
     */

    public int getTextOffsetX() {
        return mTextOffsetX;
    }

    /**
     * Plain int comparison; any difference, including a sign change from 5 to -5, counts as a
     * change.
     */
    public boolean isTextOffsetXChanged(int textOffsetX) {
        if (mTextOffsetX != textOffsetX) {
            return true;
        }
        return false;
    }

    public void setTextOffsetX(int textOffsetX) {
        // Store first, then mark modified, refresh the snippet and fire "textOffsetX", so
        // listeners see the updated value; an unchanged value triggers none of these.
        if (isTextOffsetXChanged(textOffsetX)) {
            mTextOffsetX = textOffsetX;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "textOffsetX");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    /* -----------------------------------------------------------------------
     * Property accessor methods
     * -----------------------------------------------------------------------
     */

    public Object getPropertyValue(String propertyName) {
        if ("textOffsetX".equals(propertyName)) {
            return toObject(getTextOffsetX());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        if ("textOffsetX".equals(propertyName)) {
            // intValue turns the editor's object into an int before the usual change check.
            setTextOffsetX(intValue(value));
        }
    }

    /**
     * Index-aligned arrays: the name matches the event name, and the class is the primitive
     * int.class.
     */
    private static final String[] PROPERTY_NAMES = {"textOffsetX"};
    /**
     * One null category slot for the single property.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[1];
    private static final Class[] PROPERTY_CLASSES = {int.class};

    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
