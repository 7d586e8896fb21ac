/*
 * Builds ContainerPart objects from serialized input, and its Factory hands out a new deserializer
 * on each call, so each deserializer has its own builder state. After the superclass
 * registrations, ten element names are registered with their expected classes. ContainerPart is
 * one of them, so container parts can nest. These processors override nothing, so handling of each
 * child is left to the base ChildElementProcessor. The parent must be a ContainerElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;

/**
 * Deserializer for {@link ContainerPart} objects.
 */
public class ContainerPartDeserializer extends PartDeserializer<ContainerPart, ContainerPart.Builder>
{
  public static class Factory implements DeserializerFactory<ContainerPart>
  {
    public ContainerPartDeserializer createDeserializer()
    {
      return new ContainerPartDeserializer();
    }
  }

  public ContainerPartDeserializer()
  {
    super("ContainerPart");
  }

  @Override
  protected void initChildElementProcessors()
  {
    super.initChildElementProcessors();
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
  protected ContainerPart.Builder createBuilder(Object parent)
  {
    // The cast throws ClassCastException for any parent that checkParentObject would reject, so a
    // parent of another type never gets a builder.
    return ContainerPart.builder((ContainerElement)parent);
  }

  /**
   * getParentObjectClass and checkParentObject name the same type, ContainerElement, which is also
   * the type createBuilder casts to; changing one means changing all three.
   */
  protected Class<?> getParentObjectClass()
  {
    return ContainerElement.class;
  }

  protected boolean checkParentObject(Object parent)
  {
    return parent instanceof ContainerElement;
  }

}
