/*
 * Writes the attributes and elements common to every Part, for subclasses such as
 * ParPartSerializer to extend. serializeAttributes and serializeElements each call the base class
 * first and then add the Part fields. PartDeserializer reads back the same names, so the two
 * classes must be changed together.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.PartSelectorChildSerializer;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the class {@link Part}.
 */
public abstract class PartSerializer<T extends Part> extends PartSelectorChildSerializer<T>
{
    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected PartSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes(T part, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(part, output, context);

        serializeAttribute("insertionPointRules", part.getInsertionPointRules(), output);
        // The raw MultiConverter cast drops generic type checking so LocalizableConverter can be
        // passed in. Title and description are read back through the same converter in
        // PartDeserializer.
        serializeMultiAttribute("title", (MultiConverter) new LocalizableConverter(), part.getTitle(), output);
        serializeMultiAttribute("description", (MultiConverter) new LocalizableConverter(), part.getDescription(), output);
        // The getter is getEditorResolvedUri, but the value is written as resolvedUri, which
        // PartDeserializer maps back to setEditorResolvedUri.
        serializeAttribute("resolvedUri", part.getEditorResolvedUri(), output);
    }

    @Override
    protected void serializeElements(T part, Output output, SerializerContext context) throws SerializationException
    {
        // Element order is fixed: data definitions, UI contribution, style, modification rights,
        // switch, then case. Subclasses append their own content after Case.
        super.serializeElements(part, output, context);

        // serialize element data definition
        serializeIterable("DataDefinition", part.getSerializedDataDefinition(), output, context);

        // serialize element UI contribution
        serializeElement("UIContribution", part.getUIContribution(), output, context);

        // serialize element style
        serializeElement("Style", part.getStyle(), output, context);

        // serialize element modification rights
        serializeElement("ModificationRights", part.getModificationRights(), output, context);

        // serialize element switch script
        serializeElement("Switch", part.getSwitch(), output, context);

        // serialize element case script
        serializeElement("Case", part.getCase(), output, context);
    }
}
