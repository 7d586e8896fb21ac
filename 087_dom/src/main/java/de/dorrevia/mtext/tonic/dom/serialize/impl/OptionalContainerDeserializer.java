/*
 * Rebuilds an OptionalContainer from an "OptionalContainer" element through a builder bound to a
 * ContainerParent. The superclasses handle the shared attributes and the "Language" child; this
 * class adds the groupId attribute, a "Style" child and the allowed content children. Processors
 * are looked up by element name. The style updates the builder directly, while each child type is
 * only named with its class, and the base ChildElementProcessor handles the result.
 * createBuilder's cast relies on checkParentObject having accepted the parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OptionalContainerDeserializer extends NonLeafContentElementDeserializer<OptionalContainer,
OptionalContainer.Builder> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<OptionalContainer> {
    public OptionalContainerDeserializer createDeserializer() {
      return new OptionalContainerDeserializer();
    }
  }

  public OptionalContainerDeserializer() {
    super("OptionalContainer");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext ctx) throws SerializationException {
    super.deserializeAttributes(input, ctx);
    // The raw attribute string is passed on without conversion, and OptionalContainerSerializer
    // writes the same "groupId" name.
    mBuilder.setGroupId(input.getAttributeValue("groupId"));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    // The style is read as OptionalContainerStyle and replaces any earlier one.
    registerChildElementProcessor(new ChildElementProcessor<OptionalContainerStyle>("Style", OptionalContainerStyle.class) {
      public void processDeserializedChild(OptionalContainerStyle style) throws SerializationException {
        mBuilder.setStyle(style);
      }
    });
    // These ten processors make up the full list of child element names accepted besides "Style"
    // and "Language". To add a new content type, register it here and make sure the serializer
    // writes it among the container's children.
    registerChildElementProcessor(new ChildElementProcessor("Container", Container.class));
    registerChildElementProcessor(new ChildElementProcessor("ContainerExtensionDef", ContainerExtensionDef.class));
    registerChildElementProcessor(new ChildElementProcessor("Image", Image.class));
    registerChildElementProcessor(new ChildElementProcessor("Note", Note.class));
    registerChildElementProcessor(new ChildElementProcessor("Numbering", Numbering.class));
    registerChildElementProcessor(new ChildElementProcessor("Par", Par.class));
    registerChildElementProcessor(new ChildElementProcessor("ContainerPart", ContainerPart.class));
    registerChildElementProcessor(new ChildElementProcessor("ContainerPartRef", ContainerPartRef.class));
    registerChildElementProcessor(new ChildElementProcessor("ContainerPartSelector", ContainerPartSelector.class));
    registerChildElementProcessor(new ChildElementProcessor("Table", Table.class));
  }

  @Override
  protected OptionalContainer.Builder createBuilder(Object parent) {
    // Safe only after checkParentObject has accepted the parent as a ContainerParent.
    return OptionalContainer.builder((ContainerParent) parent);
  }

  protected Class<?> getParentObjectClass() {
    return ContainerParent.class;
  }

  protected boolean checkParentObject(Object parentObject) {
    return parentObject instanceof ContainerParent;
  }
}
