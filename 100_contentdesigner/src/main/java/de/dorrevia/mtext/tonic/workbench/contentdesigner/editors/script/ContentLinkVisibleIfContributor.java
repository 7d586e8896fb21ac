/*
 * Exposes the visibility script of one content link, addressed by its index under a superior
 * element. The factory accepts any ContentLink and wraps it in a single contributor. Reading
 * returns the link's current visibleIf script. Writing leaves the existing link untouched. Instead
 * it builds and returns a new ContentLink, with values read from the old link and the edited
 * script passed in the visibility position, and the caller applies it. The contribution id
 * combines the superior element, the contributor path and VISIBLE_IF.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;

import java.util.Collections;
import java.util.List;

public class ContentLinkVisibleIfContributor extends GuideScriptContributor
{
  public static class Factory implements CommonScriptContributor.Factory<ContentLink>
  {
    @Override
    public List<? extends ScriptContributor> createContributor(ContentLink contentLink, int index,
      Element superiorElement)
    {
      return Collections.singletonList(new ContentLinkVisibleIfContributor(contentLink, index, superiorElement));
    }

    @Override
    public boolean matchesElement(Object part)
    {
      // Needs no base check; any ContentLink instance matches.
      return part instanceof ContentLink;
    }
  }

  public ContentLinkVisibleIfContributor(GuideContribution guideContribution, int index, Element superiorElement)
  {
    super(guideContribution, index, superiorElement);
  }

  @Override
  protected String getPropertyScript()
  {
    return mGuideContribution.getVisibleIf();
  }

  @Override
  protected Object setPropertyScript(String script) throws OperationFailedException
  {
    // create a new content link carrying the changed visibility script
    ContentLink contentLink = (ContentLink)mGuideContribution;
    // The cast assumes the contributor was built around a ContentLink, which the factory
    // guarantees; the items are passed through a new DefaultItemList before being handed over.
    return new ContentLink(contentLink.getId(), contentLink.getTargetId(), contentLink.getInputAreaGroupID(),
      contentLink.getDataNode(), contentLink.getTitle(), contentLink.getParentId(),
      new DefaultItemList(contentLink.getItems()).getList(), contentLink.getHint(), script,
      contentLink.getRunOnOpen(), contentLink.isMandatory(), contentLink.isShowReferencedOnly());
  }

  @Override
  protected ScriptContribution.IScriptContributionId getPropertyId()
  {
    return new ScriptContribution.ElementScriptContributionId(mSuperiorElement, mContributiorPath,
      ScriptIdPostfix.VISIBLE_IF);
  }

  @Override
  public String getContributorName()
  {
    // For index 3 this yields "ContentLink@3".
    return "ContentLink@" + getIndex();
  }

  @Override
  public String getPropertyDescription()
  {
    return "ContentDesignerScriptEditor.ContentLink";
  }
}
