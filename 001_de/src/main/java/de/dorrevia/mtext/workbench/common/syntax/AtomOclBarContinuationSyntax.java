/*
 * Holds one integer setting of the OCL command and renders it as a single ".OCL BAR CONTINUATION="
 * source line. setContinuation and the name-based setPropertyValue both go through the same change
 * check, so an unchanged value causes no modification, snippet update or event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR CONTINUATION=#1=<br>
 */
public final class AtomOclBarContinuationSyntax extends AtomMTextSyntax {

    private int mContinuation;

    public AtomOclBarContinuationSyntax(final ISyntaxElement parent, final ISourceSnippet source,
                                        final int continuation) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarContinuationSyntax" + uniqueTagIdent());
        mContinuation = continuation;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    /**
     * Returns null when the inherited isEmpty() reports true; otherwise the stored number follows
     * the keyword, so a continuation of 3 yields ".OCL BAR CONTINUATION=3".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR CONTINUATION=");
        result.append(mContinuation);
        return result.toString();
    }

    public int getContinuation() {
        return mContinuation;
    }

    public boolean isContinuationChanged(final int continuation) {
        if (mContinuation != continuation) {
            return true;
        }
        return false;
    }

    /**
     * The field is assigned before modified(), updateSnippet and the event, so anything they read
     * sees the new value; setting 3 over a stored 3 does nothing.
     */
    public void setContinuation(final int continuation) {
        if (isContinuationChanged(continuation)) {
            mContinuation = continuation;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "continuation");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    /**
     * Only the exact key "continuation" is recognised; any other name, including null, yields null
     * because equals is called on the literal.
     */
    public Object getPropertyValue(String propertyName) {
        if ("continuation".equals(propertyName)) {
            return toObject(getContinuation());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, final Object value) {
        if ("continuation".equals(propertyName)) {
            setContinuation(intValue(value));
        }
    }

    private final static String[] PROPERTY_NAMES = new String[] {"continuation"};

    /**
     * One null entry, matching the single property name, leaves that property without a category.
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
