/*
 * Restricts which element names may appear while dynamic content is deserialized. Names on a fixed
 * list of text, style, table, note, header, footer, image and numbering elements always pass. Any
 * other name passes only when the object being deserialized is a style, a tab stop set, or a leaf
 * content element whose parent is an image. Every other name aborts deserialization with a
 * SerializationException that names the element.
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
    switch (elementName) {
    case "Text":
    case "Span":
    case "Data":
    case "Par":
    case "Container":
    case "NoteRef":
    case "Note":
    case "Headers":
    case "Header":
    case "Footers":
    case "Footer":
    case "ParStyle":
    case "SpanStyle":
    case "ContainerStyle":
    case "Style":
    case "Alt":
    case "Table":
    case "Row":
    case "Column":
    case "Columns":
    case "Cell":
    case "Hyperlink":
    case "Image":
    case "InlineImage":
    case "InlineImageData":
    case "DataUri":
    case "Numbering":
    case "NumberingRef":
      return;
    default: {
      // For names outside the list the outcome depends on the object currently being built, so the
      // same name can pass inside a style and fail elsewhere.
      Object current = context.getCurrentDeserializedObject();

      // The element may be a nested stylescript.
      if (current instanceof AbstractStyle) {
        return;
      }

      // The element may be a nested tab stop script.
      if (current instanceof Tabs) {
        return;
      }

      // A leaf content element whose parent is not an image falls through to the exception.
      if (current instanceof LeafContentElement) {
        LeafContentElement contentElem = (LeafContentElement) current;

        if (contentElem.getParent() instanceof Image) {
          // Content elements of an image are allowed.
          return;
        }
      }

      // All other elements not allowed!
      throw new SerializationException("'" + elementName + "' not allowed in dynamic content.");
    }
    }
  }
}
