/*
 * Represents a ".POS" command that stores a left inset as a raw int. The value is passed through
 * Constants.twipsToMTextX only when generateLine builds the line. The getter, the setter and the
 * "leftInset" property all work with the unconverted number, so callers must supply the same unit
 * the field holds. As with the other elements, setLeftInset acts only on a real change: it stores
 * the value, calls modified(), updates the snippet and fires an event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomPosSyntax extends AtomMTextSyntax {

    private int mLeftInset;

    public AtomPosSyntax(ISyntaxElement parent, ISourceSnippet snippet, int leftInset) {
        super(parent, snippet, MTextCommand.POS, "AtomPosSyntax" + uniqueTagIdent());
        mLeftInset = leftInset;
    }

    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".POS ");
        // The conversion happens here and only here; the second argument is passed as false.
        result.append(Constants.twipsToMTextX(mLeftInset, false));
        return result.toString();
    }

    public int getLeftInset() {
        return mLeftInset;
    }

    public boolean isLeftInsetChanged(int leftInset) {
        // Compares the raw stored ints, before any conversion.
        if (mLeftInset != leftInset) {
            return true;
        }
        return false;
    }

    public void setLeftInset(int leftInset) {
        if (isLeftInsetChanged(leftInset)) {
            mLeftInset = leftInset;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "leftInset");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(String propertyName) {
        if ("leftInset".equals(propertyName)) {
            return toObject(getLeftInset());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        // The value is turned into an int by intValue, then goes through the guarded setter.
        if ("leftInset".equals(propertyName)) {
            setLeftInset(intValue(value));
        }
    }

    /**
     * The parallel arrays have one entry, an int property with a null category.
     */
    private static final String[] PROPERTY_NAMES = {"leftInset"};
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
