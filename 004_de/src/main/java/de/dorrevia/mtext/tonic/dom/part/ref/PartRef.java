package de.dorrevia.mtext.tonic.dom.part.ref;

import com.google.gwt.core.shared.GWT;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.dom.ForceLoadReferenceResourcesContext;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.ResolvedUriProviderContext;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.IEditorMetadataModifyingOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.ReplacePartRef;
import de.dorrevia.mtext.tonic.dom.operation.data.TrackedOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.MissingModelParamException;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.resource.UriDecoder;
import de.dorrevia.mtext.tonic.resource.loader.InvalidResourceUriException;
import de.dorrevia.mtext.tonic.resource.loader.PreferredRepresentationResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.DeserializationValidator;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class that defines the common elements for all part references.
 * Part references are sub elements of {@link PartSelector}s, they are used to reference
 * parts.
 */
public abstract class PartRef<P extends Element, T extends Part, E extends PartRef>
        extends PartSelectorChild<P, T, E> implements DataUriAware, AnnotatedElement<P, T> {

    /**
     * setDataUri and setDataContent clear both other targets when given a non-empty value. setUri
     * clears only mDataUri.
     */
    protected String mUri;
    protected DataUri mDataUri;
    /**
     * This is the uri evaluated by the last load of a data uri or data content. It is reset to
     * null at the start of every load and stays null for a static uri.
     */
    private String mResolvedDataUri;
    protected Script mDataContent;
    /**
     * The shared empty list is replaced by a DefaultItemList on the first add. Removing and
     * replacing act only once that has happened.
     */
    protected ItemList<Param> mParams = EmptyItemList.getInstance();
    protected DefaultItemList<Extension> mExtensions;
    private List<Extension.ExtensionException> mExtensionExceptions = new ArrayList<>();
    protected FallbackContent<E, P, T> mFallbackContent;
    protected String mModelEditingTarget;

    protected Annotations mAnnotations;

    /**
     * Indicates if the last data uri load failed. In this case
     * {@link #computeDynamicDataIndex()} returns -1 instead of the last index.
     */
    private boolean mLastDataUriLoadFailed;

    protected PartRef(P parent) {
        super(parent, new DefaultElementList<T>());
    }

    @Override
    public boolean isAllowed(String[] roles, PartOperation op, AbstractPart.Holder partWithInsertionPointRules) {
        if (getPart() != null) {
            return getPart().isAllowed(roles, op, partWithInsertionPointRules);
        } else {
            // no part, we return true if the rights allow everything so that
            // we see that part ref in the editor and we can
            // change the uri
            return ModificationRights.isAllowAll(roles);
        }
    }

    public abstract Resource.RepresentationKey<T> getRepresentationKey();

    public abstract Part.Builder<?, ?, ?> getRepresentationBuilder();

    public T getPart() {
        int childCount = getChildCount();
        // A dynamic reference can hold one part per loaded index. The last child is the one loaded
        // most recently.
        return childCount == 0 ? null : getChildren().get(childCount - 1);
    }

    public T getPart(int partIndex) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return null;
        } else if (childCount == 1) {
            return getChildren().get(0);
        } else {
            // An index out of range, including -1, falls back to the last part. For example, with
            // 3 children, index 5 gives child 2. With a single child, that child is returned for
            // any index.
            int idx = partIndex >= 0 && partIndex < childCount ? partIndex : childCount - 1;
            return getChildren().get(idx);
        }
    }

    public void clearDynamicParts(DataUriContextProvider contextProvider) {
        // Only dynamic references are cleared, so a static uri keeps its loaded part. The current
        // children and their instances are handed to the provider before clearing. This lets
        // getPreviousDynamicPart move them back instead of reloading them. The order matters,
        // because clearChildren would otherwise drop them first.
        if (DataUri.hasUriSet(mDataUri) || mDataContent != null && !mDataContent.isEmpty()) {
            if (contextProvider != null) {
                ElementList<T> children = getChildren();
                contextProvider.setPreviousDynamicParts(children);
                Map<Part, List<PartInstanceIndex.PartInstanceInfo>> previousDynamicPartInstances = contextProvider.getPreviousDynamicPartInstances();
                for (T child : children) {
                    previousDynamicPartInstances.put(child, PartInstanceIndex.keepInstances(child));
                }
            }
            clearChildren();
        }
    }

    @Attribute
    public String getUri() {
        return mUri;
    }

    @Override
    public DataUri getDataUri() {
        return mDataUri;
    }

    public ItemList<Param> getParams() {
        return mParams;
    }

    @Override
    public ElementList<T> getChildren() {
        return super.getChildren();
    }

    public FallbackContent<E, P, T> getFallbackContent() {
        return mFallbackContent;
    }

    protected void addFallbackContent(Part content) {
        if (mFallbackContent == null) {
            mFallbackContent = new FallbackContent<>();
        }
        mFallbackContent.add(content);
    }

    /**
     * Add extension to this part ref.
     *
     * @param extension PE to add.
     */
    public void addExtension(Extension extension) {
        if (mExtensions == null) {
            mExtensions = new DefaultItemList<>();
        }
        mExtensions.add(extension);
    }

    /**
     * Remove extension from content list if set.
     *
     * @param extension PE to remove.
     */
    public void removeExtension(Extension extension) {
        if (mExtensions != null) {
            mExtensions.remove(extension);
        }
    }

    /**
     * Get list of part extensions .
     *
     * @return The extensions.
     */
    public ItemList<Extension> getExtensions() {
        // Without extensions, the shared empty list is returned instead of null.
        return mExtensions == null ? DefaultElementList.NULLABLE_EMPTY_LIST : mExtensions;
    }

    /**
     * Search for extension.
     *
     * @param id Id of the extension to get.
     * @return The extension or null, if no extension with given id exists.
     */
    public Extension getExtension(String id) {
        if (mExtensions == null || id == null) {
            return null;
        }
        for (Extension extension : mExtensions) {
            if (id.equals(extension.getId())) {
                return extension;
            }
        }
        return null;
    }

    public void addParam(Param param) {
        if (mParams instanceof EmptyItemList) {
            mParams = new DefaultItemList<>();
        }
        ((DefaultItemList) mParams).add(param);
    }


    public void addParam(int index, Param param) {
        if (mParams instanceof EmptyItemList) {
            mParams = new DefaultItemList<>();
        }
        ((DefaultItemList) mParams).add(index, param);
    }

    /**
     * Replaces a param with the new Param.
     * @param param the Param to be replaced.
     * @param newParam the new Param.
     */

    public void replaceParams(Param param, Param newParam) {
        // The new param takes the old one's position. An unknown param is ignored.
        if (mParams instanceof DefaultItemList) {
            int index = mParams.indexOf(param);
            if (index != -1) {
                ((DefaultItemList) mParams).remove(index);
                ((DefaultItemList) mParams).add(index, newParam);
            }
        }
    }
    /**
     * Removes the given <code>param</code> if set.
     *
     * @param param The Param to remove
     */
    public void removeParam(Param param) {
        if (mParams instanceof DefaultItemList) {
            ((DefaultItemList) mParams).remove(param);
        }
    }

    public Param getParam(String name) {
        if (mParams == null) {
            return null;
        }
        return mParams.asList().stream().filter(param -> name.equals(param.getName())).findFirst().orElse(null);
    }

    boolean hasParam(String name) {
        if (mParams != null && mParams.asList().stream().anyMatch(param -> name.equals(param.getName()))) {
            return true;
        }
        return false;
    }

    @Attribute
    public String getModelEditingTarget() {
        return mModelEditingTarget;
    }

    @Override
    public Annotations getAnnotations() {
        return mAnnotations;
    }

    @Override
    public Annotations ensureAnnotations() {
        if (mAnnotations == null) {
            mAnnotations = new Annotations.Builder().build();
        }
        return mAnnotations;
    }

    /**
     * Returns the data definition of the last referenced part.
     *
     * @see de.dorrevia.mtext.tonic.dom.part.AbstractPart#getDataDefinition()
     */
    @Override
    public ItemList<AbstractDataNodeDef> getDataDefinition() {
        // always returns defintion of last part
        return getDataDefinition(-1);
    }

    public boolean hasDynamicReference() {
        if (!DataUri.hasUriSet(mDataUri) && (mDataContent == null || mDataContent.isEmpty())) {
            return false;
        }
        return true;
    }

    @Override
    public ItemList<AbstractDataNodeDef> getDataDefinition(int partIndex) {
        // return the definition of the part in index position
        T part = getPart(partIndex);

        // With no part, the result is an empty list. A dynamic reference exposes only the PARAM
        // definitions of the part. A static one exposes the full serialized definition.
        return part != null ? hasDynamicReference() ? part.filterDataDef(Part.DataDefFilterType.PARAM) :
                part.getSerializedDataDefinition() : EmptyItemList.getInstance();
    }

    @Override
    public boolean isShareUserInput() {
        boolean result = false;
        if (!hasDynamicReference()) {
            // uri or data content value are static
            T part = getPart();
            if(part != null) {
                result = part.isShareUserInput();
            }
        }

        if (! result && !super.isShareUserInput()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public AbstractPartInstance getSharedUserInputLastChangedInstance() {
        if (!hasDynamicReference()) {
            // uri or data content value are static
            T part = getPart();
            if (part != null && part.getSharedUserInputLastChangedInstance() != null &&
                    part.getSharedUserInputLastChangedInstance().getParent() instanceof AbstractPartInstance) {
                return (AbstractPartInstance) part.getSharedUserInputLastChangedInstance().getParent();
            }
        }

        return super.getSharedUserInputLastChangedInstance();
    }
    
    /**
     * Resolve the part reference, i.e. replace part reference by referenced part.
     * A part reference without children is deleted.
     *
     * @return Operation to resolve the part reference or null if it cannot be resolved.
     * @throws OperationFailedException Thrown if operation fails.
     */
    public Operation resolve() throws OperationFailedException {
        // A reference without children is deleted at once. The executed delete is returned. With
        // several children there is no single part to resolve, so resolve(int) must be used.
        if (getChildCount() == 0) {
            // when part reference has not children part
            Operation operation = delete();
            operation.execute(getParent());
            return operation;
        } else if (getChildCount() > 1) {
            // in this case we can not resolve this part reference
            return null;
        } else {
            return resolve(0);
        }

    }

    /**
     * Resolve the part reference, i.e. replace part reference by referenced part. Referenced
     * part is defined by index in the childs.
     *
     * @param childIndex Index of the referenced part.
     * @return Operation to resolve the part reference.
     * @throws OperationFailedException Thrown if operation fails.
     */
    public Operation resolve(int childIndex) throws OperationFailedException {

        TreePosition position = new TreePosition(this);

        Root root = getRoot();

        T part = getChildren().get(childIndex);

        Part.Builder builder = (Part.Builder) part.getBuilder(null);


        String uri = getResolvedUri(part);

        builder.setEditorResolvedUri(uri)
                .setVisibleIf(mVisibleIf)
                .setForEach(mForEach)
                .setValidationScript(mValidation)
                .setId(mId);

        // copy the selector default
        builder.setSelectorDefault(mSelectorDefault);

        Part replacementPart = (Part) builder.build();

        // The complex operation is executed on the root before sub-operations are added. Extension
        // definitions are dissolved and parameters mapped while the part is still a child here.
        // Only then is the reference replaced.
        ComplexOperation operation = new ComplexOperation(false, position, position);
        operation.execute(root);

        // first dissolve all extension definitions
        operation.addOperations(dissolveAllExtensionDefinitions(childIndex));

        // map all parameters from this PartRef into the new part
        operation.addOperation(part.resolveParameters(mParams, replacementPart));
        Operation replaceOperation = replace(replacementPart, childIndex);
        // replace part reference with the new part and execute it right away
        operation.addOperationAndExecute(replaceOperation, root);

        return operation;
    }

    private String getResolvedUri(T part) {
        // The order of preference is: the uri stored on the part (data uri only), then the
        // evaluated uri of the last load, then the static uri.
        if (DataUri.hasUriSet(mDataUri)) {
            // when we have a DataUri the resolved uri may be stored in the part
            String uri = part.getResolvedUri();
            if (!Utils.isEmpty(uri)) {
                return uri;
            }
        }

        return mResolvedDataUri == null ? mUri : mResolvedDataUri;

    }

    private Operation replace(Part replacementPart, int childIndex) {
        // -1 marks the single-child case. With several children, the index tells the replace
        // operation which one to use.
        return new ReplacePartRefOperation(new TreePosition(this), replacementPart, getChildCount() > 1 ? childIndex : -1);
    }

    /**
     * Create PartRef->Part resolve operation {@link de.dorrevia.mtext.tonic.dom.part.AbstractPart.ReplacePartOperation}.
     */
    public static class ReplacePartRefOperation extends AbstractPart.ReplacePartOperation implements TrackedOperation, IEditorMetadataModifyingOperation {

        private DataNodeValueChangeOperation mMetadataModifyingOperation;

        /**
         * Create replace operation where we HAVE child index.
         *
         * @param position
         * @param replacementPart
         * @param childIndex index of the replaced child, -1 if the part ref has only one child
         */
        public ReplacePartRefOperation(TreePosition position, Part replacementPart, int childIndex) {
            super(position, replacementPart);
            mChildIndex = childIndex;
            initMetadataValueOperationIfNeeded();
        }

        @Override
        public AbstractOperationData getTrackingData() {
            return new ReplacePartRef(isInverted(), getPosition(), null, getOriginalReplacement(), mChildIndex);
        }

        /**
         * Get the original replacement from this operation.
         * NOTE! returned instance should not modified!
         */
        public Part getOriginalReplacement() {
            // In the INITIAL state, the stored replacement itself is returned. After execution, a
            // new part is built from the one now in the tree. In any other state, a new part is
            // built from the stored replacement. Only the rebuilt copies are independent of the
            // tree.
            if (mState == AbstractOperation.OperationState.INITIAL) {
                return (Part) mReplacement;
            } else if (mState == AbstractOperation.OperationState.EXECUTED) {
                Part part = (Part) getPosition().resolve(getChangedElement());
                Part.Builder builder = (Part.Builder) part.getBuilder(null);
                Part replacementPart = (Part) builder.setEditorResolvedUri(part.getEditorResolvedUri())
                        .setVisibleIf(part.getVisibleIfScript())
                        .setForEach(part.getForEach())
                        .setValidationScript(part.getValidationScript())
                        .setId(part.getId())
                        .build();
                return replacementPart;
            } else {
                Part part = (Part) mReplacement;
                Part.Builder builder = (Part.Builder) part.getBuilder(null);
                Part replacementPart = (Part) builder.setEditorResolvedUri(part.getEditorResolvedUri())
                        .setVisibleIf(part.getVisibleIfScript())
                        .setForEach(part.getForEach())
                        .setValidationScript(part.getValidationScript())
                        .setId(part.getId())
                        .build();
                return replacementPart;
            }
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition result = super.doRedo(dom);

            // only when part has value we do something
            if (mMetadataModifyingOperation != null) {
                // Before the first execution of the metadata operation, it is executed rather than
                // redone.
                if (mMetadataModifyingOperation.isUndone()) {
                    mMetadataModifyingOperation.redo(dom);
                } else {
                    mMetadataModifyingOperation.execute(dom);
                }
            }
            return result;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            TreePosition result = super.doUndo(dom);


            // only when part has value we do something
            if (mMetadataModifyingOperation != null) {
                // If the metadata operation was never executed, undo executes it instead.
                if (mMetadataModifyingOperation.isExecuted()) {
                    mMetadataModifyingOperation.undo(dom);
                } else {
                    mMetadataModifyingOperation.execute(dom);
                }
            }
            return result;
        }

        @Override
        public List<DataNode> getChangedDataNodes(Element dom) {
            DataNode node = null;
            if (mMetadataModifyingOperation != null) {
                node = mMetadataModifyingOperation.getDataNode(dom);
            }
            // This returns null, not an empty list, when no data node is changed.
            return node == null ? null : Collections.singletonList(node);
        }

        @Override
        public void initMetadataValueOperationIfNeeded() {
            mMetadataModifyingOperation = IEditorMetadataModifyingOperation.getMetadataOperation(Metadata.MODELS_RESOLVED);
        }

        @Override
        public boolean isInstantiationRequired() {
            // A pending metadata change always requires instantiation.
            if (mMetadataModifyingOperation != null) {
                return true;
            }
            return super.isInstantiationRequired();
        }
    }

    private List<Operation> dissolveAllExtensionDefinitions(int childIndex) throws OperationFailedException {
        List<Operation> operations = new ArrayList<>();

        // An index past the children yields no operations.
        if (childIndex < getChildCount()) {
            T part = getChildren().get(childIndex);
            List<ExtensionDef> extensionDefinitions = part.getExtensionDefinitions(true);
            // dissolve all extension definitions of the referenced part
            for (ExtensionDef extensionDefinition : extensionDefinitions) {
                operations.addAll(extensionDefinition.dissolve());
            }
            return operations;
        }
        return operations;
    }


    /**
     * Returns the builder for the given representation key.
     *
     * @param key
     * @return Builder or null if the key is unknown.
     */
    public static PartRef.Builder getBuilder(String key) {
        // An unknown or null key yields null. The constant side calls equals, so a null key is
        // accepted.
        if (ContainerPart.CONTAINER_PART.getKey().equals(key)) {
            return ContainerPartRef.builder(null);
        } else if (SectionPart.SECTION_PART.getKey().equals(key)) {
            return SectionPartRef.builder(null);
        } else if (ParPart.PAR_PART.getKey().equals(key)) {
            return ParPartRef.builder(null);
        } else if (TablePart.TABLE_PART.getKey().equals(key)) {
            return TablePartRef.builder(null);
        } else if (RowPart.ROW_PART.getKey().equals(key)) {
            return RowPartRef.builder(null);
        } else if (DocumentPart.DOCUMENT_PART.getKey().equals(key)) {
            return DocumentPartRef.builder(null);
        } else if (RootPart.ROOT_PART.getKey().equals(key)) {
            return RootPartRef.builder(null);
        }
        return null;
    }

    public static Resource.RepresentationKey<?> representationFromKey(String key) {
        if (ContainerPart.CONTAINER_PART.getKey().equals(key)) {
            return ContainerPart.CONTAINER_PART;
        } else if (SectionPart.SECTION_PART.getKey().equals(key)) {
            return SectionPart.SECTION_PART;
        } else if (ParPart.PAR_PART.getKey().equals(key)) {
            return ParPart.PAR_PART;
        } else if (TablePart.TABLE_PART.getKey().equals(key)) {
            return TablePart.TABLE_PART;
        } else if (RowPart.ROW_PART.getKey().equals(key)) {
            return RowPart.ROW_PART;
        } else if (DocumentPart.DOCUMENT_PART.getKey().equals(key)) {
            return DocumentPart.DOCUMENT_PART;
        } else if (RootPart.ROOT_PART.getKey().equals(key)) {
            return RootPart.ROOT_PART;
        }
        return null;
    }

    public static Class<?> getClassFromRepresentation(String key) {
        if (ContainerPart.CONTAINER_PART.getKey().equals(key)) {
            return ContainerPart.class;
        } else if (SectionPart.SECTION_PART.getKey().equals(key)) {
            return SectionPart.class;
        } else if (ParPart.PAR_PART.getKey().equals(key)) {
            return ParPart.class;
        } else if (TablePart.TABLE_PART.getKey().equals(key)) {
            return TablePart.class;
        } else if (RowPart.ROW_PART.getKey().equals(key)) {
            return RowPart.class;
        } else if (DocumentPart.DOCUMENT_PART.getKey().equals(key)) {
            return DocumentPart.class;
        } else if (RootPart.ROOT_PART.getKey().equals(key)) {
            return RootPart.class;
        }
        return null;
    }

    /**
     * Report extension problem through the global {@link HandlerPriorityException} handler.
     *
     * @param error Exception about part reference errors.
     */
    private void reportExtensionProblem(Extension.ExtensionException error) {
        HandlerPriorityException.globalHandler(error);
    }

    private boolean existsRelatedExtensionException(Extension extension){
        if (extension != null){
            for (Extension.ExtensionException extensionExceptions : mExtensionExceptions){
                if (extension.equals(extensionExceptions.getRelatedExtension())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check for each Extension if it is assigned to some ExtensionDef, if it is not assigned someone made a mistake in
     * the content. Add exception to hold to report it later after all part are resolved.
     */
    private void checkUnusedExtensions() {
        for (Object ext : getExtensions()) {
            // only report extensions that are not assigned and not reported yet
            if (ext instanceof Extension && !((Extension) ext).isAssigned()
                    && !existsRelatedExtensionException((Extension) ext)) {
                mExtensionExceptions.add(new Extension.ExtensionException(DOMMessagesService.Instance.get()
                        .extensionAssign_NoSuchExtensionDef(((Extension) ext).getId()), (Extension) ext));
            }
        }
    }

    /**
     * Go through all the ExtensionDefs in the PD to assign them the corresponding Extension, if exists.
     * Add exception to hold to report it later after all part are resolved.
     */
    private void assignExtensions(T part) {
        if (part != null) {
            // The list is replaced on each assignment, so only problems of the current part
            // remain. checkUnusedExtensions adds at most one entry per extension.
            mExtensionExceptions = new ArrayList<>();
            List<ExtensionDef> extensionDefinitions = part.getExtensionDefinitions();
            for (ExtensionDef extensionDefinition : extensionDefinitions) {
                Extension extension = getExtension(extensionDefinition.getId());
                if (extension != null) {
                    try{
                        extensionDefinition.setExtension(extension);
                    } catch (Extension.ExtensionException e){
                        // report just when we have extension to assign
                        mExtensionExceptions.add(e);
                    }
                }
            }
        }
        // Extension assigned ends here, so let's check the unused extensions.
        checkUnusedExtensions();
        // done, reset flags
        if (mExtensions != null) {
            // Clearing the flags makes extensionReassignNeeded return false until an extension is
            // flagged again.
            mExtensions.forEach(e -> e.setReassignNeeded(false));
        }
    }

    /**
     * Report all extension problems collected while loading the referenced parts. See
     * {@link #loadReferencedPart(DataUriContextProvider, boolean, boolean)}.
     */
    private void reportAllExtensionProblems() {
        if (mExtensionExceptions.size() > 0) {
            // This reports whatever the list holds. That may come from an earlier assignment when
            // this load did not reassign extensions.
            mExtensionExceptions.forEach(e -> reportExtensionProblem(e));
        }
    }

    /**
     * Must the extension checking run, the mExtensions must exist and need assign..
     *
     * @return Extension must be assigned.
     */
    private boolean extensionReassignNeeded() {
        if (mExtensions != null) {
            for (Extension extension : mExtensions) {
                if (extension.isReassignNeeded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the referenced part of this part reference. For a data uri or data content the
     * uri is evaluated in the context of the given provider first.
     *
     * @param contextProvider
     * @param fragmentsChanged
     * @param disableForcedReload
     */
    public void loadReferencedPart(DataUriContextProvider contextProvider, boolean fragmentsChanged, boolean disableForcedReload) {
        String uri = mUri;
        boolean partReloadNeeded = fragmentsChanged;
        boolean isDataContent = false;
        mResolvedDataUri = null;
        mLastDataUriLoadFailed = false;
        // A static uri always takes precedence. Data uri or data content is evaluated only when no
        // uri is set. In design mode, dynamic references are left empty and nothing is evaluated.
        if (uri == null && hasDynamicReference()) {
            //
            // We have DataUri or DataContent set, evaluate the uri
            //
            if (Root.getDesignMode()) {
                clearChildren();
                return;
            }
            if (DataUri.hasUriSet(mDataUri)) {
                uri = ExpressionUtil.execute(new Expression<>(mDataUri.getUri(), String.class), contextProvider.getExpressionContext(), null);
                mResolvedDataUri = uri;
            } else {
                uri = ExpressionUtil.executeStringExpresion(mDataContent.getScript(), contextProvider.getExpressionContext());
                // Only a display form of the evaluated content is kept. For example, a
                // 75-character result becomes its first 57 characters plus "...", 60 characters in
                // all. The full value is still used to load the part and is stored on the part
                // itself. getResolvedUri and getLogId fall back to this shortened form.
                mResolvedDataUri = uri == null ? null : uri.length() > 60 ? uri.substring(0, 57) + "..." : uri;
                isDataContent = true;
            }
            // An evaluated target always reloads, because its value can differ on every call.
            partReloadNeeded = true;
        }
        boolean forcedLoad;
        if (!disableForcedReload) {
            ForceLoadReferenceResourcesContext forceLoadReferenceResourcesContext = ContextRegistry.getInstance()
                    .get(ForceLoadReferenceResourcesContext.class);
            forcedLoad = forceLoadReferenceResourcesContext != null && forceLoadReferenceResourcesContext.shouldForceLoad(this);
        } else {
            forcedLoad = false;
        }

        boolean extensionReassignNeeded = extensionReassignNeeded();

        if (uri != null) {
            if (getChildCount() == 0 || partReloadNeeded || forcedLoad) {
                // A static uri keeps only one part, so its old children are dropped first. For a
                // data uri or data content, the children are not cleared here. Each load adds one
                // more part, and getChildCount() serves as the index of the part being loaded.
                // clearDynamicParts empties them before a full reload.
                if (DataUri.hasUriNotSet(mDataUri) && !isDataContent) {
                    clearChildren();
                }

                // This is popped in the finally block below on every exit path, including the
                // early return for IfNotExist.OMIT and any rethrown exception.
                ContextRegistry.getInstance().push(ReferencedResourceContext.class, new ReferencedResourceContext(uri));

                try {
                    T part = null;
                    // see if a part with the uri was already loaded before and reuse it;
                    // in this case the previous part is moved into this part reference
                    if (!forcedLoad && !fragmentsChanged) {
                        // A previous part is reused only when the load is neither forced nor
                        // caused by changed fragments. Otherwise the resource is loaded again.
                        part = getPreviousDynamicPart(uri, contextProvider);
                    }
                    if (part == null) {

                        Resource resource = null;
                        if (isDataContent) {
                            resource = new Resource(new DocumentName(mDataContent.getScript()), uri);
                        } else {
                            ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(
                                    ResourceLoaderContext.class);
                            if (resourceLoader != null) {
                                DocumentName docName = getResourceName(uri);
                                try {
                                    resource = loadResource(resourceLoader, docName);
                                } catch (ResourceNotFoundException e) {

                                    if (DataUri.hasUriSet(mDataUri)) {
                                        boolean fallbackContentApplied = false;
                                        if (isFallbackContentSet()) {
                                            DefaultItemList<Part<E, P, T>> content = mFallbackContent.getContent();
                                            if (content.size() > getChildCount()) {
                                                part = (T) content.get(getChildCount());
                                                extensionReassignNeeded = applyFallbackContent(part);
                                                fallbackContentApplied = true;
                                            }
                                        }

                                        if (!fallbackContentApplied) {

                                            // This point is reached when there is no usable
                                            // fallback entry. ERROR rethrows the not-found
                                            // exception. OMIT records the failure and returns
                                            // without adding a part, so extension assignment and
                                            // reporting are skipped for this call. USE_ALTERNATIVE
                                            // loads the alternative uri instead. With any other
                                            // setting, the resource stays null and nothing is
                                            // added.
                                            if (IfNotExist.ERROR.equals(mDataUri.getIfNotExist())) {
                                                throw e;
                                            } else if (IfNotExist.OMIT.equals(mDataUri.getIfNotExist())) {
                                                // indicates that the part index does not exist
                                                mLastDataUriLoadFailed = true;
                                                return;
                                            } else if (IfNotExist.USE_ALTERNATIVE.equals(mDataUri.getIfNotExist())) {
                                                uri = mDataUri.getAlternativeUri();
                                                docName = getResourceName(uri);

                                                resource = loadResource(resourceLoader, docName);
                                            }
                                        }
                                    } else {
                                        // For a static uri with fallback content, the exception is
                                        // swallowed. The resource stays null, and the fallback
                                        // branch further down applies the first fallback entry.
                                        if (!isFallbackContentSet()) {
                                            throw e;
                                        }
                                    }

                                } catch (ResourceLoadPendingException e) {
                                    // indicates that the last part index failed
                                    mLastDataUriLoadFailed = true;
                                    throw e;
                                }

                                // add value to part ref register context
                                ResolvedUriProviderContext uriContext = ContextRegistry.getInstance().get(ResolvedUriProviderContext.class);
                                if (uriContext != null && resource != null) {
                                    uriContext.addResolvedName(resource.getName().getFullName(), (PartRef) this);
                                }
                            }
                        }

                        if (resource != null) {
                            if (isDataContent) {
                                // The validator is pushed only for data content. It is popped in
                                // the finally block even when deserialization fails.
                                ContextRegistry.getInstance().push(DeserializationValidator.class, new DataContentValidator());
                            }
                            try {
                                part = resource.getRepresentation(getRepresentationKey());
                                part.loadDataDefinitionRefs();
                                part.hideDataDefinition();
                                // the part is new, so the extensions must be assigned again
                                extensionReassignNeeded = true;
                                // The stored value is what getPreviousDynamicPart compares on the
                                // next reload.
                                if (mDataUri != null) {
                                    part.setResolvedUri(uri);
                                } else if (isDataContent) {
                                    part.setResolvedDataContent(uri);
                                }
                            } finally {
                                if (isDataContent) {
                                    ContextRegistry.getInstance().pop(DeserializationValidator.class);
                                }
                            }
                        } else if (part == null) {
                            // set default fall back content, unless the data uri fallback above
                            // has already been applied
                            if (isFallbackContentSet()) {
                                DefaultItemList<Part<E, P, T>> content = mFallbackContent.getContent();
                                if ( mDataContent != null && !mDataContent.isEmpty()){
                                    if (content.size() > getChildCount()) {
                                        part = (T) content.get(getChildCount());
                                        extensionReassignNeeded = applyFallbackContent(part);
                                    }
                                } else {
                                    part = (T) content.get(0);
                                    extensionReassignNeeded = applyFallbackContent(part);
                                }
                            }
                        }
                    }

                } catch (ResourceLoaderException e) {
                    ResourceLoaderException reported = e;
                    Throwable cause = reported.getCause();
                    // For data content, a parse error is rewrapped with the first 17 characters of
                    // the script plus "...".
                    if (isDataContent && cause instanceof SerializationException) {
                        reported = new ResourceLoaderException(DOMMessagesService.Instance.get().errorParsingDataContent(trunc(mDataContent.getScript(), 20), cause.getMessage()), cause
                                .getCause());
                    }
                    ResourceLoaderException.globalHandler(reported, false);
                    if (isDataContent) {
                        Part.Builder b = getRepresentationBuilder();
                        b.build(); // add empty part
                    }
                } catch (InvalidResourceUriException e) {
                    HandlerPriorityException.globalHandler(e);
                } finally {
                    ContextRegistry.getInstance().pop(ReferencedResourceContext.class);
                }
            }
        }

        // extensions must be assigned after the extension definitions of the new part are available
        if (extensionReassignNeeded) {
            // assign extensions to its extensionDefs
            assignExtensions(getPart());
        }
        reportAllExtensionProblems();
    }

    private String trunc(String script, int maxLength) {
        if (script.length() > maxLength) {
            // A maxLength of 20 keeps 17 characters and appends "...", 20 in total. The script
            // must not be null.
            return script.substring(0, maxLength - 3) + "...";
        } else {
            return script;
        }

    }

    public static DocumentName getResourceName(String uri) throws InvalidResourceUriException {
        // A uri containing a colon must start with "mtx:", or the exception is thrown. After
        // decoding, the first four characters (the prefix length) are dropped. A uri without a
        // colon is used as a plain resource name.
        if (uri.contains(":")) {
            if (!uri.startsWith("mtx:")) {
                throw new InvalidResourceUriException(uri);
            } else {
                UriDecoder uriDecoder = ServiceRegistry.getInstance().getService(UriDecoder.class);
                uri = uriDecoder.decode(uri).substring(4);
            }
        }
        return DocumentName.fromResourceName(uri);
    }


    private boolean applyFallbackContent(Part<E, P, T> content) {
        ParentContext parentContext = ContextRegistry.getInstance().get(ParentContext.class);
        // A clone, not the stored fallback entry, is placed under the parent from ParentContext.
        // The fallback content therefore stays reusable. This always returns true, so callers
        // always reassign extensions.
        Part<E, P, T> part = (Part) content.clone((E) parentContext.getParentObject());
        part.loadDataDefinitionRefs();
        part.hideDataDefinition();
        return true;
    }

    private Resource loadResource(ResourceLoaderContext resourceLoader, DocumentName docName) throws ResourceLoaderException, ResourceLoadPendingException {
        ResourceLoader loader = resourceLoader.getResourceLoader();
        // A loader that can load a preferred representation is asked directly for this reference's
        // representation key.
        if (loader instanceof PreferredRepresentationResourceLoader) {
            return ((PreferredRepresentationResourceLoader) loader).loadResource(null, docName, null, getRepresentationKey());
        } else {
            return resourceLoader.loadResource(null, docName);
        }

    }

    /**
     * Reuses a previously loaded dynamic part if it was loaded from the same uri or data content.
     * @param uri
     * @param contextProvider
     * @return T
     */
    private T getPreviousDynamicPart(String uri, DataUriContextProvider contextProvider) {
        // The child count is used as the position in the previous list. For example, with two
        // parts already loaded, previous part 2 is checked. It is reused only if it was resolved
        // from the same uri, or the same data content, at the same position.
        if (mDataUri != null && !Utils.isEmpty(mDataUri.getUri())) {
            ElementList<T> previousDynamicParts = contextProvider.getPreviousDynamicParts();
            if (previousDynamicParts != null && previousDynamicParts.size() > getChildCount()) {
                // simulate an array index
                T previousDynamicPart = previousDynamicParts.get(getChildCount());
                if (uri.equals(previousDynamicPart.getResolvedUri())) {
                    // "move" it to this part ref
                    addChild(previousDynamicPart);
                    List<PartInstanceIndex.PartInstanceInfo> list = contextProvider.getPreviousDynamicPartInstances().get(previousDynamicPart);
                    PartInstanceIndex.addInstances(previousDynamicPart, list);
                    return previousDynamicPart;

                }

            }
        } else if (mDataContent != null && !mDataContent.isEmpty()) {
            ElementList<T> previousDataContentParts = contextProvider.getPreviousDynamicParts();
            if (previousDataContentParts != null && previousDataContentParts.size() > getChildCount()) {
                // simulate an array index
                T previousDataContentPart = previousDataContentParts.get(getChildCount());
                if (uri.equals(previousDataContentPart.getResolvedDataContent())) {
                    // "move" it to this part ref
                    addChild(previousDataContentPart);
                    List<PartInstanceIndex.PartInstanceInfo> list = contextProvider.getPreviousDynamicPartInstances().get(previousDataContentPart);
                    PartInstanceIndex.addInstances(previousDataContentPart, list);
                    return previousDataContentPart;

                }

            }
        }
        return null;
    }


    /**
     * Support used by DOM visitors to visit dynamic parts, see {@link PartRef#visitChildren} for more details.
     */
    public static class VisitorSupport {

        /**
         * When true all dynamic parts are visited, otherwise only the part of the current instance.
         */
        private boolean mVisitAllDynamicParts;

        public VisitorSupport() {
            this(false);
        }

        public VisitorSupport(boolean visitAllDynamicParts) {
            mVisitAllDynamicParts = visitAllDynamicParts;
        }

        /**
         * Gets the dynamic data index from the current instance of the {@link PartInstancePath} context.
         *
         * @param partRef
         * @return the index, 0 if there is no current instance
         */
        private static int getIndexFromCurrentInstance(PartRef partRef) {
            PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
            if (partInstancePath == null) {
                return 0;
            }
            AbstractPartInstance current = partInstancePath.getCurrent();
            // This is 0 when there is no instance path or no current instance, which selects the
            // first part.
            return current == null ? 0 : current.getDynamicDataIndex();
        }

        /**
         * Method for use by visitors.
         * Get the index of the dynamic {@link AbstractPart} that must be used to visit.
         *
         * @param partRef The {@link PartRef} instance (that is the mediator to referenced {@link AbstractPart}s).
         * @return The index of the dynamic part to visit.
         */
        public int getNextDynamicPartIndex(PartRef partRef) {
            return getIndexFromCurrentInstance(partRef);
        }

        public boolean isVisitAllDynamicParts() {
            return mVisitAllDynamicParts;
        }

        /**
         * Only the visit-all flag is saved and restored.
         */
        public VisitorSupport backup() {
            return new VisitorSupport(mVisitAllDynamicParts);
        }

        public void restore(VisitorSupport backup) {
            mVisitAllDynamicParts = backup.mVisitAllDynamicParts;
        }
    }

    /**
     * For a dynamic reference only the child of the current dynamic scope is visited, unless the
     * visitor support of the {@link DOMVisitor} requests all dynamic parts.
     *
     * @param visitor The DOMVisitor instance.
     */

    @Override
    public DOMVisitorResult visitChildren(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // Static references, or visitors asking for all dynamic parts, visit every child through
        // the default logic.
        if (this.getChildCount() > 0 && this.hasDynamicReference()) {
            VisitorSupport visitorSupport = visitor.getPartRefVisitorSupport();
            if (!visitorSupport.isVisitAllDynamicParts()) {
                int index = visitorSupport.getNextDynamicPartIndex(this);
                // When an index is -1 (last load failed) or past the loaded parts of a data uri
                // reference, there is nothing to visit for the current instance.
                if ((index == -1 || index >= getChildCount()) && mDataUri != null && !Utils.isEmpty(mDataUri.getUri())) {
                    // no loaded part for this index
                    return DOMVisitorResult.CONTINUE;
                }
                // visit only the part of the current dynamic scope
                T dynamicPart = getChildren().get(index);
                return dynamicPart.accept(visitor, userData);
            }
        }
        return super.visitChildren(visitor, userData);
    }

    /**
     * Advances the visitor support for dynamic references when the children are skipped.
     *
     * @param visitor for which this request is performed.
     */
    @Override
    public void skipDynamicPartRefChildren(DOMVisitor visitor) {
        if (this.getChildCount() > 0 && this.hasDynamicReference()) {
            VisitorSupport visitorSupport = visitor.getPartRefVisitorSupport();
            if (!visitorSupport.isVisitAllDynamicParts()) {
                // getNextDynamicPartIndex is called exactly where visitChildren would call it. A
                // visitor support whose index depends on these calls then sees the same sequence
                // whether children are visited or skipped.
                visitorSupport.getNextDynamicPartIndex(this);
            }
        }
        super.skipDynamicPartRefChildren(visitor);
    }

    @Override
    public void getParts(List<AbstractPart> childrenList) {
        // get the last part from this partRef if any..
        if (getChildCount() > 0) {
            // Only the last part is reported, in line with getPart().
            childrenList.add((AbstractPart) getChildren().get(getChildCount() - 1));
        }
    }

    @Override
    public boolean isFreetextInsertionEnabled() {

        T part = getPart();

        // With no part loaded, freetext insertion is allowed.
        return part == null ? true : part.isFreetextInsertionEnabled();
    }

    @Override
    public Boolean getFreetextInsertionBooleanValue() {

        T part = getPart();

        return part == null ? null : part.getFreetextInsertionBooleanValue();
    }

    public boolean isTopLevel() {
        // Only PartRef ancestors count. Other nesting still leaves the reference top-level.
        for (Element parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof PartRef) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getLogId() {
        // For example, a data uri "$doc" resolved to "a" with id "p1" gives "$doc = a (p1)".
        String result = mUri;
        if (result == null) {
            if (mDataUri != null) {
                result = mDataUri.getUri();
            } else if (mDataContent != null) {
                result = mDataContent.getScript();
            }
            if (mResolvedDataUri != null) {
                result = result + " = " + mResolvedDataUri;
            }
        }
        if (result == null) {
            result = "*unknown part reference*";
        }
        if (mId == null) {
            return result;
        } else {
            return result + " (" + mId + ")";
        }
    }

    /**
     * Returns the part in this part-reference at the tree path.
     * We ensure that the part really is one of the children of the
     * part ref.
     * NOTE: one part-reference can have multiple parts dynamically
     * so we return the correct part first level from this part-reference.
     *
     * @param position tree path
     * @return part on the <code>relativePath</code> if it is a child of this part-ref
     * otherwise <code>null</code>.
     */
    public T getPartAt(TreePosition position) {
        if (getChildCount() == 0) {
            return null;
        }
        // This walks up from the resolved element until it finds a direct child of this reference.
        // The child is matched by identity.
        Element element = position.resolve(this);
        while (element != null) {
            Element parent = element.getParent();
            if (parent == this) {
                for (T dynamicPart : getChildren()) {
                    if (dynamicPart == element) {
                        return dynamicPart;
                    }
                }
            }
            element = parent;
        }
        return null;
    }

    /**
     * Creates the operation that sets the uri and clears data uri and data content.
     *
     * @param uri The uri
     * @return The operation.
     */

    public Operation changeUri(String uri) {
        TreePosition position = new TreePosition(this);

        // The operation sets the uri and keeps the current data uri and data content, so undo can
        // restore them.
        return new SetPartRefTargetPropertyOperation<>(position, getUri(), uri, URI_SETTER, mDataUri, DATA_URI_SETTER,
                getCurrentDataContentString(), createDataContentSetter());

    }

    protected void setUri(String uri) {
        this.mUri = uri;
        // A blank uri does not clear the data uri. Clearing the data content is left to the
        // operation created in changeUri.
        if (mUri != null && !Utils.isEmpty(mUri.trim())) {
            mDataUri = null;
        }
    }

    public Operation changeDataUri(DataUri dataUri) {
        TreePosition position = new TreePosition(this);
        return new SetPartRefTargetPropertyOperation<>(position, mDataUri, dataUri, DATA_URI_SETTER, getUri(), URI_SETTER, getCurrentDataContentString(),
                createDataContentSetter());
    }

    protected Operation changeDataContent(String dataContent) {
        TreePosition position = new TreePosition(this);
        // calling the URI & DataUri setters to clear them (if they exist)
        return new SetPartRefTargetPropertyOperation<>(position, getCurrentDataContentString(), dataContent, createDataContentSetter(), getUri(), URI_SETTER, mDataUri,
                DATA_URI_SETTER
        );
    }


    protected void setDataUri(DataUri dataUri) {
        this.mDataUri = dataUri;
        // A DataUri without a uri set leaves the static uri and data content in place.
        if (DataUri.hasUriSet(mDataUri)) {
            mUri = null;
            // clear previous DataContent in order to avoid ambiguously source
            mDataContent = null;
        }
    }

    protected void setDataContent(Script dataContent) {
        this.mDataContent = (dataContent == null) ? null : dataContent;
        // Empty content keeps the other two targets.
        if (mDataContent != null && !mDataContent.isEmpty()) {
            mUri = null;
            mDataUri = null;
        }
    }

    public Operation changeModelEditingTarget(String modelEditingTarget) {
        return setProperty(mModelEditingTarget, modelEditingTarget, MODEL_EDITING_TARGET_SETTER);
    }

    private static final PropertySetter<PartRef, String> URI_SETTER = new PropertySetter<PartRef, String>() {

        @Override
        public void setProperty(PartRef element, String value) {
            element.setUri(value);
        }

        @Override
        public String getPropertyName() {
            return URI_PROPERTY;
        }
    };
    public final static String URI_PROPERTY = "PartRef.Uri";

    public final static String DATA_URI_PROPERTY = "PartRef.Uri";
    public static final PropertySetter<PartRef, DataUri> DATA_URI_SETTER = new PropertySetter<PartRef, DataUri>() {

        @Override
        public void setProperty(PartRef element, DataUri value) {
            // The field is assigned directly, not through setDataUri, so setting it does not clear
            // the uri or the data content. That lets undo restore all three targets exactly.
            element.mDataUri = value;
        }

        @Override
        public String getPropertyName() {
            return URI_PROPERTY;
        }
    };

    private static PropertySetter createDataContentSetter() {
        return new PropertySetter<PartRef, String>() {
            @Override
            public void setProperty(PartRef element, String value) {
                // The content is trimmed, and blank content is passed on as null. setDataContent
                // then leaves the uri and data uri untouched.
                value = (value == null) ? value : value.trim();
                String newValue = Utils.isEmpty(value) ? null : value;
                element.setDataContent(Script.fromString(newValue));
            }

            @Override
            public String getPropertyName() {
                return "PartRef.DataContent";
            }
        };
    }


    public final static String MODEL_EDITING_TARGET_PROPERTY = "PartRef.ModelEditingTarget";
    public static final PropertySetter MODEL_EDITING_TARGET_SETTER = new PropertySetter<PartRef, String>() {

        @Override
        public void setProperty(PartRef element, String value) {
            element.mModelEditingTarget = value;
        }

        @Override
        public String getPropertyName() {
            return MODEL_EDITING_TARGET_PROPERTY;
        }
    };

    /**
     * Extensions get child indices that count downwards from -2, so they never clash with -1 (not
     * found) or with the indices 0 and up used for parts. The extension at list position 0 gets
     * -2, position 3 gets -5.
     */
    private static final int EXTENSION_INDEX = -2;

    /**
     * @return the DataCotnet as String
     */
    private String getCurrentDataContentString() {
        return (mDataContent == null) ? null : mDataContent.toString();
    }

    @Override
    public boolean canAcceptChild(Element child) {
        P parent = getParent();
        if (parent instanceof Part) {
            return ((Part) parent).canAcceptChild(child);
        }
        return false;
    }


    @Override
    protected boolean isDataDefinitionLoaded() {
        if (getChildCount() > 0) {
            return true;
        }
        return false;
    }

    public boolean isDataContentPartRef() {
        if (mDataContent != null && !mDataContent.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * For all parts inside a PartRef, look whether any contains the given
     * Data Node Definition in its Part Definition.
     *
     * @param def
     * @return the part which contains the given Data Node Definition. If
     * not such part exists, return null.
     */
    public Part findPartContainsDataNodeDef(AbstractDataNodeDef def) {

        ElementList<Part> children = (ElementList<Part>) (ElementList) getChildren();

        for (Part part : children) {
            ItemList<AbstractDataNodeDef> dataDefinitions = part.getSerializedDataDefinition();
            for (AbstractDataNodeDef dataNodeDef : dataDefinitions) {
                // A part matches when it declares the definition itself, by identity, or contains
                // it.
                if (dataNodeDef == def || dataNodeDef.containsChild(def)) {
                    return part;
                }
            }
        }

        return null;
    }

    @Override
    public int getChildElementIndex(Element child) {
        if (child == null) {
            return -1;
        }
        if (child instanceof Extension){
            // This encodes the list position as EXTENSION_INDEX minus the position. For example,
            // position 2 becomes -2 - 2 = -4. resolveChildElement reverses this.
            return EXTENSION_INDEX - mExtensions.indexOf((Extension) child);
        }
        return super.getChildElementIndex(child);
    }

    @Override
    public int getSiblingElementIndex(Element child, boolean up) {
        int index = getChildElementIndex(child);
        // Any value of -1 or above is a part or "not found" and is handled by the normal sibling
        // logic. Only values of -2 and below are extensions.
        if (index >= -1){
            // using normal index function for part instances or part
            return super.getSiblingElementIndex(child,up);
        } else {
            // extensions are indexed downwards starting at EXTENSION_INDEX
            index = up ? EXTENSION_INDEX - index - 1 : EXTENSION_INDEX - index + 1;
            // For example, an extension at position 2 has index -4. Going up gives -2 + 4 - 1 = 1,
            // so the result is -3. Going down gives 3, so the result is -5. A position outside the
            // extension list yields -1.
            return index >= 0 && index < mExtensions.size() ? EXTENSION_INDEX - index : -1;
        }
    }

    @Override
    public Element resolveChildElement(int index) {
        if (index <= EXTENSION_INDEX){
            // This turns the encoded index back into a list position. For example, -5 gives 5 +
            // (-2) = 3, and -2 gives position 0.
            index = Math.abs(index) + EXTENSION_INDEX;
            return mExtensions.get(index);
        }
        return super.resolveChildElement(index);
    }


    /**
     * See {@link AbstractPart#createDataUriAlternativeResourceKey(AbstractPartInstance, Language)}
     *
     * @return The resource key.
     */
    @Override
    public ResourceKey createDataUriAlternativeResourceKey(AbstractPartInstance instance, Language language) {
        // nop
        return null;
    }

    @Override
    public PartSelectorChild<P, T, E>.PartSelectorChildTitle getTitleForPartSelector(Language language) {
        // check instance context to know, for which instance we want the selector title
        int index = VisitorSupport.getIndexFromCurrentInstance(this);
        T part = getPart(index);
        if (part != null) {
            Localizable title = part.getTitle();
            return title == null ? null : new PartSelectorChildTitle(title.getValue(language), part);
        } else {
            return null;
        }
    }

    /**
     * This method checks if the fall back content is available for this PartRef.
     *
     * @return A boolean. true if the fall back content is available, false otherwise.
     */
    private boolean isFallbackContentSet() {
        if (mFallbackContent != null && !mFallbackContent.isNull()) {
            return true;
        }
        return false;
    }

    /**
     * Creates the operation that stores copies of the current children as fall back content.
     *
     * @return The operation.
     */
    public Operation setFallBackContent() {
        return new SetFallbackContentOperation(new TreePosition(this));
    }

    private class SetFallbackContentOperation extends AbstractOperation {

        protected SetFallbackContentOperation(TreePosition position) {
            super(false, position);
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // Undo drops all fallback content, not just the entries added by redo.
            mFallbackContent = null;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {

            ElementList<Part> children = (ElementList<Part>) (ElementList) getChildren();

            // Each redo appends parentless clones of the current children. With no children, the
            // fallback content is removed.
            if (Utils.isNotEmpty(children)) {
                for (Part part : children) {
                    Part clone = (Part) part.clone(null);
                    addFallbackContent(clone);
                }
            } else {
                mFallbackContent = null;
            }

            return getPosition();
        }
    }

    /**
     * Computes and returns the index of the last added part if any.
     *
     * @return The computed index.
     */
    public int computeDynamicDataIndex() {
        // no dynamic data index if the last data uri load failed
        return mLastDataUriLoadFailed ? -1 : getChildCount() - 1;
    }

    /**
     * Interface for computing the current production context for evaluation of data uris.
     */
    public interface DataUriContextProvider {

        ExpressionContext getExpressionContext();

        <T extends Part> ElementList<T> getPreviousDynamicParts();

        <T extends Part> void setPreviousDynamicParts(ElementList<T> previousDynamicParts);

        <T extends Part> Map<T, List<PartInstanceIndex.PartInstanceInfo>> getPreviousDynamicPartInstances();

    }

    /**
     * Operation that sets one target of the part reference (uri, data uri or data content)
     * and clears the third one; on undo the third one is restored.
     */
    private static class SetPartRefTargetPropertyOperation<V, V2, V3>
            extends AbstractElement.SetUriOrDataUriPropertyOperation<PartRef, V, V2> {

        /**
         * This is the third target, which is restored on undo and cleared by a non-empty new
         * value.
         */
        private final V3 mAnotherValue2;
        private final AbstractElement.PropertySetter<PartRef, V3> mAnotherPropertySetter2;

        public SetPartRefTargetPropertyOperation(TreePosition position, V originalValue, V value,
                AbstractElement.PropertySetter<PartRef, V> propertySetter, V2 anotherValue,
                AbstractElement.PropertySetter<PartRef, V2> anotherPropertySetter, V3 anotherValue2,
                AbstractElement.PropertySetter<PartRef, V3> anotherPropertySetter2) {
            super(position, originalValue, value, propertySetter, anotherValue, anotherPropertySetter);
            mAnotherValue2 = anotherValue2;
            mAnotherPropertySetter2 = anotherPropertySetter2;
        }

        @Override
        protected void doModify(PartRef element, V value) throws OperationFailedException {
            super.doModify(element, value);
            // A null undo state changes only the primary and second target. On undo, the third
            // target gets its original value back. On redo, a non-null value that is not an empty
            // string clears the third target. An empty string leaves it as it was.
            Boolean undoProcess = isUndoProcess();
            if (undoProcess != null) {
                if (undoProcess) {
                    mAnotherPropertySetter2.setProperty(element, mAnotherValue2);
                } else if (value != null && (!(value instanceof String) || !Utils.isEmpty((String) value))) {
                    // a non-empty value clears the other target
                    mAnotherPropertySetter2.setProperty(element, null);
                }
            }
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            // Children are removed before the target changes in both directions. The next load
            // then fetches parts for the target now in effect, instead of keeping parts of the old
            // one.
            removeAllChildren(dom);
            return super.doRedo(dom);
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            removeAllChildren(dom);
            return super.doUndo(dom);
        }

        private void removeAllChildren(Element dom) {
            TreePosition position = getPosition();
            PartRef partRef = resolveObject(dom, position);
            partRef.clearChildren();
        }

        @Override
        protected AbstractOperation.ElementChangedManagementType getElementChangedManagementType() {
            return AbstractOperation.ElementChangedManagementType.PARENT;
        }

        @Override
        public String name() {
            return "Element.Replace";
        }

        @Override
        public boolean isInstantiationRequired() {
            return true;
        }
    }

    /**
     * Undelete support that restores uri, data uri, params, extensions and annotations of a part reference.
     */
    protected abstract static class PartRefUndeleteImpl<T extends PartRef, B extends PartRef.Builder>
            extends PartSelectorChild.PartSelectorChildUndeleteImpl<T, B> {

        protected PartRefUndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        @Override
        protected void initializeBuilder(T element, B builder) {
            super.initializeBuilder(element, builder);
            builder.setUri(element.getUri());
            builder.setDataUri(element.getDataUri());
            for (Object param : element.mParams) {
                builder.addParam((Param) param);
            }
            if (element.mExtensions != null) {
                for (Object extension : element.mExtensions) {
                    Extension ext = (Extension) extension;
                    // The same extension objects are moved to the rebuilt instance, not cloned.
                    ext.reparent((PartRef) builder.getBuiltInstance());
                    builder.addExtension(ext);
                }
            }
            if (element.mAnnotations != null) {
                builder.setAnnotations(element.mAnnotations.cloneAnnotations());
            }
        }

        @Override
        protected void reinitializeBuilder(T element, B builder) {
            T partRef = (T) builder.getBuiltInstance();
            // start with fresh lists before the builder is initialized again
            if (partRef.mParams != null) {
                partRef.mParams = new DefaultElementList<>();
            }
            if (partRef.mExtensions != null) {
                partRef.mExtensions = new DefaultElementList<>();
            }
            super.reinitializeBuilder(element, builder);
        }

        @Override
        public T create(Element dom) {
            T result = super.create(dom);
            Part part = result.getPart();
            if (part != null) {
                // The restored part is parented to the restored reference.
                setPartParent(part, result);
            }
            return result;
        }
    }

    /**
     * Abstract Builder base for building/modifying {@link PartRef}s.
     */

    public abstract static class Builder<T extends PartRef, B extends Builder, P extends Element> extends PartSelectorChild.Builder<T, B, P> {

        private P mTarget;
        private boolean mInCopyFrom;

        protected Builder(P parent) {
            super(parent);
        }

        @Override
        public B setElement(T element) {
            B result = (B) this;

            // When called from copyFrom, the extensions were already cloned there. Copying them
            // again would duplicate them.
            if (!mInCopyFrom) {
                copyExtensionsFrom(element, false);
            }
            super.setElement(element)
                    .setUri(element.mUri)
                    .setDataUri(element.getDataUri())
                    .setFallbackContent(element.mFallbackContent)
                    .setModelEditingTarget(element.mModelEditingTarget);

            // This clones the params into a fresh list, so earlier params of the built instance
            // are dropped.
            copyParamsFrom(element);

            return result;
        }

        public B setUri(String uri) {
            T builtInstance = getBuiltInstance();
            builtInstance.setUri(uri);
            return (B) this;
        }

        /**
         * Sets the data uri of the built part reference.
         *
         * @param dataUri
         * @return
         */
        public B setDataUri(DataUri dataUri) {
            T builtInstance = getBuiltInstance();
            builtInstance.setDataUri(dataUri);
            return (B) this;
        }


        /**
         * Replaces the children of the built part reference by the given part.
         *
         * @param part
         * @return
         */
        public B setReferencedPart(Part part) {
            // A null part is ignored. Otherwise it replaces all children.
            if (part != null) {
                T builtInstance = getBuiltInstance();
                builtInstance.clearChildren();
                builtInstance.addChild(part);
                part.hideDataDefinition();
            }
            return (B) this;
        }


        public B addParam(Param param) {
            ((PartRef) getBuiltInstance()).addParam(param);
            return (B) this;
        }

        /**
         * The given list is shared with the built instance, not copied.
         */
        public B setParams(ItemList<Param> params) {
            ((PartRef) getBuiltInstance()).mParams = params;
            return (B) this;
        }

        public B addExtension(Extension extension) {
            ((PartRef) getBuiltInstance()).addExtension(extension);
            return (B) this;
        }

        public B setExtensions(DefaultItemList<Extension> extensions) {
            ((PartRef) getBuiltInstance()).mExtensions = extensions;
            return (B) this;
        }

        public B setFallbackContent(FallbackContent fallbackContent) {
            ((PartRef) getBuiltInstance()).mFallbackContent = fallbackContent;
            return (B) this;
        }

        public B setModelEditingTarget(String modelEditingTarget) {
            ((PartRef) getBuiltInstance()).mModelEditingTarget = modelEditingTarget;
            return (B) this;
        }

        public B setTarget(P target) {
            this.mTarget = target;
            return (B) this;
        }

        public B setAnnotations(Annotations annotations) {
            ((PartRef) getBuiltInstance()).mAnnotations = annotations;
            return (B) this;
        }

        @Override
        public B copyFrom(T instanceToCopy) {
            return copyFrom(instanceToCopy, true);
        }

        /**
         * Copies the given part reference into the built instance.
         *
         * @param instanceToCopy
         * @param storeOriginalExtensions passed on when the extensions are cloned
         */

        public B copyFrom(T instanceToCopy, boolean storeOriginalExtensions) {
            ((PartRef) getBuiltInstance()).mUri = instanceToCopy.mUri;
            ((PartRef) getBuiltInstance()).mDataUri = instanceToCopy.mDataUri;
            ((PartRef) getBuiltInstance()).mDataContent = instanceToCopy.mDataContent;
            ((PartRef) getBuiltInstance()).mFallbackContent = instanceToCopy.mFallbackContent;
            ((PartRef) getBuiltInstance()).mModelEditingTarget = instanceToCopy.mModelEditingTarget;

            Annotations annotations = instanceToCopy.mAnnotations;
            if (annotations != null) {
                ((PartRef) getBuiltInstance()).mAnnotations = annotations.cloneAnnotations();
            }

            // super.copyFrom can reach setElement. The flag, reset in finally, stops a second copy
            // of the extensions.
            mInCopyFrom = true;
            try {
                copyExtensionsFrom(instanceToCopy, storeOriginalExtensions);
                super.copyFrom(instanceToCopy);
            } finally {
                mInCopyFrom = false;
            }
            return (B) this;
        }

        /**
         * Clones the extensions of the given part reference into the built instance.
         *
         * @param instanceToCopy
         * @param storeOriginalExtensions
         */
        protected void copyExtensionsFrom(T instanceToCopy, boolean storeOriginalExtensions) {
            if (instanceToCopy.mExtensions != null) {
                for (Object instanceExtension : instanceToCopy.mExtensions) {
                    if (instanceExtension instanceof Extension) {
                        // skip entries that are not extensions
                        Extension clonedExtension = ((Extension) instanceExtension).clone((PartRef) getBuiltInstance(), storeOriginalExtensions);
                        ((PartRef) getBuiltInstance()).addExtension(clonedExtension);
                    }
                }
            }
        }

        protected void copyParamsFrom(T instanceToClone) {
            // set all params of this part ref
            ItemList<Param> params = instanceToClone.mParams;
            ((PartRef)getBuiltInstance()).mParams = EmptyItemList.getInstance();
            if (!params.isEmpty()) {
                for (Param param : params.asList()) {
                    ((PartRef) getBuiltInstance()).addParam(param.cloneParam());
                }
            }
        }

        /**
         * Builds the part reference after adding the missing parameters of the referenced part.
         *
         */

        public T build(AbstractPartInstance insertionPos) throws OperationFailedException {
            Part part = ((PartRef) getBuiltInstance()).getPart();
            // Without a parent, the target set on the builder is used.
            generateMissingParams(insertionPos, this.mParent == null ? mTarget : mParent, part);
            return super.build();
        }


        public void generateMissingParams(AbstractPartInstance kwsInsertionPos, Element parent, Part part)
                throws OperationFailedException {
            // Without an insertion position or a part, no params are generated.
            if (kwsInsertionPos == null || part == null) {
                return;
            }
            ItemList<AbstractDataNodeDef> defs = part.getSerializedDataDefinition();
            // now put missing parameters to part reference,
            DataContainer dataContainer = kwsInsertionPos.getDataContainer();
            // expression context is needed to check if the EmbeddedData exists in the data container

            // temporarily set the parent so that the part can be found in the DOM
            boolean resetParent = false;
            Element originalParent = part.getParent();
            // The part is parented temporarily so the expression context can find it in the tree.
            // The original parent is restored right after.
            if ((parent != null) && ((originalParent == null) || (((PartRef) getBuiltInstance()).getParent() == null))) {
                part.setParent(parent);
                resetParent = true;
            }

            ExpressionContext context = dataContainer.getExpressionContext(part);

            if (resetParent) {
                part.setParent(originalParent);
            }

            List<ParamDef> missingParams = new ArrayList<>();
            for (AbstractDataNodeDef def : defs) {
                if (def instanceof ParamDef) {
                    if (!((PartRef) getBuiltInstance()).hasParam(def.getName())) {
                        // missing parameter, add it
                        String expression = "$" + def.getName();
                        boolean found;
                        if (((ParamDef) def).isProvided()) {
                            found = DataContainer.findProvidedParamValue(dataContainer, def.getName()) != null;
                        } else {
                            found = context.contains(expression);
                        }
                        if (found) {
                            addParam(new Param(def.getName(),
                                    new Script(expression, null, ScriptType.DATANODEREF)));
                        } else if (!def.isComputed()) {
                            // Unresolved, non-computed params are collected only in compiled
                            // script. Elsewhere they are ignored.
                            if (GWT.isScript()) {
                                missingParams.add((ParamDef) def);
                            }
                        }
                    }
                }
            }
            // report missing params error
            if (!missingParams.isEmpty()) {
                // The message names the first missing param. The exception carries all of them.
                String message = DOMMessagesService.Instance.get()
                        .modelInsertion_UnknownParameter(missingParams.get(0).getName());
                throw new MissingModelParamException(message, missingParams);
            }
        }
    }

}
