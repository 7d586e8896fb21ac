/*
 * Rebuilds a PropertyGroup from input. The base deserializer's child processors are kept, and one
 * more is added for Toolbars elements; each decoded Toolbars goes into the Children prop.
 * createDeserializedObject then passes Children, Optional and Name to the constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroup;
import de.dorrevia.mtext.tonic.ui.common.Toolbars;

import java.util.List;

/**
 * Deserializes a {@link PropertyGroup}.
 */
public class PropertyGroupDeserializer extends UIElementContainerDeserializer<PropertyGroup> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements DeserializerFactory<PropertyGroup> {
    public PropertyGroupDeserializer createDeserializer() {
      return new PropertyGroupDeserializer();
    }
  }

  public PropertyGroupDeserializer() {
    super("PropertyGroup");
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    // Toolbars is the only child element added here. Each one is added to Children rather than
    // replacing it, so several Toolbars elements all reach the group.
    registerChildElementProcessor(new ChildElementProcessor<Toolbars>("Toolbars", Toolbars.class) {
      @Override
      public void processDeserializedChild(Toolbars child) throws SerializationException {
        addProp("Children", child);
      }
    });
  }

  @Override
  protected PropertyGroup createDeserializedObject() {
    // This class never sets Optional or Name, so their values come from the base deserializer.
    return new PropertyGroup((List) getProp("Children"),
            (Boolean) getProp("Optional"),
            (String) getProp("Name"));
  }
}
