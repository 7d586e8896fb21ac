/*
 * Exposes the visible-if condition of an action link as an editable script. It mirrors the
 * action-script contributor. There is one contributor per link, and the condition is read straight
 * from the guide contribution. Writing rebuilds the whole ActionLink, and the entry is identified
 * by superior element, contributor path and the VISIBLE_IF postfix.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;

import java.util.Collections;
import java.util.List;

public class ActionLinkVisibleIfContributor extends ActionLinkContributor {


    public static class Factory extends ActionLinkContributor.Factory {
        @Override
        public List<? extends ScriptContributor> createContributor(ActionLink element, int index,
                                                                   Element superiorElement) {
            return Collections.singletonList(new ActionLinkVisibleIfContributor(element, index, superiorElement));
        }
    }

    public ActionLinkVisibleIfContributor(ActionLink element, int index, Element superiorElement) {
        super(element, index, superiorElement);
    }

    @Override
    protected String getPropertyScript() {
        // getVisibleIf is available on the guide contribution, so no cast to ActionLink is needed
        // for reading.
        return mGuideContribution.getVisibleIf();
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException {
        ActionLink actionLink = (ActionLink) mGuideContribution;
        // The existing action script is kept, and the new text goes into the visible-if argument
        // right after it. Swapping these two arguments would overwrite the action script instead.
        return new ActionLink(actionLink.getId(), actionLink.getTitle(), actionLink.getParentId(), (new DefaultItemList(
                actionLink.getItems())).getList(), actionLink.getHint(), actionLink.getInputAreaGroupID(), actionLink
                .getScript(), script, actionLink.getRunOnClose(), actionLink.getRunOnOpen(), actionLink
                .getShowInToolbarAs(), actionLink.isMandatory());
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        // Same element and path as the action-script contributor; only the postfix differs, which
        // keeps a link's two entries apart.
        return new ScriptContribution.ElementScriptContributionId(mSuperiorElement, mContributiorPath, ScriptIdPostfix.VISIBLE_IF);
    }

}
