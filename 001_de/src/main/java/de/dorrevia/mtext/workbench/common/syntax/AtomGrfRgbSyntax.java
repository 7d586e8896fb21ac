package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Atom referring to a <code>.GRF .RGB</code> command in RGB mode.
 */
public final class AtomGrfRgbSyntax extends AbstractGrfGlobalSettingSyntax {
   // ----- implementation ----------------------------------------

    private String             mColorIndex;
    private Color              mColor;

    
    /**
     * Constructor.
     */
    public AtomGrfRgbSyntax(ISyntaxElement parent, ISourceSnippet snippet, String colorIndex, Color color) {
        super(parent, snippet, MGrafCommand.RGB, "AtomGrfRgbSyntax");
        this.mColorIndex = colorIndex;
        this.mColor = color;
        // The overridden setInsertAt computes the tag from mColorIndex, so the fields above must
        // already be set.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
        // Sort order -1 is lower than the 100 used by text element atoms.
        setSortOrder(-1);
    }
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#generateLine()
     */
    @Override
    String generateLine() {
        // Is anything set?
        if (isEmpty()) return null;
        // Compose the command
        StringBuffer result = new StringBuffer();
        // Form: ".GRF .RGB <index> r/g/b". There is no CMYK branch, so any Color is written
        // through r(), g() and b().
        result.append(".GRF ");
        // --- Color part ---
        result.append(".RGB ");
        result.append(mColorIndex);
        result.append(" ");
        result.append(mColor.r());
        result.append("/");
        result.append(mColor.g());
        result.append("/");
        result.append(mColor.b());
        return result.toString();
    }
    
    /**
     * Returns the color index.
     */
    public String getColorIndex() {
        return mColorIndex;
    }

    /**
     * Returns true if the color index is changed (comparing to a new one).
     */
    public boolean isColorIndexChanged(String colorIndex) {
        // Null-safe comparison: null against null counts as unchanged.
        return (this.mColorIndex == null && colorIndex != null) ||
               (this.mColorIndex != null && !this.mColorIndex.equals(colorIndex));
    }

    /**
     * Sets the color index.
     */
    public void setColorIndex(String colorIndex) {
        // A new index also yields a new tag, because the updateSnippet override rebuilds it.
        if (isColorIndexChanged(colorIndex)) {
            // Change the value
            this.mColorIndex = colorIndex;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "colorIndex");
        }
    }

    /**
     * Returns the color.
     */
    public Color getColor() {
        return mColor;
    }

    /**
     * Returns true if the color is changed (comparing to a new one).
     */
    public boolean isColorChanged(Color color) {
        return (this.mColor == null && color != null) ||
               (this.mColor != null && !this.mColor.equals(color));
    }

    /**
     * Sets the color.
     */
    public void setColor(Color color) {
        if (isColorChanged(color)) {
            // Change the value
            this.mColor = color;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "color");
        }
    }
    
    
    // ----- property support ---------------------------------------

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#isGlobalValue()
     */
    @Override
    boolean isGlobalValue() {
        return true;
    }
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyValue(java.lang.String)
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        if ("colorIndex".equals(propertyName)) {
            return toObject(getColorIndex());
        }
        if ("color".equals(propertyName)) {
            return toObject(getColor());
        }
        return null;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#setPropertyValue(java.lang.String, java.lang.Object)
     */
    @Override
    public void setPropertyValue(String propertyName, Object value) {
        if ("colorIndex".equals(propertyName)) {
            setColorIndex((String) value);
        }
        if ("color".equals(propertyName)) {
            setColor((Color) value);
        }
    }

    private static final String[] PROPERTY_NAMES = new String[] {
        "colorIndex"
      , "color"
    };

    private static final String[] PROPERTY_CATEGORIES = new String[2];

    private static final Class[] PROPERTY_CLASSES = new Class[] {
          String.class            // colorIndex
        , Color.class             // color
    };
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyNames()
     */
    @Override
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyClasses()
     */
    @Override
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyCategories()
     */
    @Override
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }

    // ----- tag handling -----------------------------------------------
    
    /**
     * Updates the tag according to the color index.
     */
    private void updateTag() {
        // This class's own name is the prefix, so an atom of this class and an RGB/CMYK atom with
        // the same index never share a tag.
        setTag(AtomGrfRgbSyntax.class.getName() + ":" + mColorIndex);
    }

    /**
     * Updates the tag before updating the snippet.
     */
    @Override
    boolean updateSnippet(boolean fullUpdateAllowed) {
        // The tag is refreshed before the superclass update so it matches the current color index.
        updateTag();
        return super.updateSnippet(fullUpdateAllowed);
    }

    /**
     * Updates the tag before setting the insertion point.
     */
    @Override
    public void setInsertAt(InsertionPoint insertAt) {
        // This also runs from the constructor, so the fields must be assigned before setInsertAt
        // there.
        updateTag();
        super.setInsertAt(insertAt);
    }

}
