/*
 * Keeps the integer orientation of the OCL command and renders it as ".OCL BAR ORI=" before the
 * tag. It follows the same pattern as the ORIINV atom: a direct getter and setter plus a
 * name-keyed property interface under "orientation". Side effects happen only on an actual change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR ORI=#1=<br>
 */
public final class AtomOclBarOrientationSyntax extends AtomMTextSyntax {

    private int mOrientation;

    public AtomOclBarOrientationSyntax(final ISyntaxElement parent, final ISourceSnippet source,
                                       final int orientation) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarOrientationSyntax" + uniqueTagIdent());
        mOrientation = orientation;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    /**
     * Null when isEmpty() is true; otherwise an orientation of 2 reads ".OCL BAR ORI=2".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR ORI=");
        result.append(mOrientation);
        return result.toString();
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Plain int comparison; a stored 2 against 2 is false and against 3 is true.
     */
    public boolean isOrientationChanged(final int orientation) {
        if (mOrientation != orientation) {
            return true;
        }
        return false;
    }

    /**
     * Assigns before modified(), updateSnippet(true) and the "orientation" event so all three work
     * with the new value; an identical value returns at once.
     */
    public void setOrientation(final int orientation) {
        if (isOrientationChanged(orientation)) {
            mOrientation = orientation;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "orientation");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(String propertyName) {
        if ("orientation".equals(propertyName)) {
            return toObject(getOrientation());
        }
        return null;
    }

    /**
     * Only "orientation" is acted on; the value goes through the inherited intValue conversion
     * before setOrientation applies the change check.
     */
    public void setPropertyValue(String propertyName, final Object value) {
        if ("orientation".equals(propertyName)) {
            setOrientation(intValue(value));
        }
    }

    private final static String[] PROPERTY_NAMES = new String[] {"orientation"};

    /**
     * One null slot so the category array lines up with the single name and class.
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
