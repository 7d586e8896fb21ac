package de.dorrevia.mtext.afpbox.tools.split;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.dom.AFPTempObjectExpensive;
import de.dorrevia.mtext.afpbox.dom.BuildDOMSFHandler;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.RenameReferencesSFHandler;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceChecksumUtil;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceDependencyAnalyzer;
import de.dorrevia.mtext.afpbox.internal.common.AFPBoxSignatures;
import de.dorrevia.mtext.afpbox.internal.common.Maps;
import de.dorrevia.mtext.afpbox.internal.common.Sets;
import de.dorrevia.mtext.afpbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.io.temp.TempStorage;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.obj.resources.SharedResourceResolver;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap;
import de.dorrevia.mtext.afpbox.sf.parsed.TagLogicalElement;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Worker class for splitting an AFP file into multiple outputs using {@link AFPSplitDecisionMaker}
 * as guideline.
 */
public final class AFPSplitWorker
{
    // ---------- public constants ----------

    /**
     * Constant for the {@link AFPSplitWorker} constructor's <code>flags</code> parameter. Setting
     * this bit results in metadata structured fields (NOP and TLE) before the content being copied to the
     * output files as often as they are defined in the original input file. By default only the last
     * occurrence with the same "key" is copied to the output file.
     */
    public static final int FLAG_KEEP_DUPLICATE_METADATA = 1 << 0;

    /**
     * Constant for the {@link AFPSplitWorker} constructor's <code>flags</code> parameter. Setting
     * this bit results in removal of the metadata structured fields (NOP and TLE) that precede the
     * content of documents and page groups in the output AFP files.
     */
    public static final int FLAG_REMOVE_METADATA_BEFORE_CONTENT = 1 << 1;

    /** Constant indicating that no flag was set in the <code>flags</code> argument of the constructor. */
    public static final int FLAGS_DEFAULT = 0;

    // ---------- private static constants ----------

    private static final Log log = LogFactory.getLog(AFPSplitWorker.class);

    /**
     * Objects whose children are processed by a nested handler rather than being built as a whole.
     */
    private static final Set<Integer> TYPE_IDS_SEARCHED = Sets.newUnmodifiableHashSet(
        13871272,
        13871277,
        13871269
    );

    private static final Set<Integer> TYPE_IDS_METADATA = Sets.newUnmodifiableHashSet(
        // they can occur multiple times
        13889262,
        13869200
    );

    /**
     * Fields of these types are reduced to the last occurrence in front of the content, whatever
     * the flags.
     */
    private static final Set<Integer> TYPE_IDS_LAST_ONLY = Sets.newUnmodifiableHashSet(
        // only the last of these before the content is kept
        13872076
    );

    // ---------- private final members ----------

    private final InputStream mIn;
    private final OutputStreamFactory<String> mOutputStreamFactory;
    private final AFPSplitDecisionMaker mDecisionMaker;
    private final SharedResourceResolver mSharedResourceResolver;
    private final TempStorage mTempStorage;
    private final int mFlags;

    // ---------- private members ----------

    private List<StructuredField> mSignature = AFPBoxSignatures.makeAFPBoxSignature();

    /**
     * The whole input tree is built here, but pages are removed once no open output needs them.
     * Memory use therefore follows the pages held by open outputs.
     */
    private AFPObjectNode mRoot = new AFPObjectNode(new TripletContext());
    private AFPObjectNode mResourceGroup = null;
    private AFPObjectNode mEmptyFormMap = null;
    private Set<String> mEmptyFormMapReferences = Collections.emptySet();
    private Map<String, AFPObjectNode> mMediumMaps = new LinkedHashMap<>();
    private Map<String, Set<String>> mMediumMapReferences = new LinkedHashMap<>();
    /**
     * Maps each duplicated resource name to the resource name it is renamed to.
     */
    private Map<String, String> mDuplicatedResources = Collections.emptyMap();
    private ResourceDependencyAnalyzer mDependencyAnalyzer = null;
    private int mNextPageNumber = 1;
    /**
     * Checksums by resource name, used to look up shared resources.
     */
    private Map<String, byte[]> mResourceChecksums = Collections.emptyMap();
    /**
     * Accumulated external references of all pages assigned to each output.
     */
    private Map<String, Set<String>> mOutputReferences = new HashMap<>();

    /* all pages of the document */
    private Set<AFPObjectNode> mPages = new HashSet<>();

    /* the set of pages that needs to be disposed, because they are not related to a currently open output any more */
    private Set<AFPObjectNode> mPagesToDispose = new HashSet<>();

    /* map of open outputs to the set of pages that belong to them. Entries are removed when the output is flushed. */
    private Map<String, Set<AFPObjectNode>> mMapOutputToPages = new HashMap<>();

    private SharedResourceLogReporter mSharedResourceLogReporter = new SharedResourceLogReporter();

    // ---------- constructors + finalizer ----------

    /**
     * Creates a worker for splitting the AFP in <code>in</code> using the <code>decisionMaker</code> as criteria.
     * Output streams for potential outputs are automatically obtained from <code>outputStreamFactory</code> when
     * a decision maker returns the corresponding output.
     * @param in the input stream to be read
     * @param outputStreamFactory the factory that is responsible for obtaining the output stream for a given key
     * @param decisionMaker the decision maker that mapps pages to keys
     * @param sharedResourceResolver the optional argument, that can point to a {@link SharedResourceResolver} that
     *        allows finding shared resources in shared resource directories. Can be <code>null</code>.
     * @param tempStorage the storage for (usually) temporary files allowing to store output AFP files or resources.
     */
    public AFPSplitWorker(
        InputStream in,
        OutputStreamFactory<String> outputStreamFactory,
        AFPSplitDecisionMaker decisionMaker,
        SharedResourceResolver sharedResourceResolver,
        TempStorage tempStorage
    )
    {
        this(in, outputStreamFactory, decisionMaker, sharedResourceResolver, tempStorage, FLAGS_DEFAULT);
    }

    /**
     * Creates a worker for splitting the AFP in <code>in</code> using the <code>decisionMaker</code> as criteria.
     * Output streams for potential outputs are automatically obtained from <code>outputStreamFactory</code> when
     * a decision maker returns the corresponding output.
     * @param in the input stream to be read
     * @param outputStreamFactory the factory that is responsible for obtaining the output stream for a given key
     * @param decisionMaker the decision maker that mapps pages to keys
     * @param sharedResourceResolver the optional argument, that can point to a {@link SharedResourceResolver} that
     *        allows finding shared resources in shared resource directories. Can be <code>null</code>.
     * @param tempStorage the storage for (usually) temporary files allowing to store output AFP files or resources.
     * @param flags the flags that control special behaviour of the split. For default behaviour specify
     *              {@link AFPSplitWorker#FLAGS_DEFAULT} for this argument or use another constructor directly.
     */
    public AFPSplitWorker(
        InputStream in,
        OutputStreamFactory<String> outputStreamFactory,
        AFPSplitDecisionMaker decisionMaker,
        SharedResourceResolver sharedResourceResolver,
        TempStorage tempStorage,
        int flags
    )
    {
        mIn = in;
        mOutputStreamFactory = outputStreamFactory;
        mDecisionMaker = decisionMaker;
        mSharedResourceResolver = sharedResourceResolver;
        mTempStorage = tempStorage;
        mFlags = flags;
    }

    // ---------- public methods ----------

    /**
     * Sets the {@link StructuredField}s that are put at the start of the document of each output AFP.
     * The default is available from {@link AFPBoxSignatures#makeAFPBoxSignature()}.
     * @param signature list of {@link StructuredField}s that will be prefixed to the document of all split
     *                  result files.
     */
    public void setSignature(List<StructuredField> signature)
    {
        mSignature = signature;
    }

    /**
     * Splits the AFP specified in <code>in</code> of the constructor that created this instance
     * according to {@link AFPSplitDecisionMaker} specified int the constructor.
     */
    public void run() throws IOException
    {
        AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
        // The root handler is created with flags 1, while nested handlers receive 0.
        processor.processAll(new SplitSFHandler(mRoot, 1));
        closeAllOutputs();
    }

    // ---------- private methods ----------

    private void disposeUnnecessaryPages(AFPObjectNode currentPage) throws IOException
    {
        // this method removes all pages that do not belong to any open output any more.
        // ----------
        // the pages that are still
        // relevant for one of the open AFP outputs
        Set<AFPNode> requiredPages = new HashSet<>();
        for(Set<AFPObjectNode> outputPages : mMapOutputToPages.values())
        {
            requiredPages.addAll(outputPages);
        }

        // collect all pages that are not required
        Set<AFPNode> pagesToDispose = new HashSet<>(mPagesToDispose);
        pagesToDispose.removeAll(requiredPages);
        // always keep the current (right now processed page)
        pagesToDispose.remove(currentPage);

        // dispose the pages by removing them from their parent nodes
        for(AFPNode pageToDispose : pagesToDispose)
        {
            AFPObjectNode parent = pageToDispose.getParent();
            if(parent != null)
            {
                if(log.isTraceEnabled())
                {
                    log.trace(String.format("Page %s disposed.", pageToDispose));
                }

                parent.removeChild(pageToDispose);
            }
        }

        // remove all closed pages from internally managed page collections
        mPages.removeAll(pagesToDispose);
        mPagesToDispose.removeAll(pagesToDispose);

        // remove the page groups and documents that no longer contain any object
        removeDegenerateObjects(mRoot, 13871277);
        removeDegenerateObjects(mRoot, 13871272);

        removeDuplicateStructuredFieldsBeforeContentIfDesired(mRoot);
    }

    private void closeAllOutputs() throws IOException
    {
        // close the remaining open outputs
        Set<String> outputs = new HashSet<>(mMapOutputToPages.keySet());
        for(String output : outputs)
        {
            flushOutput(output);
        }
    }

    private void flushOutput(String output) throws IOException
    {
        log.info(String.format("Flushing output: %s", output));

        // Removing the entry releases this output's pages: the next disposal no longer counts them
        // as required. The copy is taken from the live tree, so only pages not yet disposed can
        // appear in it.
        AFPObjectNode copy = makeDOMCopyOfPages(mRoot, mMapOutputToPages.remove(output));

        // remove the page groups and documents that no longer contain any object
        removeDegenerateObjects(copy, 13871277);
        removeDegenerateObjects(copy, 13871272);

        // Medium map names are enumerated from the pruned copy, so only IMMs in front of this
        // output's pages count. The names must be known before the dependencies are collected,
        // because medium map references become resource references.
        removeDuplicateStructuredFieldsBeforeContentIfDesired(copy);

        // enumerate the used medium maps
        Set<String> mediumMapNames = enumerateUsedMediumMaps(copy);

        // collect the required dependencies
        AFPSplitDependencyInfo dependencyInfo = collectDependencyInfo(output, mediumMapNames);

        // add the medium maps to the form map in the DOM
        addMediumMapsToDOM(copy, mediumMapNames);

        // add all required resources
        addResourcesToDOM(copy, dependencyInfo);

        // prefix the signature
        addSignatureToDOM(copy);

        // produce the output
        try(OutputStream out = mOutputStreamFactory.newOutputStream(output))
        {
            // The rename map swaps duplicate resource names for the name of the kept copy, and
            // shared resource names for their global names. References are rewritten while
            // writing, so the tree itself keeps the input names.
            try(StructuredFieldWriter writer = new StructuredFieldWriter(out))
            {
                AFPBoxDOMLayer.newProcessor(copy, new TripletContext())
                    .processAll(new RenameReferencesSFHandler
                    (
                        writer,
                        new DefaultReferenceResolver(dependencyInfo.mRenameMap.keySet()),
                        dependencyInfo.mRenameMap
                    ))
                ;
            }
        }
    }

    private Set<String> enumerateUsedMediumMaps(AFPObjectNode root) throws IOException
    {
        Set<String> usedMediumMaps = new LinkedHashSet<>();

        AFPBoxDOMSearch.depthFirstSearch(root, node ->
        {
            if(node.getTypeID() == 13871279)
            {
                // A default medium map is added only when a page is met before any IMM. The first
                // registered map is used, because the registry keeps form map order. For example,
                // IMM A before page 1 gives {A}, and page 1 before any IMM gives {first map}.
                if(usedMediumMaps.isEmpty() && !mMediumMaps.isEmpty())
                {
                    // no medium map invoked before the page? Then the first medium map is used.
                    usedMediumMaps.add(mMediumMaps.keySet().iterator().next());
                }

                // do not descend into the page
                return false;
            }
            else if(node.getTypeID() == 13872076)
            {
                InvokeMediumMap invokeMediumMap = new InvokeMediumMap(((AFPLeafNode) node).accessor());
                usedMediumMaps.add(invokeMediumMap.mMediumMapName);

                // the IMM has no children
                return false;
            }

            return true;
        });

        return usedMediumMaps;
    }

    private AFPObjectNode makeDOMCopyOfPages(AFPObjectNode root, Set<AFPObjectNode> pages) throws IOException
    {
        // make a copy of the document
        AFPObjectNode copy = root.clone();

        // remove all pages that do not belong to the output
        Set<AFPNode> excludes = new HashSet<>(mPages);
        // retain only the pages that are not supposed to be produced
        excludes.removeAll(pages);
        for(AFPNode exclude : excludes)
        {
            // find the exclude in the copy
            AFPNode copyOfExclude = AFPBoxDOMSearch.findEquivalentNode(copy, exclude);
            if(copyOfExclude != null)
            {
                // remove the copy
                AFPObjectNode parent = copyOfExclude.getParent();
                if(parent != null)
                {
                    parent.removeChild(copyOfExclude);
                }
            }
        }

        return copy;
    }

    private void addMediumMapsToDOM(AFPObjectNode root, Collection<String> mediumMapNames) throws IOException
    {
        if(mEmptyFormMap == null)
        {
            // no form map in the resource group
            return;
        }

        // The form map is located in the copy by equivalence. The original stays in the shared
        // tree without medium maps.
        AFPObjectNode copyOfFormMap = AFPBoxDOMSearch.findEquivalentNode(root, mEmptyFormMap);

        for(String mediumMapName : mediumMapNames)
        {
            AFPObjectNode mediumMap = mMediumMaps.get(mediumMapName);
            if(mediumMap != null)
            {
                // Medium maps are cloned because one registered map can be needed by several
                // outputs. A name with no registered map is skipped.
                mediumMap = mediumMap.clone();
                copyOfFormMap.addLast(mediumMap);
            }
        }
    }

    private void addResourcesToDOM(AFPObjectNode root, AFPSplitDependencyInfo dependencyInfo) throws IOException
    {
        List<Expensive<AFPObjectNode>> resources = dependencyInfo.mResourceEntries.stream()
            .map(entry -> entry.mExpensive)
            .collect(Collectors.toList())
        ;

        if(log.isDebugEnabled())
        {
            List<String> resourceNames = dependencyInfo.mResourceEntries.stream()
                .map(entry -> entry.mKey.mName)
                .collect(Collectors.toList())
            ;

            log.debug(String.format("Resources to embed: %s", resourceNames));
        }

        // Without a resource group in the input there is nowhere to place resources. The list
        // above is still built and logged.
        if(mResourceGroup == null)
        {
            // no resource group in the input
            return;
        }

        AFPObjectNode copyOfResourceGroup = AFPBoxDOMSearch.findEquivalentNode(root, mResourceGroup);

        for(Expensive<AFPObjectNode> resource : resources)
        {
            // Each get() yields the resource from temp storage for this output's resource group.
            copyOfResourceGroup.addLast(resource.get());
        }
    }

    private void addSignatureToDOM(AFPObjectNode root) throws IOException
    {
        AFPObjectNode document = (AFPObjectNode) AFPBoxDOMSearch.findDeepFirst(root, 13871272);
        // Walking backwards with addFirst keeps the signature order. For [S1, S2, S3], S3 is
        // inserted first and S1 last, so the result is S1 S2 S3.
        for(int i = mSignature.size() - 1; i >= 0; i--)
        {
            document.addFirst(new AFPLeafNode(mSignature.get(i)));
        }
    }

    private void removeDegenerateObjects(AFPObjectNode root, final int parentBeginTypeID) throws IOException
    {
        AFPBoxDOMSearch.depthFirstSearch(root, new AFPBoxDOMSearch.AFPNodeVisitor()
        {
            @Override
            public boolean onNode(AFPNode node) throws IOException
            {
                // Returning false for a matching node means nested objects of the same type are
                // not examined in this pass.
                if(node instanceof AFPObjectNode && node.getTypeID() == parentBeginTypeID)
                {
                    boolean isEmpty = true;
                    for(AFPNode child : ((AFPObjectNode) node).getChildren())
                    {
                        if(SFTypeIDs.getTypeCode(child.getTypeID()) == 168)
                        {
                            // there is a sub object (type code A8 = Begin)
                            // -> the object node is not degenerate
                            isEmpty = false;
                        }
                    }

                    if(isEmpty)
                    {
                        node.getParent().removeChild(node);
                    }

                    // no need to descend further
                    return false;
                }

                return true;
            }
        });
    }

    /**
     * Only the structured fields in front of the first page or page group of a document or page
     * group are examined. An IMM is always reduced to its last occurrence, whatever the flags.
     * Metadata is removed when FLAG_REMOVE_METADATA_BEFORE_CONTENT is set, which takes precedence
     * over FLAG_KEEP_DUPLICATE_METADATA. Otherwise only the last occurrence per key survives.
     */
    private void removeDuplicateStructuredFieldsBeforeContentIfDesired(AFPObjectNode root) throws IOException
    {
        AFPBoxDOMSearch.depthFirstSearch(root, new AFPBoxDOMSearch.AFPNodeVisitor()
        {
            @Override
            public boolean onNode(AFPNode node) throws IOException
            {
                if((node instanceof AFPObjectNode) && (node.getTypeID() == 13871272 || node.getTypeID() == 13871277))
                {
                    Map<Object, AFPNode> mapMetadataKeyToNode = new LinkedHashMap<>();
                    Map<Integer, AFPNode> mapLastOnlyTypeIDToNode = new LinkedHashMap<>();
                    for(AFPNode child : ((AFPObjectNode) node).getChildren())
                    {
                        if((child instanceof AFPLeafNode) && TYPE_IDS_METADATA.contains(child.getTypeID()))
                        {
                            if ((mFlags & FLAG_REMOVE_METADATA_BEFORE_CONTENT) != 0)
                            {
                                child.getParent().removeChild(child);
                            }
                            else if ((mFlags & FLAG_KEEP_DUPLICATE_METADATA) == 0)
                            {
                                // check whether an earlier child with same internally relevant content exists
                                if ((child instanceof AFPLeafNode) && TYPE_IDS_METADATA.contains(child.getTypeID()))
                                {
                                    Object metadataKey = extractMetadataKey((AFPLeafNode) child);
                                    AFPNode duplicateNode = mapMetadataKeyToNode.get(metadataKey);
                                    if (duplicateNode != null)
                                    {
                                        // The earlier node is removed and the current one is
                                        // remembered, so the last occurrence with a given key
                                        // wins.
                                        duplicateNode.getParent().removeChild(duplicateNode);
                                    }
                                    mapMetadataKeyToNode.put(metadataKey, child);
                                }
                            }
                        }
                        else if((child instanceof AFPLeafNode) && TYPE_IDS_LAST_ONLY.contains(child.getTypeID()))
                        {
                            Integer typeID = child.getTypeID();
                            AFPNode duplicateNode = mapLastOnlyTypeIDToNode.get(typeID);
                            if (duplicateNode != null)
                            {
                                duplicateNode.getParent().removeChild(duplicateNode);
                            }
                            mapLastOnlyTypeIDToNode.put(typeID, child);
                        }
                        else if(child.getTypeID() == 13871277)
                        {
                            // the content starts with a page group: descend into it
                            return true;
                        }
                        else if(child.getTypeID() == 13871279)
                        {
                            // the content starts with a page: no need to descend
                            return false;
                        }
                    }
                }

                return true;
            }

            private Object extractMetadataKey(AFPLeafNode node) throws IOException
            {
                switch(node.getTypeID())
                {
                    case 13869200:
                    {
                        // TLEs are identified by their attribute name
                        TagLogicalElement tagLogicalElement = new TagLogicalElement(node.accessor());
                        return tagLogicalElement.mAttributeNameFQNTriplet.mValue;
                    }
                    default:
                    {
                        // all other types of structured fields are considered as keys; this means that identical content
                        // will be removed.
                        return node.getStructuredFields();
                    }
                }
            }
        });
    }

    private AFPSplitDependencyInfo collectDependencyInfo(String output, Set<String> mediumMaps) throws IOException
    {
        // The entry exists for every output that received a page, because addPageToOutputs fills
        // both maps in the same loop.
        Set<String> references = new LinkedHashSet<>(mOutputReferences.get(output));

        // add the references to the empty form map
        references.addAll(mEmptyFormMapReferences);

        for(String mediumMap : mediumMaps)
        {
            Set<String> mediumMapReferences = mMediumMapReferences.get(mediumMap);
            if(mediumMapReferences != null)
            {
                references.addAll(mediumMapReferences);
            }
        }
        return resolveDependencies(references);
    }

    private AFPSplitDependencyInfo resolveDependencies(Set<String> references) throws IOException
    {
        if(mDependencyAnalyzer == null)
        {
            // Without a resource group there is nothing to embed and no reference to rename.
            return new AFPSplitDependencyInfo(Collections.emptyList(), Collections.emptyMap());
        }

        Set<String> dependencies = mDependencyAnalyzer.enumerateDependencies(references);

        // rename duplicated resources to their original resources
        dependencies = Maps.applyRenameMap(dependencies, mDuplicatedResources);

        // search the dependencies in the shared resources repository
        Map<String, String> sharedDependencies = enumerateSharedDependencies(dependencies);
        dependencies.removeAll(sharedDependencies.keySet());

        Collection<ResourceDependencyAnalyzer.ResourceEntry> resourceEntries = mDependencyAnalyzer.getResources(dependencies);

        Map<String, String> renameMap = Maps.composeRenameMaps(mDuplicatedResources, sharedDependencies);

        return new AFPSplitDependencyInfo(resourceEntries, renameMap);
    }

    private Map<String, String> enumerateSharedDependencies(Set<String> dependencies) throws IOException
    {
        if(mSharedResourceResolver == null)
        {
            // no shared resource locations -> all resources are local
            return Collections.emptyMap();
        }

        Map<String, String> sharedDependencies = new HashMap<>();

        // Shared resources are matched by checksum, not by name. A resource with no checksum entry
        // is never treated as shared.
        for(Map.Entry<String, byte[]> entry : mResourceChecksums.entrySet())
        {
            String resourceName = entry.getKey();
            if(dependencies.contains(resourceName))
            {
                // the resource must be resolved
                byte[] checksum = entry.getValue();
                String globalName = mSharedResourceResolver.getResourceName(checksum);
                if(globalName != null)
                {
                    sharedDependencies.put(resourceName, globalName);

                    mSharedResourceLogReporter.resourceFound(resourceName, globalName);
                }
                else
                {
                    mSharedResourceLogReporter.resourceNotFound(resourceName);
                }
            }
        }

        return sharedDependencies;
    }

    // ---------- nested types ----------

    private final static class AFPSplitDependencyInfo
    {
        // ---------- public final members ----------

        public final Collection<ResourceDependencyAnalyzer.ResourceEntry> mResourceEntries;
        public final Map<String, String> mRenameMap;

        // ---------- constructors + finalizer ----------

        public AFPSplitDependencyInfo
        (
            Collection<ResourceDependencyAnalyzer.ResourceEntry> resourceEntries,
            Map<String, String> renameMap
        )
        {
            mResourceEntries = resourceEntries;
            mRenameMap = renameMap;
        }
    }

    private class SplitSFHandler extends BuildDOMSFHandler
    {
        private SplitSFHandler(AFPObjectNode node, int flags) throws IOException
        {
            super(node, flags);
        }

        @Override
        protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException
        {
            if(TYPE_IDS_SEARCHED.contains(typeID))
            {
                // Documents, page groups and the other searched objects get their own handler, so
                // pages and resource groups nested in them are intercepted too. Nested handlers
                // are created with flags 0.
                AFPObjectNode child = new AFPObjectNode(processor.getTripletContext());
                mNode.addLast(child);

                processor.processObject(new SplitSFHandler(child, 0));
            }
            else if(typeID == 13871302)
            {
                processResourceGroup(processor);
            }
            else if(typeID == 13871279)
            {
                processPage(processor);
            }
            else
            {
                super.onBeginChild(typeID, processor);
            }
        }

        private void processResourceGroup(AFPProcessor processor) throws IOException
        {
            // A second resource group is rejected because all resource state (analyzer, checksums,
            // form map and medium maps) is held in single fields.
            if(mResourceGroup != null)
            {
                throw new AFPAssortedException("Invalid AFP file: Only one resource group is allowed in AFP file.");
            }

            mResourceGroup = new AFPObjectNode(processor.getTripletContext());

            if(log.isDebugEnabled())
            {
                log.debug(String.format("Processing resource group: %s", mResourceGroup));
            }

            mNode.addLast(mResourceGroup);

            List<Expensive<AFPObjectNode>> resources = new ArrayList<>();

            processor.processObject(new AbstractSFHandler()
            {
                @Override
                public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
                {
                    if(typeID == 13871302)
                    {
                        // the begin of the resource group
                        mResourceGroup.setBegin(AFPBoxDOMLayer.getLeafNode(processor));
                    }
                    else if(typeID == 13871310)
                    {
                        processResource(processor);
                    }
                    else
                    {
                        if(SFTypeIDs.getTypeCode(typeID) == 168)
                        {
                            // other object, which is not related to any resource
                            AFPObjectNode resource = AFPBoxDOMLayer.buildDOM(processor);
                            mResourceGroup.addLast(resource);
                        }
                    }
                }

                private void processResource(AFPProcessor processor) throws IOException
                {
                    AFPObjectNode resource = AFPBoxDOMLayer.buildDOM(processor);

                    BeginResource beginResource = new BeginResource(resource.getBegin().accessor());
                    if(log.isDebugEnabled())
                    {
                        log.debug(String.format("Resource %s", beginResource.mName));
                    }

                    // The form map is kept in the shared tree and is therefore in every output,
                    // but without its medium maps. All other resources go only into the analyzer
                    // and are added per output when it is flushed.
                    if(beginResource.getResourceType() == ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP)
                    {
                        processFormMap(resource);
                    }
                    else
                    {
                        // normalize the resource in order to be able to compute a checksum
                        resource = AFPBoxDOMWrapperUtil.normalizeResource(resource);
                        // Resources are stored in temp storage and loaded again through get() when
                        // an output is flushed.
                        resources.add(new AFPTempObjectExpensive(mTempStorage, beginResource.mName, resource));
                    }
                }

                private void processFormMap(AFPObjectNode resource) throws IOException
                {
                    // This is the node named as empty because the loop below strips its medium
                    // maps. Each output receives clones of only the maps it uses.
                    mEmptyFormMap = (AFPObjectNode) AFPBoxDOMSearch.findDeepFirst(resource, 13871309);

                    // remove all medium maps from the form map
                    for(AFPNode child : mEmptyFormMap.getChildren())
                    {
                        if (child.getTypeID() != 13871308)
                        {
                            // no medium map, just continue
                            continue;
                        }

                        // move the medium map from the form map to the medium map registry
                        mEmptyFormMap.removeChild(child);
                        AFPObjectNode mediumMap = (AFPObjectNode) child;
                        String name = mediumMap.getName();
                        // Medium maps are registered by name. A later map with the same name
                        // replaces the earlier one but keeps the earlier position in the order.
                        mMediumMaps.put(name, mediumMap);
                    }

                    // add the resource
                    mResourceGroup.addLast(resource);
                }
            });

            // initialize the dependency analyzer
            mDependencyAnalyzer = new ResourceDependencyAnalyzer(resources);
            mResourceChecksums = ResourceChecksumUtil.computeChecksums(mDependencyAnalyzer);
            mDuplicatedResources = ResourceChecksumUtil.findDuplicates(mResourceChecksums);

            if(log.isDebugEnabled())
            {
                log.debug("Processing resource group finished.");
            }

            // Form map and medium map references are collected only when a form map was found.
            // Without one, no medium maps are registered either.
            if(mEmptyFormMap != null)
            {
                mEmptyFormMapReferences = mDependencyAnalyzer.enumerateReferences(mEmptyFormMap);
                for(Map.Entry<String, AFPObjectNode> entry : mMediumMaps.entrySet())
                {
                    String name = entry.getKey();
                    AFPObjectNode mediumMap = entry.getValue();
                    Set<String> references = mDependencyAnalyzer.enumerateReferences(mediumMap);
                    mMediumMapReferences.put(name, references);
                }
            }
        }

        private void processPage(AFPProcessor processor) throws IOException
        {
            // Page numbers start at 1 and count pages in input order across all documents.
            int pageNumber = mNextPageNumber++;
            log.info(String.format("Page %s", pageNumber));

            AFPObjectNode page = AFPBoxDOMLayer.buildDOM(processor);
            mNode.addLast(page);

            if(log.isTraceEnabled())
            {
                log.trace(String.format("Page node: %s", page));
            }

            // Every page starts out as a disposal candidate. It is removed from the tree once no
            // open output lists it and it is no longer the current page.
            mPagesToDispose.add(page);
            mPages.add(page);

            addPageToOutputs(page, pageNumber);

            flushAfterPage(page, pageNumber);
        }

        private void addPageToOutputs(AFPObjectNode page, int pageNumber) throws IOException
        {
            Set<String> outputs = mDecisionMaker.getOutputs(pageNumber);
            log.info(String.format("Page outputs: %s", outputs));
            // A page with no outputs stays in the tree only until the next disposal.
            if(outputs == null)
            {
                return;
            }

            Set<String> references = new LinkedHashSet<>();

            // find all external references for the page
            if(mDependencyAnalyzer != null)
            {
                references.addAll(mDependencyAnalyzer.enumerateReferences(page));
            }

            if(log.isDebugEnabled())
            {
                log.debug(String.format("Page references: %s", references));
            }

            // map the page and its references to all outputs it should be part of
            for(String output : outputs)
            {
                // LinkedHashSet keeps the pages and references of an output in input order.
                Set<AFPObjectNode> outputPages = mMapOutputToPages.computeIfAbsent(output, o -> new LinkedHashSet<>());
                outputPages.add(page);

                Set<String> outputReferences = mOutputReferences.computeIfAbsent(output, o -> new LinkedHashSet<>());
                outputReferences.addAll(references);
            }
        }

        private void flushAfterPage(AFPObjectNode currentPage, int pageNumber) throws IOException
        {
            try
            {
                // flush all outputs that are finished after this page; afterwards the pages that are no longer
                // needed by any open output are disposed in any case
                Set<String> keySet = new HashSet<>(mMapOutputToPages.keySet());
                for(String output : keySet)
                {
                    // The decision maker alone decides when an output is complete. Outputs it
                    // never reports as finished stay in memory until closeAllOutputs runs at the
                    // end of run().
                    if(mDecisionMaker.isOutputFinishedAfterPage(output, pageNumber))
                    {
                        flushOutput(output);
                    }
                }
            }
            finally
            {
                // Disposal runs in a finally block so that pages no output needs any more are
                // dropped even when flushing an output throws.
                disposeUnnecessaryPages(currentPage);
            }
        }
    }

    private static final class SharedResourceLogReporter
    {
        // ---------- private members ----------

        private Set<String> mAlreadyLogged = new HashSet<>();

        // ---------- private methods ----------

        private void resourceFound(String resourceName, String globalName)
        {
            // Each resource name is logged at most once per run. Only the first outcome, found or
            // not found, is reported.
            if(mAlreadyLogged.add(resourceName))
            {
                log.info(String.format(
                    "Resource %s was found in shared resources as %s.",
                    resourceName,
                    globalName
                    )
                );
            }
        }

        private void resourceNotFound(String resourceName)
        {
            if(mAlreadyLogged.add(resourceName))
            {
                log.info(String.format(
                    "Resource %s was not found in shared resources and will be embedded into the output AFPs.",
                    resourceName
                    )
                );
            }
        }
    }
}
