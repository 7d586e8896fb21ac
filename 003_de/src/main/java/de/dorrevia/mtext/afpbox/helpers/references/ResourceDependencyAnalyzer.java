package de.dorrevia.mtext.afpbox.helpers.references;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.math.AFPTopologicalOrderingCalculator;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class can be used to analyze a set of resources (also called resource environment/group/library in different contexts)
 * for dependencies. The resource set is passed as Collection of Expensive wrapped resource object trees.
 * 
 * The analyzer also contains a reference resolver to allow post processing.
 *   
 */
public final class ResourceDependencyAnalyzer {
    
    /**
     * Logger shared by all instances; only debug output is written, and only when debug is
     * enabled.
     */
    private static final Log log = LogFactory.getLog(ResourceDependencyAnalyzer.class);

    /**
     * A class used as key in a map, combining resource name and type.
     */
    public static final class ResourceKey 
    {
        public final String mName;
        public final ResourceObjectTypeTriplet.ResourceObjectType mType;

        public ResourceKey(String name, ResourceObjectTypeTriplet.ResourceObjectType type)
        {
            mName = name;
            mType = type;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(mName, mType);
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
                return true;
            if(obj == null || getClass() != obj.getClass())
                return false;
            ResourceKey other = (ResourceKey)obj;
            if(!Objects.equals(mName, other.mName))
                return false;
            if(!Objects.equals(mType, other.mType))
                return false;
            return true;
        }
    }

    /**
     * This class is used to combine an expensive and its key to create an entry of the resource environment.
     */
    public static final class ResourceEntry
    {
        public final ResourceKey mKey;
        public final Expensive<AFPObjectNode> mExpensive;

        /**
         * Both parts are required, so code reading an entry never has to check mKey or mExpensive
         * for null.
         */
        public ResourceEntry(ResourceKey key, Expensive<AFPObjectNode> expensive)
        {
            if(key == null || expensive == null)
                throw new IllegalArgumentException("Null is not allowed here.");
            mKey = key;
            mExpensive = expensive;
        }
        
        @Override
        public int hashCode()
        {
            // Entries are equal only when both the key and the wrapped Expensive compare equal, so
            // one key can appear in several entries.
            return Objects.hash(mKey, mExpensive);
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
                return true;
            if(obj == null || getClass() != obj.getClass())
                return false;
            ResourceEntry other = (ResourceEntry)obj;
            if(!Objects.equals(mKey, other.mKey))
                return false;
            if(!Objects.equals(mExpensive, other.mExpensive))
                return false;
            return true;
        }
    }

    private final ReferenceResolver mReferenceResolver;
    private final Map<String, Set<String>> mDependencyMap;
    private final List<ResourceEntry> mEntries;
    private final List<String> mTopologicalOrdering;

    /**
     * This constructor creates a resource dependency analyzer. The resources to be analyzed are passed as Collection of Expensive
     * objects.
     * 
     * The constructor analyzes the referenced resources to gather dependency information. After construction, this information can
     * be queried by other methods. The dependency map contains the direct dependencies, to get the complete set of dependencies recursively,
     * use {@link #enumerateDependencies(Collection)} with a single resource name.
     * 
     * @param resources
     *     The set of resources to be analyzed.
     * 
     * @throws IOException
     *     If resources cannot be read, a message containing all errors is thrown.
     */
    public ResourceDependencyAnalyzer(Collection<Expensive<AFPObjectNode>> resources) throws IOException {
        if(log.isDebugEnabled())
            log.debug("Analyzing resource dependencies.");
        Set<String> resourceNames = new HashSet<>();
        mEntries = new ArrayList<>();
        
        // Read errors are collected instead of thrown at once, so the single IOException lists
        // every unreadable resource, joined by "; " and a newline.
        List<String> exceptions = new ArrayList<>();
        for(Expensive<AFPObjectNode> expensiveResource : resources)
        {
            try
            {
                AFPObjectNode resource = expensiveResource.get();
                BeginResource beginResource = new BeginResource(resource.getBegin().accessor());
                String resourceName = beginResource.mName;
                ResourceObjectTypeTriplet.ResourceObjectType resourceType = beginResource.getResourceType();
                // resourceNames is a set, so resources sharing a name count once here, while
                // mEntries keeps every resource.
                resourceNames.add(resourceName);
                mEntries.add(new ResourceEntry(new ResourceKey(resourceName, resourceType), expensiveResource));
            }
            catch (IOException ex)
            {
                String debugName = expensiveResource.getDebugName();
                exceptions.add(String.format("Error processing resource '%s' - %s", debugName, ex.getMessage()));
            }
        }
        if(!exceptions.isEmpty())
            throw new IOException(String.join("; \n", exceptions));
        // Must be assigned before the loop below, because enumerateReferences hands
        // mReferenceResolver to the handler; it is built from the complete name set.
        mReferenceResolver = new DefaultReferenceResolver(resourceNames);
        
        mDependencyMap = new HashMap<>();
        for(ResourceEntry resourceEntry : mEntries)
        {
            // The map is keyed by name only, so references of resources that share a name but
            // differ in type are merged into one set.
            Set<String> references = mDependencyMap.get(resourceEntry.mKey.mName);
            AFPObjectNode resource = resourceEntry.mExpensive.get();
            Set<String> newReferences = enumerateReferences(resource);
            if(references != null)
                references.addAll(newReferences);
            else
                references = new HashSet<>(newReferences);
            mDependencyMap.put(resourceEntry.mKey.mName, references);
        }
        // Computed once from the direct dependency map; later calls to getTopologicalOrdering
        // reuse this result.
        mTopologicalOrdering = new AFPTopologicalOrderingCalculator<>(mDependencyMap).getResult();
    }
    
    /**
     * Returns the reference resolver for use in post processing.
     * 
     * @return
     *     The reference resolver.
     */
    public ReferenceResolver getReferenceResolver()
    {
        return mReferenceResolver;
    }

    /**
     * Allows direct access to analyzed resources.
     * 
     * @return
     *     A collection of all resources.
     */
    public Collection<ResourceEntry> getAllResources()
    {
        // Read-only view; mEntries is only filled in the constructor.
        return Collections.unmodifiableCollection(mEntries);
    }

    /**
     * Returns all analyzed resources, but in a map for direct access by key.
     * 
     * @return Map containing all resources.
     */
    public Map<ResourceKey,Expensive<AFPObjectNode>> getAllResourcesAsMap()
    {
        // A new map on each call; if two entries have equal keys, the later entry's Expensive
        // wins.
        Map<ResourceKey,Expensive<AFPObjectNode>> resourcesAsMap = new HashMap<ResourceKey, Expensive<AFPObjectNode>>();
        for(ResourceEntry resourceEntry : mEntries)
            resourcesAsMap.put(resourceEntry.mKey, resourceEntry.mExpensive);
        return resourcesAsMap;
    }

    /**
     * Returns a collection of resources matching the names given in resourceNames. If a name does not exist in the
     * resources, it is simply ignored. 
     * 
     * @param resourceNames
     *     A set of resource names.
     * 
     * @return
     *     The resources.
     */
    public Collection<ResourceEntry> getResources(Set<String> resourceNames)
    {
        // Keeps the order of mEntries and returns every entry whose name matches, whatever its
        // type.
        List<ResourceEntry> selectedEntries = new ArrayList<ResourceEntry>();
        for(ResourceEntry entry : mEntries)
            if(resourceNames.contains(entry.mKey.mName))
                selectedEntries.add(entry);
        return Collections.unmodifiableCollection(selectedEntries);
    }

    /**
     * Starting from resourceNames, this methods calculates a recursive set of all dependencies, so it uses the direct
     * dependency map and resolves the dependencies of all resources until the complete set of resources from which
     * the given resource names depend on was calculated.
     * 
     * @param resourceNames
     *     Name of the resource to find the dependencies of.
     * 
     * @return
     *     Set of resource names.
     */
    public Set<String> enumerateDependencies(Collection<String> resourceNames) 
    {
        Set<String> result = new HashSet<>(resourceNames);
        // Names without an analyzed resource are dropped from the start set. The start names
        // themselves stay in the result.
        result.retainAll(mDependencyMap.keySet());
        Set<String> currentDependencies = result;
        // Expands one level per round, using only names first found in the previous round.
        // Removing known names makes cycles end: for A->B->C->A starting at {A}, the rounds find
        // {B}, then {C}, then nothing new, giving {A, B, C}.
        while(!currentDependencies.isEmpty())
        {
            Set<String> newDependencies = new HashSet<>();
            for(String resourceName : currentDependencies)
            {
                Set<String> dependencies = mDependencyMap.get(resourceName);
                // A referenced name may have no entry of its own; it is kept in the result but not
                // expanded further.
                if(dependencies != null)
                    newDependencies.addAll(dependencies);
            }
            newDependencies.removeAll(result);
            currentDependencies = newDependencies;
            result.addAll(newDependencies);
        }
        return result;
    }

    /**
     * This method enumerates all resource-level references of a resource passed as parsed object tree.
     * 
     * @param resource
     *     The resource to enumerate resource names in.
     *     
     * @return
     *     A set of referenced resource names.
     *     
     * @throws IOException
     *     On IO errors.
     */
    public Set<String> enumerateReferences(AFPObjectNode resource) throws IOException {
        return enumerateReferences(AFPBoxDOMLayer.newProcessor(resource));
    }

    /**
     * Collects all resource-level named references of the object processed by the given processor.
     * 
     * @param processor
     *     The processor to enumerate the named references in.
     *     
     * @return
     *     A set of referenced resource names.
     *     
     * @throws IOException
     *     On IO errors.
     */
    public Set<String> enumerateReferences(AFPProcessor processor) throws IOException {
        // Each call uses a fresh handler, so the references of different resources do not mix.
        EnumerateReferencesSFHandler handler = new EnumerateReferencesSFHandler(mReferenceResolver);
        processor.processObject(handler);
        return handler.getReferences();
    }

    /**
     * Returns a topological ordering of all resources dependency-wise. This method could be used to
     * process resources before including all their dependencies.
     * 
     * @return A list of resources in a linear order fulfilling the dependencies.
     */
    public List<String> getTopologicalOrdering()
    {
        // Returns the stored list itself, not a copy.
        return mTopologicalOrdering;
    }
}
