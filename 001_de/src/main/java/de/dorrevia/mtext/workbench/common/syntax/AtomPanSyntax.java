/*
 * Represents a ".PA" command line followed by an integer level, where the level is the only
 * editable value. The superclass always receives MTextCommand.PA1, and the actual level appears
 * only in the text generateLine builds. setLevel stores and notifies only on a real change, and
 * the property methods expose it as "level".
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * ".PA&lt;level&gt;" command syntax.
 *
 */
public final class AtomPanSyntax extends AtomMTextSyntax {
    private int mLevel;

    public AtomPanSyntax(ISyntaxElement parent, ISourceSnippet snippet, int level) {
        // MTextCommand.PA1 is passed for every level; the level value itself is kept in mLevel.
        super(parent, snippet, MTextCommand.PA1, "AtomPanSyntax" + uniqueTagIdent());

        mLevel = level;
    }

    /**
     * The level is appended as a decimal number with no range check, so level 2 gives ".PA2" and
     * -1 gives ".PA-1"; an empty element gives null.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".PA");
        result.append(mLevel);

        return result.toString();
    }

    /* -----------------------------------------------------------------------
     * Specific level methods
     * -----------------------------------------------------------------------
     */

    public int getLevel() {
        return mLevel;
    }

    /**
     * Integer inequality; any different level, even a negative one, counts as a change.
     */
    public boolean isLevelChanged(int level) {
        if (mLevel != level) {
            return true;
        }
        return false;
    }

    public void setLevel(int level) {
        // Store, mark modified, refresh the snippet, then fire "level"; the same level skips all
        // four steps.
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

    /* -----------------------------------------------------------------------
     * Property accessor methods
     * -----------------------------------------------------------------------
     */

    public Object getPropertyValue(String propertyName) {
        if ("level".equals(propertyName)) {
            return toObject(getLevel());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        if ("level".equals(propertyName)) {
            // intValue converts the editor's object before the change check.
            setLevel(intValue(value));
        }
    }

    /**
     * The one name here matches the "level" event and lines up with int.class and one null
     * category.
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
