/*
 * Builds ContainerPartInstance objects from serialized input. It adds the seven part-instance
 * element names a container instance may hold as children to those registered by
 * AbstractPartInstanceDeserializer. The list includes ContainerPartInstance itself, so instances
 * can nest. Factory returns a new deserializer on each call, giving each its own builder, and
 * parents must be AbstractPartInstanceParent objects.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;

/**
 * Deserializer for {@link ContainerPartInstance} objects.
 */
public class ContainerPartInstanceDeserializer extends AbstractPartInstanceDeserializer<ContainerPartInstance, ContainerPartInstance.Builder>
{
  public static class Factory implements DeserializerFactory<ContainerPartInstance>
  {
    public ContainerPartInstanceDeserializer createDeserializer()
    {
      return new ContainerPartInstanceDeserializer();
    }
  }

  public ContainerPartInstanceDeserializer()
  {
    super("ContainerPartInstance");
  }

  @Override
  protected void initChildElementProcessors()
  {
    super.initChildElementProcessors();
    // These processors override nothing, so each child is handled by the default behaviour of
    // ChildElementProcessor; only the element name and expected class are supplied.
    registerChildElementProcessor(new ChildElementProcessor("ContainerPartInstance", ContainerPartInstance.class));
    registerChildElementProcessor(new ChildElementProcessor("DocumentPartInstance", DocumentPartInstance.class));
    registerChildElementProcessor(new ChildElementProcessor("ParPartInstance", ParPartInstance.class));
    registerChildElementProcessor(new ChildElementProcessor("RootPartInstance", RootPartInstance.class));
    registerChildElementProcessor(new ChildElementProcessor("RowPartInstance", RowPartInstance.class));
    registerChildElementProcessor(new ChildElementProcessor("SectionPartInstance", SectionPartInstance.class));
    registerChildElementProcessor(new ChildElementProcessor("TablePartInstance", TablePartInstance.class));
  }

  @Override
  protected ContainerPartInstance.Builder createBuilder(Object parent)
  {
    // The cast fails with ClassCastException for any parent that is not an
    // AbstractPartInstanceParent, the same type that getParentObjectClass reports and
    // checkParentObject tests.
    return ContainerPartInstance.builder((AbstractPartInstanceParent)parent);
  }

  protected Class<?> getParentObjectClass()
  {
    return AbstractPartInstanceParent.class;
  }

  protected boolean checkParentObject(Object parent)
  {
    return parent instanceof AbstractPartInstanceParent;
  }

}
