/*
 * Checks each element name met while deserializing dynamic content and rejects names not permitted
 * there. A fixed list of names passes at once. For any other name, the decision depends on the
 * object currently being deserialized: a style, a Tabs value, or leaf content whose parent is an
 * Image is allowed. Anything else stops deserialization with a SerializationException.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.LeafContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.serialize.DeserializationValidator;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataContentValidator implements DeserializationValidator {

    @Override
    public void validate(DeserializerContext context, String elementName) throws SerializationException {
        // Matching is exact and case-sensitive, so "par" is not treated as "Par"; a null name
        // would make the string switch throw NullPointerException.
        switch (elementName) {
            case "Par":
            case "ParStyle":
            case "Container":
            case "ContainerStyle":
            case "Span":
            case "SpanStyle":
            case "Style":
            case "Text":
            case "Data":
            case "DataUri":
            case "Table":
            case "Row":
            case "Cell":
            case "Columns":
            case "Column":
            case "Headers":
            case "Header":
            case "Footers":
            case "Footer":
            case "Image":
            case "Note":
            case "Numbering":
            case "NumberingRef":
            case "InlineImage":
            case "InlineImageData":
            case "NoteRef":
            case "Hyperlink":
            case "Alt":
                return;

            default:
                Object current = context.getCurrentDeserializedObject();
                if (current instanceof AbstractStyle) {
                    // allow content of styles
                    return;
                }
                if (current instanceof Tabs) {
                    // allow tabs
                    return;
                }
                if (current instanceof LeafContentElement &&
                        ((LeafContentElement)current).getParent() instanceof Image) {
                    // allow leaf content inside images
                    return;
                }
                // The message quotes the rejected name, e.g. 'Foo' not allowed in dynamic content.
                throw new SerializationException("'" + elementName + "' not allowed in dynamic content.");
        }
    }
}
