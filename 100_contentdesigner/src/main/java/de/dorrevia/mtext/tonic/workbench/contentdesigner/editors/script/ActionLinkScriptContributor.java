/*
 * Exposes an action link's action script for editing. The factory yields one contributor per link.
 * Reading returns the link's script. Writing builds a new ActionLink that carries over the other
 * attributes and puts the new script in its place. The id combines the superior element, the
 * contributor path and the SCRIPT postfix.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;

import java.util.Collections;
import java.util.List;

public class ActionLinkScriptContributor extends ActionLinkContributor {


    public static class Factory extends ActionLinkContributor.Factory {

        @Override
        public List<? extends ScriptContributor> createContributor(ActionLink element, int index,
                                                                   Element superiorElement) {
            // A singleton list, so each link gives exactly one action-script entry.
            return Collections.singletonList(new ActionLinkScriptContributor(element, index, superiorElement));
        }
    }

    public ActionLinkScriptContributor(ActionLink element, int index, Element superiorElement) {
        super(element, index, superiorElement);
    }


    @Override
    protected String getPropertyScript() {
        // getScript is read through the ActionLink type, so the stored guide contribution is cast
        // back to it.
        return ((ActionLink) mGuideContribution).getScript();
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        // Keyed on the superior element rather than on the link itself, so the contributor path is
        // what tells several links of one element apart.
        return new ScriptContribution.ElementScriptContributionId(mSuperiorElement, mContributiorPath, ScriptIdPostfix.SCRIPT);
    }

    @Override
    protected ActionLink setPropertyScript(String script) throws OperationFailedException {
        ActionLink actionLink = (ActionLink) mGuideContribution;
        // The link is not modified in place; a new instance is returned. Its items are passed
        // through DefaultItemList(...).getList(), and the script sits in the seventh argument, so
        // the argument order must match the ActionLink constructor.
        return new ActionLink(actionLink.getId(), actionLink.getTitle(), actionLink.getParentId(), (new DefaultItemList(
                actionLink.getItems())).getList(), actionLink.getHint(), actionLink.getInputAreaGroupID(), script,
                actionLink.getVisibleIf(), actionLink.getRunOnClose(), actionLink.getRunOnOpen(), actionLink
                .getShowInToolbarAs(), actionLink.isMandatory());
    }

    @Override
    public String getPropertyDescription() {
        return "ContentDesignerScriptEditor.ActionScript";
    }

}
