/*
 * Reads the state shared by every AbstractPartInstance subclass into mBuilder: five attributes
 * after the base element attributes, and five named child elements through the processors
 * registered in initChildElementProcessors. Each attribute is decoded with the same converter type
 * that AbstractPartInstanceSerializer uses to write it, so the text form matches on both sides.
 * Child values, including the two plain String results, go straight to the corresponding builder
 * setter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValues;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;
import de.dorrevia.mtext.tonic.dom.ui.UIContributionContainer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Abstract deserializer for {@link AbstractPartInstance} subclasses.
 */
public abstract class AbstractPartInstanceDeserializer<T extends AbstractPartInstance<?>, B extends AbstractPartInstance.Builder<T, B>>
      extends AbstractElementDeserializer<T, B>
{
  protected AbstractPartInstanceDeserializer(String serializedClassName)
  {
    super(serializedClassName);
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
  {
    super.deserializeAttributes(input, context);
    // partIndex goes through IntegerConverter and visible through the instance class's own
    // VisibleConverter, matching the writing side, which takes visible from isVisible().
    mBuilder.setPartIndex(new IntegerConverter().deconvert(input.getAttributeValue("partIndex")));
    mBuilder.setVisible(new AbstractPartInstance.VisibleConverter().deconvert(input.getAttributeValue("visible")));
    mBuilder.setSelectedInSelector(new BooleanConverter().deconvert(input.getAttributeValue("selectedInSelector")));
    // AbstractPartInstanceSerializer emits publishedDataAccessed and addedPublishedData only when
    // they are true, so output it wrote lacks these attributes whenever the flag was false.
    mBuilder.setPublishedDataAccessed(new BooleanConverter().deconvert(input.getAttributeValue("publishedDataAccessed")));
    mBuilder.setAddedPublishedData(new BooleanConverter().deconvert(input.getAttributeValue("addedPublishedData")));
  }

  @Override
  protected void initChildElementProcessors()
  {
    // Calling super first registers the base processors before the instance-specific ones. The
    // anonymous processors capture this deserializer and write into its mBuilder.
    super.initChildElementProcessors();
    registerChildElementProcessor(new ChildElementProcessor<DataContainer>("Data", DataContainer.class)
    {
      @Override
      public void processDeserializedChild(DataContainer child) throws SerializationException
      {
        mBuilder.setDataContainer(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<UIContributionContainer>("UIContribution", UIContributionContainer.class)
    {
      @Override
      public void processDeserializedChild(UIContributionContainer child) throws SerializationException
      {
        mBuilder.setUIContributionContainer(child);
      }
    });
    // SwitchResult and CaseResult are deserialized as String and handed over unchanged; only the
    // element name tells them apart.
    registerChildElementProcessor(new ChildElementProcessor<String>("SwitchResult", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setSwitchResult(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<String>("CaseResult", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setCaseResult(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<FrozenValues>("FrozenValues", FrozenValues.class)
    {
      @Override
      public void processDeserializedChild(FrozenValues child) throws SerializationException
      {
        mBuilder.setFrozenValues(child);
      }
    });
  }

}
