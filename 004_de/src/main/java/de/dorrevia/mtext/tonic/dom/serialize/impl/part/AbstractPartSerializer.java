/*
 * Writes the content common to parts on top of the element serializer. The script resource, the
 * loop-resolution flag and the shared-input flag become attributes. The visibility condition,
 * iteration, validation and marker content become child elements. Concrete part serializers supply
 * the type through the generic parameter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link AbstractPart}.
 */
public abstract class AbstractPartSerializer<T extends AbstractPart> extends AbstractElementSerializer<T>
{
    protected AbstractPartSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes(T value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // The script resource is passed without a converter, unlike the two flags below.
        serializeAttribute("scriptResource", value.getScriptResource(), output);
        // resolveLoopOnEdit is passed exactly as returned, while shareUserInput is written only
        // when true, so a false shared-input flag produces no attribute.
        serializeAttribute("resolveLoopOnEdit", new BooleanConverter(), value.getResolveLoopOnEdit(), output);
        if (value.isShareUserInput()) {
            serializeAttribute("shareUserInput", new BooleanConverter(), Boolean.valueOf(value.isShareUserInput()), output);
        }
    }

    @Override
    protected void serializeElements(T value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeElements(value, output, context);
        // Both the declared ForEach and the resolved one are written, followed by their marker.
        // VisibleIfMarker comes last, after the validation script.
        serializeElement("VisibleIf", value.getVisibleIfScript(), output, context);
        serializeElement("ForEach", value.getForEach(), output, context);
        serializeElement("ResolvedForEach", value.getResolvedForEach(), output, context);
        serializeElement("ForEachMarker", value.getForEachMarker(), output, context);
        serializeElement("Validation", value.getValidationScript(), output, context);
        serializeElement("VisibleIfMarker", value.getVisibleIfMarker(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
