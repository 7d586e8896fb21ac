/*
 * Reads an AFP stream in one pass. It loads every resource of the single resource group into
 * entries backed by temp storage. For each page it then counts which resources are used, including
 * their dependencies and the form map's references. When the stream ends, the resources the
 * decision maker accepts, plus their dependencies, get output names that avoid shared names,
 * blacklisted names and each other, and are written through the output stream factory with their
 * references rewritten. Duplicates found by checksum collapse onto one kept name unless
 * FLAG_KEEP_DUPLICATES is set. Pages that come before the resource group are skipped, because the
 * state they need is built only when the group is processed.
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

    private static final Log log = LogFactory.getLog(AFPExtractResourcesWorker.class);

    /**
     * Bits of the flags argument, tested by mask, so they can be combined freely; this one skips
     * AFPSlugUtil.slugify when output names are derived.
     */
    public static final int FLAG_NO_SLUGIFICATION = 0x0001;
    /**
     * Turns off duplicate detection, and makes reuse of a shared copy require both the same name
     * and an equal checksum.
     */
    public static final int FLAG_KEEP_DUPLICATES = 0x0002;
    /**
     * Makes a name collision throw instead of asking the collision solver for a generated name.
     */
    public static final int FLAG_NO_GENERATED_NAMES = 0x0004;
    /**
     * Stops the form map's references from being added to every page's usage count.
     */
    public static final int FLAG_EXCLUDE_FORM_MAP = 0x0008;

    /**
     * Structured field type IDs whose nodes, together with their subtrees, are removed from each
     * resource object before it is written.
     */
    private static final Set<Integer> IGNORED_SF_TYPES = Sets.newUnmodifiableHashSet(
        new Integer[] { 0xd3a8a7, 0xd3eeee, 0xd3a090 });

    private final InputStream mIn;
    private final SharedResourceResolver mSharedResourceResolver;
    private final OutputStreamFactory<AFPExtractResourceInfo> mOutputStreamFactory;
    private final AFPExtractResourcesDecisionMaker mDecisionMaker;
    private final AFPNameBlacklist mResourceNameBlacklist;
    private final int mFlags;
    private final TempStorage mTempStorage;

    /**
     * Holds a list per name because the group may contain the same name more than once; all
     * entries of a name are counted, extracted or skipped together.
     */
    private final Map<String, List<AFPExtractResourceInfo>> mResourceInfosByName;
    /**
     * Stays null until the resource group is processed; run and processPage read null as "no group
     * seen yet".
     */
    private ResourceDependencyAnalyzer mResourceDependencyAnalyzer;
    /**
     * Checksum per resource name, computed over the dependency analyzer.
     */
    private Map<String, byte[]> mResourceChecksums;

    /**
     * Old (duplicate) name -> resource name which is kept.
     */
    private Map<String, String> mDuplicateRenameMap;
    /**
     * Maps a local name to the name under which the shared resolver already holds an equal
     * resource; those resources get that name for reference rewriting but are not written.
     */
    private Map<String, String> mAlreadyExtractedResources;
    /**
     * The group's form map, kept out of mResourceInfosByName so it is never selected for
     * extraction itself.
     */
    private AFPObjectNode mFormMap;
    /**
     * Names the form map references; they are merged into every page's set, so they count as used
     * once per page.
     */
    private Set<String> mFormMapReferences;

    public AFPExtractResourcesWorker(InputStream in,
        SharedResourceResolver sharedResourceResolver,
        OutputStreamFactory<AFPExtractResourceInfo> outputStreamFactory,
        AFPExtractResourcesDecisionMaker decisionMaker,
        AFPNameBlacklist resourceNameBlacklist,
        int flags,
        TempStorage tempStorage) throws IOException
    {
        mIn = in;
        mSharedResourceResolver = sharedResourceResolver;
        mOutputStreamFactory = outputStreamFactory;
        mDecisionMaker = decisionMaker;
        mResourceNameBlacklist = resourceNameBlacklist;
        mFlags = flags;
        mTempStorage = tempStorage;

        mResourceInfosByName = new HashMap<String, List<AFPExtractResourceInfo>>();
        mResourceDependencyAnalyzer = null;
        // Immutable empty defaults let the page and flush code read these before or without a
        // processed group.
        mResourceChecksums = Collections.emptyMap();
        mDuplicateRenameMap = Collections.emptyMap();
        mAlreadyExtractedResources = Collections.emptyMap();
        mFormMapReferences = Collections.emptySet();
    }

    /**
     * Dispatches resource groups and pages by their type ID and passes over all other fields;
     * flushing waits until the whole stream has been read, so every page is counted before
     * resources are selected and written.
     */
    public void run() throws IOException
    {
        AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
        processor.processAll(new AbstractSFHandler()
        {
            @Override
            public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
            {
                if (typeID == 0xd3a8c6) // Begin Resource Group
                {
                    processResourceGroup(processor);
                }
                else if (typeID == 0xd3a8af) // Begin Page
                {
                    processPage(processor);
                }
            }
        });
        // A null analyzer means no resource group was found, so there is nothing to write.
        if (mResourceDependencyAnalyzer != null)
            flushResources();
        else
            log.info("No resources found.");
    }

    private void processResourceGroup(AFPProcessor processor) throws IOException
    {
        // A second group would replace the analyzer and the counts built from the first one, so it
        // is rejected.
        if (mResourceDependencyAnalyzer != null)
            throw new AFPAssortedException("Invalid AFP file: Only one resource group is allowed in AFP file.");

        // discover all resources in the resource group
        processor.processObject(new AbstractSFHandler()
        {
            @Override
            public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
            {
                if (typeID == 0xd3a8ce) // Begin Resource
                    processResource(processor);
            }
        });
        // Needs every resource of the group, so it runs after processObject; the steps run in this
        // order because checksums come from the analyzer, duplicates and reuse from the checksums,
        // and form map references from the analyzer.
        mResourceDependencyAnalyzer = new ResourceDependencyAnalyzer(getCurrentResourceExpensives());
        mResourceChecksums = ResourceChecksumUtil.computeChecksums(mResourceDependencyAnalyzer);
        if (0 == (mFlags & FLAG_KEEP_DUPLICATES))
            mDuplicateRenameMap = ResourceChecksumUtil.findDuplicates(mResourceChecksums);
        mAlreadyExtractedResources = enumerateAlreadyExtractedResources();
        if (0 == (mFlags & FLAG_EXCLUDE_FORM_MAP) && mFormMap != null)
            mFormMapReferences = mResourceDependencyAnalyzer.enumerateReferences(mFormMap);
    }

    /**
     * With FLAG_KEEP_DUPLICATES, a name maps to itself only when the shared copy under that same
     * name has an equal checksum. Otherwise the lookup goes by checksum alone, so a local resource
     * matches a shared one under any name. Example: local A with the same checksum as shared B
     * maps A to B.
     */
    private Map<String, String> enumerateAlreadyExtractedResources() throws IOException
    {
        Map<String, String> alreadyExtractedRenameMap = new HashMap<String, String>();
        for (Map.Entry<String, byte[]> e : mResourceChecksums.entrySet())
        {
            String resourceName = e.getKey();
            byte[] checksum = e.getValue();
            if ((mFlags & FLAG_KEEP_DUPLICATES) != 0)
            {
                // resource names must match if duplicates should be extracted
                byte[] globalChecksum = mSharedResourceResolver != null ?
                    mSharedResourceResolver.getChecksum(resourceName) : null;
                if (!Arrays.equals(checksum, globalChecksum))
                    continue;
                alreadyExtractedRenameMap.put(resourceName, resourceName);
            }
            else
            {
                // keep only one copy of duplicates, so lookup by checksum as not every duplicate
                // must have external copies
                String globalName = mSharedResourceResolver != null ?
                    mSharedResourceResolver.getResourceName(checksum) : null;
                if (globalName == null)
                    continue;
                alreadyExtractedRenameMap.put(resourceName, globalName);
            }
        }
        return alreadyExtractedRenameMap;
    }

    /**
     * Flattens every entry, including several under one name, into the input the dependency
     * analyzer expects.
     */
    private Collection<Expensive<AFPObjectNode>> getCurrentResourceExpensives()
    {
        List<Expensive<AFPObjectNode>> resourceExpensives = new ArrayList<Expensive<AFPObjectNode>>();
        for (List<AFPExtractResourceInfo> resourceInfos : mResourceInfosByName.values())
        {
            for (AFPExtractResourceInfo resourceInfo : resourceInfos)
            {
                resourceExpensives.add(resourceInfo.mResourceExpensive);
            }
        }
        return resourceExpensives;
    }

    /**
     * Builds the DOM of one Begin Resource object and reads its resource type from the begin
     * field; a form map is held apart, and any other type is wrapped with temp storage and
     * appended to the list for its name.
     */
    private void processResource(AFPProcessor processor) throws IOException
    {
        AFPObjectNode resource = AFPBoxDOMLayer.buildDOM(processor);
        BeginResource beginResource = new BeginResource(resource.getBegin().accessor());
        ResourceObjectTypeTriplet.ResourceObjectType resourceType = beginResource.getResourceType();
        if (resourceType == ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP)
        {
            // Only one mFormMap can be kept, so a second one is rejected rather than silently
            // replacing the first.
            if (mFormMap != null)
                throw new AFPObjectException("Invalid AFP file: Only one form map is allowed in the resource group.");
            mFormMap = resource;
        }
        else
        {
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

    /**
     * Raises by one the frequency of each resource a page uses directly, through the form map, or
     * through a dependency of those. A set is used, so each name counts once per page. Duplicate
     * names count toward their kept copy: if a page references A, A depends on C, and C is a
     * duplicate of kept B, then A and B each gain one.
     */
    private void processPage(AFPProcessor processor) throws IOException
    {
        if (mResourceDependencyAnalyzer == null)
        {
            processor.processObject(DiscardSFHandler.INSTANCE); // skip because no dependency analysis can take place
            return;
        }

        // OPT: multiple pages may reference the same resources
        Set<String> resourceNames = new LinkedHashSet<String>(
            mResourceDependencyAnalyzer.enumerateReferences(processor));
        resourceNames.addAll(mFormMapReferences);
        // The closure must be taken before renaming, so dependencies of a duplicate are still
        // found under its own name.
        resourceNames = mResourceDependencyAnalyzer.enumerateDependencies(resourceNames);
        resourceNames = Maps.applyRenameMap(resourceNames, mDuplicateRenameMap);
        for (String resourceName : resourceNames)
        {
            List<AFPExtractResourceInfo> resourceInfos = mResourceInfosByName.get(resourceName);
            if (resourceInfos != null)
            {
                for (AFPExtractResourceInfo resourceInfo : resourceInfos)
                {
                    // Every entry with this name is counted, not only the first.
                    ++resourceInfo.mFrequency;
                }
            }
        }
    }

    /**
     * Chooses the names to write and gives each one an output name, then points duplicate names at
     * the output name of their kept copy. Finally it writes every entry whose name is selected and
     * not already held by the shared resolver; all other entries are only logged.
     */
    private void flushResources() throws IOException
    {
        Set<String> resourceNamesToBeExtracted = enumerateResourcesToBeExtracted();
        // Output names handed out so far in this flush; the collision check reads it, so later
        // names avoid those already taken.
        final Set<String> collidingNames = new HashSet<String>();
        AFPNameCollisionSolver.AFPNameCollisionPredicate nameCollisionPredicate =
            new AFPNameCollisionSolver.AFPNameCollisionPredicate()
        {

            @Override
            public boolean isCollision(String name)
            {
                // A name collides if the shared resolver owns it, the blacklist lists it, or an
                // earlier resource in this flush already took it.
                if ((mSharedResourceResolver != null && mSharedResourceResolver.isResourceName(name)) ||
                    (mResourceNameBlacklist != null && mResourceNameBlacklist.isNameBlacklisted(name)) ||
                    collidingNames.contains(name))
                {
                    return true;
                }
                return false;
            }
        };
        AFPNameCollisionSolver nameCollisionSolver = new AFPNameCollisionSolver(nameCollisionPredicate);
        Map<String, String> renameMap = new HashMap<String, String>();
        for (String originalName : resourceNamesToBeExtracted)
        {
            String outputName = deriveResourceOutputName(
                originalName, nameCollisionPredicate, nameCollisionSolver);
            collidingNames.add(outputName);
            renameMap.put(originalName, outputName);
        }
        // A renamed duplicate takes the output name of its kept copy, so references to it are
        // rewritten to the file that is actually written; if the kept name is not in renameMap,
        // its duplicates stay unmapped.
        for (Map.Entry<String, String> e : mDuplicateRenameMap.entrySet())
        {
            String keptOutputName = renameMap.get(e.getValue());
            if (keptOutputName != null)
                renameMap.put(e.getKey(), keptOutputName);
        }
        // Reused resources keep their entry in renameMap for reference rewriting, but are removed
        // here so they are not written again.
        resourceNamesToBeExtracted.removeAll(mAlreadyExtractedResources.keySet());
        for (List<AFPExtractResourceInfo> resourceInfos : mResourceInfosByName.values())
        {
            for (AFPExtractResourceInfo resourceInfo : resourceInfos)
            {
                if (resourceNamesToBeExtracted.contains(resourceInfo.mName))
                {
                    String newName = renameMap.get(resourceInfo.mName);
                    log.info(String.format("Extracting resource: %s -> %s",
                        resourceInfo, FormatUtil.formatString(newName)));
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
     * A name is selected if the decision maker accepts any resource with that name. The closure
     * adds everything the selected resources reference. Duplicate names are then replaced by their
     * kept name because references to them are renamed to the kept copy.
     */
    private Set<String> enumerateResourcesToBeExtracted()
    {
        Set<String> extractedResourceNames = new HashSet<String>();
        for (List<AFPExtractResourceInfo> resourceInfos : mResourceInfosByName.values())
        {
            for (AFPExtractResourceInfo resourceInfo : resourceInfos)
            {
                if (mDecisionMaker.shouldExtract(resourceInfo))
                {
                    extractedResourceNames.add(resourceInfo.mName);
                }
            }
        }
        extractedResourceNames = mResourceDependencyAnalyzer.enumerateDependencies(extractedResourceNames);
        extractedResourceNames = new HashSet<String>(
            Maps.applyRenameMap(extractedResourceNames, mDuplicateRenameMap));
        return extractedResourceNames;
    }

    /**
     * A name the shared resolver already holds is returned as is, without slugifying or a
     * collision check. Otherwise the kept name of a duplicate, or the original name, is slugified
     * unless disabled. If the result collides, the solver supplies another name, or the method
     * throws when FLAG_NO_GENERATED_NAMES is set.
     */
    private String deriveResourceOutputName(String originalName,
        AFPNameCollisionSolver.AFPNameCollisionPredicate nameCollisionPredicate,
        AFPNameCollisionSolver nameCollisionSolver) throws IOException
    {
        // * reuse already extracted resources
        String alreadyExtractedResourceName = mAlreadyExtractedResources.get(originalName);
        if (alreadyExtractedResourceName != null)
            return alreadyExtractedResourceName;

        // * map duplicates to the kept name and slugify unless disabled
        String outputName = mDuplicateRenameMap.get(originalName);
        if (outputName == null)
            outputName = originalName;
        if (0 == (mFlags & FLAG_NO_SLUGIFICATION))
            outputName = AFPSlugUtil.slugify(outputName);

        // * solve name collisions
        if (nameCollisionPredicate.isCollision(outputName))
        {
            log.info(String.format("Name collision or blacklisted name found: %s -> %s", 
                FormatUtil.formatString(originalName), FormatUtil.formatString(outputName)));
            // flags disable resource extraction when name collisions need to be solved
            if ((mFlags & FLAG_NO_GENERATED_NAMES) != 0)
                throw new AFPAssortedException(String.format("Name collision or blacklisted name found: %s",
                    FormatUtil.formatString(outputName)));
            outputName = nameCollisionSolver.solveCollision(outputName);
            log.info(String.format("Name collision or blacklisted name solved: %s -> %s", 
                FormatUtil.formatString(originalName), FormatUtil.formatString(outputName)));
        }

        return outputName;
    }

    /**
     * Loads the resource from its temp copy and renames both the wrapper and the inner object to
     * the output name. It then strips the ignored fields and writes only the inner object,
     * rewriting each reference found in renameMap.
     */
    private void saveResource(final AFPExtractResourceInfo resourceInfo,
        final Map<String, String> renameMap) throws IOException
    {
        AFPObjectNode resource = resourceInfo.mResourceExpensive.get();
        AFPObjectNode resourceObject = AFPBoxDOMWrapperUtil.extractResourceObject(resource);
        // A resource wrapper with no inner object is treated as an error instead of being skipped.
        if (resourceObject == null)
            throw new AFPObjectException(String.format("Resource is empty: %s", resourceInfo.mName));
        // Entries without a name keep the names they were read with.
        if (resourceInfo.mName != null)
        {
            String newName = renameMap.get(resourceInfo.mName);
            resource.setName(newName);
            resourceObject.setName(newName);
        }

        // remove ignored structured fields together with their children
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

        // The factory gets a new info built from the renamed resource, not the original entry; the
        // nested try blocks close the writer before the stream, so buffered output reaches the
        // stream first.
        try (OutputStream out = mOutputStreamFactory.newOutputStream(new AFPExtractResourceInfo(resource, mTempStorage)))
        {
            try (StructuredFieldWriter writer = new StructuredFieldWriter(out))
            {
                RenameReferencesSFHandler renameReferencesHandler = new RenameReferencesSFHandler(
                    writer, new DefaultReferenceResolver(renameMap.keySet()), renameMap);
                AFPBoxDOMLayer.newProcessor(resourceObject, new TripletContext()).processAll(renameReferencesHandler);
            }
        }
    }

}
