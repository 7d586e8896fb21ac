/*
 * Defines a data-model node definition: the base definition plus default, loop-node and published
 * flags and a list of resolved parameters. Instances come from the Builder or from the resource
 * loader. A factory registered when the class is initialized deserializes them, and while a
 * ".datamodel" resource loads, it puts a LegacyTranslationResolver for that node on the context
 * registry. hasSameReferencesAs compares two definitions by the cached hash of their resolved
 * relative references, then child by child.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.serialize.impl.LegacyTranslationResolver;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DataNodeDef extends AbstractDataNodeDef implements Resource.SupportsRelativeReferences {
    static final String DATAMODEL_EXTENSION = ".datamodel";

    /**
     * Wraps the generic deserializing factory so a translation resolver is on the context stack
     * for the whole deserialization of a data-model resource.
     */
    private static class DataNodeDefRepresentationFactory extends DeserializedObjectRepresentationFactory<DataNodeDef> {
        DataNodeDefRepresentationFactory(Class deserializedObjectClass, Resource.RepresentationKey key) {
            super(deserializedObjectClass, key);
        }

        @Override
        public DataNodeDef createRepresentation(DocumentName resourceName, RepresentationFactory.ResourceRepresentations resourceRepresentations) throws ResourceLoaderException {
            boolean translationResolverCreated = false;
            if (resourceName != null) {
                String name = resourceName.getName();
                // Only names ending in ".datamodel" get a resolver. Without a
                // ResourceLoaderContext in the registry, none is pushed either.
                if (name != null && name.endsWith(DATAMODEL_EXTENSION)) {
                    // we are loading a data model node, so create the translation resolver for this node
                    ResourceLoaderContext resourceLoader = de.dorrevia.mtext.tonic.serialize.context.ContextRegistry.getInstance().get(ResourceLoaderContext.class);
                    if (resourceLoader != null) {
                        LegacyTranslationResolver resolver = new LegacyTranslationResolver(resourceLoader, resourceName);
                        // Removes the extension to get the model node name; for example
                        // "Customer.datamodel" becomes "Customer".
                        String nodeName = name.substring(0, name.length() - DATAMODEL_EXTENSION.length());
                        resolver.pushDataModelNode(nodeName);
                        de.dorrevia.mtext.tonic.serialize.context.ContextRegistry.getInstance().push(LegacyTranslationResolver.class, resolver);
                        translationResolverCreated = true;
                    }
                }
            }
            try {
                return super.createRepresentation(resourceName, resourceRepresentations);
            }
            finally {
                // The pop sits in finally and only runs after a push. The resolver stack therefore
                // stays balanced when deserialization throws, and a pop never takes an entry this
                // call did not push.
                if (translationResolverCreated) {
                    de.dorrevia.mtext.tonic.serialize.context.ContextRegistry.getInstance().pop(LegacyTranslationResolver.class);
                }
            }
        }
    }

    public static class Builder extends AbstractDataNodeDef.Builder<DataNodeDef, DataNodeDef.Builder> {
        private boolean mDefault;
        private boolean mLoopNode;

        private boolean mPublished;

        private List<ResolvedParam> mResolvedParams;

        @Override
        public DataNodeDef build() {
            // Childless definitions share the EMPTY_CHILDREN array instead of each getting a new
            // zero-length array.
            DataNodeDef[] childrenArray = mChildren.isEmpty() ? EMPTY_CHILDREN : mChildren.toArray(new DataNodeDef[mChildren.size()]);
            DataNodeDef result = new DataNodeDef(childrenArray, mName, mMultiple, mSearchable, mDataType, mDescription, mInputFormat, mOutputFormat, mScript, mHidden, mValidation, mRef, mProvisioning,
                mDefault, mLoopNode, mRequiresJVM, mEditFormat, mSubtypeName, mHierarchical, mPublished, mResolvedParams);
            // initialize runs on the finished instance after construction, so any setup it does
            // sees all the fields set.
            initialize(result);
            return result;
        }

        /**
         * The extra flags are copied only from a DataNodeDef; from any other definition they keep
         * their current builder values. The resolved-param list is copied, so adding to this
         * builder leaves the source definition's list alone.
         */
        public DataNodeDef.Builder setDefinition(AbstractDataNodeDef definition) {
            super.setDefinition(definition);
            if (definition instanceof DataNodeDef) {
                mDefault = ((DataNodeDef) definition).isDefault();
                mLoopNode = ((DataNodeDef) definition).isLoopNode();
                mPublished = ((DataNodeDef) definition).isPublished();
                List<ResolvedParam> resolvedParams = ((DataNodeDef) definition).getResolvedParams();
                mResolvedParams = resolvedParams != null ? new ArrayList<>(resolvedParams) : null;
            }
            return getThisBuilder();
        }

        @Override
        protected DataNodeDef.Builder getThisBuilder() {
            return this;
        }

        /**
         * There is no way to clear this flag from the builder. Only setDefinition with a
         * DataNodeDef source can set it back to false.
         */
        public DataNodeDef.Builder setDefault() {
            mDefault = true;
            return getThisBuilder();
        }

        public DataNodeDef.Builder setLoopNode(boolean isLoopNode) {
            mLoopNode = isLoopNode;
            return getThisBuilder();
        }

        public DataNodeDef.Builder setPublished(boolean published) {
            mPublished = published;
            return getThisBuilder();
        }

        /**
         * Stores the caller's list as given: later changes to it, or addResolvedParam calls, show
         * through in the definition that build() creates.
         */
        public DataNodeDef.Builder setResolvedParam(List<ResolvedParam> resolvedParams) {
            mResolvedParams = resolvedParams;
            return getThisBuilder();
        }

        /**
         * Creates the list lazily, so a builder that never gets a parameter builds a definition
         * whose list is null.
         */
        public DataNodeDef.Builder addResolvedParam(ResolvedParam resolvedParam) {
            if (mResolvedParams == null) {
                mResolvedParams = new ArrayList<>();
            }
            mResolvedParams.add(resolvedParam);
            return getThisBuilder();
        }
    }

    public static final Resource.RepresentationKey<DataNodeDef> DATA_NODE_DEF = new Resource.RepresentationKey<>("data_node_def", true);

    /**
     * Marked transient, so serialization that honors the modifier leaves these two flags out,
     * unlike mPublished.
     */
    private final transient boolean mDefault;
    private final transient boolean mLoopNode;
    private final boolean mPublished;

    private final List<ResolvedParam> mResolvedParams;

    static {
        // Runs when the class is initialized, so the factory only exists in the registry after
        // DataNodeDef has been loaded.
        RepresentationFactoryRegistry.getInstance().register(new DataNodeDefRepresentationFactory(DataNodeDef.class, DATA_NODE_DEF));
    }

    protected DataNodeDef(DataNodeDef[] children, String name, boolean multiple, boolean searchable, DataType dataType, String description, AbstractValueFormat inputFormat, AbstractValueFormat outputFormat,
                          Script script, boolean hidden, DataNodeValidation validation, String ref, DataProvisioningDef provisioning, boolean isDefault, boolean isLoopNode, boolean requiresJVM,
                          AbstractValueFormat editFormat, String subtypeName, Hierarchical hierarchical, boolean published, List<ResolvedParam> resolvedParams) {
        super(children, name, multiple, searchable, dataType, description, inputFormat, outputFormat, script, hidden, validation, ref, provisioning, requiresJVM, editFormat, subtypeName, hierarchical);
        mDefault = isDefault;
        mLoopNode = isLoopNode;
        mPublished = published;
        mResolvedParams = resolvedParams;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isDefault() {
        return mDefault;
    }

    public boolean isLoopNode() {
        return mLoopNode;
    }

    public boolean isPublished() {
        return mPublished;
    }

    public List<ResolvedParam> getResolvedParams() {
        return mResolvedParams;
    }

    /**
     * True only for a non-null list with entries, so it is the check to make before using
     * getResolvedParams, which may return null.
     */
    public boolean hasResolvedParams() {
        return Utils.isNotEmpty(mResolvedParams);
    }

    @Override
    public String toString() {
        return "DataNodeDef(" + getName() + ":" + getDataType() + ")";
    }

    /**
     * loadRef runs first so the hash reflects the loaded reference. If the referenced resource is
     * not ready yet, it throws ResourceLoadPendingException instead of returning a hash.
     */
    public Integer resolvedRelativeReferencesHashCode() throws ResourceLoadPendingException {
        loadRef();
        return mResolvedRelativeReferencesHashCode;
    }

    /**
     * Other must be a DataNodeDef, since it is cast without a check. If both hashes are null, the
     * result is true without comparing children. If exactly one is null, Objects.equals fails and
     * the result is false.
     */
    public boolean hasSameReferencesAs(Resource.SupportsRelativeReferences other) {
        if (this == other) {
            return true;
        }
        DataNodeDef otherDef = (DataNodeDef) other;

        if (mResolvedRelativeReferencesHashCode == null && otherDef.mResolvedRelativeReferencesHashCode == null) {
            return true;
        }

        if (!Objects.equals(mResolvedRelativeReferencesHashCode, otherDef.mResolvedRelativeReferencesHashCode)) {
            return false;
        }

        DataNodeDef[] childrenArray = getChildrenArray();
        DataNodeDef[] otherChildrenArray = otherDef.getChildrenArray();

        // Children are compared by position, so the same children in a different order count as
        // different.
        if (childrenArray.length != otherChildrenArray.length) {
            return false;
        }

        for (int i=0; i<childrenArray.length; i++) {
            if (!childrenArray[i].hasSameReferencesAs(otherChildrenArray[i])) {
                return false;
            }
        }
        return true;
    }
}
