/*
 * Script contribution that turns an edited from expression into an operation on one Replace entry.
 * TargetReplaceFromScriptContributor creates it with that entry's current from value as the
 * script.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class TargetReplaceFromScriptContribution extends TargetScriptContributor.TargetScriptContribution
{
    private Replace mReplace;

    public TargetReplaceFromScriptContribution(TargetScriptContributor contributor, IScriptContributionId iD, String script, Replace replace)
    {
        super(contributor, iD, script);
        mReplace = replace;
    }

    @Override
    public Object setScript(String value) throws OperationFailedException
    {
        // A new tree position is built from the contributor's element on each call.
        return mReplace.changeFrom(getTreePosition(), value);
    }
}
