/*
 * Writes an element matcher to the serializer output as attributes. An AndElementMatcher is
 * flattened by recursing into each of its children. Every other matcher is looked up in
 * ElementMatcherConverters, and the converter found supplies both the attribute name and the value
 * that serializeAttribute writes. A null matcher writes nothing.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ElementMatcherSerializer
  extends AbstractSerializer<ElementMatcher> 
{
  public ElementMatcherSerializer()
  {
    super(null);
  }
  
  @Override
  public void serialize(ElementMatcher elementMatcher, Output output,
      SerializerContext context)
          throws SerializationException
  {
    if (elementMatcher != null)
      serializeMatcher(elementMatcher, output, context);
  }
  
  private void serializeMatcher(ElementMatcher elementMatcher, Output output,
      SerializerContext context)
          throws SerializationException
  {
    if (elementMatcher instanceof AndElementMatcher)
    {
      // Children are written one after another into the same output, so nested AND matchers end up
      // as a flat run of attributes.
      for (ElementMatcher childMatcher : ((AndElementMatcher) elementMatcher).getMatchers())
      {
        serializeMatcher(childMatcher, output, context);
      }
    }
    else
    {
      ElementMatcherConverters.Converter converter = ElementMatcherConverters.getConverterForMatcher(elementMatcher);
      // A matcher class with no registered converter stops serialization with an exception.
      if (converter == null)
        throw new SerializationException("Unable to serialize unknown element matcher class: " + elementMatcher.getClass());
      else
        serializeAttribute(converter.getAttributeName(), converter, elementMatcher, output);
    }
  }
  
}
