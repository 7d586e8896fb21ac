/*
 * Represents the root of the instance tree and holds state that only the root needs: output
 * settings instances, fragment and resource-hash lists, recompute flags, and the values scripts
 * saw when they read the document name, destination, environment properties, regression-test flag
 * or current user. Script reads arrive through the listener callbacks, and each callback
 * overwrites its field with the latest value reported. The nested Builder writes the same fields
 * while an instance is being built. reuse clears only the output settings and fragment lists, so
 * they can be filled again during the next computation. The published-scope scriptable and the
 * data changes record are created on first request and then kept.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScope;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.data.script.RegressionTestScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.dom.PublishedDataScopeElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.RootChild;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance part specifically for presenting the root of the instance tree.
 *
 * Several attributes are needed for computing the instance tree and processing
 * its computed state, but they are only needed on the instance tree root.
 */
@SuppressWarnings("deprecation")
public class RootPartInstance extends AbstractPartInstance<RootPartInstance>
    implements RootChild<AbstractPartInstanceParent,AbstractPartInstance>,
               OutputSettingsInstancesHolder,
               SystemScriptable.SystemPropertiesAccessListener,
               RegressionTestScriptable.RegressionTestAccessListener,
               CurrentUserScriptableDecorator.CurrentUserAccessListener,
               PublishedDataScopeElement {

    /**
     * Stored by systemDocumentNameAccessed when the reported name is null, so a read that found no
     * name differs from no read at all, which leaves the field null.
     */
    public  static final String EMPTY_NAME = ";";

    /**
     * Undo support for a removed root instance; the replacement builder starts from builder(null),
     * and the parent is passed separately through the constructor.
     */
    public static final class UndeleteImpl extends AbstractPartInstanceUndeleteImpl<RootPartInstance, Builder> {
        protected UndeleteImpl(RootPartInstance element, Element parent) {
            super(element, parent);
        }
        @Override protected Builder createBuilder() {
            return builder(null);
        }
    }

    /**
     * Every setter writes straight into the instance under construction through
     * getBuiltInstance(), so values take effect before building ends; some setters return the
     * builder for chaining and the others return void.
     */
    public static class Builder extends AbstractPartInstance.Builder<RootPartInstance,Builder> {
        protected Builder(Root parent) {
            super(parent);
        }

        @Override protected RootPartInstance createInstance() {
            // The inherited builder keeps its parent in mParent, and the constructor needs a Root,
            // so this builder works only if it was created with a Root or with null.
            return new RootPartInstance((Root) mParent);
        }

        public Builder addOutputSettingsInstance(OutputSettingsInstance value) {
            getBuiltInstance().addOutputSettingsInstance(value);
            return this;
        }


        public Builder setResourceHashes(Set<String> value) {
            getBuiltInstance().setResourceHashes(value);
            return this;
        }

        /**
         * Creates a HashSet on the first hash; adding the same hash twice keeps one entry, and a
         * set installed earlier by setResourceHashes receives the hash instead.
         */
        public void addResourceHash(String value) {
            if(getBuiltInstance().mResourceHashes == null) getBuiltInstance().mResourceHashes = new HashSet<String>();
            getBuiltInstance().mResourceHashes.add(value);
        }

        /**
         * A list keeps order and duplicates, so adding "x" twice stores two entries.
         */
        public void addFragment(String value) {
            if(getBuiltInstance().mFragmentsInstance == null) getBuiltInstance().mFragmentsInstance = new ArrayList<String>();
            getBuiltInstance().mFragmentsInstance.add(value);
        }

        public void setSystemDestination(String systemDestination) {
            getBuiltInstance().mSystemDestination = systemDestination;
        }

        public void setDocumentName(String documentName) {
            getBuiltInstance().mDocumentName = documentName;
        }

        /**
         * Null leaves the flag unchanged, which on a new instance is false.
         */
        public void setRegressionTest(Boolean regressionTest) {
            if(regressionTest != null) getBuiltInstance().mRegressionTest = regressionTest;
        }

        public void setCurrentUser(String currentUser) {
            getBuiltInstance().mCurrentUser = currentUser;
        }

        public void setSystemEnvPropertiesHash(String systemEnvPropHash) {
            getBuiltInstance().mSystemEnvPropertiesHash = systemEnvPropHash;
        }

        /**
         * Null means not given and leaves the flag unchanged; passing it on would unbox null and
         * throw NullPointerException.
         */
        public Builder setNeedRecomputeChildren(Boolean value) {
            if(value != null) {
                getBuiltInstance().setNeedRecomputeChildren(value);
            }
            return this;
        }

        /**
         * Same null handling as setNeedRecomputeChildren.
         */
        public Builder setNeedRecomputeOnJvm(Boolean value) {
            if(value != null) {
                getBuiltInstance().setNeedRecomputeOnJvm(value);
            }
            return this;
        }

        public Builder setFrozenCurrentUser(DataWithDefinition value) {
            getBuiltInstance().mFrozenCurrentUser = value;
            return this;
        }
    }

    public static final List<String> FORCE_RELOAD_FRAGMENTS = new ArrayList<String>();

    /**
     * Null until the first addOutputSettingsInstance, and null again after reuse or
     * clearOutputSettingsInstances, so readers must handle null.
     */
    private List<OutputSettingsInstance> mOutputSettingsInstances;
    private List<String> mFragmentsInstance;
    private Set<String> mResourceHashes;
    private String mSystemDestination;
    private String mDocumentName;
    private boolean mRegressionTest;
    private String mCurrentUser;
    private String mSystemEnvPropertiesHash;
    private PublishedDataScopeScriptable mPublishedDataScopeScriptable;
    private boolean mNeedRecomputeChildren;
    private boolean mNeedRecomputeOnJvm;
    private boolean mNeedResetPublished;
    /**
     * Created eagerly and final, so getLanguageDependencies never returns null, unlike the lazily
     * created scriptable and changes record.
     */
    private final LanguageDependencies mLanguageDependencies = new LanguageDependencies();
    private DataChangesRecord mDataChangesRecord;
    /**
     * Set by the builder or freezeCurrentUser; stays null when no user information could be read.
     */
    private DataWithDefinition mFrozenCurrentUser;

    protected RootPartInstance(Root parent) {
        super(parent);
    }

    /**
     * "Metadata" resolves to the metadata definition before the inherited lookup, so it hides any
     * ordinary child of that name; with ignoreCase true "metadata" also matches, with false only
     * the exact spelling does.
     */
    @Override
    public AbstractDataNodeDef getDataNodeChildDef(String name, boolean ignoreCase) {
        // this allows us to reference "/Metadata" on the root
        if((ignoreCase) ? "Metadata".equalsIgnoreCase(name) : "Metadata".equals(name))  {
            return getMetadataNodeDef();
        }
        return super.getDataNodeChildDef(name, ignoreCase);
    }

    @Override
    public void reuse(boolean structureNeedsRecomputation, ItemList<InstanceParam> actualParams,
            boolean isDelta, boolean isResetOfPubData, DataChangesRecord dataChangesRecord) {

        // The base reuse runs first, then the two lists are dropped for rebuilding, while resource
        // hashes, recorded system values and the recompute flags carry over.
        super.reuse(structureNeedsRecomputation, actualParams, isDelta, isResetOfPubData, dataChangesRecord);
        mOutputSettingsInstances = null;
        mFragmentsInstance = null;
    }

    /**
     * Only nodes defined by a ParamDef are removable, and only when actual params were given. In a
     * full update every such node goes; in a delta update only those named among the actual
     * params. Example: actual params {a}, nodes a and b: delta removes a and keeps b, non-delta
     * removes both; with no actual params nothing is removed.
     */
    @Override
    protected boolean isRemovableParam(DataNode dataNode, ItemList<InstanceParam> actualParams, boolean isDelta) {
        if(dataNode.getDefinition() instanceof ParamDef && !actualParams.isEmpty()) {
            if(isDelta && !containsParamName(actualParams, dataNode.getName())) return false;
            return true;
        }
        return false;
    }

    /**
     * Linear scan with a case-sensitive name match.
     */
    private boolean containsParamName(ItemList<InstanceParam> actualParams, String name) {
        for (InstanceParam actualParam : actualParams) {
            if(name.equals(actualParam.getName())) return true;
        }
        return false;
    }

    /**
     * Both null and an empty set count as having no hashes.
     */
    public boolean hasResourceHashes() {
        if(mResourceHashes == null || mResourceHashes.isEmpty()) return false;
        return true;
    }

    @Override
    public Undelete<RootPartInstance> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Double dispatch to the visitor's root-instance start hook; endVisit below calls the matching
     * end hook.
     */
    public @Override DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitRootPartInstanceStart(this, userData);
    }

    public @Override DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult result) throws DOMVisitorException {
        return visitor.visitRootPartInstanceEnd(this, result);
    }

    /**
     * The parent may be null, as in UndeleteImpl.
     */
    public static Builder builder(Root parent) {
        return new Builder(parent);
    }

    @Override
    public void reparent(AbstractPartInstanceParent parent) {
        super.reparent(parent);
    }

    @Override
    public List<OutputSettingsInstance> getOutputSettingsInstances() {
        // Returns the internal list itself, or null when none was added.
        return mOutputSettingsInstances;
    }

    public Set<String> getResourceHashes() {
        return mResourceHashes;
    }

    public void setResourceHashes(Set<String> value) {
        mResourceHashes = value;
    }

    public String getSystemDestination() {
        return mSystemDestination;
    }


    public String getCurrentUser() {
        return mCurrentUser;
    }


    public String getDocumentName() {
        return mDocumentName;
    }

    public boolean getRegressionTest() {
        return mRegressionTest;
    }

    public String getSystemEnvPropertiesHash() {
        return mSystemEnvPropertiesHash;
    }
    public boolean isNeedRecomputeChildren() {
        return mNeedRecomputeChildren;
    }

    public void setNeedRecomputeChildren(boolean needRecomputeChildren) {
        mNeedRecomputeChildren = needRecomputeChildren;
    }

    public boolean isNeedRecomputeOnJvm() {
        return mNeedRecomputeOnJvm;
    }

    public void setNeedRecomputeOnJvm(boolean needRecomputeOnJvm) {
        mNeedRecomputeOnJvm = needRecomputeOnJvm;
    }

    /**
     * Null is recorded as EMPTY_NAME rather than null.
     */
    @Override
    public void systemDocumentNameAccessed(String documentName) {
        mDocumentName = (documentName == null) ? EMPTY_NAME : documentName;
    }

    @Override
    public void systemDestinationAccessed(String destination) {
        mSystemDestination = destination;
    }

    @Override
    public void systemEnvPropertiesAccessed(String propertiesHash) {
        mSystemEnvPropertiesHash = propertiesHash;
    }

    /**
     * Creates the list on first use; duplicates are kept in order of addition.
     */
    @Override
    public void addOutputSettingsInstance(OutputSettingsInstance outputSettingsInstance) {
        if(mOutputSettingsInstances == null) {
            mOutputSettingsInstances = new ArrayList<OutputSettingsInstance>();
        }
        mOutputSettingsInstances.add(outputSettingsInstance);
    }

    @Override
    public void clearOutputSettingsInstances() {
        mOutputSettingsInstances = null;
    }

    public void setFragmentInstance(List<String> fragmentsInstance) {
        mFragmentsInstance = fragmentsInstance;
    }

    public List<String> getFragmentsInstance() {
        return mFragmentsInstance;
    }

    /**
     * Null and an empty list both count as no fragments.
     */
    public boolean hasFragmentsInstance() {
        if(mFragmentsInstance == null || mFragmentsInstance.isEmpty()) return false;
        return true;
    }

    @Override
    public void regressionTestAccessed(boolean regressionTest) {
        mRegressionTest = regressionTest;
    }

    @Override
    public void currentUserAccessed(String canonicalUserName) {
        mCurrentUser = canonicalUserName;
    }

    @Override
    public PublishedDataScope[] getScopes() {
        // The root takes part in both the document and the logical-document scopes; a new array is
        // built on every call.
        return new PublishedDataScope[] {PublishedDataScope.DOCUMENT, PublishedDataScope.LOGICALDOCUMENT};
    }

    @Override
    public PublishedDataScopeScriptable getScriptable() {
        // Created once and then reused, so every caller shares the same scriptable.
        if(mPublishedDataScopeScriptable == null) {
            mPublishedDataScopeScriptable = new PublishedDataScopeScriptable();
        }
        return mPublishedDataScopeScriptable;
    }

    public boolean isNeedResetPublished() {
        return mNeedResetPublished;
    }

    public void setNeedResetPublished(boolean value) {
        mNeedResetPublished = value;
    }


    public LanguageDependencies getLanguageDependencies() {
        return mLanguageDependencies;
    }

    public DataChangesRecord getDataChangesRecord() {
        // Created on first request; reuse does not reset it, so the same record stays in use
        // across computations.
        if(mDataChangesRecord == null) {
            mDataChangesRecord = new DataChangesRecord();
        }
        return mDataChangesRecord;
    }

    /**
     * Takes a snapshot of the current user's data from the UserInformation in the context
     * registry. With no registered UserInformation, or when loading is still pending and the
     * exception goes to the global handler, the previous frozen value stays.
     */
    @Override
    public void freezeCurrentUser() {
        final UserInformation userInformation = ContextRegistry.getInstance().get(UserInformation.class);
        if(userInformation != null) {
            try {
                mFrozenCurrentUser = userInformation.getCurrentUserDataWithDefinition();
            } catch (UserLoadPendingException e) {
                UserLoadPendingException.globalHandler(e);
            }
        }
    }

    public DataWithDefinition getFrozenCurrentUser() {
        return mFrozenCurrentUser;
    }
}
