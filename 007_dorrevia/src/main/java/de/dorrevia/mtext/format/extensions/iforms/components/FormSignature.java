/*
 * A signature field of an interactive form. On top of the shared component state it holds its
 * size, transparency, the signing reasons offered, a font and a label, and it writes itself as an
 * iform:signature element. The constructors fill in the defaults: a size of 100000 by 40000, an
 * optional reason and the inherited default font. toSAX gathers each property through
 * FormComponent.addAttribute, which drops null values, then nests the event scripts through
 * serializeScripts before it closes the element.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.FontInformationSerializer;

import java.awt.Dimension;

import org.apache.xmlgraphics.util.QName;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class FormSignature extends FormComponent implements TextComponent {

    /**
     * Default width of signature.
     */
    public static final int DEFAULT_WIDTH = 100000;

    /**
     * Default height of signature.
     */
    public static final int DEFAULT_HEIGHT = 40000;

    public static final Boolean DEFAULT_TRANSPARENT = Boolean.FALSE;

    /**
     * Created once and changed in place by setWidth and setHeight; getSize hands out this same
     * instance, so callers see later changes.
     */
    private Dimension mSize;

    private boolean mTransparent = DEFAULT_TRANSPARENT;

    // Reasons offered for signing
    private String[] mReasons;

    // Whether giving a reason is optional
    private boolean mReasonOptional;

    // Information concerning the font the field label uses
    private FontInformation mFontInformation;

    // Field label for the signature field
    private String mText;

    public FormSignature(double x, double y, String id) {
        // A counter of -1 makes hashCode and equals fall back to identity.
        this(x, y, id, -1);
    }

    public FormSignature(double x, double y, String id, int counter) {
        super(x, y, id, counter);
        this.mReasonOptional = true;
        // The starting font is the default constant that this class inherits through
        // TextComponent.
        this.mFontInformation = DEFAULT_FONT_INFO;
        this.mSize = new Dimension(FormSignature.DEFAULT_WIDTH,
                FormSignature.DEFAULT_HEIGHT);
    }

    @Override
    public void toSAX(ContentHandler handler) throws SAXException {

        AttributesImpl attributes = new AttributesImpl();
        FormComponent.addAttribute(attributes, "x", getX());
        FormComponent.addAttribute(attributes, "y", getY());
        FormComponent.addAttribute(attributes, "id", getId());
        FormComponent.addAttribute(attributes, "alternateName", getAlternateName());
        // Width and height are written as doubles, so the defaults appear as "100000.0" and
        // "40000.0".
        FormComponent.addAttribute(attributes, "width", getSize().getWidth());
        FormComponent.addAttribute(attributes, "height", getSize().getHeight());
        FormComponent.addAttribute(attributes, "color", getColor());
        FormComponent.addAttribute(attributes, "borderColor", getBorderColor());
        FormComponent.addAttribute(attributes, "backgroundColor", getBackgroundColor());
        FormComponent.addAttribute(attributes, "readonly", isReadOnly());
        FormComponent.addAttribute(attributes, "hidden", isHidden());
        FormComponent.addAttribute(attributes, "printable", isPrintable());
        FormComponent.addAttribute(attributes, "font", FontInformationSerializer.serialize(getFont()));
        FormComponent.addAttribute(attributes, "transparent", isTransparent());
        FormComponent.addAttribute(attributes, FormFieldProperty.REASONOPTIONAL.toString(), isReasonOptional());
        FormComponent.addAttribute(attributes, "ptr", getPtr());
        FormComponent.addAttribute(attributes, "required", isRequired());
        FormComponent.addAttribute(attributes, "rotation", getRotation());

        // Reasons are flattened into a count plus numbered attributes. {"A", "B"} gives REASONS =
        // 2, REASONS0 = "A" and REASONS1 = "B", where the name is the string form of the REASONS
        // property. A null entry is counted but gets no attribute, and a null array writes
        // nothing.
        String[] reasons = getReasons();
        if (reasons != null) {
            FormComponent.addAttribute(attributes, FormFieldProperty.REASONS.toString(), reasons.length);
            for (int i = 0; i < reasons.length; i++) {
                FormComponent.addAttribute(attributes, FormFieldProperty.REASONS.toString() + i, reasons[i]);
            }
        }

        QName q = new QName("urn:de:dorrevia:iforms", "iform", "signature");

        handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attributes);

        serializeScripts(handler);

        handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
    }

    @Override
    public Dimension getSize() {
        return mSize;
    }

    public void setWidth(int width) {
        // -1 means the default: setWidth(-1) sets the width to 100000 and leaves the height
        // unchanged.
        if (width == -1) {
            width = FormSignature.DEFAULT_WIDTH;
        }
        mSize.setSize(width, mSize.getHeight());
    }

    public void setHeight(int height) {
        // -1 means the default height of 40000; the width is kept.
        if (height == -1) {
            height = FormSignature.DEFAULT_HEIGHT;
        }
        mSize.setSize(mSize.getWidth(), height);
    }

    public boolean isTransparent() {
        return mTransparent;
    }

    public void setTransparent(boolean transparent) {
        this.mTransparent = transparent;
    }

    public String[] getReasons() {
        return mReasons;
    }

    public void setReasons(String[] reasons) {
        this.mReasons = reasons;
    }

    public boolean isReasonOptional() {
        return mReasonOptional;
    }

    public void setReasonOptional(boolean reasonOptional) {
        this.mReasonOptional = reasonOptional;
    }

    @Override
    public FontInformation getFont() {
        return mFontInformation;
    }

    public void setFont(FontInformation fontInformation) {
        this.mFontInformation = fontInformation;
    }

    public void setText(String text) {
        this.mText = text;
    }

    @Override
    public String getText() {
        return mText;
    }

    /**
     * Both font accessors read through the current FontInformation, so they need a non-null font.
     */
    public String getFontName() {
        return mFontInformation.getFontName();
    }

    public double getFontSize() {
        return mFontInformation.getPointSize();
    }

}
