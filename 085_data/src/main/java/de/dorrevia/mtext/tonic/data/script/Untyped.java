/*
 * A dynamic, untyped value node for expressions: each instance holds one value plus a map of named
 * child nodes, reached through get, set and add or as dynamic properties. Children are created on
 * demand, so reading a missing name through get() inserts an empty-string child. The tree is
 * hashable, feeding the value, the primitive flag and every child recursively into a Hasher.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.hasher.Hashable;
import de.dorrevia.mtext.tonic.data.hasher.Hasher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Untyped extends AbstractScriptable implements Hashable, PrimitiveTypeScriptable
{
    private Object mValue;

    private boolean mPrimitive;

    /**
     * Children by name; the methods here only add entries, never remove them.
     */
    private final HashMap<String, Untyped> mValues = new HashMap<String, Untyped>();

    public Untyped(Object value)
    {
        this(value, false);
    }

    public Untyped(Object value, boolean primitive)
    {
        super();

        this.mValue = value;
        this.mPrimitive = primitive;
    }

    @Function
    public Untyped get(String name)
    {
        Untyped result = this.mValues.get(name);
        // A missing name is created with "" and stored, so later reads return the same object and
        // the name appears in getNames(); e.g. get("a") on an empty node leaves one child a with
        // value "".
        if(result == null)
        {
            // create default value object
            result = new Untyped("");

            this.mValues.put(name, result);
        }

        return result;
    }

    public boolean isPrimitive()
    {
        return this.mPrimitive;
    }

    @Function
    public Object valueOf()
    {
        return this.mValue;
    }

    @Function
    public String toString()
    {
        // Returns the literal text "null" for a null value.
        return this.mValue == null ? "null" : this.mValue.toString();
    }

    @Function
    public Untyped set(String name, Object value)
    {
        // Reuses get(), so an absent child is created first; an existing child keeps its own
        // children and only its value is replaced.
        Untyped result = this.get(name);
        result.mValue = value;

        return result;
    }

    @Function
    public Untyped add(String name)
    {
        // Sets the value to "", so calling add on an existing name resets its value but keeps its
        // children.
        return this.set(name, "");
    }

    public Properties getDynamicProperties()
    {
        // A fresh Properties object is returned on each call, reading the live child map.
        return new Scriptable.Properties()
        {
            public String[] getNames()
            {
                Set<String> keySet = Untyped.this.mValues.keySet();
                return keySet.toArray(new String[keySet.size()]);
            }

            public Object get(Scriptable scriptable, String name)
            {
                // Reads from the scriptable argument, not necessarily this node; unlike get(name)
                // it checks containsKey first, so property access never creates children, and
                // scriptables that are not Untyped yield null.
                if(scriptable instanceof Untyped)
                {
                    Untyped o = (Untyped)scriptable;

                    if(o.mValues.containsKey(name))
                        return o.get(name);
                    else
                        return null;
                }

                return null;
            }
        };
    }

    public void add(Hasher hasher)
    {
        // Value and primitive flag first, then each key with its child, recursing through
        // addHashable.
        hasher.addObject(this.mValue);
        hasher.addBoolean(this.mPrimitive);

        for(Map.Entry<String, Untyped> entry : this.mValues.entrySet())
        {
            hasher.addString(entry.getKey());
            hasher.addHashable(entry.getValue());
        }
    }
}
