package de.dorrevia.mtext.afpbox.tools.concatenate;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.helpers.references.CalculateChecksumSFHandler;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.ReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.RenameReferencesSFHandler;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceChecksumUtil;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceDependencyAnalyzer;
import de.dorrevia.mtext.afpbox.internal.common.AFPNameFactory;
import de.dorrevia.mtext.afpbox.internal.common.ByteArray;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.obj.resources.SharedResourceResolver;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginFormMap;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This tool allows to build a combined resource group in order to concatenate
 * multiple AFP files. No name collision occurs inside the combined resource group.
 * Object types and checksums are used to compare identical named resources in
 * different sources.
 * <p/>
 * This is a hierarchical high level tool. It uses other tools for hierarchical
 * scanning and traversing references of provided AFP objects or provides data
 * for tools like see @RenameReferencesSFHandler that uses this data.
 * <p/>
 * Not thread safe!
 */
public final class ConcatenateResourceGroupBuilder {

    /**
     * Fixed name of the single form map that holds every collected medium map. It is used for both
     * the resource wrapper and the form map itself.
     */
    private static final String NAME_FORM_MAP = "XXXXXXXX";
    private static final Log log = LogFactory.getLog(ConcatenateResourceGroupBuilder.class);

    private final AFPResourceNameGenerator mResourceNameGenerator = new AFPResourceNameGenerator();

    /**
     * Insertion order is output order: writeResourceGroup writes resources in the order they were
     * first added.
     */
    private final Set<ConcatenateResourceEntry> mResourceEntries = new LinkedHashSet<>();
    /**
     * Keyed by checksum alone, regardless of object type or name, so identical content from any
     * document maps to one output name.
     */
    private final Map<ByteArray, ConcatenateResourceEntry> mMapChecksumToResourceEntry = new LinkedHashMap<>();
    /**
     * Holds only entries that kept a user-defined name. Renamed entries are reachable only through
     * their checksum.
     */
    private final Map<String, ConcatenateResourceEntry> mMapNameToResourceEntry = new LinkedHashMap<>();

    private final AFPNameFactory mMediumMapNameFactory = new AFPNameFactory("M#");
    private final Set<ConcatenateMediumMapEntry> mMediumMapEntries = new LinkedHashSet<>();
    private final Map<ByteArray, ConcatenateMediumMapEntry> mMapChecksumToMediumMapEntry = new LinkedHashMap<>();
    /**
     * Used for lookup only, so its iteration order never matters.
     */
    private final Map<String, ConcatenateMediumMapEntry> mMapNameToMediumMapEntry = new HashMap<>();

    private final SharedResourceResolver mSharedResourceResolver;

    public ConcatenateResourceGroupBuilder(SharedResourceResolver sharedResourceResolver) {
        mSharedResourceResolver = sharedResourceResolver;
    }

    /**
     * Call this method to incrementally add resources and medium maps of a complete document to the resource group
     * builder.
     *
     * @param resources  Resources of the document.
     * @param mediumMaps Medium Maps of the document.
     *
     * @return Map containing all (from now on) renamed entities to the new name.
     *
     * @throws IOException When processing the resources or medium maps fails.
     */
    public Map<String, String> addDocumentAndGetRenameMap(List<Expensive<AFPObjectNode>> resources, List<AFPObjectNode> mediumMaps)
            throws IOException {

        // One map per document. Entries created for this document keep a reference to it, so names
        // added later in this call, including medium maps, are applied when the group is written.
        Map<String, String> renameMap = new HashMap<>();

        // analyse resources
        ResourceDependencyAnalyzer resourceDependencyAnalyzer = new ResourceDependencyAnalyzer(resources);
        // Checksums are keyed by resource name only. They also feed the medium map checksums
        // below.
        Map<String, byte[]> resourceChecksums = ResourceChecksumUtil.computeChecksums(resourceDependencyAnalyzer);

        // Resources must be added first: medium map checksums resolve references against the names
        // this step puts into renameMap.
        addDocumentResources(resourceDependencyAnalyzer, resourceChecksums, renameMap);

        // and medium maps
        addMediumMaps(mediumMaps, resourceChecksums, renameMap);

        return renameMap;
    }

    /**
     * Adds all resources from the given document to the resource group. It handles name and type collisions and hash
     * collisions of multiple document resources.
     */
    private void addDocumentResources(ResourceDependencyAnalyzer resourceDependencyAnalyzer, Map<String, byte[]> resourceChecksums,
            Map<String, String> renameMap) throws IOException {

        for (ResourceDependencyAnalyzer.ResourceEntry resourceEntry : resourceDependencyAnalyzer.getAllResources()) {

            String originalName = resourceEntry.mKey.mName;
            ResourceObjectType resourceObjectType = resourceEntry.mKey.mType;
            byte[] checksum = resourceChecksums.get(originalName);

            // A resource the shared resolver already knows by checksum is only renamed to its
            // global name. No entry is created, so it is never written into this group.
            if (mSharedResourceResolver != null) {
                String globalName = mSharedResourceResolver.getResourceName(checksum);
                if (globalName != null) {
                    renameMap.put(originalName, globalName);
                    continue;
                }
            }

            ByteArray checksumByteArray = new ByteArray(checksum);
            // Only user-defined names can match here. A name containing '#' is never kept, even on
            // its first occurrence.
            ConcatenateResourceEntry entry = mMapNameToResourceEntry.get(originalName);

            // Decide between user defined and generated names and if we have to rename the resource
            if (entry == null && isUserDefinedName(originalName)) {
                // Name was not used so far, reuse it
                entry = new ConcatenateResourceEntry(originalName);

                // A kept name is registered both by name and by checksum, so later documents can
                // match it either way.
                mResourceEntries.add(entry);
                mMapNameToResourceEntry.put(entry.mNewName, entry);
                mMapChecksumToResourceEntry.put(checksumByteArray, entry);
            } else if (entry != null && Objects.equals(entry.getChecksum(resourceObjectType), checksumByteArray)) {
                // OK, we found an old resource with the very same name and checksum
            } else {
                // Name not usable, but do we have the same checksum?
                entry = mMapChecksumToResourceEntry.get(checksumByteArray);

                // If the same content is already stored under another name, that entry and its
                // name are reused.
                if (entry == null) {
                    // No, then rename resource to get rid of the name collision
                    String newName = mResourceNameGenerator.newName(resourceObjectType);

                    // Generated names are not put into mMapNameToResourceEntry, so a later
                    // resource can reach this entry only by checksum.
                    entry = new ConcatenateResourceEntry(newName);

                    mResourceEntries.add(entry);
                    mMapChecksumToResourceEntry.put(checksumByteArray, entry);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug(String.format("Resource: %s -> %s", originalName, entry.mNewName));
            }

            // Search or create an entry for all different object types with this name
            ExpensiveWithRenameMap expensiveWithRenameMap = entry.mExpensivesWithRenameMaps.get(resourceObjectType);
            // Only the first object of each type is stored per entry. On a later match the earlier
            // object and its rename map are kept, and this document's copy is dropped.
            if (expensiveWithRenameMap == null) {
                expensiveWithRenameMap = new ExpensiveWithRenameMap(resourceEntry.mExpensive, renameMap, checksumByteArray);
                entry.mExpensivesWithRenameMaps.put(resourceObjectType, expensiveWithRenameMap);
            }

            // Recorded even when the name is unchanged, so every resource of the document appears
            // here. addMediumMaps relies on this to detect name clashes.
            renameMap.put(originalName, entry.mNewName);
        }
    }

    private void addMediumMaps(List<AFPObjectNode> mediumMaps, Map<String, byte[]> resourceChecksums, Map<String, String> renameMap) throws IOException {
        for (AFPObjectNode mediumMap : mediumMaps) {
            String originalName = mediumMap.getName();

            // A medium map name must not collide with any name already renamed for this document
            if (renameMap.containsKey(originalName)) {
                throw new AFPDataException(String.format("Medium map name collision found: %s", originalName));
            }

            // Computed before this medium map's own name is added. At that point renameMap holds
            // the resource names and the earlier medium maps of this document as reference
            // targets.
            ByteArray checksumByteArray = calculateMediumMapChecksum(mediumMap, resourceChecksums, renameMap);

            // Same decision as for resources, but with one object per entry instead of one per
            // type.
            ConcatenateMediumMapEntry entry = mMapNameToMediumMapEntry.get(originalName);

            // Decide between user defined and generated names and if we have to rename the medium map
            if (entry == null && isUserDefinedName(originalName)) {
                // Name was not used so far
                entry = new ConcatenateMediumMapEntry(originalName, mediumMap, renameMap, checksumByteArray);

                mMediumMapEntries.add(entry);
                mMapNameToMediumMapEntry.put(entry.mNewName, entry);
                mMapChecksumToMediumMapEntry.put(checksumByteArray, entry);
            } else if (entry != null && Objects.equals(entry.mChecksum, checksumByteArray)) {
                // OK, we found an old medium map with the very same name and checksum
            } else {
                // Name not usable, but do we have the same checksum?
                entry = mMapChecksumToMediumMapEntry.get(checksumByteArray);

                if (entry == null) {
                    // No, then rename medium map to get rid of the name collision
                    String newName = mMediumMapNameFactory.newName();

                    entry = new ConcatenateMediumMapEntry(newName, mediumMap, renameMap, checksumByteArray);

                    mMediumMapEntries.add(entry);
                    mMapChecksumToMediumMapEntry.put(checksumByteArray, entry);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug(String.format("MediumMap: %s -> %s", originalName, entry.mNewName));
            }

            renameMap.put(originalName, entry.mNewName);
        }
    }

    /**
     * A '#' marks a generated name. Such names are always renamed or matched by checksum, never
     * kept.
     */
    private static boolean isUserDefinedName(String originalName) {
        return !originalName.contains("#");
    }

    /**
     * Calculates checksum of the medium map. It uses checksums of all referenced resources using the given resource
     * checksums map.
     *
     * @param mediumMap         Medium map to check.
     * @param resourceChecksums Map that points names to resources to checksums of those resources.
     *
     * @return Checksum of the given medium map.
     *
     * @throws IOException Thrown when processing fails.
     */
    private static ByteArray calculateMediumMapChecksum(AFPObjectNode mediumMap, Map<String, byte[]> resourceChecksums, Map<String, String> renameMap)
            throws IOException {
        // References resolve against the names of this document collected so far. The checksum of
        // each referenced resource then enters the medium map checksum.
        ReferenceResolver fullnameResolver = new DefaultReferenceResolver(renameMap.keySet());

        CalculateChecksumSFHandler calculateChecksumSFHandler = new CalculateChecksumSFHandler(resourceChecksums, fullnameResolver);

        mediumMap.newAFPProcessor().processAll(calculateChecksumSFHandler);

        return new ByteArray(calculateChecksumSFHandler.getChecksum());
    }

    /**
     * All resources and resource containers are written into a container.
     *
     * @param writer Write target.
     *
     * @throws IOException Thrown when write fails.
     */
    public void writeResourceGroup(StructuredFieldWriter writer) throws IOException {
        // All resources of all input documents and medium map entries are written into the resource group
        writer.write(new StructuredField(13871302));

        // Resources are written in first-seen order, before the form map.
        for (ConcatenateResourceEntry entry : mResourceEntries) {
            String newName = entry.mNewName;

            // One output name can be written more than once, once for each object type stored
            // under it.
            for (ExpensiveWithRenameMap expensiveWithRenameMap : entry.mExpensivesWithRenameMaps.values()) {
                writeResource(writer, newName, expensiveWithRenameMap);
            }
        }

        // Medium maps are written into a form map container
        if (!mMediumMapEntries.isEmpty()) {
            // The form map is written only when at least one medium map was added.
            writeFormMap(writer);
        }

        // Must remain the last field written, after the resources and the form map.
        writer.write(new StructuredField(13871558));
    }

    /**
     * Extract StructuredData of the original resource object and rename it as well as it's references to ensure no name
     * collision with already added resources or medium maps has happened before.
     *
     * @param writer                         Write target.
     * @param newName                        New name of the resource
     * @param resourceExpensiveWithRenameMap Resources to write.
     */
    private void writeResource(StructuredFieldWriter writer, String newName, ExpensiveWithRenameMap resourceExpensiveWithRenameMap)
            throws IOException, AFPException {
        // The expensive object is fetched only now, at write time.
        AFPObjectNode originalResource = resourceExpensiveWithRenameMap.mExpensive.get();
        // Both the inner object and the new wrapper carry newName. The wrapper is rebuilt rather
        // than renamed.
        AFPObjectNode object = AFPBoxDOMWrapperUtil.extractResourceObject(originalResource);
        // Rename the extracted object
        object.setName(newName);
        // Recreate the resource around the renamed object
        AFPObjectNode renamedResource = AFPBoxDOMWrapperUtil.makeResource(newName, object);

        Map<String, String> renameMap = resourceExpensiveWithRenameMap.mRenameMap;
        ReferenceResolver fullnameResolver = new DefaultReferenceResolver(renameMap.keySet());

        RenameReferencesSFHandler renameReferencesSFHandler = new RenameReferencesSFHandler(writer, fullnameResolver, renameMap);

        // References are rewritten with the rename map of the document that contributed this
        // object, as it stood after that document was fully added.
        AFPBoxDOMLayer.newProcessor(renamedResource, new TripletContext()).processAll(renameReferencesSFHandler);
    }

    private void writeFormMap(StructuredFieldWriter writer) throws AFPException, IOException {
        TripletContext tripletContext = new TripletContext();

        // All medium maps of all documents share this one form map.
        BeginResource beginResource = new BeginResource(NAME_FORM_MAP, new ResourceObjectTypeTriplet(ResourceObjectType.FORM_MAP), null);
        writer.write(beginResource.toRawStructuredField(tripletContext));

        BeginFormMap beginFormMap = new BeginFormMap(NAME_FORM_MAP);
        writer.write(beginFormMap.toRawStructuredField(tripletContext));

        for (ConcatenateMediumMapEntry mediumMapEntry : mMediumMapEntries) {
            AFPObjectNode mediumMap = mediumMapEntry.mMediumMap;

            // Renames the stored node in place before it is written.
            mediumMap.setName(mediumMapEntry.mNewName);

            Map<String, String> renameMap = mediumMapEntry.mRenameMap;

            ReferenceResolver fullnameResolver = new DefaultReferenceResolver(renameMap.keySet());

            RenameReferencesSFHandler renameReferencesSFHandler = new RenameReferencesSFHandler(writer, fullnameResolver, renameMap);

            AFPBoxDOMLayer.newProcessor(mediumMap, new TripletContext()).processAll(renameReferencesSFHandler);
        }

        // These two fields must follow all medium maps, in this order.
        writer.write(new StructuredField(13871565));
        writer.write(new StructuredField(13871566));
    }

    /**
     * One output name. It may hold several objects, but at most one per object type.
     */
    private static class ConcatenateResourceEntry {
        public final String mNewName;
        public final Map<ResourceObjectType, ExpensiveWithRenameMap> mExpensivesWithRenameMaps = new LinkedHashMap<>();

        public ConcatenateResourceEntry(String name) {
            mNewName = name;
        }

        /**
         * Returns the checksum stored for the given object type or null if no entry exists.
         */
        public ByteArray getChecksum(ResourceObjectType resourceObjectType) {
            ExpensiveWithRenameMap expensiveWithRenameMap = mExpensivesWithRenameMaps.get(resourceObjectType);
            if (expensiveWithRenameMap == null) {
                return null;
            } else {
                return expensiveWithRenameMap.mChecksum;
            }
        }
    }

    /**
     * Keeps the object for loading at write time, together with its checksum and the rename map of
     * its source document.
     */
    private static class ExpensiveWithRenameMap {
        public final Expensive<AFPObjectNode> mExpensive;
        public final Map<String, String> mRenameMap;
        public final ByteArray mChecksum;

        public ExpensiveWithRenameMap(Expensive<AFPObjectNode> resourceExpensive, Map<String, String> renameMap, ByteArray checksum) {
            mExpensive = resourceExpensive;
            mRenameMap = renameMap;
            mChecksum = checksum;
        }
    }

    /**
     * A medium map with its output name, its source document's rename map and a checksum that
     * includes its referenced resources.
     */
    private static class ConcatenateMediumMapEntry {
        public final String mNewName;
        public final AFPObjectNode mMediumMap;
        public final Map<String, String> mRenameMap;
        public final ByteArray mChecksum;

        public ConcatenateMediumMapEntry(String newName, AFPObjectNode mediumMap, Map<String, String> renameMap, ByteArray checksum) {
            mNewName = newName;
            mMediumMap = mediumMap;
            mRenameMap = renameMap;
            mChecksum = checksum;
        }
    }

}
