/*
 * Describes text to place at a page location, with font name, size, style, alignment and color,
 * keeping the text itself as a byte array. The String constructor and setText store it as UTF-8
 * bytes and getText decodes it the same way, so a string round-trips unchanged, while bytes set
 * directly are also read back as UTF-8. cloneElement copies the location but shares the byte array
 * and the color with the copy.
 */
package de.dorrevia.moms.controljob.model;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

import java.awt.Color;
import java.nio.charset.StandardCharsets;

public class Text extends ControlElement {

    private static final long serialVersionUID = 1L;

    private PageOperationLocation textLocation = null;
    
    private String fontName = null;
    
    private int fontSize = 0;
    
    private int fontStyle = 0;
    
    private byte[] textBytes = null;
    
    private int verticalAlignment;

    private int horizontalAlignment;

    private java.awt.Color textColor;

    public Text() {
    }

    /**
     * Sets every field except the text, so the two public constructors can add it either as raw
     * bytes or as a string.
     */
    private Text(
            PageOperationLocation location, String fontName, int fontSize, int fontStyle,
            int horizontalAlignment, int verticalAlignment, Color textColor) {
        this.textLocation = location;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.textColor = textColor;

    }

    public Text(
            PageOperationLocation location, String fontName, int fontSize, int fontStyle, 
            byte[] textBytes, int horizontalAlignment, int verticalAlignment, Color textColor) {

        this(location, fontName, fontSize, fontStyle, horizontalAlignment,
                verticalAlignment, textColor);
        // The array is kept as given, not copied, so later writes to it by the caller change this
        // element's text.
        this.textBytes = textBytes;
    }

    /**
     * Use utf-8 character encoding for non-ascii characters (see
     * {@link #setText(String)}).
     */
    public Text(
            PageOperationLocation location, String fontName, int fontSize, int fontStyle,
            String text, int horizontalAlignment, int verticalAlignment, Color textColor) {

        this(location, fontName, fontSize, fontStyle, horizontalAlignment,
                verticalAlignment, textColor);
        // Goes through setText so a null string leaves textBytes null instead of failing on
        // encoding.
        setText(text);
    }

    public PageOperationLocation getTextLocation() {
        return textLocation;
    }

    public void setTextLocation(PageOperationLocation textLocation) {
        this.textLocation = textLocation;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }
    
    /**
     * Returns null whatever text is set; getText is the method that decodes the stored bytes.
     */
    @Deprecated
    public String _getText() {
        return null;
    }

    // stored as UTF-8 bytes
    public void setText(String text) {
        // A null text clears the bytes so getText gives null back; otherwise ASCII characters take
        // one byte each and a character such as "ä" takes two bytes in UTF-8.
        if (text == null) {
            textBytes = null;
            return;
        }
        textBytes = text.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getTextBytes() {
        return textBytes;
    }

    public String getText() {
        // Null bytes decode to null, not to an empty string.
        if (textBytes == null) {
            return null;
        }
        return new String(textBytes, StandardCharsets.UTF_8);
    }

    public void setTextBytes(byte[] textBytes) {
        this.textBytes = textBytes;
    }

    @Override
    public ControlElement cloneElement() {
        Text cloneText = new Text();
        // Requires a non-null textLocation, as clone() is called on it directly; the byte array
        // and Color are passed by reference, so the copy shares them with this element.
        cloneText.setTextLocation(this.textLocation.clone());
        cloneText.setFontName(this.fontName);
        cloneText.setFontSize(this.fontSize);
        cloneText.setFontStyle(this.fontStyle);
        cloneText.setTextBytes(this.textBytes);
        cloneText.setHorizontalAlignment(this.horizontalAlignment);
        cloneText.setVerticalAlignment(this.verticalAlignment);
        cloneText.setTextColor(this.textColor);
        return cloneText;
    }

    @Override
    public String toString() {
        // Labels the element "Insert" and shows the text decoded from UTF-8.
        return "Insert location=" + textLocation + " text=" + getText();
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public java.awt.Color getTextColor() {
        return textColor;
    }

    public void setTextColor(java.awt.Color textColor) {
        this.textColor =textColor;
    }

}
