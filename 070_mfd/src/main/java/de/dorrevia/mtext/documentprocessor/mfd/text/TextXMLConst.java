/*
 * Holds string constants naming a namespace and the names for a text operation's text, font name,
 * size, style, color and both alignments; the class has no behavior beyond these values.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

public class TextXMLConst
{
    public static final String NS = "textoperation";
    public static final String TEXT_OPERATION = "text-operation";
    public static final String FONT_SIZE = "font-size";
    public static final String FONT_STYLE = "font-style";
    public static final String TEXT = "text";
    public static final String FONT_NAME = "font-name";
    public static final String VERTICAL_ALIGNMENT = "vert-align";
    public static final String HORIZONTAL_ALIGNMENT = "horiz-align";
    public static final String FONT_COLOR = "font-color";
}
