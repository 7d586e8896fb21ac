/*
 * Writes the part-level settings common to every AbstractPart subclass, under the dom namespace.
 * Its attributes follow the base element attributes, and its six child elements follow the base
 * elements. The names match those AbstractPartDeserializer registers, so the output reads back
 * through it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Abstract serializer for {@link AbstractPart} subclasses.
 */
public abstract class AbstractPartSerializer<T extends AbstractPart> extends AbstractElementSerializer<T>
{
  protected AbstractPartSerializer(String serializedClassName)
  {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException
  {
    super.serializeAttributes(value, output, context);
    serializeAttribute("scriptResource", value.getScriptResource(), output);
    serializeAttribute("resolveLoopOnEdit", new BooleanConverter(), value.getResolveLoopOnEdit(), output);
    // shareUserInput is written only when true, so a part with the flag false carries no such
    // attribute; resolveLoopOnEdit is passed to serializeAttribute whatever its value.
    if (value.isShareUserInput())
    {
      serializeAttribute("shareUserInput", new BooleanConverter(), value.isShareUserInput(), output);
    }
  }

  @Override
  protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException
  {
    super.serializeElements(value, output, context);
    // The visibility script is written only as a VisibleIf child element, never as the visibleIf
    // attribute that the deserializer also accepts. VisibleIf and Validation share the Script type
    // and are told apart by element name alone.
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
