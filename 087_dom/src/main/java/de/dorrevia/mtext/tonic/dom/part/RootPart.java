/*
 * Models the top part of a document tree, whose first child is handed out as the Document; it
 * holds fragment scripts, icon and preview image references, a metadata definition and the default
 * style collections. Property changes go through the inherited setProperty with static
 * PropertySetter instances that write the private fields. Default styles are loaded from every
 * resource that listResources returns for Default.styleCollection under the base folder, with this
 * part's resolver installed in ContextRegistry so each collection can refer to styles of those
 * listed after it. Once loaded, non-forced calls at most re-resolve parent styles. The part also
 * contributes that resolver to its contexts, ahead of the inherited ones.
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
   * Key under which a loaded Resource exposes its RootPart representation; the static block
   * registers a deserializing factory for it when the class is initialized.
   */
  public static final Resource.RepresentationKey<RootPart> ROOT_PART = new Resource.RepresentationKey<RootPart>("root_part");

  static {
    RepresentationFactoryRegistry.getInstance().register(new DeserializedObjectRepresentationFactory<RootPart>(RootPart.class, ROOT_PART, false));
  }

  /**
   * Default style collections in the order listResources returned them; the resolver searches them
   * front to back, so an earlier collection wins over a later one defining the same name.
   */
  private final List<StyleCollection> mDefaultStyles = new ArrayList<StyleCollection>();
  private Localizable mIconUri;
  private Localizable mPreviewImageUri;
  private ParamDef mMetadataNodeDef;
  /**
   * Null means no fragments were ever set, which getFragmentsStrings reports as null, while an
   * empty list is reported as an empty list; hasFragments is false for both.
   */
  private ArrayList<Script> mFragments = null;
  /**
   * Set true by a load that ends with no pending resource loads, or by setDefaultStylesLoaded;
   * while true, non-forced calls to loadDefaultStyles skip the full load.
   */
  private boolean mDefaultStylesLoaded;
  /**
   * Set by setNeedReloadDefaultStylesErrors and cleared after the next non-forced call on a loaded
   * part re-resolves parent styles.
   */
  private boolean mNeedReloadDefaultStylesErrors;

  protected RootPart(Root parent) {
    super(parent);
  }

  /**
   * The first child is taken as the document; with no children the result is null, which
   * doResetChildElementStyleProperties checks for.
   */
  public Document getDocument() {
    if (getChildCount() > 0) {
      return getChildren().get(0);
    }
    return null;
  }

  /**
   * A root part has no visibility script, for-each or for-each marker, so these three overrides
   * return null.
   */
  @Override
  public Script getVisibleIfScript() {
    return null;
  }

  @Override
  public ForEach getForEach() {
    return null;
  }

  @Override
  public ForEachMarker getForEachMarker() {
    return null;
  }

  public static final String FRAGMENTS_PROPERTY = "RootPart.Fragments";
  private static final PropertySetter FRAGMENTS_SETTER = new PropertySetter<RootPart, Iterable<String>>() {

    @Override
    public void setProperty(RootPart element, Iterable<String> value) {
      // A null value clears the field to null rather than to an empty list; otherwise each string
      // becomes a Script through Script.fromString, in iteration order.
      if (value == null) {
        element.mFragments = null;
        return;
      }
      element.mFragments = new ArrayList<Script>();
      for (String v : value) {
        element.mFragments.add(Script.fromString(v));
      }
    }

    @Override
    public String getPropertyName() {
      return FRAGMENTS_PROPERTY;
    }
  };

  public Operation setFragments(Iterable<String> fragments) {
    // The old value is read as strings so it has the same type as the new one when handed to
    // setProperty; the returned operation is then flagged with setInstantiate(true).
    SetPropertyOperation result = setProperty(getFragmentsStrings(), fragments, FRAGMENTS_SETTER);
    result.setInstantiate(true);
    return result;
  }

  public Iterable<Script> getFragments() {
    return mFragments;
  }

  public Iterable<String> getFragmentsStrings() {
    if (mFragments == null) {
      return null;
    }
    // A new list of script texts is built on each call, so changes to it do not reach the part.
    List<String> result = new ArrayList<String>();
    mFragments.forEach(s -> result.add(s.getScript()));
    return result;
  }

  public boolean hasFragments() {
    return mFragments != null && !mFragments.isEmpty();
  }

  public static final String ICON_URI_PROPERTY = "RootPart.IconUri";
  private static final PropertySetter ICON_URI_SETTER = new PropertySetter<RootPart, Localizable>() {

    @Override
    public void setProperty(RootPart element, Localizable value) {
      element.mIconUri = value;
    }

    @Override
    public String getPropertyName() {
      return ICON_URI_PROPERTY;
    }
  };

  @Attribute
  @MultiConverter(LocalizableConverter.class)
  public Localizable getIconUri() {
    return mIconUri;
  }

  public Operation setIconUri(Localizable value) {
    // The current value and ICON_URI_SETTER go to setProperty, and the setter is what writes
    // mIconUri; the preview image property follows the same pattern.
    return setProperty(mIconUri, value, ICON_URI_SETTER);
  }

  public static final String PREVIEW_IMAGE_URI_PROPERTY = "RootPart.PreviewImageUri";
  private static final PropertySetter PREVIEW_IMAGE_URI_SETTER = new PropertySetter<RootPart, Localizable>() {

    @Override
    public void setProperty(RootPart element, Localizable value) {
      element.mPreviewImageUri = value;
    }

    @Override
    public String getPropertyName() {
      return PREVIEW_IMAGE_URI_PROPERTY;
    }
  };

  @Attribute
  @MultiConverter(LocalizableConverter.class)
  public Localizable getPreviewImageUri() {
    return mPreviewImageUri;
  }

  public Operation setPreviewImageUri(Localizable value) {
    return setProperty(mPreviewImageUri, value, PREVIEW_IMAGE_URI_SETTER);
  }

  @Override
  public void reparent(Root parent) {
    super.reparent(parent);
  }

  @Override
  public Undelete<RootPart> createUndelete() {
    return new UndeleteImpl(this, getParent());
  }

  private static class UndeleteImpl extends PartUndeleteImpl<RootPart, RootPart.Builder> {

    protected UndeleteImpl(RootPart element, Element parent) {
      super(element, parent);
    }

    @Override
    protected RootPart.Builder createBuilder() {
      // The builder starts with no parent; the parent captured in the constructor is passed to
      // PartUndeleteImpl instead.
      return RootPart.builder(null);
    }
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
   * Looks a name up in the live mDefaultStyles list, collection by collection and style by style,
   * returning the first non-null match from the inherited three-argument resolveStyleReference, or
   * null. Because it reads the field at call time, during a load it sees only the collections
   * already added.
   */
  private class StyleReferenceResolver extends AbstractStyleRefResolverImpl {
    @Override
    public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType) {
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

  public void loadDefaultStyles(boolean force) {
    // With force false and styles already loaded, nothing is read; parent styles are re-resolved
    // only when a DesignerContext is registered or a reload was requested. Otherwise the load
    // needs a ResourceLoaderContext and a base folder from BaseContext, and does nothing without
    // either.
    if (mDefaultStylesLoaded && !force) {
      DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
      if (designerContext != null || mNeedReloadDefaultStylesErrors) {
        reloadParentStyles();
        mNeedReloadDefaultStylesErrors = false;
      }
      return;
    }

    ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
    if (resourceLoader != null) {
      ContextExceptionHandler exceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
      ResourceLoaderPendingResourcesHandler pendingResourcesHandler;
      // Only an exception handler that also tracks pending loads can say whether the load is
      // complete; without one, a load counts as complete once it ends.
      if (exceptionHandler instanceof ResourceLoaderPendingResourcesHandler) {
        pendingResourcesHandler = (ResourceLoaderPendingResourcesHandler) exceptionHandler;
      } else {
        pendingResourcesHandler = null;
      }

      FolderName base = BaseContext.checkBase(null);
      if (base != null) {
        try {
          DocumentName[] styleCollections = resourceLoader.listResources(base, DocumentName.fromPath("Default.styleCollection"));
          // no parent for following contexts
          ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(null));
          // Snapshot and remove every registered StyleRefResolver so that, while the collections
          // load, only this part's resolver answers style references; the outer finally block puts
          // them back.
          List<StyleRefResolver> styleResolvers = new ArrayList<StyleRefResolver>(ContextRegistry.getInstance().<StyleRefResolver>getAll(StyleRefResolver.class));
          for (int i = 0; i < styleResolvers.size(); i++) {
            ContextRegistry.getInstance().pop(StyleRefResolver.class);
          }
          try {
            ContextRegistry.getInstance().push(StyleRefResolver.class, getStyleReferenceResolver());
            try {
              StyleCollectionLoadHandlerContext styleCollectionLoadHandlerContext = ContextRegistry.getInstance().get(StyleCollectionLoadHandlerContext.class);
              if (styleCollectionLoadHandlerContext != null) {
                styleCollectionLoadHandlerContext.loadStarted();
              }
              mDefaultStyles.clear();
              // Walking from last to first and inserting at index 0 keeps mDefaultStyles in
              // listing order, while each collection resolves its parents against only those after
              // it. For [A, B, C]: C sees nothing, B sees [C], A sees [B, C].
              for (int i = styleCollections.length - 1; i >= 0; i--) {
                DocumentName docName = styleCollections[i];
                // Pushed per collection and popped in the inner finally, so each load sees its own
                // name as the referenced resource and the stack stays balanced even if loading
                // throws.
                ContextRegistry.getInstance().push(ReferencedResourceContext.class, new ReferencedResourceContext(docName.getFullName()));
                try {
                  Resource styleCollectionResource = resourceLoader.loadResource(docName.getFolderName(), docName);
                  StyleCollection defaultStyleCollection = styleCollectionResource.getRepresentation(StyleCollection.STYLE_COLLECTION);
                  // force is passed on, so a forced load also passes true to each collection's
                  // resolveParentStyles.
                  defaultStyleCollection.resolveParentStyles(force);
                  mDefaultStyles.add(0, defaultStyleCollection);
                  if (styleCollectionLoadHandlerContext != null) {
                    styleCollectionLoadHandlerContext.styleCollectionLoaded(defaultStyleCollection, styleCollectionResource, docName);
                  }
                } finally {
                  ContextRegistry.getInstance().pop(ReferencedResourceContext.class);
                }
              }
              if (styleCollectionLoadHandlerContext != null) {
                styleCollectionLoadHandlerContext.loadFinished();
              }
              // Stays false while the pending handler still reports loads in progress, so the next
              // call runs the full load again.
              mDefaultStylesLoaded = pendingResourcesHandler == null ? true : !pendingResourcesHandler.hasPendingResourceLoads();
            } finally {
              ContextRegistry.getInstance().pop(StyleRefResolver.class);
            }
          } finally {
            ContextRegistry.getInstance().pop(ParentContext.class);
            // After ParentContext is popped, the saved resolvers are pushed back in the order
            // getAll returned them.
            for (int i = 0; i < styleResolvers.size(); i++) {
              ContextRegistry.getInstance().push(StyleRefResolver.class, styleResolvers.get(i));
            }
          }
        } catch (ResourceLoadPendingException e) {
          // On a pending load the loaded flag keeps its earlier value, and mDefaultStyles may hold
          // only the collections added before the exception.
          ResourceLoaderException.globalHandler(e, true);
        } catch (ResourceLoaderException e) {
          // On a failed load the built-in default collection is appended to whatever the list
          // already holds, and listeners still get loadFinished before the flag is set by the same
          // rule as a normal load.
          mDefaultStyles.add(StyleCollection.getDefault());
          StyleCollectionLoadHandlerContext styleCollectionLoadHandlerContext = ContextRegistry.getInstance().get(StyleCollectionLoadHandlerContext.class);
          if (styleCollectionLoadHandlerContext != null) {
            styleCollectionLoadHandlerContext.loadFinished();
          }
          ResourceLoaderException.globalHandler(e, true);
          mDefaultStylesLoaded = pendingResourcesHandler == null ? true : !pendingResourcesHandler.hasPendingResourceLoads();
        }
      }
    }
  }

  /**
   * Re-resolves parent styles of the already loaded collections without replacing mDefaultStyles.
   * The temporary resolver only sees collections already processed, walking from the last to the
   * first. For [A, B, C], B resolves against [C], and A against [B, C], as on the first load.
   */
  private void reloadParentStyles() {
    // no parent for following contexts
    ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(null));
    // As in loadDefaultStyles, ParentContext is set to null and all other resolvers are removed
    // for the duration, then restored in the outer finally block.
    List<StyleRefResolver> styleResolvers = new ArrayList<StyleRefResolver>(ContextRegistry.getInstance().<StyleRefResolver>getAll(StyleRefResolver.class));
    for (int i = 0; i < styleResolvers.size(); i++) {
      ContextRegistry.getInstance().pop(StyleRefResolver.class);
    }
    try {
      // do not update installed styles here
      List<StyleCollection> defaultStyles = new ArrayList<StyleCollection>();
      // Subclassing StyleReferenceResolver reuses its inherited three-argument lookup; only the
      // list searched differs.
      ContextRegistry.getInstance().push(StyleRefResolver.class, new StyleReferenceResolver() {
        @Override
        public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType) {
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
          // Always called with false here, whereas loadDefaultStyles passes its force argument.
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

  public void loadMetadataDef() {
    // Runs only while no metadata definition is held and a MetadataDefinitionProvider is
    // registered; a null result from the provider leaves the field null, so the next call asks
    // again.
    if (mMetadataNodeDef != null) {
      return;
    }
    MetadataDefinitionProvider metadataDefinitionProvider = ContextRegistry.getInstance().get(MetadataDefinitionProvider.class);
    if (metadataDefinitionProvider != null) {
      try {
        Root parent = getParent();
        // The parent's base folder is preferred; BaseContext.checkBase(null) is the fallback when
        // there is no parent or it has no base, and with neither nothing is loaded.
        FolderName baseProject = parent != null && parent.getBase() != null ? getParent().getBase() : BaseContext.checkBase(null);
        if (baseProject != null) {
          mMetadataNodeDef = metadataDefinitionProvider.provideDef(baseProject);
          RootPartInstance rootPartInstance = getRoot().getRootPartInstance();
          // Once a definition exists, the data container of an existing root part instance has
          // fixDefinitions called on it.
          if (mMetadataNodeDef != null && rootPartInstance != null) {
            rootPartInstance.getDataContainer().fixDefinitions();
          }
        }
      } catch (SerializationException e) {
        // Callers see a serialization failure as an IllegalStateException with the original
        // exception as its cause.
        throw new IllegalStateException(e);
      }
    }
  }

  public static Builder builder(Root parent) {
    return new Builder(parent);
  }

  public static class Builder extends Part.Builder<RootPart, Builder, Root> {

    protected Builder(Root parent) {
      super(parent);
    }

    @Override
    protected RootPart createInstance() {
      RootPart rootPart = new RootPart(mParent);
      return rootPart;
    }

    public Builder setIconUri(Localizable iconUri) {
      getBuiltInstance().mIconUri = iconUri;
      return this;
    }

    public Builder setPreviewImageUri(Localizable previewImageUri) {
      getBuiltInstance().mPreviewImageUri = previewImageUri;
      return this;
    }

    public Builder setFragments(ArrayList<Script> fragments) {
      // Stores the given list itself, not a copy, so later changes to it show in the built part.
      getBuiltInstance().mFragments = fragments;
      return this;
    }

    public void addFragment(Script fragment) {
      ArrayList<Script> projectFragments = getBuiltInstance().mFragments;
      // The list is created on first use, so fragments can be added without calling setFragments
      // first.
      if (projectFragments == null) {
        projectFragments = new ArrayList<Script>();
        getBuiltInstance().mFragments = projectFragments;
      }
      getBuiltInstance().mFragments.add(fragment);
    }

    @Override
    public Builder copyFrom(RootPart instanceToCopy) {
      super.copyFrom(instanceToCopy);
      getBuiltInstance().mIconUri = instanceToCopy.mIconUri;
      getBuiltInstance().mPreviewImageUri = instanceToCopy.mPreviewImageUri;
      getBuiltInstance().mMetadataNodeDef = instanceToCopy.mMetadataNodeDef;
      // The copy always gets a new fragment list, empty when the source had none, so
      // getFragmentsStrings on the copy returns an empty list rather than null. The Script objects
      // and style collections are shared, not cloned, and the two loaded flags are not copied, so
      // they start false.
      getBuiltInstance().mFragments = new ArrayList<Script>();
      if (instanceToCopy.mFragments != null) {
        for (Script fragment : instanceToCopy.mFragments) {
          getBuiltInstance().mFragments.add(fragment);
        }
      }
      for (StyleCollection style : instanceToCopy.mDefaultStyles) {
        getBuiltInstance().mDefaultStyles.add(style);
      }
      return this;
    }

  }

  @Override
  public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
    // The given parent is cast to Root, so any other kind of parent fails with a
    // ClassCastException.
    return RootPartInstance.builder((Root) parent);
  }

  @Override
  public RootPart.Builder getBuilder(Root parent) {
    return builder(parent);
  }

  public void insertDataDefinition(AbstractDataNodeDef def) {
    // If mDataDefs is any other kind of list, it is replaced by a new empty DefaultItemList before
    // the definition is added.
    if (!(mDataDefs instanceof DefaultItemList)) {
      mDataDefs = new DefaultItemList<AbstractDataNodeDef>();
    }
    ((DefaultItemList<AbstractDataNodeDef>) mDataDefs).add(def);
  }

  public Iterable<StyleCollection> getDefaultStyles() {
    return mDefaultStyles;
  }

  @Override
  public ContextSource.Entry[] getContexts() {
    ContextSource.Entry<?>[] contexts = super.getContexts();

    List<ContextSource.Entry<?>> result = new ArrayList<ContextSource.Entry<?>>();
    // This part's style resolver is placed first, ahead of the inherited entries, and a new
    // resolver instance is created on each call.
    result.add(new ContextSource.Entry(StyleRefResolver.class, getStyleReferenceResolver()));
    result.addAll(Arrays.asList(contexts));
    return result.toArray(new ContextSource.Entry[result.size()]);
  }

  @Override
  public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
    return instance instanceof RootPartInstance;
  }

  public ParamDef getMetadataNodeDef() {
    return mMetadataNodeDef;
  }

  protected StyleRefResolver getStyleReferenceResolver() {
    // Each call returns a new resolver bound to this part's mDefaultStyles; loadDefaultStyles and
    // getContexts both use it.
    return new StyleReferenceResolver();
  }

  @Override
  protected Builder createCopyBuilder(Root parent) {
    return builder(parent);
  }

  @Override
  public boolean canAcceptChild(Element child) {
    // Any RootChild is accepted; other elements fall back to the inherited rule.
    if (child instanceof RootChild) {
      return true;
    }
    return super.canAcceptChild(child);
  }

  public void setDefaultStylesLoaded(boolean defaultStylesLoaded) {
    // Setting false makes the next loadDefaultStyles call run the full load even without force.
    mDefaultStylesLoaded = defaultStylesLoaded;
  }

  @Override
  protected void doResetChildElementStyleProperties() {
    ContentElement contentElement = getDocument();
    // The style reset is passed on to the document, if there is one.
    if (contentElement != null) {
      contentElement.resetChildElementStyleProperties();
    }
  }

  public void setNeedReloadDefaultStylesErrors() {
    // Consumed by the next non-forced loadDefaultStyles on a loaded part, which then re-resolves
    // parent styles once even without a DesignerContext.
    mNeedReloadDefaultStylesErrors = true;
  }

}
