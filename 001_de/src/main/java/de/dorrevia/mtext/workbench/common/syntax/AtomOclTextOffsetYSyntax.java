/*
 * Represents an ".OCL PAGE_CONTROL TEXT_OFFSET_Y=" line whose only value is an integer vertical
 * offset. generateLine passes the stored offset through Constants.twipsToMGraf and appends the
 * result after the fixed prefix. setTextOffsetY acts only on a real change; it then updates the
 * field, marks the element modified, refreshes the snippet and fires "textOffsetY". The generic
 * property methods use the same getter and setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * "On-Change-Line (OCL)" PAGE_CONTROL TEXT_OFFSET_Y syntax.
 *
 */
public final class AtomOclTextOffsetYSyntax extends AtomMTextSyntax {
    /**
     * Stored unconverted; only generateLine applies Constants.twipsToMGraf.
     */
    private int mTextOffsetY;

    public AtomOclTextOffsetYSyntax(ISyntaxElement parent, ISourceSnippet snippet, int textOffsetY) {
        super(parent, snippet, MTextCommand.OCL, "AtomOclTextOffsetYSyntax" + uniqueTagIdent());

        mTextOffsetY = textOffsetY;
    }

    /**
     * Null for an empty element; otherwise the prefix followed by the converted offset.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".OCL PAGE_CONTROL TEXT_OFFSET_Y=");
        result.append(Constants.twipsToMGraf(mTextOffsetY));

        return result.toString();
    }

    /* -----------------------------------------------------------------------
     * Specific on-change line methods
     * -----------------------------------------------------------------------
     */

    public int getTextOffsetY() {
        return mTextOffsetY;
    }

    /**
     * Simple int inequality: 0 against 0 is unchanged, and 0 against 1 is changed.
     */
    public boolean isTextOffsetYChanged(int textOffsetY) {
        if (mTextOffsetY != textOffsetY) {
            return true;
        }
        return false;
    }

    public void setTextOffsetY(int textOffsetY) {
        // Assigning before the notifications means updateSnippet and listeners read the new
        // offset; repeating the same value does nothing.
        if (isTextOffsetYChanged(textOffsetY)) {
            mTextOffsetY = textOffsetY;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "textOffsetY");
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
        if ("textOffsetY".equals(propertyName)) {
            return toObject(getTextOffsetY());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        if ("textOffsetY".equals(propertyName)) {
            // The object from the property editor is converted with intValue before it reaches the
            // change check.
            setTextOffsetY(intValue(value));
        }
    }

    /**
     * The name, category and class arrays share index 0 for this one property, and the name equals
     * the fired event name.
     */
    private static final String[] PROPERTY_NAMES = {"textOffsetY"};
    /**
     * One null category slot, matching the single property name.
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
