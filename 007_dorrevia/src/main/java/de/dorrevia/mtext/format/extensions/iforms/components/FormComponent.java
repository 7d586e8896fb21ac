/*
 * Shared state and XML helpers for the form components that subclasses such as signatures and
 * radio buttons build on. The constructor checks and stores the position, the ID and a counter.
 * The ID and counter drive hashCode, and equals also compares the editor value. Subclasses supply
 * getSize and write their own element in toSAX, calling addAttribute for each attribute and
 * serializeScripts between the start and end of that element so that each event script becomes a
 * child event element. Events live in a map that callers fill through getEvents, and their script
 * text is resolved lazily through JsEvent when it is serialized.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Dimension;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlgraphics.util.QName;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base class for all elements of an iForm.
 */
public abstract class FormComponent implements XMLizable {

    /**
     * The default background color.
     */
    public static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;

    /**
     * The default foreground color.
     */
    public static final Color DEFAULT_FOREGROUND_COLOR = Color.BLACK;

    /**
     * The default determining if the printed document will contain the component.
     */
    public static final Boolean DEFAULT_PRINTABLE = Boolean.TRUE;

    /**
     * The default determining if the component is hidden.
     */
    public static final Boolean DEFAULT_HIDDEN = Boolean.FALSE;

    /**
     * The default determining if the interactive document will contain the component as read only component.
     */
    public static final Boolean DEFAULT_READONLY = Boolean.FALSE;

    /**
     * The x position of the component.
     */
    protected double mX;

    /**
     * The y position of the component.
     */
    protected double mY;

    /**
     * The alternate name of the component.
     */
    protected String mAlternateName = null;

    /**
     * The border color of the component.
     */
    protected Color mBorderColor = DEFAULT_FOREGROUND_COLOR;

    /**
     * The background color of the component.
     */
    protected Color mBackgroundColor = DEFAULT_BACKGROUND_COLOR;

    /**
     * The foreground color of the component.
     */
    protected Color mColor = DEFAULT_FOREGROUND_COLOR;

    /**
     * The value of the component as given by the editor.
     */
    protected String mEditorValue;

    /**
     * mPrintable starts true and the other three flags start false.
     */
    protected boolean mPrintable = FormComponent.DEFAULT_PRINTABLE;
    protected boolean mHidden = FormComponent.DEFAULT_HIDDEN;
    protected boolean mReadOnly = FormComponent.DEFAULT_READONLY;
    protected boolean mRequired = FormComponent.DEFAULT_READONLY;

    /**
     * The counter number is required to create and compare hash values of components.
     */
    private final transient int mCounter;

    /**
     * Stored and serialized by subclasses exactly as given; no range is enforced here.
     */
    private int mRotation;
    /**
     * Opaque string that subclasses write out as the ptr attribute; this class never interprets
     * it.
     */
    private String mPtr;

    /**
     * Holds at most one script per event type; a second put for the same type replaces the first.
     */
    private HashMap<EEventType, JsEvent> mEvents;

    /**
     * The option determining when changes done within the field are applied.
     */
    private ApplyChangesOption mApplyChangesOption = ApplyChangesOption.ON_SAVE;

    /**
     * The ID of the component.
     */
    private String mId;

    /**
     * Not part of equals, hashCode or the serialization done in this class.
     */
    private transient boolean mUseEditorValue;

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        this.mRequired = required;
    }

    /**
     * The blank check trims, so "   " is rejected here even though isValidFieldName alone would
     * accept it; setId then applies the period rule. The event map is created once and never
     * replaced, so getEvents always returns the same instance.
     */
    public FormComponent(double x, double y, String id, int counter) {
        if (id == null || id.trim().isEmpty()) {
            throw new InvalidParameterException("'name' should not be null or empty.");
        }
        setX(x);
        setY(y);
        setId(id);
        mCounter = counter;
        mEvents = new HashMap<>();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        if (!isValidFieldName(id)) {
            throw new InvalidParameterException(
                    "'name' is not valid. (It should start with a letter and it should contain only letters, digits, '_', '.' and '-')");
        }
        this.mId = id;
    }

    @Override
    public int hashCode() {
        // A negative counter, such as the -1 that the subclasses' short constructors pass, falls
        // back to identity hashing. This matches equals, which then treats only the same instance
        // as equal.
        if (mId == null || mCounter < 0) {
            return super.hashCode();
        }

        // Example: ID "sig" with counter 2 gives "sig".hashCode() + 62. The editor value is left
        // out, so equal objects still hash alike, and changing the editor value leaves the hash
        // unchanged.
        return mId.hashCode() + 31 * mCounter;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        // Without an editor value, or with a negative counter, an object equals only itself, even
        // when compared with a component whose fields are identical.
        if (mId == null || mEditorValue == null || mCounter < 0) {
            return false;
        }

        if (obj instanceof FormComponent) {
            FormComponent other = (FormComponent) obj;

            // Equal only when the ID, editor value and counter all match; position, colors and
            // flags are ignored.
            return mId.equals(other.mId) && mEditorValue.equals(other.mEditorValue)
                && (mCounter == other.mCounter);
        }

        return false;
    }

    public double getX() {
        return mX;
    }

    public void setX(double x) {
        this.mX = x;
    }

    public double getY() {
        return mY;
    }

    public void setY(double y) {
        this.mY = y;
    }

    public Color getBackgroundColor() {
        return mBackgroundColor;
    }

    public Color getColor() {
        return mColor;
    }

    public Color getBorderColor() {
        return mBorderColor;
    }

    /**
     * A null color is not stored; it resets to the black foreground default, and setColor does the
     * same.
     */
    public void setBorderColor(Color borderColor) {
        if (borderColor == null) {
            mBorderColor = DEFAULT_FOREGROUND_COLOR;
        } else {
            this.mBorderColor = borderColor;
        }
    }

    public void setColor(Color color) {
        if (color == null) {
            mColor = DEFAULT_FOREGROUND_COLOR;
        } else {
            this.mColor = color;
        }
    }

    /**
     * Unlike the border and foreground setters, this one stores null as given.
     */
    public void setBackgroundColor(Color backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    public String getEditorValue() {
        return mEditorValue;
    }

    public void setEditorValue(String editorValue) {
        this.mEditorValue = editorValue;
    }

    public ApplyChangesOption getApplyChangesOption() {
        return mApplyChangesOption;
    }

    public void setApplyChangesOption(ApplyChangesOption option) {
        this.mApplyChangesOption = option;
    }

    public abstract Dimension getSize();

    @Override
    public String toString() {
        // %f prints six decimals, for example "RadioButton x=1.000000 y=2.000000 w=20000.000000
        // h=20000.000000".
        return String.format("%s x=%f y=%f w=%f h=%f", getClass().getSimpleName(), mX, mY,
                getSize().getWidth(), getSize().getHeight());
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public JsEvent getJsEvent(EEventType eventType) {
        JsEvent event = mEvents.get(eventType);
        return event;
    }

    /**
     * A missing event yields an empty string rather than null, which serializeScripts treats as
     * nothing to write. An existing event may still throw while its script is loaded.
     */
    public String getJsEventString(EEventType eventType) throws ProviderException {
        JsEvent event = getJsEvent(eventType);
        if (event == null) {
            return "";
        }

        return event.getJsContent();
    }

    public String getJsEventSource(EEventType eventType) {
        JsEvent event = getJsEvent(eventType);
        return event == null ? null : event.getJsSource();
    }

    protected void serializeScripts(ContentHandler handler) throws SAXException {

        // Iteration follows HashMap order, so the order of the event elements is not tied to the
        // order of insertion.
        for (Map.Entry<EEventType, JsEvent> event : getEvents().entrySet()) {
            String content = "";
            try {
                content = getJsEventString(event.getKey());
            } catch (ProviderException e) {
                // A load failure is only reported; content stays empty, so this event is skipped
                // and the remaining events are still written.
                Debug.reportException("Can not retrieve js event.", e);
            }
            if (content.isEmpty()) {
                continue;
            }

            AttributesImpl attributes = new AttributesImpl();
            // The event type goes out in its string form as the eventType attribute.
            FormComponent.addAttribute(attributes, "eventType", "" + event.getKey());

            QName q = new QName("urn:de:dorrevia:iforms", "iform", "event");

            handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attributes);

            // The script goes into a CDATA section only when the handler also handles lexical
            // events; otherwise it is passed as plain character data.
            if (handler instanceof LexicalHandler) {
                ((LexicalHandler) handler).startCDATA();
            }

            handler.characters(content.toCharArray(), 0, content.length());

            if (handler instanceof LexicalHandler) {
                ((LexicalHandler) handler).endCDATA();
            }

            handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
        }
    }

    public boolean isPrintable() {
        return mPrintable;
    }

    public void setPrintable(boolean printable) {
        this.mPrintable = printable;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public void setAlternateName(String alternateName) {
        this.mAlternateName = alternateName;
    }

    /**
     * Returns the live map, not a copy; the entries put into it are what serializeScripts writes.
     */
    public HashMap<EEventType, JsEvent> getEvents() {
        return mEvents;
    }

    public static void addAttribute(AttributesImpl attrs, String name, Object value) {
        // Null values are dropped, so an optional property such as a missing alternate name
        // produces no attribute. Other values become strings by concatenation: a double 5 becomes
        // "5.0" and a Boolean becomes "true". Every attribute uses the iforms namespace with the
        // iform prefix.
        if (value == null) {
            return;
        }

        QName q = new QName("urn:de:dorrevia:iforms", "iform", name);
        attrs.addAttribute(q.getNamespaceURI(), q.getLocalName(), q.getQName(), "CDATA", "" + value);
    }

    /**
     * Checks if given string is a valid name for the ID of a field.
     *
     * @param id the id to be checked.
     * @return <code>true</code> if the ID is a valid name, <code>false</code> otherwise.
     */
    public static boolean isValidFieldName(String id) {
        // Only two rules are enforced: the name must be non-empty and must contain no period.
        // "field_1", "1x", "a-b" and " " pass, while "a.b" fails.
        if (id == null || id.isEmpty()) {
            return false;
        }

        if (id.indexOf('.') >= 0) {
            return false;
        }

        return true;
    }

    public boolean isUseEditorValue() {
        return mUseEditorValue;
    }

    public void setUseEditorValue(boolean useEditorValue) {
        this.mUseEditorValue = useEditorValue;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setRotation(int rotation) {
        this.mRotation = rotation;
    }

    public String getPtr() {
        return mPtr;
    }

    public void setPtr(String ptr) {
        this.mPtr = ptr;
    }

}
