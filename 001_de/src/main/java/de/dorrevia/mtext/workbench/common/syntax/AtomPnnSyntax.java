/*
 * Represents a ".PN" command carrying a numeric level, written by generateLine as ".PN" directly
 * followed by the number, for example level 3 gives ".PN3". The element is always created with
 * MTextCommand.PN1, so the level shows up only in the stored field and the generated line.
 * setLevel and the "level" property change the number and, only when it really changes, call
 * modified(), update the snippet and fire a change event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomPnnSyntax extends AtomMTextSyntax {

    private int mLevel;

    public AtomPnnSyntax(ISyntaxElement parent, ISourceSnippet snippet, int level) {
        super(parent, snippet, MTextCommand.PN1, "AtomPnnSyntax" + uniqueTagIdent());
        mLevel = level;
    }

    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".PN");
        // No space or padding is added, so level 12 becomes ".PN12" and level -1 becomes ".PN-1";
        // the value is not range-checked here.
        result.append(mLevel);
        return result.toString();
    }

    public int getLevel() {
        return mLevel;
    }

    public boolean isLevelChanged(int level) {
        // Plain int comparison; equal levels leave the element untouched.
        if (mLevel != level) {
            return true;
        }
        return false;
    }

    public void setLevel(int level) {
        if (isLevelChanged(level)) {
            mLevel = level;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "level");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(String propertyName) {
        if ("level".equals(propertyName)) {
            return toObject(getLevel());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        // intValue converts the incoming object before the guarded setter runs.
        if ("level".equals(propertyName)) {
            setLevel(intValue(value));
        }
    }

    /**
     * One int property; the category entry is null.
     */
    private static final String[] PROPERTY_NAMES = {"level"};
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
