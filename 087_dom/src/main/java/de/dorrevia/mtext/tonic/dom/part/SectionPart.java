/*
 * Defines a part that can stand inside sections, containers and attachment sections and hold
 * section children. A static block registers it under the "section_part" representation key when
 * the class loads. The builder, copy builder and undelete builder each make SectionPart objects.
 * getInstanceBuilder creates SectionPartInstance, and isValidInstanceType accepts only that type.
 * canAcceptChild accepts any SectionChild and leaves all other children to Part's rules.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.AttachmentSectionChild;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class SectionPart extends Part<SectionElement, SectionChild, SectionPart>
    implements SectionElement<SectionElement, SectionChild>, SectionChild<SectionElement, SectionChild>,
    ContainerParent<SectionElement, SectionChild>, AttachmentSectionChild<SectionElement, SectionChild>,
    SectionPartSelectorChild<SectionElement, SectionChild>
{
  public final static Resource.RepresentationKey<SectionPart> SECTION_PART = new Resource.RepresentationKey<SectionPart>(
      "section_part");

  /**
   * Runs once, when SectionPart is first initialized, so lookups by "section_part" can find this
   * class only after it has been loaded.
   */
  static
  {
    Part.registerRepresentationFactory(SectionPart.class, SECTION_PART);
  }

  protected SectionPart(SectionElement parent)
  {
    super(parent);
  }

  @Override
  public DOMVisitorResult startVisit(DOMVisitor visitor, Map state) throws DOMVisitorException
  {
    return visitor.visitSectionPartStart(this, state);
  }

  @Override
  public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult visitResult)
      throws DOMVisitorException
  {
    return visitor.visitSectionPartEnd(this, visitResult);
  }

  public static Builder builder(SectionElement parent)
  {
    return new Builder(parent);
  }

  public static class Builder extends Part.Builder<SectionPart, Builder, SectionElement>
  {
    private Builder(SectionElement parent)
    {
      super(parent);
    }

    @Override
    protected SectionPart createInstance()
    {
      return new SectionPart(mParent);
    }
  }

  @Override
  public Undelete<SectionPart> createUndelete()
  {
    return new UndeleteImpl(this, getParent());
  }

  private static class UndeleteImpl extends PartUndeleteImpl<SectionPart, Builder>
  {
    protected UndeleteImpl(SectionPart element, Element parent)
    {
      super(element, parent);
    }

    @Override
    protected Builder createBuilder()
    {
      // The undelete builder is created with a null parent, which the constructor passes on to
      // Part unchanged.
      return SectionPart.builder(null);
    }
  }

  @Override
  public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(
      AbstractPartInstanceParent parent)
  {
    // Must stay in step with isValidInstanceType, which accepts only SectionPartInstance.
    return SectionPartInstance.builder(parent);
  }

  @Override
  public Builder getBuilder(SectionElement parent)
  {
    return builder(parent);
  }

  @Override
  public boolean isValidInstanceType(AbstractPartInstance<?> instance)
  {
    return instance instanceof SectionPartInstance;
  }

  @Override
  protected Builder createCopyBuilder(SectionElement parent)
  {
    return builder(parent);
  }

  @Override
  public boolean canAcceptChild(Element child)
  {
    // Section children are always accepted; for any other child the answer comes from the
    // inherited Part check.
    if (child instanceof SectionChild)
    {
      return true;
    }

    return super.canAcceptChild(child);
  }
}
