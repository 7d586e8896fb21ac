/*
 * Loads each given AFP resource, reads its name and type from its Begin Resource field, and builds
 * a map from each resource name to the names it references. The constructor does all the work in
 * order: it gathers every name first, builds the reference resolver from them, runs a
 * reference-collecting handler over each resource, and then computes a topological ordering over
 * the map. The query methods only read the entries and the map built there, and
 * enumerateDependencies walks that map transitively. Dependencies are tracked by name alone, so
 * resources that share a name but differ in type are merged.
 */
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
 * Utility to resolve the dependencies of a set of AFP resources.
 *
 */
public final class ResourceDependencyAnalyzer
{
	private static final Log log = LogFactory.getLog(ResourceDependencyAnalyzer.class);
	
	/**
	 * Built from the complete set of loaded names and handed to every handler created by
	 * enumerateReferences.
	 */
	private final ReferenceResolver mReferenceResolver;
	/**
	 * Name to referenced names; resources that share a name share one set, which holds the union
	 * of their references.
	 */
	private final Map<String, Set<String>> mDependencyMap;
	/**
	 * One entry per input resource, in input order; entries with the same name are all kept.
	 */
	private final List<ResourceEntry> mEntries;
	private final List<String> mTopologicalOrdering;

    /**
     * Constructs this object for the given resources.
     */
	public ResourceDependencyAnalyzer(Collection<Expensive<AFPObjectNode>> resources) throws IOException
	{
		if (log.isDebugEnabled())
			log.debug("Analyzing resource dependencies.");
		// Names are gathered in a full first pass because the resolver built from them must know
		// every resource before any references are enumerated.
		Set<String> resourceNames = new HashSet<>();
		mEntries = new ArrayList<>();
		// Failures are collected instead of thrown at once, so one IOException reports every
		// broken resource, joined by a semicolon and a line break.
		List<String> exceptions = new ArrayList<>();
		for (Expensive<AFPObjectNode> expensiveResource : resources)
		{
			try
			{
				AFPObjectNode resource = expensiveResource.get();
				BeginResource beginResource = new BeginResource(resource.getBegin().accessor());
				String resourceName = beginResource.mName;
				ResourceObjectTypeTriplet.ResourceObjectType resourceType = beginResource.getResourceType();
				resourceNames.add(resourceName);
				mEntries.add(new ResourceEntry(new ResourceKey(resourceName, resourceType), expensiveResource));
			}
			catch (IOException e)
			{
				String debugName = expensiveResource.getDebugName();
				exceptions.add(String.format("Error processing resource '%s' - %s", debugName, e.getMessage()));
			}
		}
		if (!exceptions.isEmpty())
			throw new IOException(String.join("; \n", exceptions));

		// This must precede the second loop, because enumerateReferences reads this final field
		// and would see null if it were not assigned yet.
		mReferenceResolver = new DefaultReferenceResolver(resourceNames);

		mDependencyMap = new HashMap<String, Set<String>>();
		for (ResourceEntry resourceEntry : mEntries)
		{
			// Merge case: if a font and an overlay are both named "X", the second one's references
			// are added to the set already stored for "X".
			Set<String> references = mDependencyMap.get(resourceEntry.mKey.mName);
			AFPObjectNode resource = resourceEntry.mExpensive.get();
			Set<String> newReferences = enumerateReferences(resource);
			if (references != null)
				references.addAll(newReferences);
			else
				references = new HashSet<>(newReferences);
			mDependencyMap.put(resourceEntry.mKey.mName, references);
		}

		// Ordering is over resource names only, computed from the finished dependency map.
		mTopologicalOrdering = new AFPTopologicalOrderingCalculator<String>(mDependencyMap).getResult();
	}

    /**
     * Gets the {@link ReferenceResolver} for the resources of this object.
     */
    public ReferenceResolver getReferenceResolver()
	{
		return mReferenceResolver;
	}

    /**
     * Gets all resources of this object.
     *
     * @return Returns an unmodifiable collection of all resources.
     */
    public Collection<ResourceEntry> getAllResources()
    {
        return Collections.unmodifiableCollection(mEntries);
    }

    /**
     * Gets all resources of this object.
     *
     * @return Returns a map of all resources.
     */
    public Map<ResourceKey, Expensive<AFPObjectNode>> getAllResourcesAsMap()
    {
        // ResourceKey equality uses both name and type, so only entries equal in both collide, and
        // then the later entry in input order replaces the earlier one.
        Map<ResourceKey, Expensive<AFPObjectNode>> resourcesAsMap = new HashMap<>();
        for (ResourceEntry resourceEntry : mEntries)
        {
            resourcesAsMap.put(resourceEntry.mKey, resourceEntry.mExpensive);
        }

        return resourcesAsMap;
    }

    /**
     * Gets the given resources from this object. Note: Resources of different
     * types but with the same name are not distinguished, all will be returned.
     */
	public Collection<ResourceEntry> getResources(Set<String> resourceNames)
	{
		List<ResourceEntry> selectedEntries = new ArrayList<>();
		for (ResourceEntry entry : mEntries)
		{
			// Matches by name only, so every type sharing a requested name is selected.
			if (resourceNames.contains(entry.mKey.mName))
			{
				selectedEntries.add(entry);
			}
		}
		return Collections.unmodifiableCollection(selectedEntries);
	}

    /**
     * Enumerates all dependencies of the given resource names and returns the
     * resource names. Note: Resources of different types but with the same name
     * are not distinguished.
     */
	public Set<String> enumerateDependencies(Collection<String> resourceNames)
	{
		// Requested names that are not loaded resources are dropped, and the loaded ones remain in
		// the result themselves.
		Set<String> result = new HashSet<>(resourceNames);
		result.retainAll(mDependencyMap.keySet());
		Set<String> currentDependencies = result;
		// Breadth-first expansion: with A->{B}, B->{C}, C->{} and input {A}, the rounds visit {A},
		// then {B}, then {C}, then stop, giving {A,B,C}. Because only names not yet in the result
		// become the next round, cycles end too.
		while (!currentDependencies.isEmpty())
		{
			Set<String> newDependencies = new HashSet<>();
			for (String resourceName : currentDependencies)
			{
				Set<String> dependencies = mDependencyMap.get(resourceName);
				// A referenced name need not be a key of the map, so a missing entry is skipped.
				if (dependencies != null)
				{
					newDependencies.addAll(dependencies);
				}
			}
			newDependencies.removeAll(result);
			currentDependencies = newDependencies;
			result.addAll(newDependencies);
		}
		return result;
	}

	public Set<String> enumerateReferences(AFPObjectNode resource) throws IOException
	{
		// Wraps the node in a DOM-layer processor and delegates to the processor overload.
		return this.enumerateReferences(AFPBoxDOMLayer.newProcessor(resource));
	}
	
	public Set<String> enumerateReferences(AFPProcessor processor) throws IOException
	{
		// A fresh handler per call, so the result covers only this processor's object.
		EnumerateReferencesSFHandler handler = new EnumerateReferencesSFHandler(mReferenceResolver);
		processor.processObject(handler);
		return handler.getReferences();
	}

	/**
	 * @return Returns the topological ordering of the resources.
	 */
	public List<String> getTopologicalOrdering()
	{
		return mTopologicalOrdering;
	}

	
    /**
     * Identifies a resource by name and type together; equals and hashCode use the same two
     * fields, and either may be null.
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
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            ResourceKey other = (ResourceKey) obj;
            return Objects.equals(mName, other.mName) && Objects.equals(mType, other.mType);
        }
    }

	/**
	 * Pairs a key with its lazily obtained node and rejects null for either; equality also
	 * compares the Expensive holder, using that holder's own equals.
	 */
	public static final class ResourceEntry
	{
		public final ResourceKey mKey;
		public final Expensive<AFPObjectNode> mExpensive;

		public ResourceEntry(ResourceKey key, Expensive<AFPObjectNode> expen)
		{
			if (key == null || expen == null)
			{
				throw new IllegalArgumentException("Null is not allowed here.");
			}
			mKey = key;
			mExpensive = expen;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(mKey, mExpensive);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			ResourceEntry other = (ResourceEntry) obj;
			return Objects.equals(mKey, other.mKey) && Objects.equals(mExpensive, other.mExpensive);
		}
	}
	
}
