package de.dorrevia.mtext.util.json;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A JSON object whose keys iterate in the order they were put, which for parsed text is the order
 * of the JSON text.
 */
public class OrderedJSONObject extends JSONObject
{
    /**
     * Has no initializer on purpose: the super constructor already puts the parsed keys.
     */
    private Set<String> mKeyOrder;

    public OrderedJSONObject(String source) throws JSONException
    {
        this(new OrderedJSONTokener(source));
    }

    public OrderedJSONObject(JSONTokener tokener) throws JSONException
    {
        super(tokener);
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException
    {
        if (mKeyOrder == null)
        {
            mKeyOrder = new LinkedHashSet<String>();
        }
        mKeyOrder.add(key);
        return super.put(key, value);
    }

    @Override
    public Object remove(String key)
    {
        if (mKeyOrder != null)
        {
            mKeyOrder.remove(key);
        }
        return super.remove(key);
    }

    @Override
    public Set<String> keySet()
    {
        Set<String> result = new LinkedHashSet<String>();
        if (mKeyOrder != null)
        {
            for (String key : mKeyOrder)
            {
                if (has(key))
                {
                    result.add(key);
                }
            }
        }
        result.addAll(super.keySet());
        return result;
    }
}
