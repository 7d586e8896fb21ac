package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontCommandOption;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/** Class represents the <code>.FON</code> command.
  */
public final class AtomFonSyntax extends AtomMTextSyntax {

    // /////////////////////////////////////////////////////////////////////////////
    // Attributes
    // /////////////////////////////////////////////////////////////////////////////

    /** The used font.
     *     This parameter can be <code>null</code>
     */
    private String mFontName;
    
    /** The font type to use.
             */
    private FontCommandOption mFontType;

    /** The font size.
             */
    private double mFontSize;

    /** The line spacing in twips.
             *
                                  */
    private int mLineSpacing;

    /** Physical font number.
                                  */
    private int mFontNumber;

    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////

    /** Constructor.
      * @param parent The parent.
      * @param snippet The snippet.
      *      This parameter can be <code>null</code>
      * @param fontName The used font.
      *      This parameter can be <code>null</code>
      * @param fontType The font type to use.
                     *      This parameter can be <code>null</code>
      * @param fontSize The font size.
             * @param lineSpacing The line spacing in twips.
             * @param fontNumber Physical font number.
                            */
    public AtomFonSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet,
            final String fontName,
            final FontCommandOption fontType,
            final double fontSize,
            final int lineSpacing,
            final int fontNumber)
    {
        // The tag ident is the class name plus a uniqueTagIdent() suffix. Size, spacing and number
        // are stored unchecked; isValid covers only the size.
        super(parent, snippet, MTextCommand.FON, "AtomFonSyntax" + uniqueTagIdent());
        mFontName = fontName;
        mFontType = fontType;
        mFontSize = fontSize;
        mLineSpacing = lineSpacing;
        mFontNumber = fontNumber;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // ISyntaxElement implementation
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    String generateLine() {
        // An empty element yields null. The size is appended as a double, so 12 prints as 12.0.
        // For example, name Arial, size 12.0, no type, spacing 0 and font number 3 give .FON
        // Arial,12.0,,,,F3.
        if (isEmpty()) {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        result.append(".FON ");
        result.append(mFontName != null ? mFontName : "");
        result.append(",");

        result.append(mFontSize);

        result.append(",");
        // An unset font type leaves an empty slot, so the later comma positions stay fixed.
        result.append(isSet(mFontType) ? mFontType : "");
        // The font number sits in the position after the line spacing. The two commas are
        // therefore needed for either value, leaving an empty spacing slot when only the number is
        // set.
        result.append((mLineSpacing > 0 || isInRange(mFontNumber, 0, 9)) ? ",," : "");
            // Note: If font number is in use we need to fill line spacing
        result.append(mLineSpacing > 0 ? Constants.twipsToMTextLineSpacing(mLineSpacing) : "");
        // A font number is written with prefix F only when isInRange accepts it for 0 to 9.
        // Otherwise it is omitted entirely.
        result.append(isInRange(mFontNumber, 0, 9) ? (",F" + mFontNumber) : "");

        return result.toString();      // EXIT:
    }

    @Override
    boolean isValid() {
        // A size below 1.0 or above 2048.0 makes the element invalid. Both bounds themselves are
        // accepted.
        if (mFontSize < 1.0) {
            return false;     // EXIT:
        }
        if (mFontSize > 2048.0) {
            return false;     // EXIT:
        }

        return true;
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>fontName</code>.
     * @return The used font.
     *     This parameter can be <code>null</code>
     */
    public String getFontName() {
        return mFontName;
    }

    /** Check if value <code>fontName</code> has changed.
          * @param fontName New property value.
          *     This parameter can be <code>null</code>
     * @return Whether new value is different from current
     */
    public boolean isFontNameChanged(
            final String fontName)
    {
        // This is a null-aware comparison. Two nulls count as unchanged, and null against a name
        // in either direction counts as changed.
        if (   mFontName == null && fontName != null
            || mFontName != null && !mFontName.equals(fontName))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>fontName</code>.
          * @param fontName New property value.
          *     This parameter can be <code>null</code>
     */
    public void setFontName(
            final String fontName)
    {
        // An equal font name is a no-op. Otherwise the order is assign, modify, update the
        // snippet, then fire the event.
        if (isFontNameChanged(fontName)) {
            mFontName = fontName;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "fontName");
        }
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>fontType</code>.
            * @return The font type to use.
                    *      This parameter can be <code>null</code>.
                    */
    public FontCommandOption getFontType() {
        return mFontType;
    }

    /** Check if value <code>fontType</code> has changed.
          * @param fontType New property value.
         * @return Whether new value is different from current
     */
    public boolean isFontTypeChanged(
            final FontCommandOption fontType)
    {
        // This is a null-aware check using the equals method of FontCommandOption.
        if (   mFontType == null && fontType != null
            || mFontType != null && !mFontType.equals(fontType))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>fontType</code>.
          * @param fontType New property value.
                  *     This parameter can be <code>null</code>
     */
    public void setFontType(
            final FontCommandOption fontType)
    {
        // An equal type is a no-op. The event follows the snippet update so listeners see the new
        // line.
        if (isFontTypeChanged(fontType)) {
            mFontType = fontType;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "fontType");
        }
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>fontSize</code>.
            * @return The font size.
            */
    public double getFontSize() {
        return mFontSize;
    }

    /** Check if value <code>fontSize</code> has changed.
          * @param fontSize New property value.
         * @return Whether new value is different from current
     */
    public boolean isFontSizeChanged(
            final double fontSize)
    {
        // This is an exact double comparison with no tolerance, so 12.0 and 12.000001 count as
        // different.
        if (mFontSize != fontSize) {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>fontSize</code>.
          * @param fontSize New property value.
         */
    public void setFontSize(
            final double fontSize)
    {
        // An equal size is a no-op. The setter does not check the 1.0 to 2048.0 range that isValid
        // enforces.
        if (isFontSizeChanged(fontSize)) {
            mFontSize = fontSize;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "fontSize");
        }
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>lineSpacing</code>.
            * @return The line spacing in twips.
                         */
    public int getLineSpacing() {
        return mLineSpacing;
    }

    /** Check if value <code>lineSpacing</code> has changed.
          * @param lineSpacing New property value.
         * @return Whether new value is different from current
     */
    public boolean isLineSpacingChanged(
            final int lineSpacing)
    {
        // This is a plain int comparison in twips.
        if (mLineSpacing != lineSpacing) {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>lineSpacing</code>.
          * @param lineSpacing New property value.
                            */
    public void setLineSpacing(
            final int lineSpacing)
    {
        // An equal spacing is a no-op. A change also regenerates the line, where only a spacing
        // above 0 is written.
        if (isLineSpacingChanged(lineSpacing)) {
            mLineSpacing = lineSpacing;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "lineSpacing");
        }
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>fontNumber</code>.
            * @return Physical font number.
                         */
    public int getFontNumber() {
        return mFontNumber;
    }

    /** Check if value <code>fontNumber</code> has changed.
          * @param fontNumber New property value.
         * @return Whether new value is different from current
     */
    public boolean isFontNumberChanged(
            final int fontNumber)
    {
        // This is a plain int comparison. Any change counts, including changes outside 0 to 9.
        if (mFontNumber != fontNumber) {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>fontNumber</code>.
          * @param fontNumber New property value.
                            */
    public void setFontNumber(
            final int fontNumber)
    {
        // An equal number is a no-op. Otherwise the line is regenerated before listeners are
        // notified.
        if (isFontNumberChanged(fontNumber)) {
            mFontNumber = fontNumber;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "fontNumber");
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
        // Each name is matched on its own. Unknown names return null.
        if ("fontName".equals(propertyName)) {
            return toObject(getFontName());
        }

        if ("fontType".equals(propertyName)) {
            return toObject(getFontType());
        }

        if ("fontSize".equals(propertyName)) {
            return toObject(getFontSize());
        }

        if ("lineSpacing".equals(propertyName)) {
            return toObject(getLineSpacing());
        }

        if ("fontNumber".equals(propertyName)) {
            return toObject(getFontNumber());
        }

        return null;
    }

    @Override
    public void setPropertyValue(
            final String   propertyName,
            final Object value)
    {
        // These are independent ifs, and at most one matches. A wrongly typed value for fontName
        // or fontType throws ClassCastException.
        if ("fontName".equals(propertyName)) {
            setFontName((String) value);
        }

        if ("fontType".equals(propertyName)) {
            setFontType((FontCommandOption) value);
        }

        if ("fontSize".equals(propertyName)) {
            // doubleValue and intValue convert the incoming object before the setters run their
            // change checks.
            setFontSize(doubleValue(value));
        }

        if ("lineSpacing".equals(propertyName)) {
            setLineSpacing(intValue(value));
        }

        if ("fontNumber".equals(propertyName)) {
            setFontNumber(intValue(value));
        }
    }


    /**
     * Index i of the names, categories and classes arrays describes one property, so keep all
     * three aligned.
     */
    private static final String[] PROPERTY_NAMES = {
            "fontName",
            "fontType",
            "fontSize",
            "lineSpacing",
            "fontNumber",
    };

    private static final String[] PROPERTY_CATEGORIES = {
            null,
            null,
            null,
            null,
            null,
    };

    /**
     * double.class and int.class must match the doubleValue and intValue conversions in
     * setPropertyValue.
     */
    private static final Class[] PROPERTY_CLASSES = {
            String.class,
            FontCommandOption.class,
            double.class,
            int.class,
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


    

}
