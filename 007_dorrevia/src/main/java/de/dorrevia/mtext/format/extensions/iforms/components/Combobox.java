/*
 * A drop-down form component holding a list of values, optional matching descriptions, a default
 * value, an editable flag, a font and a size. toSAX flattens the value and description arrays into
 * semicolon-joined strings and writes one iform:combobox SAX element with its scripts nested
 * inside. The default value also serves as the text reported through TextComponent.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.format.extensions.iforms.FontInformationSerializer;

import java.awt.Dimension;

import org.apache.xmlgraphics.util.QName;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Combobox extends FormComponent implements TextComponent {

    public static final int DEFAULT_WIDTH = 200000;
    public static final int DEFAULT_HEIGHT = 20000;
    public static final Boolean DEFAULT_EDITABLE = Boolean.TRUE;

    /**
     * Starts as an empty array; it becomes null only through setValues(null).
     */
    private String[] mValues;
    /**
     * Null until set, in which case toSAX leaves out the descriptions attribute.
     */
    private String[] mDescriptions;
    private String mDefaultValue = "";
    private boolean mEditable = DEFAULT_EDITABLE;
    private Dimension mSize;
    private FontInformation mFontInformation = DEFAULT_FONT_INFO;

    public Combobox(double x, double y, String id) {
        this(x, y, id, -1);
    }

    public Combobox(double x, double y, String id, int ptr) {
        super(x, y, id, ptr);
        // Each combobox gets its own Dimension, and an empty value list so getValuesString yields
        // an empty string rather than null.
        mSize = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        mValues = new String[0];
    }

    public Dimension getSize() {
        return mSize;
    }

    public String[] getValues() {
        return mValues;
    }

    public String getValuesString() {
        return mergeElements(mValues);
    }

    public String getFontName() {
        return mFontInformation.getFontName();
    }

    public double getFontSize() {
        return getFont().getPointSize();
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public void toSAX(ContentHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        addAttribute(attrs, "x", getX());
        addAttribute(attrs, "y", getY());
        addAttribute(attrs, "values", getValuesString());
        // mergeElements returns null for missing descriptions, which is what skips this attribute.
        if (getDescriptionsString() != null) {
            addAttribute(attrs, "descriptions", getDescriptionsString());
        }
        addAttribute(attrs, "defaultValue", getDefaultValue());
        addAttribute(attrs, "id", getId());
        addAttribute(attrs, "alternateName", getAlternateName());
        addAttribute(attrs, "width", getSize().getWidth());
        addAttribute(attrs, "height", getSize().getHeight());
        addAttribute(attrs, "readonly", isReadOnly());
        addAttribute(attrs, "hidden", isHidden());
        addAttribute(attrs, "color", getColor());
        addAttribute(attrs, "borderColor", getBorderColor());
        addAttribute(attrs, "backgroundColor", getBackgroundColor());
        addAttribute(attrs, "printable", isPrintable());
        addAttribute(attrs, "editable", isEditable());
        addAttribute(attrs, "font", FontInformationSerializer.serialize(getFont()));
        addAttribute(attrs, "ptr", getPtr());
        addAttribute(attrs, "required", isRequired());
        addAttribute(attrs, "rotation", getRotation());

        // Create the namespaced element name.
        QName q = new QName("urn:de:dorrevia:iforms", "iform", "combobox");
        handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attrs);
        serializeScripts(handler);
        handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
    }

    public void setWidth(int width) {
        // -1 means the default: setWidth(-1) stores 200000.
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

    public void setDefaultValue(String defaultValue) {
        this.mDefaultValue = defaultValue;
    }

    public void setValues(String[] groupValues) {
        // The array is stored as given, so later edits to the caller's array show up in the next
        // toSAX output.
        this.mValues = groupValues;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        this.mEditable = editable;
    }

    public void setFont(FontInformation fontInformation) {
        this.mFontInformation = fontInformation;
    }

    public FontInformation getFont() {
        return mFontInformation;
    }

    public String getText() {
        // Reports the default value, not a chosen entry from the list.
        return mDefaultValue;
    }

    public String[] getDescriptions() {
        return mDescriptions;
    }

    public void setDescriptions(String[] descriptions) {
        mDescriptions = descriptions;
    }

    /**
     * Joins with a semicolon only between elements: null gives null, an empty array gives an empty
     * string, and {"a","b","c"} gives "a;b;c".
     */
    private static String mergeElements(String[] list) {
        if (list == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            buf.append(list[i]);
            if (i < list.length - 1) {
                buf.append(";");
            }
        }
        return buf.toString();
    }

    public String getDescriptionsString() {
        return mergeElements(mDescriptions);
    }
}
