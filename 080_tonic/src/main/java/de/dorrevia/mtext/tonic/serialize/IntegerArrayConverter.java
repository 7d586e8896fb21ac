/*
 * Converts an Integer array to comma-separated text and back, and reports itself as an array
 * converter. convert joins elements with commas and no spaces, so {1, null, 3} gives "1,null,3".
 * deconvert sizes the result in a first pass over the text and fills it in a second.
 */
package de.dorrevia.mtext.tonic.serialize;

public class IntegerArrayConverter implements Converter<Integer[]>
{
    @Override
    public boolean isArrayConverter()
    {
        return true;
    }

    @Override
    public String convert(Integer[] value) throws SerializationException
    {
        if (value == null)
            return null;

        final StringBuilder result = new StringBuilder();

        for (int i = 0; i < value.length; i++)
        {
            if (i > 0)
                result.append(',');

            result.append(value[i]);
        }

        return result.toString();
    }

    @Override
    public Integer[] deconvert(String convertedValue) throws SerializationException
    {
        if (convertedValue == null)
            return null;

        // The first pass counts digit runs, starting a new count at the beginning or after a
        // comma. '-' is skipped here, so "1,-2,3" still counts 3 entries.
        int len = convertedValue.length();
        StringBuilder value = new StringBuilder();
        int cnt = 0;
        boolean added = false;

        for (int i = 0; i < len; i++)
        {
            char c = convertedValue.charAt(i);

            if (c >= '0' && c <= '9')
            {
                if (!added)
                {
                    cnt++;
                    added = true;
                }
            }
            else if (c == ',')
            {
                added = false;
            }
        }

        Integer[] result = new Integer[cnt];
        int pos = 0;

        // The second pass collects digits and '-' and converts the collected text at each comma.
        // Spaces or other characters throw. An empty segment such as "1,,2", or an out-of-range
        // number, makes Integer.valueOf throw, and the catch below wraps that.
        try
        {
            for (int i = 0; i < len; i++)
            {
                char c = convertedValue.charAt(i);

                if (c >= '0' && c <= '9' || c == '-')
                {
                    value.append(c);
                }
                else if (c == ',')
                {
                    result[pos] = Integer.valueOf(value.toString());
                    value.setLength(0);
                    pos++;
                }
                else
                {
                    throw new SerializationException("A comma separated list of integers was expected instead of '"
                            + convertedValue + "'. ");
                }
            }

            // The last number has no trailing comma, so it is stored here. For "1," the buffer is
            // already empty and the single slot already holds 1.
            if (value.length() > 0)
            {
                result[pos] = Integer.valueOf(value.toString());
            }

            return result;
        }
        catch (RuntimeException e)
        {
            throw new SerializationException("A comma separated list of integers was expected instead of  '"
                    + convertedValue + "'. " + e.getMessage(), e);
        }
    }
}
