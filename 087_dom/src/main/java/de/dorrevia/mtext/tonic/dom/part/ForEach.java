/*
 * Holds a for-each loop definition: the script that selects the items and an optional alias name.
 * Both are set once through the nested Builder, which normalizes the alias. getAliasExpression
 * falls back to a name derived from the script when no alias is set.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ForEach
{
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

    public String getAliasExpression()
    {
        // Without an alias the script text is the fallback. For example "order.items" becomes
        // "$items", while a script without a dot is returned unchanged.
        if ((mAlias == null || mAlias.isEmpty()) && mScript != null)
        {
            String alias = mScript.getScript();
            if (alias.contains("."))
            {
                alias = "$" + alias.substring(alias.lastIndexOf(".") + 1);
            }
            return alias;
        }
        return mAlias;
    }

    private ForEach()
    {
        // factory
    }

    public static Builder builder()
    {
        return new Builder();
    }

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

        public Builder setAlias(String alias)
        {
            // Normalized names that Utils.isEmpty reports as empty are stored as null, so getAlias
            // yields either null or a non-empty name.
            alias = DataNode.normalizeNodeName(alias);
            if (Utils.isEmpty(alias))
            {
                alias = null;
            }
            getBuiltInstance().mAlias = alias;
            return this;
        }
    }
}
