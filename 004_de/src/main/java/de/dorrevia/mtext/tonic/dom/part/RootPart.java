/*
 * Root-level part of a document tree: it sits under a Root, usually holds the Document as its
 * first child, and keeps fragment scripts, icon and preview URIs, a metadata definition and a list
 * of default style collections. Property setters route through the inherited setProperty with a
 * static PropertySetter per property, while the Builder writes fields directly. loadDefaultStyles
 * reads style collections from the current resource base and resolves their parent styles. While
 * it does, it pushes and pops ContextRegistry entries in strict nesting order, and every push is
 * undone in a finally block. The inner StyleReferenceResolver searches mDefaultStyles at call
 * time, and getContexts exposes it to the rest of the tree.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.RootChild;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.ReferencedResourceContext;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleRefResolverImpl;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleCollectionLoadHandlerContext;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderPendingResourcesHandler;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RootPart extends Part<Root, Document, RootPart> implements RootChild<Root, Document> {

    /**
     * Undo record for a removed root part; createBuilder makes a builder with a null parent, while
     * the parent handed to the constructor goes to the base class.
     */
    private static class UndeleteImpl extends PartUndeleteImpl<RootPart, Builder> {
        protected UndeleteImpl(RootPart element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            return RootPart.builder(null);
        }

    }


    /**
     * Key under which a loaded Resource exposes its RootPart representation; the static block
     * below registers a deserializing factory for it.
     */
    public static final Resource.RepresentationKey<RootPart> ROOT_PART =
            new Resource.RepresentationKey<>("root_part");

    /**
     * Kept in the order listResources returned the collections; StyleReferenceResolver searches it
     * front to back, so on a name clash the earlier collection wins.
     */
    private final List<StyleCollection> mDefaultStyles = new ArrayList<>();
    private Localizable mIconUri;
    private Localizable mPreviewImageUri;
    private ParamDef mMetadataNodeDef;
    // Scripts of fragments
    private ArrayList<Script> mFragments = null;
    /**
     * Becomes true only after a load that leaves no pending resource loads; while true and not
     * forced, loadDefaultStyles just re-resolves parent styles.
     */
    private boolean mDefaultStylesLoaded;
    /**
     * Set by setNeedReloadDefaultStylesErrors; it makes the next non-forced loadDefaultStyles
     * re-resolve parent styles once even without a DesignerContext, and is then cleared.
     */
    private boolean mNeedReloadDefaultStylesErrors;

    static {
        // Runs at class initialisation, so the factory is registered before any resource asks for
        // a ROOT_PART representation.
        RepresentationFactoryRegistry.getInstance().register(new DeserializedObjectRepresentationFactory<>(
                RootPart.class, ROOT_PART, false));
    }

    protected RootPart(Root parent) {
        super(parent);
    }

    /**
     * Assumes the first child, if there is one, is a Document; the cast throws if it is not, and
     * null is returned when there are no children.
     */
    public Document getDocument() {
        if (getChildCount() > 0) {
            return (Document)getChildren().get(0);
        }
        return null;
    }

    /**
     * A root part is never conditionally hidden, so it has no visible-if script.
     */
    @Override
    public Script getVisibleIfScript() {
        return null;
    }

    /**
     * A root part is never repeated, so it has no for-each and no for-each marker.
     */
    @Override
    public ForEach getForEach() {
        return null;
    }

    @Override
    public ForEachMarker getForEachMarker() {
        return null;
    }

    /**
     * The current fragment strings are the old value and the new strings the new value;
     * FRAGMENTS_SETTER turns each string back into a Script.
     */
    public Operation setFragments(Iterable<String> fragments) {
            AbstractElement.SetPropertyOperation result = setProperty(getFragmentsStrings(), fragments, FRAGMENTS_SETTER);
            result.setInstantiate(true);
            return result;
    }

    /**
     * Returns the live list or null, so callers see later in-place changes and must handle null.
     */
    public Iterable<Script> getFragments() {
        return mFragments;
    }

    /**
     * Null when unset, otherwise a new list holding each script's text in order; an empty fragment
     * list gives an empty list, not null.
     */
    public Iterable<String> getFragmentsStrings() {
        if (mFragments == null) {
            return null;
        }
        final List<String> result = new ArrayList<>();
        mFragments.forEach(script -> {
            result.add(script.getScript());
        });
        return result;
    }

    /**
     * Treats null and empty alike, e.g. after setFragments with an empty iterable this returns
     * false.
     */
    public boolean hasFragments() {
        if (mFragments == null || mFragments.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public final static String FRAGMENTS_PROPERTY = "RootPart.Fragments";
    /**
     * Stateless, so one static instance serves every RootPart.
     */
    private static final AbstractElement.PropertySetter FRAGMENTS_SETTER = new AbstractElement.PropertySetter<RootPart, Iterable<String>>() {
        @Override
        public void setProperty(RootPart element, Iterable<String> value) {
            // A non-null value replaces the list with a new one built from the strings. An empty
            // iterable gives an empty list, which hasFragments treats as no fragments. A null value
            // unsets the fragments (null).
            if (value == null) {
                element.mFragments = null;
                return;
            }
            // A fresh list is built, so a list obtained earlier from getFragments is left as it
            // was.
            element.mFragments = new ArrayList<>();
            for (String v : value) {
                element.mFragments.add(Script.fromString(v));
            }
        }

        @Override
        public String getPropertyName() {
            return FRAGMENTS_PROPERTY;
        }
    };

    /**
     * The serialize annotations mark this getter as an attribute whose value goes through
     * LocalizableConverter.
     */
    @Attribute()
    @MultiConverter(LocalizableConverter.class)
    public Localizable getIconUri() {
        return mIconUri;
    }

    /**
     * The field changes only through ICON_URI_SETTER; the current value goes in as the old value
     * of the operation.
     */
    public Operation setIconUri(Localizable value) {
        return setProperty(mIconUri, value, ICON_URI_SETTER);
    }

    public final static String ICON_URI_PROPERTY = "RootPart.IconUri";
    private static final AbstractElement.PropertySetter ICON_URI_SETTER = new AbstractElement.PropertySetter<RootPart, Localizable>() {
        @Override
        public void setProperty(RootPart element, Localizable value) {
            element.mIconUri = value;
        }

        @Override
        public String getPropertyName() {
            return ICON_URI_PROPERTY;
        }
    };

    @Attribute()
    @MultiConverter(LocalizableConverter.class)
    public Localizable getPreviewImageUri() {
        return mPreviewImageUri;
    }

    /**
     * Same pattern as setIconUri, changing the field through PREVIEW_IMAGE_URI_SETTER.
     */
    public Operation setPreviewImageUri(Localizable value) {
            return setProperty(mPreviewImageUri, value, PREVIEW_IMAGE_URI_SETTER);
    }

    public final static String PREVIEW_IMAGE_URI_PROPERTY = "RootPart.PreviewImageUri";
    private static final AbstractElement.PropertySetter PREVIEW_IMAGE_URI_SETTER = new AbstractElement.PropertySetter<RootPart, Localizable>() {
        @Override
        public void setProperty(RootPart element, Localizable value) {
            element.mPreviewImageUri = value;
        }

        @Override
        public String getPropertyName() {
            return PREVIEW_IMAGE_URI_PROPERTY;
        }
    };

    /**
     * Only delegates; the override narrows the parent type to Root.
     */
    @Override
    public void reparent(Root parent) {
        super.reparent(parent);
    }

    @Override
    public Undelete<RootPart> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitRootPartStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitRootPartEnd(this, currentResult);
    }

    /**
     * Loads the default style collections found in the current base and resolves their parent styles using the
     * style references of this root part.
     *
     * @param force force reloading and base style resolvement
     */
    public void loadDefaultStyles(boolean force) {
        // On this fast path no resources are read; parent styles are re-resolved only when a
        // DesignerContext is registered or the error flag is set.
        if (mDefaultStylesLoaded && !force) {
            // Styles loaded already, but local (Designer) styles may have errors, so resolve parents again
            DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
            if (designerContext != null || mNeedReloadDefaultStylesErrors) {
                // Load base styles from document styles
                reloadParentStyles();
                // Cleared right after the pass, so one setNeedReloadDefaultStylesErrors call
                // triggers one extra pass.
                mNeedReloadDefaultStylesErrors = false;
            }
            return;
        }
        // Without a resource loader context or a base folder nothing is loaded and
        // mDefaultStylesLoaded stays false, so a later call tries again.
        ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        if (resourceLoader != null) {
            ContextExceptionHandler exceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
            ResourceLoaderPendingResourcesHandler pendingResourcesHandler = null;
            // Only an exception handler that also tracks pending loads can report whether the load
            // is complete; without one, completion is assumed.
            if (exceptionHandler instanceof ResourceLoaderPendingResourcesHandler) {
                pendingResourcesHandler = (ResourceLoaderPendingResourcesHandler) exceptionHandler;
            }
            // When this yields null the method returns without loading anything.
            FolderName base = BaseContext.checkBase(null);
            if (base != null) {
                try {
                    // Find all styleCollection documents located in the current resource path base
                    DocumentName[] styleCollections = resourceLoader.listResources(base,
                            DocumentName.fromPath("Default.styleCollection"));
                    // Push parent context to avoid style sheets and scripts are resolved/evaluated in parent
                    ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(null));
                    // Save the current style ref resolvers from ContextRegistry, so that they are not used during the parent context
                    List<StyleRefResolver> styleResolvers = new ArrayList<>(
                            ContextRegistry.getInstance().getAll(StyleRefResolver.class));
                    // One pop per saved resolver removes every registered resolver, so only this
                    // root part's resolver is visible while collections load; the finally block
                    // pushes them back.
                    for (int i = 0; i < styleResolvers.size(); i++) {
                        ContextRegistry.getInstance().pop(StyleRefResolver.class);
                    }
                    try {
                        // The resolver reads mDefaultStyles live, and the loop below fills it from
                        // the end, so collection i can resolve parents only against collections
                        // listed after it; for listed A, B, C, C sees none, B sees C, A sees B and
                        // C, and the list ends as A, B, C.
                        ContextRegistry.getInstance().push(StyleRefResolver.class, getStyleReferenceResolver());
                        try {
                            StyleCollectionLoadHandlerContext styleCollectionLoadHandlerContext = ContextRegistry.getInstance().get(StyleCollectionLoadHandlerContext.class);
                            if (styleCollectionLoadHandlerContext != null) styleCollectionLoadHandlerContext.loadStarted();

                            // Cleared so a forced reload replaces the collections instead of
                            // appending to them.
                            mDefaultStyles.clear();
                            for (int i = styleCollections.length - 1; i >= 0; i--) {
                                DocumentName docName = styleCollections[i];
                                // Names the collection being loaded while it loads; the finally
                                // block pops it even when loading throws.
                                ContextRegistry.getInstance().push(ReferencedResourceContext.class, new ReferencedResourceContext(docName.getFullName()));
                                try {
                                    Resource styleCollectionResource = resourceLoader.loadResource(docName.getFolderName(), docName);
                                    StyleCollection defaultStyleCollection = styleCollectionResource.getRepresentation(StyleCollection.STYLE_COLLECTION);
                                    // force is passed on, so a forced load also forces each
                                    // collection's parent resolution.
                                    defaultStyleCollection.resolveParentStyles(force);
                                    mDefaultStyles.add(0, defaultStyleCollection);  // insert at beginning, so the list keeps the order of the listed resources
                                    if (styleCollectionLoadHandlerContext != null) styleCollectionLoadHandlerContext.styleCollectionLoaded(defaultStyleCollection, styleCollectionResource, docName);
                                } finally {
                                    ContextRegistry.getInstance().pop(ReferencedResourceContext.class);
                                }
                            }
                            if (styleCollectionLoadHandlerContext != null) styleCollectionLoadHandlerContext.loadFinished();
                            // With pending loads still open the flag stays false, so the next call
                            // loads again.
                            mDefaultStylesLoaded = pendingResourcesHandler == null ? true : !pendingResourcesHandler.hasPendingResourceLoads();
                        } finally {
                            // Pops run in reverse push order: this resolver, then ParentContext,
                            // then the saved resolvers go back.
                            ContextRegistry.getInstance().pop(StyleRefResolver.class);
                        }
                    } finally {
                        ContextRegistry.getInstance().pop(ParentContext.class);
                        for (int i = 0; i < styleResolvers.size(); i++) {
                            ContextRegistry.getInstance().push(StyleRefResolver.class, styleResolvers.get(i));
                        }
                    }
                    // Returning here skips the error handling below after a successful load.
                    return;
                } catch (ResourceLoadPendingException e) {
                    ResourceLoaderException.globalHandler(e, true);
                } catch (ResourceLoaderException e) {
                    // On a loader error the built-in default collection is added so style lookups
                    // still have a source.
                    mDefaultStyles.add(StyleCollection.getDefault());
                    StyleCollectionLoadHandlerContext styleCollectionLoadHandlerContext = ContextRegistry.getInstance().get(StyleCollectionLoadHandlerContext.class);
                    if (styleCollectionLoadHandlerContext != null) styleCollectionLoadHandlerContext.loadFinished();
                    ResourceLoaderException.globalHandler(e, true);
                    mDefaultStylesLoaded = pendingResourcesHandler == null ? true : !pendingResourcesHandler.hasPendingResourceLoads();
                }
            }
        }
    }

    /**
     * Re-resolves parent styles of the collections already in mDefaultStyles without reading
     * resources, with the same context isolation as loadDefaultStyles.
     */
    private void reloadParentStyles() {
        // Push parent context to avoid style sheets and scripts are resolved/evaluated in parent
        ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(null));
        // Save the current style ref resolvers from ContextRegistry, so that they are not used during the parent context
        List<StyleRefResolver> styleResolvers = new ArrayList<>(
                ContextRegistry.getInstance().getAll(StyleRefResolver.class));
        for (int i = 0; i < styleResolvers.size(); i++) {
            ContextRegistry.getInstance().pop(StyleRefResolver.class);
        }
        try {
            // The temporary resolver searches this local list, which grows as the loop runs, so as
            // in loading, collection i sees only those after it and never itself.
            List<StyleCollection> defaultStyles = new ArrayList<>();
            ContextRegistry.getInstance().push(StyleRefResolver.class, new StyleReferenceResolver() {
                @Override
                public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType) {
                    // find in default styles
                    for (StyleCollection styleCollection : defaultStyles) {
                        Iterable<Style> styleCollectionStyles = styleCollection.getChildren();

                        for (Style style : styleCollectionStyles) {
                            Style<E> result = resolveStyleReference(style, name, styleType);
                            if (result != null) {
                                return result;
                            }
                        }
                    }
                    return null;
                }
            });

            try {
                for (int i = mDefaultStyles.size() - 1; i >= 0; i--) {
                    StyleCollection styleCollection = mDefaultStyles.get(i);
                    // Not forced here; only parent links are resolved again.
                    styleCollection.resolveParentStyles(false);
                    defaultStyles.add(0, styleCollection);
                }
            } finally {
                ContextRegistry.getInstance().pop(StyleRefResolver.class);
            }
        } finally {
            ContextRegistry.getInstance().pop(ParentContext.class);
            for (int i = 0; i < styleResolvers.size(); i++) {
                ContextRegistry.getInstance().push(StyleRefResolver.class, styleResolvers.get(i));
            }
        }
    }

    /**
     * Loads the definitions for the metadata of the associated root instance using a metadata definition provider context.
     */
    public void loadMetadataDef() {
        // Loaded at most once; a null result from the provider leaves the field null, so a later
        // call asks again.
        if (mMetadataNodeDef != null) {
            return;
        }
        MetadataDefinitionProvider metadataDefinitionProvider = ContextRegistry.getInstance().
                get(MetadataDefinitionProvider.class);
        if (metadataDefinitionProvider != null) {
            try {
                Root parent = getParent();
                // The parent's base wins; BaseContext is the fallback when there is no parent or
                // it has no base.
                FolderName baseProject = parent != null && parent.getBase() != null ?
                        getParent().getBase() : BaseContext.checkBase(null);
                if (baseProject != null) {
                    mMetadataNodeDef = metadataDefinitionProvider.provideDef(baseProject);
                    RootPartInstance rootPartInstance = getRoot().getRootPartInstance();
                    if (mMetadataNodeDef != null && rootPartInstance != null) {
                        // An existing instance's data container is brought in line with the new
                        // definition; without an instance nothing is adjusted.
                        rootPartInstance.getDataContainer().fixDefinitions();
                    }
                }
            } catch (SerializationException e) {
                // SerializationException is rethrown unchecked, so callers need no checked
                // handling.
                throw new IllegalStateException(e);
            }
        }
    }

    public static Builder builder(Root parent) {
        return new Builder(parent);
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        return RootPartInstance.builder((Root) parent);
    }

    @Override
    public Builder getBuilder(Root parent) {
        return builder(parent);
    }

    /**
     * Writes straight into the instance being built, bypassing setProperty, so no operations are
     * created.
     */
    public static class Builder extends Part.Builder<RootPart, Builder, Root> {

        protected Builder(Root parent) {
            super(parent);
        }

        @Override
        protected RootPart createInstance() {
            RootPart result = new RootPart(mParent);
            return result;
        }

        public Builder setIconUri(Localizable iconUri) {
            ((RootPart) getBuiltInstance()).mIconUri = iconUri;
            return this;
        }

        public Builder setPreviewImageUri(Localizable previewImageUri) {
            ((RootPart) getBuiltInstance()).mPreviewImageUri = previewImageUri;
            return this;
        }

        /**
         * Stores the given list itself, so later changes to it show up in the part.
         */
        public Builder setFragments(ArrayList<Script> fragments) {
            ((RootPart) getBuiltInstance()).mFragments = fragments;
            return this;
        }

        /**
         * Creates the list on first use; returns void, so it cannot be chained like the other
         * setters.
         */
        public void addFragment(Script fragment) {
            ArrayList<Script> projectFragments = ((RootPart) getBuiltInstance()).mFragments;
            if (projectFragments == null) {
                projectFragments = new ArrayList<>();
                ((RootPart) getBuiltInstance()).mFragments = projectFragments;
            }
            ((RootPart) getBuiltInstance()).mFragments.add(fragment);
        }

        @Override
        public Builder copyFrom(RootPart instanceToCopy) {
            super.copyFrom(instanceToCopy);
            ((RootPart) getBuiltInstance()).mIconUri = instanceToCopy.mIconUri;
            ((RootPart) getBuiltInstance()).mPreviewImageUri = instanceToCopy.mPreviewImageUri;
            ((RootPart) getBuiltInstance()).mMetadataNodeDef = instanceToCopy.mMetadataNodeDef;
            ((RootPart) getBuiltInstance()).mFragments = new ArrayList<Script>();
            if (instanceToCopy.mFragments != null) {
                for (Script fragment : instanceToCopy.mFragments) {
                    ((RootPart) getBuiltInstance()).mFragments.add(fragment);
                }
            }
            for (StyleCollection style : instanceToCopy.mDefaultStyles) {
                ((RootPart) getBuiltInstance()).mDefaultStyles.add(style);
            }
            return this;
        }
    }

    /**
     * When mDataDefs is not a DefaultItemList it is replaced by a new empty one before the
     * definition is added.
     */
    public void insertDataDefinition(AbstractDataNodeDef def) {
        if (!(mDataDefs instanceof DefaultItemList)) {
            mDataDefs = new DefaultItemList<>();
        }
        ((DefaultItemList) mDataDefs).add(def);
    }

    /**
     * Returns the live list, so it reflects later loads and clears.
     */
    public Iterable<StyleCollection> getDefaultStyles() {
        return mDefaultStyles;
    }

    @Override
    public ContextSource.Entry[] getContexts() {
        ContextSource.Entry[] contexts = super.getContexts();
        List<ContextSource.Entry<?>> result = new ArrayList<>();
        // the default style resolver comes before the inherited contexts
        result.add(new ContextSource.Entry(StyleRefResolver.class, getStyleReferenceResolver()));
        result.addAll(Arrays.asList(contexts));
        return result.toArray(new ContextSource.Entry[result.size()]);
    }

    /**
     * Lookup order is collections first to last, then styles in each collection; the first
     * non-null match from the inherited per-style check wins, and null means no match.
     */
    private class StyleReferenceResolver extends AbstractStyleRefResolverImpl {

        @Override
        public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType) {
            // find in default styles
            for (StyleCollection styleCollection : mDefaultStyles) {
                Iterable<Style> styleCollectionStyles = styleCollection.getChildren();

                for (Style style : styleCollectionStyles) {
                    Style<E> result = resolveStyleReference(style, name, styleType);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        return instance instanceof RootPartInstance;
    }

    public ParamDef getMetadataNodeDef() {
        return mMetadataNodeDef;
    }

    /**
     * Protected and creating a new object each time, so subclasses can supply another resolver for
     * both loading and getContexts.
     */
    protected StyleRefResolver getStyleReferenceResolver() {
        return new StyleReferenceResolver();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Builder createCopyBuilder(Root parent) {
        return builder(parent);
    }

    @Override
    public boolean canAcceptChild(Element child) {
        if (child instanceof RootChild) {
            return true;
        }
        return super.canAcceptChild(child);
    }

    /**
     * Setting false forces a full reload from resources on the next loadDefaultStyles call.
     */
    public void setDefaultStylesLoaded(boolean defaultStylesLoaded) {
        mDefaultStylesLoaded = defaultStylesLoaded;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doResetChildElementStyleProperties() {
        ContentElement contentElement = getDocument();
        if (contentElement != null) {
            contentElement.resetChildElementStyleProperties();
        }
    }

    /**
     * Consumed and cleared by the next non-forced loadDefaultStyles after styles are loaded.
     */
    public void setNeedReloadDefaultStylesErrors() {
        mNeedReloadDefaultStylesErrors = true;
    }
}
