/*
 * Describes a loop: the script to iterate over plus an optional alias. The fields are set only
 * through the Builder, which writes directly into the instance it is building.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ForEach
{
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ForEach>
    {

	@Override
	protected ForEach createInstance()
	{
	    return new ForEach();
	}

	public Builder setScriptObject(Script script)
	{
	    getBuiltInstance().mScript = script;
	    return this;
	}

	public Builder setScript(String script)
	{
	    getBuiltInstance().mScript = Script.fromString(script);
	    return this;
	}

	/**
	 * The alias is normalized first. An alias that is empty after normalizing is stored as null,
	 * so getAlias never returns an empty string from this path.
	 */
	public Builder setAlias(String alias)
	{
	    alias = DataNode.normalizeNodeName(alias);
	    if (Utils.isEmpty(alias))
	    {
		alias = null;
	    }
	    getBuiltInstance().mAlias = alias;
	    return this;
	}

    }

    private Script mScript;

    private String mAlias;

    public Script getScriptObject()
    {
	return mScript;
    }

    public String getScript()
    {
	return mScript == null ? null : mScript.getScript();
    }

    public String getAlias()
    {
	return mAlias;
    }

    /**
     * Returns the alias when it is non-empty, and returns null when there is neither an alias nor
     * a script. Otherwise it derives a name from the script. For "order.items" it takes the text
     * after the last dot and prefixes "$", giving "$items". A script without a dot, such as
     * "items", is returned unchanged.
     */
    public String getAliasExpression()
    {
	if ((mAlias != null && !mAlias.isEmpty()) || mScript == null)
	{
	    return mAlias;
	}
	String script = mScript.getScript();
	if (script.contains("."))
	{
	    script = "$" + script.substring(script.lastIndexOf(".") + 1);
	}
	return script;
    }

    private ForEach()
    {
    }

    public static Builder builder()
    {
	return new Builder();
    }

}
