/*
 * ParExtensionDef is the paragraph-level ExtensionDef: it sits among paragraph children and holds
 * paragraph children itself. It accepts only a ParExtension. When edited without an extension, it
 * creates a ParExtension with its own id on the nearest PartRef. Visits go to the visitor's
 * ParExtensionDef callbacks, and undelete rebuilds the def through the shared
 * ExtensionDefUndeleteImpl using a builder with no parent.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Map;

public class ParExtensionDef
  extends ExtensionDef<ParElement, ParChild, ParExtensionDef>
  implements ParChild<ParElement, ParChild>, ParElement<ParElement, ParChild>
{
  protected ParExtensionDef(ParElement parent)
  {
    super(parent);
  }

  public Undelete<ParExtensionDef> createUndelete()
  {
    return new UndeleteImpl(this, getParent());
  }

  public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
    throws DOMVisitorException
  {
    return visitor.visitParExtensionDefStart(this, userData);
  }

  public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
    throws DOMVisitorException
  {
    return visitor.visitParExtensionDefEnd(this, currentResult);
  }

  protected Extension getNewCorrespondingExtension(PartRef parent)
  {
    // The new extension takes this def's id, which is how ensureCorrespondingExtension finds it
    // again on the PartRef.
    return ParExtension.builder(parent).setId(getId()).build();
  }

  // builder classes -----------------------------------------------------------------------------

  public Builder getBuilder(ParElement parent)
  {
    return builder(parent);
  }

  public static Builder builder(ParElement parent)
  {
    return new Builder(parent);
  }

  @Override
  protected boolean isExtensionCompatible(Extension extension)
  {
    return extension instanceof ParExtension;
  }

  public boolean isChildCompatible(Object child)
  {
    return child instanceof ParChild;
  }

  protected Builder createCopyBuilder(ParElement parent)
  {
    return builder(parent);
  }

  /**
   * Takes mId up to its last hyphen, or all of mId when it has none, appends a hyphen and the
   * language, and makes the result unique through generateNewId. For example, mId intro-en with
   * language fr gives intro-fr, or intro-fr1 if that is taken. An empty id gives just a hyphen and
   * the language.
   */
  public String generateIdForTranslation(Language lang)
  {
    String base = "";
    if (!Utils.isEmpty(mId))
    {
      int last = mId.lastIndexOf("-");
      if (last != -1)
        base = mId.substring(0, last);
      else
        base = mId;
    }
    return Builder.generateNewId(getParent(), base + "-" + lang.getLanguage());
  }

  public static class Builder
    extends ExtensionDef.Builder<ParExtensionDef, Builder,ParElement>
  {
    private Builder(ParElement parent)
    {
      super(parent);
    }

    @Override
    protected ParExtensionDef createInstance()
    {
      return new ParExtensionDef(mParent);
    }
  }

  // undelete implementation ---------------------------------------------------------------------

  private static class UndeleteImpl
    extends ExtensionDefUndeleteImpl<ParExtensionDef, Builder>
  {
    protected UndeleteImpl(ParExtensionDef element, Element parent)
    {
      super(element, parent);
    }

    /**
     * The rebuilt def starts from a builder with a null parent.
     */
    protected Builder createBuilder()
    {
      return ParExtensionDef.builder(null);
    }
  }
}
