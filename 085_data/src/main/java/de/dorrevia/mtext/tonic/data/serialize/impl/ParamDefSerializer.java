/*
 * Writes a ParamDef as an element. The base class emits the common data node attributes and
 * elements, and this class adds the reference attributes and flags, then the serialized children.
 * The result is the form ParamDefDeserializer reads.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ParamDefSerializer extends AbstractDataNodeDefSerializer<ParamDef> {

  public static class Factory implements AbstractSerializer.SerializerFactory<ParamDef> {

    @Override
    public ParamDefSerializer createSerializer() {
      return new ParamDefSerializer();
    }

  }

  public ParamDefSerializer() {
    super("ParamDef");
  }

  @Override
  protected void serializeAttributes(ParamDef value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);
    serializeAttribute("dataSourceName", value.getDataSourceName(), output);
    serializeAttribute("dataSourceDefinitionRef", value.getDataSourceDefinitionRef(), output);
    serializeAttribute("dataMappingRef", value.getDataMappingRef(), output);
    // A false provided flag is left out, so only true ever appears in the output.
    if (value.isProvided()) {
      serializeAttribute("provided", new BooleanConverter(), value.isProvided(), output);
    }
    // optional is written whenever it is set, which keeps an explicit false apart from an unset
    // value.
    if (value.isOptional() != null) {
      serializeAttribute("optional", new BooleanConverter(), value.isOptional(), output);
    }
    serializeAttribute("constantDataRef", value.getConstantDataRef(), output);
  }

  @Override
  protected void serializeElements(ParamDef value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);
    // Child elements are written after the base class's elements.
    serializeChildrenIterable(value.getSerializedChildren(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
