/*
 * Offers the visible-if script of an input-area group for editing. Setting the script builds a new
 * Group from the old group's id, title, hint, parent id and items, with the new script text
 * wrapped as a Script. It returns that copy instead of changing the group.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.ui.Group;

import java.util.Collections;
import java.util.List;

public class GroupVisibleIfContributor extends InputAreaScriptContributor
{
    public static class Factory implements CommonScriptContributor.Factory<Group>
    {
        @Override
        public List<? extends ScriptContributor> createContributor(Group group, int index, Element superiorElement)
        {
            return Collections.singletonList(new GroupVisibleIfContributor(group, index));
        }

        @Override
        public boolean matchesElement(Object element)
        {
            return element instanceof Group;
        }
    }

    public GroupVisibleIfContributor(Group group, int index)
    {
        super(group, index);
    }

    @Override
    public String getContributorName()
    {
        // With index 0 the name is Group@0.
        return "Group" + "@" + getIndex();
    }

    @Override
    protected String getPropertyScript()
    {
        return ((Group) mInputAreaContribution).getVisibleIf();
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
        // The id is made of the contributor's path and the visible-if postfix, in the same way as
        // the field contributor's id.
        return new ScriptContribution.ScriptContributionId(mContributiorPath, ScriptIdPostfix.VISIBLE_IF);
    }

    @Override
    protected Group setPropertyScript(String script) throws OperationFailedException
    {
        Group group = (Group) mInputAreaContribution;

        // The old group's items go through a new DefaultItemList, and that list's contents become
        // the item list of the new group.
        return new Group(group.getId(), group.getTitle(), group.getHint(), Script.fromString(script), group.getParentId(),
                new DefaultItemList(group.getItems()).getList());
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.Group";
    }
}
