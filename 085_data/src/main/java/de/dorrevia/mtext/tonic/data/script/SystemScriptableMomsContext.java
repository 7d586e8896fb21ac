package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.Map;

/**
 * Read when SystemScriptable is built. Its parameters become the children of the MOMS node;
 * without this context the MOMS node has no children.
 */
public class SystemScriptableMomsContext implements Context
{
    private Map<String, String> mParams;

    public SystemScriptableMomsContext(Map<String, String> params)
    {
        this.mParams = params;
    }

    public Map<String, String> getParams()
    {
        return this.mParams;
    }
}
