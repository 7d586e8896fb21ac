/*
 * Writes a Level as a "Level" element. The number, first-line indent and indent become attributes.
 * The definition, separator, tab, font size, font style, font family and text color become child
 * elements in that order. LevelDeserializer reads the same attribute and element names back with
 * the same converter classes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class LevelSerializer extends AbstractSerializer<Level> {

    public static class Factory implements SerializerFactory<Level> {
        public LevelSerializer createSerializer() {
            return new LevelSerializer();
        }
    }

    public LevelSerializer() {
        super("Level");
    }

    protected void serializeAttributes(Level value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // getNumber() returns a primitive, so it is boxed with Integer.valueOf before
        // IntegerConverter turns it into text.
        serializeAttribute("number", new IntegerConverter(), Integer.valueOf(value.getNumber()), output);
        serializeAttribute("firstLineIndent", new UnitValueConverter(), value.getFirstLineIndent(), output);
        serializeAttribute("indent", new UnitValueConverter(), value.getIndent(), output);
    }

    protected void serializeElements(Level value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // The definition is written with a null name. The three definition serializers in this
        // package pass "Image", "Symbol" and "Text" to their base constructors, and those are the
        // names LevelDeserializer routes to its Definition property.
        serializeElement(null, value.getDefinition(), output, context);
        // A TAB separator is left out, and so is a tab that is the very object
        // Tab.getDefaultInstance() returns. The four font and color elements that follow are
        // passed on without any check.
        if (value.getSeparator() != SeparatorType.TAB)
            serializeElement("Separator", new SeparatorTypeConverter(), value.getSeparator(), output, context);
        if (value.getTab() != Tab.getDefaultInstance())
            serializeElement("Tab", value.getTab(), output, context);
        serializeElement("FontSize", new FontSizeConverter(), value.getFontSize(), output, context);
        serializeElement("FontStyle", new FontStyleConverter(), value.getFontStyle(), output, context);
        serializeElement("FontFamily", value.getFontFamily(), output, context);
        serializeElement("TextColor", new ColorConverter(), value.getTextColor(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
