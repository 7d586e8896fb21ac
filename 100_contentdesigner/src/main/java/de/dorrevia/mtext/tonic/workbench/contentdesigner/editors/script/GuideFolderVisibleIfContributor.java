/*
 * Offers the visible-if script of a guide folder for editing. The factory makes one contributor
 * per folder and passes on the superior element, which later ties the script id to that element.
 * Setting a script returns a new GuideFolder carrying the old id, title, parent id, items and hint
 * with the new script. GuideScriptContributor.process then rebuilds the part's guide area with
 * that copy in place of the old folder.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;

import java.util.Collections;
import java.util.List;

public class GuideFolderVisibleIfContributor extends GuideScriptContributor
{
    public static class Factory implements CommonScriptContributor.Factory<GuideFolder>
    {
        @Override
        public List<? extends ScriptContributor> createContributor(GuideFolder guideFolder, int index, Element superiorElement)
        {
            return Collections.singletonList(new GuideFolderVisibleIfContributor(guideFolder, index, superiorElement));
        }

        @Override
        public boolean matchesElement(Object element)
        {
            return element instanceof GuideFolder;
        }
    }

    public GuideFolderVisibleIfContributor(GuideContribution guideContribution, int index, Element superiorElement)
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
        GuideFolder guideFolder = (GuideFolder) mGuideContribution;

        // The arguments go in this order: id, title, parent id, items, hint, script.
        return new GuideFolder(guideFolder.getId(), guideFolder.getTitle(), guideFolder.getParentId(),
                new DefaultItemList<GuideContribution>(guideFolder.getItems()).getList(), guideFolder.getHint(), script);
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
        // Unlike the field and group ids, this id also names the superior element, alongside the
        // contributor path and the visible-if postfix.
        return new ScriptContribution.ElementScriptContributionId(mSuperiorElement, mContributiorPath, ScriptIdPostfix.VISIBLE_IF);
    }

    @Override
    protected String getContributorName()
    {
        // With index 1 the name is GuideFolder@1.
        return "GuideFolder" + "@" + getIndex();
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.GuideFolder";
    }

    @Override
    public String getTitle()
    {
        // The title is requested with a null argument, just as in the base class.
        return getGuideContribution().getTitle(null);
    }
}
