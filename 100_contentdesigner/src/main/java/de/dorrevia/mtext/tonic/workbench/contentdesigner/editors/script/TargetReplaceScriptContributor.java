/*
 * Offers the to value of each of a Target's replacements as an editable script, one
 * TargetReplaceScriptContribution per list entry. IDs are built from the replacement's index with
 * the SCRIPT postfix. The description shown for each contribution is extended with that
 * replacement's from value in quotes. The factory creates one contributor per Target, and the
 * target-level property script hooks return null because editing happens per contribution.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TargetReplaceScriptContributor extends TargetScriptContributor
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
            return Collections.singletonList(new TargetReplaceScriptContributor(target));
        }
    }

    protected TargetReplaceScriptContributor(Target target)
    {
        super(target);
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.Target.Replace";
    }

    @Override
    protected String formatPropertyDescription(ScriptContribution scriptContribution, String messageText, String language, String parameterName)
    {
        // The cast expects a contribution created by getContributions below; any other
        // ScriptContribution type throws ClassCastException.
        TargetReplaceScriptContribution targetReplaceContribution = (TargetReplaceScriptContribution)scriptContribution;
        Replace replace = targetReplaceContribution.getReplace();
        if(replace != null)
        {
            String from = replace.getFrom();
            if(from != null && !from.isEmpty())
            {
                // For a from value abc, the text gains a space and then "abc" in double quotes. A
                // null or empty from value leaves the text unchanged.
                messageText = messageText + " " + '"'+from+'"';
            }
        }
    	    
    	return super.formatPropertyDescription(scriptContribution, messageText, language, parameterName);
    }
    
    /**
     * Overload that takes a replacement index, unlike the inherited no-argument version, which
     * passes null for both path parts.
     */
    protected ScriptContribution.IScriptContributionId getPropertyId(String parameterName, Integer replaceIndex)
    {
        String path = mTarget.generateScriptIDPath(parameterName, replaceIndex);
        return new ScriptContribution.ScriptContributionId(path, ScriptIdPostfix.SCRIPT);
    }

    @Override
    protected ScriptIdPostfix getPropertyIdPostfix()
    {
        return ScriptIdPostfix.SCRIPT;
    }

    protected String getOSRefId()
    {
        // Goes two levels up from the target, to the same element the base constructor passes on,
        // and returns its identifiable position.
        return TreePosition.getIdentifiablePosition(mTarget.getParent().getParent(), false);
    }

    @Override
    public List<ScriptContribution> getContributions()
    {
        List<ScriptContribution> result = new ArrayList<>();
        List<Replace> replacements = mTarget.getReplacements();
        int sizei = replacements.size();
        // Entries are not filtered, so a replacement with a null to value still gets a
        // contribution, with a null initial script.
        for( int i = 0; i < sizei; i++ )
        {
            Replace replace = replacements.get(i);
            String replaceTo = replace.getTo();

            // create property
            ScriptContribution.IScriptContributionId propertyId = getPropertyId(null, Integer.valueOf(i));
            TargetReplaceScriptContribution targetReplaceScriptContribution = new TargetReplaceScriptContribution(this, replace, propertyId, replaceTo);
            result.add(targetReplaceScriptContribution);
        }

        return result;
    }

    @Override
    protected String getPropertyScript()
    {
        return null;
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
        return null;
    }
    
    
}
