/*
 * Wraps one integer height setting of the OCL command and turns it into a ".OCL BAR HEIGHT=" line.
 * Its getter, change check and setter back the generic property interface under the key "height".
 * The setter's side effects run only when the number actually differs.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR HEIGHT=#1=<br>
 */
public final class AtomOclBarHeightSyntax extends AtomMTextSyntax {

    private int mHeight;

    public AtomOclBarHeightSyntax(final ISyntaxElement parent, final ISourceSnippet source, final int height) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarHeightSyntax" + uniqueTagIdent());
        mHeight = height;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    /**
     * A height of 50 gives ".OCL BAR HEIGHT=50"; null is returned instead if isEmpty() is true.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR HEIGHT=");
        result.append(mHeight);
        return result.toString();
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isHeightChanged(final int height) {
        if (mHeight != height) {
            return true;
        }
        return false;
    }

    /**
     * Order matters: the field holds the new height before modified(), updateSnippet(true) and the
     * event run, so they see it; an equal value skips all four steps.
     */
    public void setHeight(final int height) {
        if (isHeightChanged(height)) {
            mHeight = height;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "height");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(String propertyName) {
        if ("height".equals(propertyName)) {
            return toObject(getHeight());
        }
        return null;
    }

    /**
     * Unmatched names are dropped without error; a matching value is first turned into an int by
     * intValue.
     */
    public void setPropertyValue(String propertyName, final Object value) {
        if ("height".equals(propertyName)) {
            setHeight(intValue(value));
        }
    }

    private final static String[] PROPERTY_NAMES = new String[] {"height"};

    /**
     * Length one with a null element, aligned with the one name and one class.
     */
    private final static String[] PROPERTY_CATEGORIES = new String[1];

    private final static Class[] PROPERTY_CLASSES = new Class[] {int.class};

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
