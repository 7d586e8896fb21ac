/*
 * Rebuilds a PropertyPages from input. The visible attribute becomes the Visible prop, and each
 * PropertyArea child element is collected under Children. createDeserializedObject passes both of
 * these, together with the Optional and Name props from the base class, to the PropertyPages
 * constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.PropertyArea;
import de.dorrevia.mtext.tonic.ui.common.PropertyPages;

import java.util.List;

/**
 * Deserializes a {@link PropertyPages}.
 */
public class PropertyPagesDeserializer extends UIElementContainerDeserializer<PropertyPages> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements DeserializerFactory<PropertyPages> {
    public PropertyPagesDeserializer createDeserializer() {
      return new PropertyPagesDeserializer();
    }
  }

  public PropertyPagesDeserializer() {
    super("PropertyPages");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);

    // The raw attribute value goes to BooleanConverter even when the attribute is absent. The
    // serializer leaves the attribute out for true, so the converter's handling of a missing value
    // decides what such pages end up with.
    setProp("Visible", new BooleanConverter().deconvert(input.getAttributeValue("visible")));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    // PropertyArea is the only child element accepted here, and each decoded area adds one more
    // entry to Children.
    registerChildElementProcessor(new ChildElementProcessor<PropertyArea>("PropertyArea",
            PropertyArea.class) {
      @Override
      public void processDeserializedChild(PropertyArea child) throws SerializationException {
        addProp("Children", child);
      }
    });
  }

  @Override
  protected PropertyPages createDeserializedObject() {
    return new PropertyPages((List<PropertyArea>) getProp("Children"),
            (Boolean) getProp("Optional"),
            (String) getProp("Name"),
            (Boolean) getProp("Visible"));
  }
}
