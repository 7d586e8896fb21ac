/*
 * Exposes the from expression of a target's replacements as separate editable scripts, but only
 * for replacements that have a non-empty for-each script and a non-null from value. The nested
 * factory gives one contributor per Target. getContributions then walks the target's replacement
 * list and creates a TargetReplaceFromScriptContribution for each entry that qualifies, keyed by
 * the replacement's index and the FROM postfix. Edits go through each contribution's own
 * setScript, so the target-level property hooks here return null.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ForEach;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TargetReplaceFromScriptContributor extends TargetScriptContributor
{
    public static class Factory implements CommonScriptContributor.Factory<Target>
    {
        @Override
        public boolean matchesElement(Object target)
        {
            return target instanceof Target;
        }

        @Override
        public List<? extends ScriptContributor> createContributor(Target target, int index, Element superiorElement)
        {
            return Collections.singletonList(new TargetReplaceFromScriptContributor(target));
        }
    }

    protected TargetReplaceFromScriptContributor(Target target)
    {
        super(target);
    }

    @Override
    public List<ScriptContribution> getContributions()
    {
        List<ScriptContribution> result = new ArrayList<>();
        List<Replace> replacements = mTarget.getReplacements();
            
        // The path uses the list index i, not a count of the entries that qualify, so skipped
        // entries leave gaps. For example, if only entries 0 and 2 qualify, the IDs are built from
        // 0 and 2.
        for(int i = 0; i < replacements.size(); i++)
        {
            Replace replace = replacements.get(i);
            
            // only replacements with a for-each expression
            ForEach forEach = replace.getForEach();
            if(forEach != null && forEach.getScript() != null && !forEach.getScript().isEmpty())
            {
        	String from = replace.getFrom();
        	if(from != null)
        	{
        	    String path = mTarget.generateScriptIDPath(null, i);
        	    TargetReplaceFromScriptContribution contribution = new TargetReplaceFromScriptContribution(this, new ScriptContribution.ScriptContributionId(path, ScriptIdPostfix.FROM), from, replace);
        	    result.add(contribution);
        	}
            }
        }

        return result;
    }

    @Override
    protected ScriptIdPostfix getPropertyIdPostfix()
    {
        return ScriptIdPostfix.FROM;
    }

    @Override
    protected String getPropertyScript()
    {
        // No single target-level from script exists, because each value lives in its own
        // contribution.
        return null;
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
        return null;
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.Target.Replace.From";
    }    
}
