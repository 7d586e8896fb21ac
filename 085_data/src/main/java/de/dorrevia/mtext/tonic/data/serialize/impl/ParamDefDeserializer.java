/*
 * Builds a ParamDef from an element. The base class reads the common data node attributes, and
 * this class copies the data source, mapping, constant data and flag attributes into the builder.
 * Each nested DataNodeDef element is added as a child. It mirrors ParamDefSerializer and accepts a
 * missing parent.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ParamDefDeserializer extends AbstractDataNodeDefDeserializer<ParamDef, ParamDef.Builder> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ParamDef> {

    @Override
    public ParamDefDeserializer createDeserializer() {
      return new ParamDefDeserializer();
    }

  }

  public ParamDefDeserializer() {
    super("ParamDef");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);
    // An absent attribute gives null, which is passed to the builder as it is.
    mBuilder.setDataSourceName(
      input.getAttributeValue("dataSourceName"));
    mBuilder.setDataSourceDefinitionRef(
      input.getAttributeValue("dataSourceDefinitionRef"));
    mBuilder.setDataMappingRef(
      input.getAttributeValue("dataMappingRef"));
    // Boolean attributes go through BooleanConverter, the same converter ParamDefSerializer writes
    // them with.
    mBuilder.setProvided(new BooleanConverter()
      .deconvert(input.getAttributeValue("provided")));
    mBuilder.setOptional(new BooleanConverter()
      .deconvert(input.getAttributeValue("optional")));
    mBuilder.setConstantDataRef(
      input.getAttributeValue("constantDataRef"));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    registerChildElementProcessor(
        new AbstractDeserializer.ChildElementProcessor<DataNodeDef>("DataNodeDef", DataNodeDef.class) {
      @Override
      public void processDeserializedChild(DataNodeDef child) throws SerializationException {
        // Children are added in document order, which is the order ParamDefSerializer writes
        // getSerializedChildren in.
        mBuilder.addSerializedChildren(child);
      }
    });
  }

  @Override
  protected ParamDef.Builder createBuilder(Object parent) {
    // The builder does not depend on the parent, so any parent, null included, works.
    return ParamDef.builder();
  }

  @Override
  protected Class<?> getParentObjectClass() {
    return null;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    // allow null parent
    return true;
  }

}
