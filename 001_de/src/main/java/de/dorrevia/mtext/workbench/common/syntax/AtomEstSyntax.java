package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/** Class represents the <code>.EST [float]</code> command.
  */
public final class AtomEstSyntax extends AbstractAtomAlignSyntax {

    // /////////////////////////////////////////////////////////////////////////////
    // Attributes
    // /////////////////////////////////////////////////////////////////////////////

    /** The left indent in twips.
     */
    private int mLeftIndent;
    
    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////

    /** Constructor.
      * @param parent The parent.
      * @param snippet The snippet.
      *      This parameter can be <code>null</code>
      * @param leftIndent The left indent in twips.
      */
    public AtomEstSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet,
            final int leftIndent)
    {
        // The tag ident is the class name plus a uniqueTagIdent() suffix.
        super(parent, snippet, MTextCommand.EST, "AtomEstSyntax" + uniqueTagIdent());
        // The indent stays in twips here. It is converted to MText units only when the line is
        // generated.
        mLeftIndent = leftIndent;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // ISyntaxElement implementation
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    String generateLine() {
        // An empty element yields null. Otherwise the indent is converted from twips with
        // twipsToMTextX and passed through ifGreaterZero with a space as separator after .EST.
        if (isEmpty()) {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        result.append(".EST");
        result.append(  ifGreaterZero(Constants.twipsToMTextX(mLeftIndent, true), " "));

        return result.toString();      // EXIT:
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>leftIndent</code>.
     * @return The left indent in twips.
     */
    public int getLeftIndent() {
        return mLeftIndent;
    }

    /** Check if value <code>leftIndent</code> has changed.
      * @param leftIndent New property value.
     * @return Whether new value is different from current
     */
    public boolean isLeftIndentChanged(
            final int leftIndent)
    {
        // This is a plain int comparison in twips, so any difference counts as a change.
        if (mLeftIndent != leftIndent) {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>leftIndent</code>.
      * @param leftIndent New property value.
     */
    public void setLeftIndent(
            final int leftIndent)
    {
        // An equal indent is a no-op. Otherwise the field is set before the snippet update, and
        // the event fires last so listeners see the new line.
        if (isLeftIndentChanged(leftIndent)) {
            mLeftIndent = leftIndent;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "leftIndent");
        }
    }


    @Override
    boolean isGlobalValue() {
        return false;
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Extended "Property" interface methods
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    public Object getPropertyValue(
            final String propertyName)
    {
        if ("leftIndent".equals(propertyName)) {
            // Only leftIndent is known. Other names return null.
            return toObject(getLeftIndent());
        }

        return null;
    }

    @Override
    public void setPropertyValue(
            final String   propertyName,
            final Object value)
    {
        if ("leftIndent".equals(propertyName)) {
            // intValue converts the incoming object, and the setter then applies its usual change
            // check.
            setLeftIndent(intValue(value));
        }
    }


    /**
     * The three arrays are parallel by index. int.class matches the primitive field and the
     * intValue conversion in setPropertyValue.
     */
    private static final String[] PROPERTY_NAMES = {
            "leftIndent",
    };

    private static final String[] PROPERTY_CATEGORIES = {
            null,
    };

    private static final Class[] PROPERTY_CLASSES = {
            int.class,
    };

    /**
     * This returns the shared static array, so callers must not modify it.
     */
    @Override
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    /** {@inheritDoc} */
    @Override
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }


    /**
     * The alignment is always ALIGN_NONE, whatever the indent.
     */
    @Override
    public ParagraphAlign getAlign() {
        return ParagraphAlign.ALIGN_NONE;
    }
}
