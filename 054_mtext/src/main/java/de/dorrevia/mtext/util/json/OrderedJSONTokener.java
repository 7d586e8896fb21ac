package de.dorrevia.mtext.util.json;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * A JSON tokener whose objects keep their keys in the order of the JSON text.
 */
public class OrderedJSONTokener extends JSONTokener
{
    public OrderedJSONTokener(String source)
    {
        super(source);
    }

    /**
     * Objects, also those nested in objects and arrays, are read as {@link OrderedJSONObject}.
     */
    @Override
    public Object nextValue() throws JSONException
    {
        char c = nextClean();
        back();
        if (c == '{')
        {
            return new OrderedJSONObject(this);
        }
        return super.nextValue();
    }
}
