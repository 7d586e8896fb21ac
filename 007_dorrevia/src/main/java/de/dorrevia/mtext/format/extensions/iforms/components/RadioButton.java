/*
 * A square radio button that is tied to a group by a group ID. It serializes as iform:radiobutton
 * with its position, size, colors, flags and group, followed by its event scripts. The group ID is
 * checked whenever it is set, and the size is a single edge length used for both width and height.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import java.awt.Dimension;
import java.security.InvalidParameterException;

import org.apache.xmlgraphics.util.QName;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class RadioButton extends FormComponent {

    /**
     * Default size.
     */
    public static final int DEFAULT_SIZE = 20000;

    public static final Boolean DEFAULT_CHECKED = Boolean.FALSE;

    /**
     * The group ID for the radio button.
     */
    private String mGroupId;

    /**
     * Set if the component is checked or not.
     */
    private boolean mChecked = DEFAULT_CHECKED;

    /**
     * The size of the component.
     */
    private int mSize = DEFAULT_SIZE;

    public RadioButton(double x, double y, String id, String groupId) {
        // A counter of -1 makes hashCode and equals fall back to identity.
        this(x, y, id, groupId, -1);
    }

    public RadioButton(double x, double y, String id, String groupId, int counter) {
        super(x, y, id, counter);
        setGroupId(groupId);
    }

    public String getGroupId() {
        return mGroupId;
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public Dimension getSize() {
        // Builds a new Dimension on each call, so changing the returned object does not alter the
        // button; the default is 20000 by 20000.
        return new Dimension(mSize, mSize);
    }

    public void setSize(int size) {
        // No check is made; zero or a negative value is stored as given.
        mSize = size;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    /**
     * "" and "g1" are accepted and "g.1" is rejected. null fails isValidFieldName and then throws
     * a NullPointerException when isEmpty is called on it.
     */
    public void setGroupId(String groupId) {
        // An empty group ID is accepted, otherwise it must be a valid field name
        if (!isValidFieldName(groupId) && !groupId.isEmpty()) {
            throw new InvalidParameterException("The value '" + groupId
                +
                "' is not a valid group ID. An ID must not be empty and must not contain periods.");
        }

        this.mGroupId = groupId;
    }

    @Override
    public void toSAX(ContentHandler handler) throws SAXException {
        AttributesImpl attributes = new AttributesImpl();
        FormComponent.addAttribute(attributes, "x", getX());
        FormComponent.addAttribute(attributes, "y", getY());
        FormComponent.addAttribute(attributes, "id", getId());
        FormComponent.addAttribute(attributes, "alternateName", getAlternateName());
        // Only the width is written, as size, for example "20000.0" for the default; the height is
        // implied to be equal.
        FormComponent.addAttribute(attributes, "size", getSize().getWidth());
        FormComponent.addAttribute(attributes, "color", getColor());
        FormComponent.addAttribute(attributes, "borderColor", getBorderColor());
        FormComponent.addAttribute(attributes, "backgroundColor", getBackgroundColor());
        FormComponent.addAttribute(attributes, "printable", isPrintable());
        FormComponent.addAttribute(attributes, "readonly", isReadOnly());
        FormComponent.addAttribute(attributes, "hidden", isHidden());
        FormComponent.addAttribute(attributes, "checked", isChecked());
        FormComponent.addAttribute(attributes, "group", getGroupId());
        FormComponent.addAttribute(attributes, "ptr", getPtr());
        FormComponent.addAttribute(attributes, "required", isRequired());
        FormComponent.addAttribute(attributes, "rotation", getRotation());

        QName q = new QName("urn:de:dorrevia:iforms", "iform", "radiobutton");

        handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attributes);

        serializeScripts(handler);

        handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
    }

}
