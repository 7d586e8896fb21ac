/*
 * A push-button form component that keeps a value, active colors, a transparency flag, a font and
 * a size, and writes itself as one iform:button SAX element. Position, id, colors, flags, pointer
 * and rotation come from FormComponent. toSAX reads them through getters and lets serializeScripts
 * emit child content before the element is closed.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.format.extensions.iforms.FontInformationSerializer;

import java.awt.Dimension;

import org.apache.xmlgraphics.util.QName;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Button extends FormComponent implements TextComponent {

    public static final Color DEFAULT_ACTIVE_BACKGROUND_COLOR = Color.PINK;
    public static final Color DEFAULT_ACTIVE_BORDER_COLOR = Color.RED;
    public static final Color DEFAULT_ACTIVE_COLOR = Color.BLACK;
    /**
     * These defaults size each new button and also replace a width or height of -1.
     */
    public static final int DEFAULT_WIDTH = 50000;
    public static final int DEFAULT_HEIGHT = 20000;
    public static final Boolean DEFAULT_TRANSPARENT = false;

    private String mValue = null;
    private Color mActiveColor = DEFAULT_ACTIVE_COLOR;
    private Color mActiveBorderColor = DEFAULT_ACTIVE_BORDER_COLOR;
    private Color mActiveBackgroundColor = DEFAULT_ACTIVE_BACKGROUND_COLOR;
    private Boolean mTransparent = DEFAULT_TRANSPARENT;
    /**
     * Starts as the DEFAULT_FONT_INFO object; setFont replaces it, while setFontSize changes the
     * held object in place.
     */
    private FontInformation mFontInformation = DEFAULT_FONT_INFO;
    private Dimension mSize;

    public Button(double x, double y, String id) {
        // Passes -1 as the pointer when none is given.
        this(x, y, id, -1);
    }

    public Button(double x, double y, String id, int ptr) {
        super(x, y, id, ptr);
        // Each button gets its own Dimension, which setWidth and setHeight then change.
        mSize = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public void toSAX(ContentHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        addAttribute(attrs, "x", getX());
        addAttribute(attrs, "y", getY());
        addAttribute(attrs, "id", getId());
        addAttribute(attrs, "alternateName", getAlternateName());
        // Dimension returns width and height as doubles, so these attributes are written from
        // double values.
        addAttribute(attrs, "width", getSize().getWidth());
        addAttribute(attrs, "height", getSize().getHeight());
        addAttribute(attrs, "color", getColor());
        addAttribute(attrs, "borderColor", getBorderColor());
        addAttribute(attrs, "backgroundColor", getBackgroundColor());
        addAttribute(attrs, "readonly", isReadOnly());
        addAttribute(attrs, "hidden", isHidden());
        addAttribute(attrs, "printable", isPrintable());
        addAttribute(attrs, "value", getValue());
        addAttribute(attrs, "activeColor", getActiveColor());
        addAttribute(attrs, "activeBorderColor", getActiveBorderColor());
        addAttribute(attrs, "activeBackgroundColor", getActiveBackgroundColor());
        // The whole font is packed into one attribute string by FontInformationSerializer.
        addAttribute(attrs, "font", FontInformationSerializer.serialize(getFont()));
        addAttribute(attrs, "transparent", isTransparent());
        addAttribute(attrs, "ptr", getPtr());
        addAttribute(attrs, "rotation", getRotation());

        // Create the namespaced element name.
        QName q = new QName("urn:de:dorrevia:iforms", "iform", "button");
        // Start, scripts, end: whatever serializeScripts emits becomes content of the button
        // element, so this order must hold.
        handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attrs);
        serializeScripts(handler);
        handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
    }

    public void setWidth(int width) {
        // -1 means the default: setWidth(-1) stores 50000, while setWidth(0) keeps 0.
        if (width == -1) {
            width = DEFAULT_WIDTH;
        }
        mSize.setSize(width, mSize.getHeight());
    }

    public void setHeight(int height) {
        if (height == -1) {
            height = DEFAULT_HEIGHT;
        }
        mSize.setSize(mSize.getWidth(), height);
    }


    public void setFontSize(Double fontSize) {
        mFontInformation.setPointSize(fontSize);
    }

    public Dimension getSize() {
        // Returns the live Dimension, so changing the result resizes the button.
        return mSize;
    }

    public String getValue() {
        return mValue;
    }

    public double getFontSize() {
        return mFontInformation.getPointSize();
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public Color getActiveBackgroundColor() {
        return mActiveBackgroundColor;
    }

    public Color getActiveBorderColor() {
        return mActiveBorderColor;
    }

    public Color getActiveColor() {
        return mActiveColor;
    }

    public String getFontName() {
        return mFontInformation.getFontName();
    }

    public Boolean isTransparent() {
        return mTransparent;
    }

    public void setActiveBackgroundColor(Color ActiveBackgroundColor) {
        this.mActiveBackgroundColor = ActiveBackgroundColor;
    }

    public void setActiveBorderColor(Color ActiveBorderColor) {
        this.mActiveBorderColor = ActiveBorderColor;
    }

    public void setActiveColor(Color ActiveColor) {
        this.mActiveColor = ActiveColor;
    }

    public void setTransparent(Boolean transparent) {
        this.mTransparent = transparent;
    }

    public void setFont(FontInformation fontInformation) {
        mFontInformation = fontInformation;
    }

    public FontInformation getFont() {
        return mFontInformation;
    }

    public String getText() {
        // Reports the same string as getValue, and is null until a value is set.
        return mValue;
    }
}
