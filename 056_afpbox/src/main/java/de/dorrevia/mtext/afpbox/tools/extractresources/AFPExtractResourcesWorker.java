/*
 * Extracts the resources of an AFP stream's single resource group into separate outputs. Reading
 * the group collects each resource, with the form map held apart, and then derives dependencies,
 * checksums, duplicates and matches with a shared resource store. Each later page raises the
 * frequency of every resource it needs, whether directly, through the form map or through
 * dependencies. After the stream ends, the decision maker picks resources, dependencies and kept
 * duplicates are added, each gets a unique output name that is slugified unless a flag says
 * otherwise, and each is written with its references renamed. The group must come before the pages
 * for them to be counted.
 */
package de.dorrevia.mtext.afpbox.tools.extractresources;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPObjectException;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.RenameReferencesSFHandler;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceChecksumUtil;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceDependencyAnalyzer;
import de.dorrevia.mtext.afpbox.internal.common.AFPSlugUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.Maps;
import de.dorrevia.mtext.afpbox.internal.common.Sets;
import de.dorrevia.mtext.afpbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.io.temp.TempStorage;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.obj.resources.SharedResourceResolver;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AFPExtractResourcesWorker
{
	private static final Log log = LogFactory.getLog(
			AFPExtractResourcesWorker.class);
	
	/**
	 * Bit flags that are combined with OR into mFlags and tested with a bitwise AND; for example,
	 * flags 6 keeps duplicates and forbids generated names.
	 */
	public static final int FLAG_NO_SLUGIFICATION = 1;
	public static final int FLAG_KEEP_DUPLICATES = 2;
	public static final int FLAG_NO_GENERATED_NAMES = 4;
	public static final int FLAG_EXCLUDE_FORM_MAP = 8;
	
	/**
	 * Type IDs of structured fields that saveResource removes, together with their subtrees, from
	 * every resource before writing it.
	 */
	private static final Set<Integer> IGNORED_SF_TYPES = Sets.newUnmodifiableHashSet(new Integer[] {
			13871271,
			13889262,
			13869200});
	
	private final InputStream mIn;
	private final SharedResourceResolver mSharedResourceResolver;
	private final OutputStreamFactory<AFPExtractResourceInfo> mOutputStreamFactory;
	private final AFPExtractResourcesDecisionMaker mDecisionMaker;
	private final AFPNameBlacklist mResourceNameBlacklist;
	private final int mFlags;
	private final TempStorage mTempStorage;
	
	/**
	 * Every resource of the group except the form map, keyed by name, with same-named resources
	 * kept in the order they were read.
	 */
	private final Map<String,List<AFPExtractResourceInfo>> mResourceInfosByName;
	/**
	 * Stays null until the resource group has been processed, so a null value also tells run and
	 * processPage that no group has been seen yet.
	 */
	private ResourceDependencyAnalyzer mResourceDependencyAnalyzer;
	private Map<String,byte[]> mResourceChecksums;
	/**
	 * Maps the name of each duplicate resource to the name of the resource kept in its place;
	 * empty when duplicates are kept.
	 */
	private Map<String,String> mDuplicateRenameMap;
	/**
	 * Maps a local resource name to the name under which the shared resource resolver already
	 * holds it.
	 */
	private Map<String,String> mAlreadyExtractedResources;
	private AFPObjectNode mFormMap;
	/**
	 * Names referenced from the form map, which are added to the references of every page.
	 */
	private Set<String> mFormMapReferences;
	
	public AFPExtractResourcesWorker(
			InputStream in,
			SharedResourceResolver sharedResourceResolver,
			OutputStreamFactory<AFPExtractResourceInfo> outputStreamFactory,
			AFPExtractResourcesDecisionMaker decisionMaker,
			AFPNameBlacklist resourceNameBlacklist,
			int flags,
			TempStorage tempStorage)
		throws IOException
	{
		mIn = in;
		mSharedResourceResolver = sharedResourceResolver;
		mOutputStreamFactory = outputStreamFactory;
		mDecisionMaker = decisionMaker;
		mResourceNameBlacklist = resourceNameBlacklist;
		mFlags = flags;
		mTempStorage = tempStorage;
		
		mResourceInfosByName = new HashMap<String,List<AFPExtractResourceInfo>>();
		mResourceDependencyAnalyzer = null;
		// These empty defaults let processPage and flushResources run unchanged when there are no
		// duplicates, no shared resources or no form map.
		mResourceChecksums = Collections.emptyMap();
		mDuplicateRenameMap = Collections.emptyMap();
		mAlreadyExtractedResources = Collections.emptyMap();
		mFormMapReferences = Collections.emptySet();
	}
	
	public void run()
		throws IOException
	{
		AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
		// Only two structured field type IDs are acted on here: one hands the processor to
		// processResourceGroup and the other to processPage.
		processor.processAll(new AbstractSFHandler()
		{
			@Override
			public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
			{
				if (typeID == 13871302)
				{
					processResourceGroup(processor);
				}
				else if (typeID == 13871279)
				{
					processPage(processor);
				}
			}
		});
		
		// A null analyzer means no resource group was read, so there is nothing to count or write.
		if (mResourceDependencyAnalyzer != null)
		{
			flushResources();
		}
		else
		{
			log.info("No resources found.");
		}
	}
	
	private void processResourceGroup(AFPProcessor processor)
		throws IOException
	{
		// A second resource group fails here because the first one has already set the analyzer.
		if (mResourceDependencyAnalyzer != null)
		{
			throw new AFPAssortedException(
					"Invalid AFP file: Only one resource group is allowed in AFP file.");
		}
		
		processor.processObject(new AbstractSFHandler()
		{
			@Override
			public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
			{
				if (typeID == 13871310)
				{
					processResource(processor);
				}
			}
		});
		// The analyzer covers every collected resource, same-named ones included, and the
		// checksums, duplicates and already extracted resources are all derived from it, so these
		// steps can only run after the whole group has been read.
		mResourceDependencyAnalyzer = new ResourceDependencyAnalyzer(getCurrentResourceExpensives());
		mResourceChecksums = ResourceChecksumUtil.computeChecksums(mResourceDependencyAnalyzer);
		if ((mFlags & FLAG_KEEP_DUPLICATES) == 0)
		{
			mDuplicateRenameMap = ResourceChecksumUtil.findDuplicates(mResourceChecksums);
		}
		mAlreadyExtractedResources = enumerateAlreadyExtractedResources();
		
		// Form map references are enumerated through the analyzer, so they can only be computed
		// once it exists.
		if ((mFlags & FLAG_EXCLUDE_FORM_MAP) == 0 && mFormMap != null)
		{
			mFormMapReferences = mResourceDependencyAnalyzer.enumerateReferences(mFormMap);
		}
	}
	
	/**
	 * Works in two modes. When duplicates are kept, a resource matches only if the resolver
	 * returns an equal checksum for the same name, and the name then maps to itself. Otherwise the
	 * resolver is looked up by checksum and may return a different name. Without a resolver, the
	 * result is empty.
	 */
	private Map<String, String> enumerateAlreadyExtractedResources() throws IOException
	{
		Map<String,String> alreadyExtractedRenameMap = new HashMap<String,String>();
		for (Map.Entry<String,byte[]> e: mResourceChecksums.entrySet())
		{
			String resourceName = e.getKey();
			byte[] checksum = e.getValue();
			if ((mFlags & FLAG_KEEP_DUPLICATES) != 0)
			{
				byte[] globalChecksum = mSharedResourceResolver != null
						? mSharedResourceResolver.getChecksum(resourceName)
						: null;
				if (!Arrays.equals(checksum, globalChecksum))
				{
					continue;
				}
				alreadyExtractedRenameMap.put(resourceName, resourceName);
			}
			else
			{
				String globalName = mSharedResourceResolver != null
						? mSharedResourceResolver.getResourceName(checksum)
						: null;
				if (globalName == null)
				{
					continue;
				}
				alreadyExtractedRenameMap.put(resourceName, globalName);
			}
		}
		
		return alreadyExtractedRenameMap;
	}
	
	private Collection<Expensive<AFPObjectNode>> getCurrentResourceExpensives()
	{
		List<Expensive<AFPObjectNode>> resourceExpensives = new ArrayList<Expensive<AFPObjectNode>>();
		for (List<AFPExtractResourceInfo> resourceInfos: mResourceInfosByName.values())
		{
			for (AFPExtractResourceInfo resourceInfo: resourceInfos)
			{
				resourceExpensives.add(resourceInfo.mResourceExpensive);
			}
		}
		return resourceExpensives;
	}
	
	private void processResource(AFPProcessor processor) throws IOException
	{
		AFPObjectNode resource = AFPBoxDOMLayer.buildDOM(processor);
		BeginResource beginResource = new BeginResource(resource.getBegin().accessor());
		ResourceObjectTypeTriplet.ResourceObjectType resourceType = beginResource.getResourceType();
		// The form map is kept out of mResourceInfosByName, so it is never counted or written
		// itself; a second form map in the group throws.
		if (resourceType == ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP)
		{
			if (mFormMap != null)
			{
				throw new AFPObjectException(
						"Invalid AFP file: Only one form map is allowed in the resource group.");
			}
			mFormMap = resource;
		}
		else
		{
			// Resources that share a name are appended to one list rather than replacing each
			// other.
			AFPExtractResourceInfo resourceInfo = new AFPExtractResourceInfo(resource, mTempStorage);
			List<AFPExtractResourceInfo> resourceInfos = mResourceInfosByName.get(resourceInfo.mName);
			if (resourceInfos == null)
			{
				resourceInfos = new ArrayList<AFPExtractResourceInfo>();
				mResourceInfosByName.put(resourceInfo.mName, resourceInfos);
			}
			resourceInfos.add(resourceInfo);
		}
	}

	private void processPage(AFPProcessor processor)
		throws IOException
	{
		// Pages that come before the resource group are read and dropped without any counting.
		if (mResourceDependencyAnalyzer == null)
		{
			processor.processObject(DiscardSFHandler.INSTANCE);
			return;
		}
		
		Set<String> resourceNames = new LinkedHashSet<String>(mResourceDependencyAnalyzer.enumerateReferences(
				processor));
		/* Resources referenced by the form map count as dependencies of every page. */
		resourceNames.addAll(mFormMapReferences);
		// Example: a page references A, A depends on B, and B is a duplicate of C. The closure
		// gives A and B, and the rename turns this into A and C, so the frequencies of A and C
		// rise by one while that of B does not.
		resourceNames = mResourceDependencyAnalyzer.enumerateDependencies(resourceNames);
		resourceNames = Maps.applyRenameMap(resourceNames, mDuplicateRenameMap);
		for (String resourceName: resourceNames)
		{
			List<AFPExtractResourceInfo> resourceInfos = mResourceInfosByName.get(resourceName);
			if (resourceInfos != null)
			{
				// Every resource of a given name is counted, so same-named resources receive the
				// same increases.
				for (AFPExtractResourceInfo resourceInfo: resourceInfos)
				{
					resourceInfo.mFrequency++;
				}
			}
		}
	}
	
	private void flushResources()
		throws IOException
	{
		// Dependencies are included and duplicates replaced by their kept resource here, so the
		// rename map below covers every written name.
		Set<String> resourceNamesToBeExtracted = enumerateResourcesToBeExtracted();
		
		// Collects each output name assigned so far, so the predicate, and through it the
		// collision solver, rejects names already handed out.
		final Set<String> collidingNames = new HashSet<String>();
		AFPNameCollisionSolver.AFPNameCollisionPredicate nameCollisionPredicate;
		nameCollisionPredicate = new AFPNameCollisionSolver.AFPNameCollisionPredicate()
		{
			@Override
			public boolean isCollision(String name)
			{
				/* Checks the name against the names known to the shared resource resolver, the resource
				 * name blacklist and the output names assigned so far. */
				return (mSharedResourceResolver != null && mSharedResourceResolver.isResourceName(name))
							|| (mResourceNameBlacklist != null && mResourceNameBlacklist.isNameBlacklisted(
								name))
							|| collidingNames.contains(name);
			}
		};

		AFPNameCollisionSolver nameCollisionSolver = new AFPNameCollisionSolver(nameCollisionPredicate);
		Map<String,String> renameMap = new HashMap<String,String>();
		for (String originalName: resourceNamesToBeExtracted)
		{
			String outputName = deriveResourceOutputName(originalName, nameCollisionPredicate,
					nameCollisionSolver);
			// Recording the name before the next iteration stops a later resource from being given
			// the same output name.
			collidingNames.add(outputName);
			renameMap.put(originalName, outputName);
		}
		// Each duplicate gets the output name of its kept resource, so references to the duplicate
		// are rewritten to point at the written resource; duplicates whose kept resource is not
		// extracted stay out of the map.
		for (Map.Entry<String,String> e: mDuplicateRenameMap.entrySet())
		{
			String keptOutputName = renameMap.get(e.getValue());
			if (keptOutputName != null)
				renameMap.put(e.getKey(), keptOutputName);
		}
		/* Already extracted resources stay in the rename map for references, but are not written again. */
		resourceNamesToBeExtracted.removeAll(mAlreadyExtractedResources.keySet());
		// Every resource is logged, and every resource whose name remains in the set is written,
		// including each same-named one.
		for (List<AFPExtractResourceInfo> resourceInfos: mResourceInfosByName.values())
		{
			for (AFPExtractResourceInfo resourceInfo: resourceInfos)
			{
				if (resourceNamesToBeExtracted.contains(resourceInfo.mName))
				{
					String newName = renameMap.get(resourceInfo.mName);
					log.info(String.format("Extracting resource: %s -> %s", resourceInfo,
							FormatUtil.formatString(newName)));
					saveResource(resourceInfo, renameMap);
				}
				else
				{
					log.info(String.format("Resource not extracted: %s", resourceInfo));
				}
			}
		}
	}
	
	/**
	 * The decision maker judges each resource on its own; the names it picks are then widened to
	 * all their dependencies.
	 */
	private Set<String> enumerateResourcesToBeExtracted()
	{
		Set<String> extractedResourceNames = new HashSet<String>();
		for (List<AFPExtractResourceInfo> resourceInfos: mResourceInfosByName.values())
		{
			for (AFPExtractResourceInfo resourceInfo: resourceInfos)
			{
				if (mDecisionMaker.shouldExtract(resourceInfo))
				{
					extractedResourceNames.add(resourceInfo.mName);
				}
			}
		}
		extractedResourceNames = mResourceDependencyAnalyzer.enumerateDependencies(extractedResourceNames);
		// Duplicates are replaced by the resource that is kept, because their references are
		// renamed to it.
		extractedResourceNames = new HashSet<String>(
				Maps.applyRenameMap(extractedResourceNames, mDuplicateRenameMap));
		return extractedResourceNames;
	}
	
	/**
	 * Already extracted resources keep their shared name unchanged, without slugification or a
	 * collision check. Any other name starts from the kept name of its duplicate or from the
	 * original name, is slugified unless FLAG_NO_SLUGIFICATION is set, and on a collision either
	 * throws under FLAG_NO_GENERATED_NAMES or takes a fresh name from the solver.
	 */
	private String deriveResourceOutputName(String originalName,
			AFPNameCollisionSolver.AFPNameCollisionPredicate nameCollisionPredicate,
			AFPNameCollisionSolver nameCollisionSolver) throws IOException
	{
		String alreadyExtractedResourceName = mAlreadyExtractedResources.get(originalName);
		if (alreadyExtractedResourceName != null)
		{
			return alreadyExtractedResourceName;
		}
		else
		{
			String outputName = mDuplicateRenameMap.get(originalName);
			if (outputName == null)
			{
				outputName = originalName;
			}
			if ((mFlags & FLAG_NO_SLUGIFICATION) == 0)
			{
				outputName = AFPSlugUtil.slugify(outputName);
			}
			if (nameCollisionPredicate.isCollision(outputName))
			{
				log.info(String.format("Name collision or blacklisted name found: %s -> %s",
					FormatUtil.formatString(originalName),
					FormatUtil.formatString(outputName)));
				if ((mFlags & FLAG_NO_GENERATED_NAMES) != 0)
				{
					throw new AFPAssortedException(String.format(
						"Name collision or blacklisted name found: %s", FormatUtil.
								formatString(outputName)));
				}
				outputName = nameCollisionSolver.solveCollision(outputName);
				log.info(String.format("Name collision or blacklisted name solved: %s -> %s",
					FormatUtil.formatString(originalName),
					FormatUtil.formatString(outputName)));
			}
			return outputName;
		}
	}
	
	private void saveResource(final AFPExtractResourceInfo resourceInfo,
			Map<String,String> renameMap)
		throws IOException
	{
		// Loads the resource tree; the wrapper and the object inside it are renamed together so
		// that the written output and its name agree.
		AFPObjectNode resource = resourceInfo.mResourceExpensive.get();
		AFPObjectNode resourceObject = AFPBoxDOMWrapperUtil.extractResourceObject(resource);
		if (resourceObject == null)
		{
			throw new AFPObjectException(String.format("Resource is empty: %s", resourceInfo.mName));
		}
		
		if (resourceInfo.mName != null)
		{
			String newName = renameMap.get(resourceInfo.mName);
			resource.setName(newName);
			resourceObject.setName(newName);
		}
		
		// A node of an ignored type is detached, and false is returned so the search does not
		// descend into it.
		AFPBoxDOMSearch.depthFirstSearch(resourceObject, new AFPBoxDOMSearch.AFPNodeVisitor()
		{
			@Override
			public boolean onNode(AFPNode node) throws IOException
			{
				if (IGNORED_SF_TYPES.contains(node.getTypeID()))
				{
					node.getParent().removeChild(node);
					return false;
				}
				return true;
			}
		});
		
		// The stream factory gets a fresh info built from the renamed resource, so it sees the
		// output name; the writer is closed before the stream.
		try
		(
			OutputStream out = mOutputStreamFactory.newOutputStream(new AFPExtractResourceInfo(resource,
					mTempStorage));
			StructuredFieldWriter writer = new StructuredFieldWriter(out)
		)
		{
			// Only the inner resource object is written, and each reference whose name is a key of
			// renameMap is rewritten to its mapped output name.
			RenameReferencesSFHandler renameReferencesHandler = new RenameReferencesSFHandler(writer,
					new DefaultReferenceResolver(renameMap.keySet()), renameMap);
			AFPBoxDOMLayer.newProcessor(resourceObject, new TripletContext()).processAll(
					renameReferencesHandler);
		}
	}
}
