/*
 * Reads the part-level settings shared by every AbstractPart subclass from serialized input into
 * the builder held in mBuilder. deserializeAttributes copies four attributes after the base
 * element attributes. initChildElementProcessors registers six named child elements, and each
 * passes its deserialized value to the matching builder setter. Both paths fill the same builder,
 * so the finished part combines attribute values and child values. The names mirror those written
 * by AbstractPartSerializer, and renaming one side stops the other from picking the value up.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.ResolvedForEach;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Abstract deserializer for {@link AbstractPart} subclasses.
 */
public abstract class AbstractPartDeserializer<T extends AbstractPart<?, ?, ?>, B extends AbstractPart.Builder<T, B, ?>>
      extends AbstractElementDeserializer<T, B>
{
  protected AbstractPartDeserializer(String serializedClassName)
  {
    super(serializedClassName);
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
  {
    super.deserializeAttributes(input, context);
    // The visibility script can arrive here as a plain attribute string or, through the VisibleIf
    // processor below, as a Script child; AbstractPartSerializer writes only the child form.
    mBuilder.setVisibleIfScript(input.getAttributeValue("visibleIf"));
    mBuilder.setScriptResource(input.getAttributeValue("scriptResource"));
    // A fresh BooleanConverter turns the attribute text into the builder flag;
    // AbstractPartSerializer writes shareUserInput only when it is true.
    mBuilder.setResolveLoopOnEdit(new BooleanConverter().deconvert(input.getAttributeValue("resolveLoopOnEdit")));
    mBuilder.setShareUserInput(new BooleanConverter().deconvert(input.getAttributeValue("shareUserInput")));
  }

  @Override
  protected void initChildElementProcessors()
  {
    // Calling super first registers the base deserializer's element processors before the
    // part-specific ones are added.
    super.initChildElementProcessors();
    // Each anonymous processor is an inner class, so it writes into this deserializer's own
    // mBuilder.
    registerChildElementProcessor(new ChildElementProcessor<Script>("VisibleIf", Script.class)
    {
      @Override
      public void processDeserializedChild(Script child) throws SerializationException
      {
        mBuilder.setVisibleIfScript(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<ForEach>("ForEach", ForEach.class)
    {
      @Override
      public void processDeserializedChild(ForEach child) throws SerializationException
      {
        mBuilder.setForEach(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<ResolvedForEach>("ResolvedForEach", ResolvedForEach.class)
    {
      @Override
      public void processDeserializedChild(ResolvedForEach child) throws SerializationException
      {
        mBuilder.setResolvedForEach(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<ForEachMarker>("ForEachMarker", ForEachMarker.class)
    {
      @Override
      public void processDeserializedChild(ForEachMarker child) throws SerializationException
      {
        mBuilder.setForEachMarker(child);
      }
    });
    // VisibleIf and Validation both deserialize to Script; only the element name decides whether
    // the script becomes the visibility script or the validation script.
    registerChildElementProcessor(new ChildElementProcessor<Script>("Validation", Script.class)
    {
      @Override
      public void processDeserializedChild(Script child) throws SerializationException
      {
        mBuilder.setValidationScript(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<VisibleIfMarker>("VisibleIfMarker", VisibleIfMarker.class)
    {
      @Override
      public void processDeserializedChild(VisibleIfMarker child) throws SerializationException
      {
        mBuilder.setVisibleIfMarker(child);
      }
    });
  }

}
