/*
 * Stores an integer encoding value for the OCL command and writes it back as a ".OCL BAR
 * ENCODING=" source line. Changes made through setEncoding or through the property name "encoding"
 * pass one inequality check. Only a real change marks the element modified, refreshes its snippet
 * and fires an event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR ENCODING=#1=<br>
 */
public final class AtomOclBarEncodingSyntax extends AtomMTextSyntax {

    private int mEncoding;

    public AtomOclBarEncodingSyntax(final ISyntaxElement parent, final ISourceSnippet source, final int encoding) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarEncodingSyntax" + uniqueTagIdent());
        mEncoding = encoding;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    /**
     * Null means no line while isEmpty() holds; otherwise the int is appended in decimal, so 5
     * becomes ".OCL BAR ENCODING=5".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR ENCODING=");
        result.append(mEncoding);
        return result.toString();
    }

    public int getEncoding() {
        return mEncoding;
    }

    public boolean isEncodingChanged(final int encoding) {
        if (mEncoding != encoding) {
            return true;
        }
        return false;
    }

    /**
     * Repeating the current value is a no-op: it sets no modified flag, refreshes no snippet and
     * fires no "encoding" event.
     */
    public void setEncoding(final int encoding) {
        if (isEncodingChanged(encoding)) {
            mEncoding = encoding;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "encoding");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(String propertyName) {
        if ("encoding".equals(propertyName)) {
            return toObject(getEncoding());
        }
        return null;
    }

    /**
     * Names other than "encoding" are ignored silently; a matching value is converted with the
     * inherited intValue before it reaches setEncoding.
     */
    public void setPropertyValue(String propertyName, final Object value) {
        if ("encoding".equals(propertyName)) {
            setEncoding(intValue(value));
        }
    }

    private final static String[] PROPERTY_NAMES = new String[] {"encoding"};

    /**
     * Holds one null slot so that the category array has the same length as the name array.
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
