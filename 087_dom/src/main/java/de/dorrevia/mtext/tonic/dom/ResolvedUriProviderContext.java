/*
 * Records, for each requested name with any query part removed, the set of elements that resolved
 * it. Callers add entries with addResolvedName, read them through an unmodifiable view, and empty
 * the record with clean.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A context to remember the resolved URIs of a report.
 * 
 */
public class ResolvedUriProviderContext implements Context
{
    /**
     * The linked map and linked sets keep names and elements in the order they were first added,
     * and an element added again for the same name is stored once.
     */
    private HashMap<String,Set<Element>> resolvedUris = new LinkedHashMap<String,Set<Element>>();
    
    public void addResolvedName(String requestedName, Element resolvedByElement)
    {
        if (requestedName == null) return;
        
        // cut off query
        int qIdx = requestedName.indexOf("?");
        // Example: "img/logo.png?v=2" is stored under "img/logo.png", so names that differ only in
        // their query share one entry.
        if (qIdx != -1) {
            requestedName = requestedName.substring(0, qIdx);
        }
        
        Set<Element> elems = resolvedUris.get(requestedName);
        
        if (elems == null) {
            elems = new LinkedHashSet<Element>();
            resolvedUris.put(requestedName, elems);
        }
        elems.add(resolvedByElement);
    }
    
    public Map<String,Set<Element>> getResolvedUris()
    {
        return Collections.unmodifiableMap(this.resolvedUris);
    }
    
    public void clean()
    {
        this.resolvedUris.clear();
    }
}
