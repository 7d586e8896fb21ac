/*
 * A square checkbox component holding a checked flag and one side length. It is written as a
 * single iform:checkbox SAX element with its scripts nested inside. Unlike Button, it also writes
 * a required flag and has no font.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import java.awt.Dimension;

import org.apache.xmlgraphics.util.QName;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Represents a checkbox component in a form.
 */
public class Checkbox extends FormComponent {

    public static final int DEFAULT_SIZE = 20000;
    public static final Boolean DEFAULT_CHECKED = Boolean.FALSE;

    /**
     * Unboxes DEFAULT_CHECKED, so every checkbox starts unchecked.
     */
    private boolean mChecked = DEFAULT_CHECKED;
    private int mSize = DEFAULT_SIZE;

    public Checkbox(double x, double y, String id) {
        this(x, y, id, -1);
    }

    public Checkbox(double x, double y, String id, int ptr) {
        super(x, y, id, ptr);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public Dimension getSize() {
        // Builds a new square Dimension on each call, so changing the result does not resize the
        // checkbox; use setSize for that.
        return new Dimension(mSize, mSize);
    }

    public void setSize(int size) {
        // There is no -1 fallback here; the size is stored exactly as given.
        mSize = size;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public void toSAX(ContentHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        addAttribute(attrs, "x", getX());
        addAttribute(attrs, "y", getY());
        addAttribute(attrs, "id", getId());
        addAttribute(attrs, "alternateName", getAlternateName());
        // Only one side is written, because width and height are always equal.
        addAttribute(attrs, "size", getSize().getWidth());
        addAttribute(attrs, "color", getColor());
        addAttribute(attrs, "borderColor", getBorderColor());
        addAttribute(attrs, "backgroundColor", getBackgroundColor());
        addAttribute(attrs, "readonly", isReadOnly());
        addAttribute(attrs, "hidden", isHidden());
        addAttribute(attrs, "printable", isPrintable());
        addAttribute(attrs, "checked", isChecked());
        addAttribute(attrs, "ptr", getPtr());
        addAttribute(attrs, "required", isRequired());
        addAttribute(attrs, "rotation", getRotation());

        // Create the namespaced element name.
        QName q = new QName("urn:de:dorrevia:iforms", "iform", "checkbox");
        handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attrs);
        serializeScripts(handler);
        handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
    }

}
