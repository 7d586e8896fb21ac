/*
 * Common base for contributors that expose scripts of action links. The factory matches ActionLink
 * objects. The contributor name joins a fixed prefix with the link's index, so index 2 gives
 * "ActionLink@2".
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;

public abstract class ActionLinkContributor extends GuideScriptContributor {

    public abstract static class Factory implements CommonScriptContributor.Factory<ActionLink> {
        @Override
        public boolean matchesElement(Object element) {
            return element instanceof ActionLink;
        }
    }

    public ActionLinkContributor(ActionLink element, int index, Element superiorElement) {
        // The link is passed on as a GuideContribution, together with its index and the element it
        // belongs to.
        super((GuideContribution) element, index, superiorElement);
    }

    @Override
    public String getContributorName() {
        return "ActionLink@" + getIndex();
    }

    @Override
    public String getPropertyDescription() {
        return "ContentDesignerScriptEditor.ActionLink";
    }

}
