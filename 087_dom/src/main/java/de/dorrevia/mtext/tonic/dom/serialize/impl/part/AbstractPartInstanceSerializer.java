/*
 * Writes the state common to every AbstractPartInstance subclass, under the dom namespace returned
 * by getNamespace. Its attributes follow the base element attributes, and its five child elements
 * follow the base elements. The names and converters match those AbstractPartInstanceDeserializer
 * reads, so output written here can be read back by it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Abstract serializer for {@link AbstractPartInstance} subclasses.
 */
public abstract class AbstractPartInstanceSerializer<T extends AbstractPartInstance> extends AbstractElementSerializer<T>
{
  protected AbstractPartInstanceSerializer(String serializedClassName)
  {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException
  {
    super.serializeAttributes(value, output, context);
    serializeAttribute("partIndex", new IntegerConverter(), value.getPartIndex(), output);
    serializeAttribute("visible", new AbstractPartInstance.VisibleConverter(), value.isVisible(), output);
    serializeAttribute("selectedInSelector", new BooleanConverter(), value.getSelectedInSelector(), output);
    // The two published-data flags are written only when true, which keeps them out of the output
    // when false. partIndex, visible and selectedInSelector are passed to serializeAttribute
    // unconditionally.
    if (value.isPublishedDataAccessed())
    {
      serializeAttribute("publishedDataAccessed", new BooleanConverter(), value.isPublishedDataAccessed(), output);
    }
    if (value.isAddedPublishedData())
    {
      serializeAttribute("addedPublishedData", new BooleanConverter(), value.isAddedPublishedData(), output);
    }
  }

  @Override
  protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException
  {
    super.serializeElements(value, output, context);
    // The call order fixes the output order: Data, UIContribution, SwitchResult, CaseResult,
    // FrozenValues, after whatever the base class wrote. Subclasses that call super first append
    // their elements after these.
    serializeElement("Data", value.getDataContainer(), output, context);
    serializeElement("UIContribution", value.getUIContributionContainer(), output, context);
    serializeElement("SwitchResult", value.getSwitchResult(), output, context);
    serializeElement("CaseResult", value.getCaseResult(), output, context);
    serializeElement("FrozenValues", value.getFrozenValues(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
