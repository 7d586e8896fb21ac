package de.dorrevia.mtext.editor.model;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Superclass of elements which are leafs in the element tree structure, for example Letters.
 * 
 */
public abstract class LeafElement implements Element, ParagraphElement {
    /**
     * Replaceable through setFontData unless a subclass forbids it, as Letter does.
     */
    private FontData mFontData;
    /**
     * Created lazily by getAttributes and reused on every later call.
     */
    private MutableAttributeSet mAttributes;


    /*
     * Constructor.
     */
    LeafElement(FontData font) {
        mFontData = font;
    }


    /**
     * @see Element#getChildCount()
     */
    @Override
    public int getChildCount() {
        return 0;
    }


    /**
     * @see Element#getChild(int)
     */
    @Override
    public Element getChild(int index) throws IndexOutOfBoundsException {
        // A leaf has no children, so every index throws, including 0.
        throw new IndexOutOfBoundsException(getClass().getName() + " does not have any child elements.");
    }


    /**
     * @see Element#isLeaf()
     */
    @Override
    public boolean isLeaf() {
        return true;
    }


    /**
     * Returns an XML like tag <pre>{@code <tagName/>}</pre>.
     * 
     * @param tagName
     * @return An XML like tag <pre>{@code <tagName/>}</pre>.
     */
    protected String getTag(String tagName) {
        // Example: getTag("yb") gives "<yb/>". The name is written exactly as given.
        StringBuffer result = new StringBuffer();
        result.append("<");
        result.append(tagName);
        result.append("/>");
        return result.toString();
    }


    /**
     * Returns an XML like tag like <pre>{@code <tagName attrNames[0]="attrValues[0]" attrNames[1]="attrValues[1]" ....
     * attrNames[n-1]="attrValues[n-1]"/>}</pre>
     * 
     * @param tagName
     * @param attrNames
     * @param attrValues
     * @return XML like tag with attributes.
     */
    protected String getTag(String tagName, String[] attrNames, String[] attrValues) {
        StringBuffer result = new StringBuffer();
        result.append("<");
        result.append(tagName);
        // attrValues needs at least attrNames.length entries; extra values are ignored. Example:
        // names {"f","v"} with values {"1","x"} gives <sc f="1" v="x"/>.
        for (int i = 0; i < attrNames.length; i++) {
            result.append(" ");
            result.append(attrNames[i]);
            result.append("=\"");
            result.append(attrValues[i]);
            result.append("\"");
        }
        result.append("/>");
        return result.toString();
    }


    /**
     * Returns a FontInformation object for accessing the nominal font information, for example used for dialogs.
     * 
     * @return The nominal font information of this element in the form of a FontInformation object.
     */
    public FontInformation getFontInformation() {
        // Builds a new FontInformation on each call.
        return new FontInformation(mFontData);
    }


    /**
     * Returns the font data object of the font (containing name, attributes, etc.).
     * 
     * @return Font data object.
     */
    @Override
    public FontData getFont() {
        return mFontData;
    }


    @Override
    public boolean isProtectionStart() {
        return false;
    }

    
    @Override
    public boolean isProtectionEnd() {
        return false;
    }
    
    @Override
    public int getLength() {
        // A leaf takes up exactly one position in the document length.
        return 1;
    }


    @Override
    public ElementPosition requiredPosition() {
        return ElementPosition.ANY;
    }


    /**
     * Sets the FontInformation (not exposed in Element interface).
     * 
     * @param fontData
     *            Font information by FontData object.
     */
    /* package */void setFontData(FontData fontData) {
        mFontData = fontData;
    }


    /**
     * The default implementation returns an attribute set with font information computed by getFontInformation(). If a
     * derived class does have different attributes, this method should be overridden.
     * 
     * @see Element#getAttributes()
     */
    @Override
    public MutableAttributeSet getAttributes() {
        // The set is reused, so each call overwrites FontFamily and FontSize with the current
        // font's values.
        if (mAttributes == null) {
            mAttributes = new SimpleAttributeSet();
        }
        FontInformation fi = getFontInformation();
        // Guards subclasses whose getFontInformation returns null.
        if (fi != null) {
            mAttributes.addAttribute(StyleConstants.FontFamily, fi.getFontFamily());
            // Any fractional point size is dropped by the int cast.
            mAttributes.addAttribute(StyleConstants.FontSize, (int) fi.getPointSize());
        }
        return mAttributes;
    }

}
