/*
 * Represents a reference, by URI, to an OutputSettings resource attached to a parent element,
 * along with named parameters and the settings loaded from that URI. The loaded settings are
 * cached until the URI changes or a forced reload happens. Instances are made through the nested
 * Builder. URI edits are expressed as an operation that finds the reference again through the
 * parent's tree position and, when applied, clears the cached settings. Undelete support captures
 * the current state in a builder so an equal reference can be rebuilt later.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.ReferencedResourceContext;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class OutputSettingsRef implements Undeletable<OutputSettingsRef> {
  public String getUri() {
    return mUri;
  }
  
  /**
   * Does not assign mUri; it returns an operation holding the current and new URI, which goes
   * through URI_SETTER when applied and so also drops the loaded settings.
   */
  public Operation setUri(String pUri) {
    return new SetOutputSettingsRefUriPropertyOperation<>(this, mUri, pUri);
  }
  
  public Element getParent() {
    return mParent;
  }

  public void setParent(Element parent) {
    mParent = parent;
  }

  public ItemList<Param> getParameters() {
    return mParameters;
  }
  
  /**
   * Gets the value for the parameter with the given name.
   * @param paramName the name of the parameter to get the value for
   * @return the value for the parameter with the given name or null if no parameter for the name exists.
   */
  public String getParamValueByName(String paramName) {
    // Returns the value expression of the first parameter whose name matches; paramName must not
    // be null because equals is called on it.
    for (Param p : mParameters) {
      if (paramName.equals(p.getName())) {
        return p.getValueExpression();
      }
    }
    return null;
  }

  private OutputSettingsRef(String pUri) {
    super();
    mUri = pUri;
  }
  
  /**
   * mParameters starts as the shared empty list, so the first added parameter swaps in a new
   * DefaultItemList instead of modifying that shared instance.
   */
  private void addParameter(Param parameter) {
    if (mParameters instanceof EmptyItemList) {
      mParameters = new DefaultItemList<>();
    }
    ((DefaultItemList<Param>) mParameters).add(parameter);
  }
  
  public OutputSettings getOutputSettings() {
    return mOutputSettings;
  }
  
  /**
   * Keeps the position of the replaced parameter: for [a, b, c], replacing b with x removes index
   * 1 and inserts x there, giving [a, x, c]; when oldParam is not in the list, newParam is
   * appended instead.
   */
  public void replaceParam(Param oldParam, Param newParam) {
    int oldParamI = mParameters.indexOf(oldParam);
    if (oldParamI != -1) {
      ((DefaultItemList<Param>) mParameters).remove(oldParamI);
      ((DefaultItemList<Param>) mParameters).add(oldParamI, newParam);
    }
    else {
      addParameter(newParam);
    }
  }

  /**
   * Same first-match lookup as getParamValueByName, but returns the Param itself.
   */
  public Param getParam(String paramName) {
    for (Param p : mParameters) {
      if (paramName.equals(p.getName())) {
        return p;
      }
    }
    return null;
  }

  /** loads the referenced OutputSettings resource. Unless forceLoad is set, remains unchanged if referenced OutputSettings resource was loaded successfully before. */
  public void loadReferencedOutputSettings(boolean forceLoad) {
    if (forceLoad || mOutputSettings == null) {
      // The URI is pushed as context for the whole load and popped in the outer finally, so the
      // registry stays balanced even when loading fails.
      ContextRegistry.getInstance().push(ReferencedResourceContext.class, new ReferencedResourceContext(mUri));
      try {
        final DocumentName documentName = DocumentName.fromResourceName(mUri);
        final ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        Resource resource = resourceLoader.loadResource(null, documentName);
        // The parent is exposed as context only while the representation is produced from the
        // loaded resource.
        ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(mParent));
        try {
          mOutputSettings = resource.getRepresentation(OutputSettings.OUTPUT_SETTINGS_KEY);  
        }
        finally {
          ContextRegistry.getInstance().pop(ParentContext.class);
        }
      }
      catch (ResourceLoaderException e) {
        // Loader failures go to the global handler and are not rethrown; mOutputSettings keeps its
        // previous value, so if that was null a later unforced call tries again.
        ResourceLoaderException.globalHandler(e, false);
      }
      finally {
        ContextRegistry.getInstance().pop(ReferencedResourceContext.class);
      }
    }
  }
  
  public OutputSettingsRef cloneOutputSettingsRef(Element parent) {
    // The copy shares the loaded OutputSettings and each Param object with this one, but gets its
    // own parameter list and the given parent.
    return new Builder(parent).copyFrom(this).build();
  }
  
  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<OutputSettingsRef> {
    private Element mParent;
    
    /**
     * The parent is kept so initialize can set it again on the instance.
     */
    protected Builder(Element parent) {
      getBuiltInstance().setParent(parent);
      mParent = parent;
    }

    public Builder setUri(String uri) {
      getBuiltInstance().mUri = uri;
      return this;
    }
    
    public Builder addParameter(Param parameter) {
      getBuiltInstance().addParameter(parameter);
      return this;
    }
    
    /**
     * Uses the given list itself rather than copying it, unlike copyFrom.
     */
    public Builder setParameters(ItemList<Param> parameters) {
      getBuiltInstance().mParameters = parameters;
      return this;
    }
    
    public Builder setParent(Element parent) {
      getBuiltInstance().mParent = parent;
      return this;
    }
    
    public Builder setOutputSettings(OutputSettings outputSettings) {
      getBuiltInstance().mOutputSettings = outputSettings;
      return this;
    }
    
    public Builder copyFrom(OutputSettingsRef instanceToCopy) {
      setOutputSettings(instanceToCopy.mOutputSettings);
      getBuiltInstance().mUri = instanceToCopy.mUri;
      for (Param parameter : instanceToCopy.mParameters) {
        addParameter(parameter);
      }
      return this;
    }
    
    @Override
    protected void initialize(OutputSettingsRef builtInstance) {
      super.initialize(builtInstance);
      // Reapplies the parent given to the constructor, not one set later through setParent.
      builtInstance.setParent(mParent);
    }
    
    @Override
    protected OutputSettingsRef createInstance() {
      // The URI starts as null and is filled in by setUri or copyFrom.
      return new OutputSettingsRef(null);
    }
  };
  
  public static Builder builder(Element parent) {
    return new Builder(parent);
  }
  
  static class UndeleteImpl implements Undelete<OutputSettingsRef> {
    private Builder mBuilder;
    
    public UndeleteImpl(OutputSettingsRef outputSettingsRef) {
      // Captures the current state in a builder when the undelete is created; the parameter list
      // is passed on as the same instance, not copied.
      mBuilder = OutputSettingsRef.builder(outputSettingsRef.getParent());
      initializeBuilder(outputSettingsRef);
    }
    
    private void initializeBuilder(OutputSettingsRef outputSettingsRef) {
      mBuilder.setUri(outputSettingsRef.getUri());
      mBuilder.setOutputSettings(outputSettingsRef.getOutputSettings());
      mBuilder.setParent(outputSettingsRef.getParent());
      mBuilder.setParameters(outputSettingsRef.getParameters());
    }
    
    @Override
    public OutputSettingsRef create(Element dom) {
      // The dom argument is not used; the reference is built purely from the captured builder
      // state.
      OutputSettingsRef result = mBuilder.build();
      return result;
    }

  }
  
  @Override
  public Undelete<OutputSettingsRef> createUndelete() {
    return new OutputSettingsRef.UndeleteImpl(this);
  }
  

  private static final AbstractElement.PropertySetter URI_SETTER = new AbstractElement.PropertySetter<OutputSettingsRef, String>() {
    
    @Override
    public void setProperty(OutputSettingsRef element, String value) {
      // Clearing the loaded settings makes the next unforced loadReferencedOutputSettings call
      // fetch the resource for the new URI.
      element.mUri = value;
      element.mOutputSettings = null;
    }
    
    @Override
    public String getPropertyName () {
      return URI_PROPERTY;
    }
        
  };
  
  public static class SetOutputSettingsRefUriPropertyOperation<V> extends AbstractElement.SetPropertyOperation<OutputSettingsRef, V> {

    public SetOutputSettingsRefUriPropertyOperation(OutputSettingsRef outputSettingsRef, V originalValue, V value) {
      // Stores the parent's tree position rather than this object, so the target is found again in
      // whatever dom the operation is run against.
      super(new TreePosition(outputSettingsRef.getParent()), originalValue, value, URI_SETTER);
      setInstantiate(true);
    }
    
    @Override
    protected OutputSettingsRef resolveObject(Element dom, TreePosition position) {
      Element element = position.resolve(dom);
      // The element at that position must be an OutputSettingsHolder; its current reference is the
      // one changed.
      return ((OutputSettingsHolder)element).getOutputSettingsRef();
    }
    
  }
  
  
  private String mUri;
  private OutputSettings mOutputSettings;
  private Element mParent;
  /**
   * Shared empty list until a parameter is added through addParameter.
   */
  private ItemList<Param> mParameters = EmptyItemList.getInstance();
  
  public static final String URI_PROPERTY = "OutputSettingsRef.Uri";
}
