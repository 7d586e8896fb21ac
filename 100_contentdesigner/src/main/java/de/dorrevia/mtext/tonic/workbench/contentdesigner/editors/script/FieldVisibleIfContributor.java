/*
 * Offers the visible-if script of an input-area field for editing. Setting the script leaves the
 * field as it is. It returns a new Field with the same data node, spellchecking flag, title, hint
 * and parent id plus the new script, and the caller must put that copy in place.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.ui.Field;

import java.util.Collections;
import java.util.List;

public class FieldVisibleIfContributor extends InputAreaScriptContributor
{
    public static class Factory implements CommonScriptContributor.Factory<Field>
    {
        @Override
        public List<? extends ScriptContributor> createContributor(Field field, int index, Element superiorElement)
        {
            // Each field gets exactly one contributor, which carries the index the caller passes
            // in.
            return Collections.singletonList(new FieldVisibleIfContributor(field, index));
        }

        @Override
        public boolean matchesElement(Object element)
        {
            return element instanceof Field;
        }
    }

    public FieldVisibleIfContributor(Field field, int index)
    {
        super(field, index);
    }

    @Override
    public String getContributorName()
    {
        // With index 3 the name is Field@3.
        return "Field" + "@" + getIndex();
    }

    @Override
    protected String getPropertyScript()
    {
        return ((Field) mInputAreaContribution).getVisibleIf();
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
        // The id is made of the contributor's path and the visible-if postfix.
        return new ScriptContribution.ScriptContributionId(mContributiorPath, ScriptIdPostfix.VISIBLE_IF);
    }

    @Override
    protected Field setPropertyScript(String script) throws OperationFailedException
    {
        Field field = (Field) mInputAreaContribution;

        return new Field(field.getDataNode(), field.isSpellchecking(), field.getTitle(), field.getHint(), field.getParentId(), script);
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.Field";
    }
}
