/*
 * Represents the inverted-orientation setting of the OCL command as an int and writes it under the
 * short keyword ORIINV, giving ".OCL BAR ORIINV=" lines before the tag. The property key and the
 * change event both use "orientationInverted", while the written keyword stays short. Setting by
 * method or by name goes through one comparison, so only differing values cause side effects.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR ORIINV=#1=<br>
 */
public final class AtomOclBarOrientationInvertedSyntax extends AtomMTextSyntax {

    private int mOrientationInverted;

    public AtomOclBarOrientationInvertedSyntax(final ISyntaxElement parent, final ISourceSnippet source,
                                               final int orientationInverted) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarOrientationInvertedSyntax" + uniqueTagIdent());
        mOrientationInverted = orientationInverted;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    /**
     * Returns null if isEmpty() is true; otherwise a value of 1 gives ".OCL BAR ORIINV=1".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR ORIINV=");
        result.append(mOrientationInverted);
        return result.toString();
    }

    public int getOrientationInverted() {
        return mOrientationInverted;
    }

    /**
     * True only when the candidate differs from the stored int; 1 against a stored 1 is false.
     */
    public boolean isOrientationInvertedChanged(final int orientationInverted) {
        if (mOrientationInverted != orientationInverted) {
            return true;
        }
        return false;
    }

    /**
     * Stores first, then marks modified, refreshes the snippet with true and fires
     * "orientationInverted"; a call with no change leaves everything untouched.
     */
    public void setOrientationInverted(final int orientationInverted) {
        if (isOrientationInvertedChanged(orientationInverted)) {
            mOrientationInverted = orientationInverted;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "orientationInverted");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    /**
     * Exact, case-sensitive match on "orientationInverted"; "ORIINV" or any other key gives null.
     */
    public Object getPropertyValue(String propertyName) {
        if ("orientationInverted".equals(propertyName)) {
            return toObject(getOrientationInverted());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, final Object value) {
        if ("orientationInverted".equals(propertyName)) {
            setOrientationInverted(intValue(value));
        }
    }

    private final static String[] PROPERTY_NAMES = new String[] {"orientationInverted"};

    /**
     * Null category entry for the only property.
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
