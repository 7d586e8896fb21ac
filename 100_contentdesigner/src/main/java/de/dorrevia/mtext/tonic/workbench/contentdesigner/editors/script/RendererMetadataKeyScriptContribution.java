/*
 * A script contribution tied to a metadata Key. getParameterName uses the key's name when a key is
 * set and falls back to the superclass otherwise. getScript returns the key's expression, not the
 * script passed to the constructor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.oms.Key;

public class RendererMetadataKeyScriptContribution extends ScriptContribution
{
	protected final Key mKey;

	
	public RendererMetadataKeyScriptContribution(ScriptContributor contributor, Key key, IScriptContributionId iD, String script)
	{
		super(contributor, iD, script);
		mKey = key;
	}

	
	@Override
	public String getParameterName()
	{
		return mKey != null ?
			mKey.getName() : super.getParameterName();
	}
	
	
	@Override
	public String getScript()
	{
		return mKey.getExpression();
	}
	
	
	public Key getKey()
	{
		return mKey;
	}
	
}
