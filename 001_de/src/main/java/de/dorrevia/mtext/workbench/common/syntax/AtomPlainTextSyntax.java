/*
 * Represents one switch into or out of plain-text mode as a single boolean. generateLine writes
 * ".PLAINTEXT START" when the flag is true and ".PLAINTEXT END" when false, or null if isEmpty()
 * reports true. The flag is also exposed as the property "start": setStart stores it, calls
 * modified(), updates the snippet and fires a change event, but only when the value differs.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for starting / ending PlainText mode
 */
public final class AtomPlainTextSyntax extends AtomMTextSyntax {

    private boolean mStart;

    public AtomPlainTextSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean start) {
        super(parent, snippet, MTextCommand.PLAINTEXT, "AtomPlainTextSyntax" + uniqueTagIdent());
        mStart = start;
    }

    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".PLAINTEXT ");
        result.append(mStart ? "START" : "END");
        return result.toString();
    }

    public boolean isStart() {
        return mStart;
    }

    public boolean isStartChanged(boolean start) {
        // XOR is true only when the stored and new flags differ, so re-setting the same state
        // fires nothing.
        return mStart ^ start;
    }

    public void setStart(boolean start) {
        if (isStartChanged(start)) {
            mStart = start;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "start");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    /**
     * Only "start" is recognised; any other name returns null.
     */
    public Object getPropertyValue(String propertyName) {
        if ("start".equals(propertyName)) {
            return toObject(isStart());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        if ("start".equals(propertyName)) {
            setStart(booleanValue(value));
        }
    }

    /**
     * One property, so each parallel array has a single entry; the category entry is null.
     */
    private static final String[] PROPERTY_NAMES = {"start"};
    private static final String[] PROPERTY_CATEGORIES = new String[1];
    private static final Class[] PROPERTY_CLASSES = {boolean.class};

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
