/*
 * Combines several resource finders into one by asking each in the collection's iteration order
 * and returning the first non-null stream or URL, so earlier finders take precedence over later
 * ones.
 */
package de.dorrevia.mtext.util.classloader.resource;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

public class MultiResourceFinder implements ResourceFinder
{
    /**
     * Every element must be a ResourceFinder; each lookup casts it.
     */
    private final Collection resourceFinders;

    public MultiResourceFinder( Collection resourceFinders )
    {
        this.resourceFinders = resourceFinders;
    }

    public InputStream findResourceAsStream( String resourceName )
    {
        Iterator it = resourceFinders.iterator();
        while ( it.hasNext() )
        {
            ResourceFinder rf = (ResourceFinder)it.next();
            InputStream is = rf.findResourceAsStream( resourceName );
            if (is != null)
            {
                return is;
            }
        }
        // Reached when the collection is empty or no finder knows the name.
        return null;
    }

    public URL findResource( String resourceName )
    {
        Iterator it = resourceFinders.iterator();
        while ( it.hasNext() )
        {
            ResourceFinder rf = (ResourceFinder)it.next();
            URL url = rf.findResource( resourceName );
            if (url != null)
            {
                return url;
            }
        }
        return null;
    }
}
