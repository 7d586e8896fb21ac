/*
 * Defines a part that can stand in a table row and hold row children. A static block registers it
 * under the "row_part" representation key when the class is loaded. The builder, copy builder and
 * undelete builder all create RowPart objects. Its instances are made by getInstanceBuilder as
 * RowPartInstance, and isValidInstanceType checks that this type is used. canAcceptChild accepts
 * any RowChild and defers every other child to Part's own rules.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class RowPart extends Part<RowElement, RowChild, RowPart>
    implements RowElement<RowElement, RowChild>, RowChild<RowElement, RowChild>,
    RowPartSelectorChild<RowElement, RowChild>
{
  public final static Resource.RepresentationKey<RowPart> ROW_PART = new Resource.RepresentationKey<RowPart>(
      "row_part");

  /**
   * Registration runs only when RowPart is initialized, so the "row_part" key is linked to this
   * class only after that point.
   */
  static
  {
    Part.registerRepresentationFactory(RowPart.class, ROW_PART);
  }

  protected RowPart(RowElement parent)
  {
    super(parent);
  }

  @Override
  public DOMVisitorResult startVisit(DOMVisitor visitor, Map state) throws DOMVisitorException
  {
    return visitor.visitRowPartStart(this, state);
  }

  @Override
  public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult visitResult)
      throws DOMVisitorException
  {
    return visitor.visitRowPartEnd(this, visitResult);
  }

  public static Builder builder(RowElement parent)
  {
    return new Builder(parent);
  }

  public static class Builder extends Part.Builder<RowPart, Builder, RowElement>
  {
    private Builder(RowElement parent)
    {
      super(parent);
    }

    @Override
    protected RowPart createInstance()
    {
      return new RowPart(mParent);
    }
  }

  @Override
  public Undelete<RowPart> createUndelete()
  {
    return new UndeleteImpl(this, getParent());
  }

  private static class UndeleteImpl extends PartUndeleteImpl<RowPart, Builder>
  {
    protected UndeleteImpl(RowPart element, Element parent)
    {
      super(element, parent);
    }

    @Override
    protected Builder createBuilder()
    {
      // The undelete builder starts with a null parent; RowPart's constructor passes it on
      // unchanged.
      return RowPart.builder(null);
    }
  }

  @Override
  public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(
      AbstractPartInstanceParent parent)
  {
    // Pairs this part with RowPartInstance; isValidInstanceType below accepts exactly that type,
    // so the two must change together.
    return RowPartInstance.builder(parent);
  }

  @Override
  public Builder getBuilder(RowElement parent)
  {
    return builder(parent);
  }

  @Override
  public boolean isValidInstanceType(AbstractPartInstance<?> instance)
  {
    return instance instanceof RowPartInstance;
  }

  @Override
  protected Builder createCopyBuilder(RowElement parent)
  {
    return builder(parent);
  }

  @Override
  public boolean canAcceptChild(Element child)
  {
    // Row children are accepted on top of whatever the base part allows.
    if (child instanceof RowChild)
    {
      return true;
    }

    // Children that are not RowChild are accepted only if the base part allows them.
    return super.canAcceptChild(child);
  }
}
