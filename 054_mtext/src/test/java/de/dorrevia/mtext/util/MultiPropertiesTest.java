/*
 * Checks that list values of MultiProperties survive store and load. Values go to string form
 * before store and back to lists after load.
 */
package de.dorrevia.mtext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class MultiPropertiesTest
{
    /**
     * Two store and load rounds are made, so the string form written from a loaded list must be
     * readable again and keep the order red, blue.
     */
    @Test
    void loadedListValuesCanBeStoredAgain() throws Exception
    {
        MultiProperties props = new MultiProperties();
        props.setProperty("colors", new String[] {"red", "blue"});
        props.convertListValuesToString();

        // The loaded copy holds the list as one string until convertStringValuesToList splits it.
        MultiProperties loaded = reload(props);
        loaded.convertStringValuesToList();
        loaded.convertListValuesToString();

        MultiProperties again = reload(loaded);
        again.convertStringValuesToList();

        List<String> values = new ArrayList<>();
        for (Iterator<String> it = again.getPropertyValues("colors"); it.hasNext(); )
        {
            values.add(it.next());
        }
        assertEquals(List.of("red", "blue"), values);
    }

    /**
     * A list rebuilt from the loaded string must accept a further value: two loaded plus green
     * gives 3.
     */
    @Test
    void loadedListValueCanBeAppendedTo() throws Exception
    {
        MultiProperties props = new MultiProperties();
        props.setProperty("colors", new String[] {"red", "blue"});
        props.convertListValuesToString();

        MultiProperties loaded = reload(props);
        loaded.convertStringValuesToList();
        loaded.add("colors", "green");

        assertEquals(3, loaded.getPropertyValueCount("colors"));
    }

    /**
     * Stores into a string without a comment and loads that text into a fresh instance.
     */
    private static MultiProperties reload(MultiProperties props) throws Exception
    {
        StringWriter out = new StringWriter();
        props.store(out, null);
        MultiProperties result = new MultiProperties();
        result.load(new StringReader(out.toString()));
        return result;
    }
}
