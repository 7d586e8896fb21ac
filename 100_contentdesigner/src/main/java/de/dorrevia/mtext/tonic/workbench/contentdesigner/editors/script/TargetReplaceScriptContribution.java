/*
 * Script contribution bound to one Replace entry, whose script is the entry's to value. getScript
 * reads the live Replace rather than the string given at construction. setScript builds an
 * operation with changeReplaceTo at the holder's tree position.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class TargetReplaceScriptContribution extends TargetScriptContributor.TargetScriptContribution
{
    protected final Replace mTargetReplace;

    public TargetReplaceScriptContribution(TargetReplaceScriptContributor contributor, Replace targetReplace, IScriptContributionId iD, String script)
    {
        super(contributor, iD, script);
        mTargetReplace = targetReplace;
    }

    public Replace getReplace()
    {
        return mTargetReplace;
    }

    @Override
    public String getScript()
    {
        return mTargetReplace.getTo();
    }

    @Override
    public Object setScript(String value) throws OperationFailedException
    {
        TreePosition position = getTreePosition();
        return mTargetReplace.changeReplaceTo(position, value);
    }
    
}
