/*
 * Holds the state of a form text field and writes it out as XML through SAX. Setters store values
 * in fields that start from the class defaults and the shared default font of TextComponent. toSAX
 * reads those values back through getters, together with the position, colors, flags and scripts
 * inherited from FormComponent. It emits one start element carrying every attribute, lets
 * serializeScripts write the child content, and then closes the element. The size lives in a
 * mutable Dimension that getSize returns directly, so a caller that changes it changes this field.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.editor.model.AlignmentOption;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.format.extensions.iforms.FontInformationSerializer;

import java.awt.Dimension;

import org.apache.xmlgraphics.util.QName;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Form text field. toSAX writes it as one iform:textfield element in the urn:de:dorrevia:iforms
 * namespace.
 */
public class Textfield extends FormComponent implements TextComponent
{
    /**
     * These are the only alignment codes; setAlignment(int) accepts these three and nothing else.
     */
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;

    /**
     * The default box is 200000 by 20000 in the units of FormComponent positions, so the width is
     * ten times the height.
     */
    public static final int DEFAULT_WIDTH = 200000;
    public static final int DEFAULT_HEIGHT = 20000;
    /**
     * The default maximum length is -1, and mMaxLength also starts at -1.
     */
    public static final int DEFAULT_MAX_LENGTH = -1;
    public static final Boolean DEFAULT_PASSWORD = Boolean.FALSE;
    public static final Boolean DEFAULT_MULTILINE = Boolean.FALSE;
    public static final Boolean DEFAULT_DONOTSCROLL = Boolean.FALSE;
    public static final Boolean DEFAULT_TRANSPARENT = Boolean.FALSE;
    public static final Integer DEFAULT_ALIGNMENT = Textfield.ALIGNMENT_LEFT;
    public static final Boolean DEFAULT_COMB = false;

    private String mText;
    private boolean mTypePassword = Textfield.DEFAULT_PASSWORD;
    private boolean mTypeMultiline = Textfield.DEFAULT_MULTILINE;
    private boolean mDoNotScroll = Textfield.DEFAULT_DONOTSCROLL;
    private int mAlignment = Textfield.DEFAULT_ALIGNMENT;
    private Boolean mTransparent = Textfield.DEFAULT_TRANSPARENT;
    /**
     * This starts as the shared DEFAULT_FONT_INFO object, not a copy, so changing the returned
     * FontInformation affects every field still using the default.
     */
    private FontInformation mFontInformation = Textfield.DEFAULT_FONT_INFO;
    private Boolean mComb = Textfield.DEFAULT_COMB;
    private int mMaxLength = -1;
    /**
     * setWidth and setHeight change this one Dimension object in place.
     */
    private Dimension mSize = new Dimension(Textfield.DEFAULT_WIDTH, Textfield.DEFAULT_HEIGHT);

    public Textfield(double x, double y, String id)
    {
        this(x, y, id, -1);
    }

    /**
     * counter is passed on to FormComponent; the three-argument constructor passes -1.
     */
    public Textfield(double x, double y, String id, int counter)
    {
        super(x, y, id, counter);
        // The text starts empty and setText turns null into an empty string, so getText never
        // returns null.
        mText = "";
    }

    public void setText(String text)
    {
        mText = text != null ? text : "";
    }

    public String getText()
    {
        return mText;
    }

    /**
     * The value is stored without checks and written unchanged as the maxLength attribute.
     */
    public void setMaxLength(int maxLenght)
    {
        mMaxLength = maxLenght;
    }

    public int getMaxLength()
    {
        return mMaxLength;
    }

    public boolean isPassword()
    {
        return mTypePassword;
    }

    public boolean isMultiline()
    {
        return mTypeMultiline;
    }

    public boolean isDoNotScroll()
    {
        return mDoNotScroll;
    }

    public void setPassword(boolean isPassword)
    {
        mTypePassword = isPassword;
    }

    public void setMultiline(boolean isMultiline)
    {
        mTypeMultiline = isMultiline;
    }

    public void setDoNotScroll(boolean isDoNotScroll)
    {
        mDoNotScroll = isDoNotScroll;
    }

    public void setFont(FontInformation fontInformation)
    {
        mFontInformation = fontInformation;
    }

    public FontInformation getFont()
    {
        return mFontInformation;
    }

    /**
     * -1 selects DEFAULT_WIDTH, and any other value, including 0 or a negative, is stored as given
     * while the height is kept. Example: setWidth(-1) on a 50000 by 30000 field gives 200000 by
     * 30000.
     */
    public void setWidth(int width)
    {
        if (width == -1)
            width = Textfield.DEFAULT_WIDTH;

        mSize.setSize(width, mSize.getHeight());
    }

    /**
     * -1 selects DEFAULT_HEIGHT and the current width is kept.
     */
    public void setHeight(int height)
    {
        if (height == -1)
            height = Textfield.DEFAULT_HEIGHT;

        mSize.setSize(mSize.getWidth(), height);
    }

    /**
     * The Boolean is stored as given, null included, and passed unchanged to the transparent
     * attribute.
     */
    public void setTransparent(Boolean transparent)
    {
        mTransparent = transparent;
    }

    public Boolean isTransparent()
    {
        return mTransparent;
    }

    public void setComb(Boolean comb)
    {
        mComb = comb;
    }

    public Boolean isComb()
    {
        return mComb;
    }

    public Dimension getSize()
    {
        return mSize;
    }

    /**
     * All attributes are collected first because startElement takes them in one call; the
     * attributes keep the order of the addAttribute calls.
     */
    public void toSAX(ContentHandler handler) throws SAXException
    {
        AttributesImpl attributes = new AttributesImpl();

        FormComponent.addAttribute(attributes, "x", getX());
        FormComponent.addAttribute(attributes, "y", getY());
        FormComponent.addAttribute(attributes, "text", getText());
        FormComponent.addAttribute(attributes, "id", getId());
        FormComponent.addAttribute(attributes, "alternateName", getAlternateName());
        FormComponent.addAttribute(attributes, "width", getSize().getWidth());
        FormComponent.addAttribute(attributes, "height", getSize().getHeight());
        FormComponent.addAttribute(attributes, "multiline", isMultiline());
        FormComponent.addAttribute(attributes, "password", isPassword());
        FormComponent.addAttribute(attributes, "maxLength", getMaxLength());
        FormComponent.addAttribute(attributes, "alignment", getAlignment());
        FormComponent.addAttribute(attributes, "color", getColor());
        FormComponent.addAttribute(attributes, "borderColor", getBorderColor());
        FormComponent.addAttribute(attributes, "backgroundColor", getBackgroundColor());
        FormComponent.addAttribute(attributes, "printable", isPrintable());
        FormComponent.addAttribute(attributes, "readonly", isReadOnly());
        FormComponent.addAttribute(attributes, "hidden", isHidden());
        FormComponent.addAttribute(attributes, "font", FontInformationSerializer.serialize(getFont()));
        FormComponent.addAttribute(attributes, "transparent", isTransparent());
        FormComponent.addAttribute(attributes, "comb", isComb());
        FormComponent.addAttribute(attributes, "ptr", getPtr());
        FormComponent.addAttribute(attributes, "required", isRequired());
        FormComponent.addAttribute(attributes, "rotation", getRotation());
        // doNotScroll is written only when true; a false value leaves the attribute out rather
        // than writing false.
        if (isDoNotScroll())
            FormComponent.addAttribute(attributes, "doNotScroll", Boolean.TRUE);

        // The namespace URI, the prefix iform and the local name textfield give the qualified name
        // iform:textfield.
        QName q = new QName("urn:de:dorrevia:iforms", "iform", "textfield");
        handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attributes);
        // Scripts are written between start and end, so they become children of the textfield
        // element.
        serializeScripts(handler);
        handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
    }

    /**
     * The enum is mapped by ordinal, so its order must match 0 left, 1 center, 2 right; null gives
     * left. The ordinal is stored without the check done in setAlignment(int).
     */
    public void setAlignment(AlignmentOption alignment)
    {
        mAlignment = alignment == null ? Textfield.DEFAULT_ALIGNMENT.intValue() : alignment.ordinal();
    }

    /**
     * Only 0, 1 or 2 are accepted. For example, 3 throws IllegalStateException and leaves the
     * alignment unchanged.
     */
    public void setAlignment(int alignment)
    {
        if (alignment != Textfield.ALIGNMENT_LEFT && alignment != Textfield.ALIGNMENT_CENTER &&
          alignment != Textfield.ALIGNMENT_RIGHT)
            throw new IllegalStateException("Unknown alignment option");

        mAlignment = alignment;
    }

    public int getAlignment()
    {
        return mAlignment;
    }

    /**
     * This reads from the current font object and throws NullPointerException if setFont was given
     * null.
     */
    public String getFontName()
    {
        return mFontInformation.getFontName();
    }

    public double getFontSize()
    {
        return mFontInformation.getPointSize();
    }
}
