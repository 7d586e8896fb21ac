/*
 * Keeps the destinations of a configuration by name, together with a separate Destination holding
 * defaults. A preview destination is created in the constructor, so every instance starts with
 * that one entry; getDestination throws for an unknown name while tryGetDestination returns null.
 */
package de.dorrevia.mtext.config;

import de.dorrevia.mtext.format.config.FormatterDestination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DestinationConfiguration
{
    public DestinationConfiguration()
    {
        Destination previewDest = new FormatterDestination();
        previewDest.setName(DESTINATION_PREVIEW);

        mDestinations = new HashMap<String, Destination>();
        mDestinations.put(DESTINATION_PREVIEW,previewDest);
    }

    /**
     * Returns the internal map itself, so puts and removes by callers change the configured
     * destinations.
     */
    public Map<String,Destination> getDestinations()
    {
        return mDestinations;
    }

    public static String getDefaultOutputMime()
    {
        return MIME_MTEXT_IF;
    }

    public static final String DESTINATION_PREVIEW = "preview";

    public static final String MIME_MTEXT_IF    = "application/X-mtext-intermediate-format";

    public static final String DESTINATION_VALIDATION = "validation";
    public static final String DESTINATION_EXPORT_PREFIX = "export-";

    /**
     * A Destination built with its own defaults until setDestinationDefaults replaces it.
     */
    private Destination mDestinationDefaults = new Destination();

    private Map<String,Destination> mDestinations;

    public Destination tryGetDestination(String destinationName)
    {
        return mDestinations.get(destinationName);
    }

    public Destination getDestination(String destinationName) throws ConfigurationException
    {
        Destination destination = tryGetDestination(destinationName);
        if (destination == null)
        {
            throw new ConfigurationException("Destination with name '"+destinationName+"' not configured.");
        }
        return destination;
    }

    public Destination getDestinationDefaults()
    {
        return mDestinationDefaults;
    }

    public void setDestinationDefaults(Destination aValue)
    {
        this.mDestinationDefaults = aValue;
    }

    /**
     * Returns a new list of the current names in the map's unspecified order; changing the list
     * leaves the map alone.
     */
    public List<String> getDestinationNames()
    {
        return new ArrayList<String>(mDestinations.keySet());
    }
}
