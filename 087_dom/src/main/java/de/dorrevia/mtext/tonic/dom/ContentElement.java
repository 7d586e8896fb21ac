package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementStyleContext;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.AbstractDynamicStyleRefOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleRefResolverImpl;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class ContentElement<P extends Element,
                                     C extends Element,
                                     E extends ContentElement,
                                     S extends Style<E>,
                                     PC extends ContentElementIfc>
    extends AbstractElement<P,C,E>
    implements ContentElementIfc, ContextSource
{
  /*
   * Style
   */
  protected S mStyle;

  private Map<PartInstancePath, Object> mIndexCache;

  /*
   * Dynamic Style Reference
   */
  protected List<DynamicStyleRef> mDynamicStyleReferences;

  private Map<PartInstancePath, List<DynamicStyleRef>> mResolvedDynamicStyleReferencesCache;

  private ContentElement()
  {
    this(null);
  }

  protected ContentElement(P parent)
  {
    super(parent);
  }

  protected ContentElement(P parent, DefaultElementList<C> children)
  {
    super(parent, children);
  }

  @Override
  protected final void reparent(P parent)
  {
    super.reparent(parent);
  }

  /**
   * Resets style property cache.
   */
  @Override
  protected void doResetChildElementStyleProperties()
  {
    if (mStyle instanceof AbstractStyle)
    {
      ((AbstractStyle) mStyle).resetCachedChildElementStyleProperties();
    }
  }

  /**
   * Resets style caches.
   */
  public void resetCaches()
  {
    resetResolvedDynamicStyleRefCache();
  }

  /**
   * Reset cached style properties of this element only.
   */
  public void resetChildElementStylePropertiesLocal()
  {
    if (mStyle instanceof AbstractStyle)
    {
      ((AbstractStyle) mStyle).resetCachedChildElementStyleProperties(false);
    }
  }

  /**
   * Resets the cached media query properties for this style.
   */
  @Override
  public void resetCachedMediaQueryProperties()
  {
    if (mStyle instanceof AbstractStyle)
    {
      ((AbstractStyle) mStyle).resetCachedChildElementStyleProperties();
    }
    super.resetCachedMediaQueryProperties();
  }

  /**
   * Resets resolved dynamic style reference cache.
   */
  public void resetResolvedDynamicStyleRefCache()
  {
    if (mResolvedDynamicStyleReferencesCache != null)
    {
      mResolvedDynamicStyleReferencesCache = null;
    }
  }

  /**
   * Returns the style of this element. Creates an empty style if no style exists.
   * @return The style of this element.
   */
  public S getStyle()
  {
    if (mStyle == null)
    {
      mStyle = createEmptyStyle();
    }
    return mStyle;
  }

  /**
   * @inheritDoc
   * Cleans up the style object. This include setting the style to null
   * if the style is empty (no properties, no parent).
   */
  @Override
  protected void cleanupStyle()
  {
    // Use own exception handler to catch exceptions while resolving parent.
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector());
    try
    {
      S style = _getStyleValue();
      if (style != null)
      {
        // Resolve the parent style if a parent name is set but the parent is not resolved yet.
        if (style.getParentName() != null && style.getParent() == null)
        {
          // Create list of all contexts that are expected to be available during
          // style parent resolution.
          final ArrayList<ContextSource> contexts = new ArrayList<ContextSource>();
          // The collected contexts start with this element and run up to the root, covering every
          // ContextSource ancestor that parent resolution may consult.
          Element current = this;
          while (current != null)
          {
            if (current instanceof ContextSource)
            {
              contexts.add((ContextSource) current);
            }
            current = current.getParent();
          }

          // Resolve style parent.
          try
          {
            // Resolving the style parent with all contexts that might be used during
            // the resolution.
            ContextRegistry.getInstance().callWithContexts(() ->
            {
              style.resolveParentStyle(false);
              return 0;
            }, contexts.toArray(new ContextSource[contexts.size()]));
          }
          catch (SerializationException e)
          {
            // All exceptions are caught in  ContextExceptionHandler.
          }
        }

        PropertyValues localProps = style.getLocalPropertyValues();
        // Every local value is taken out and put back only if it differs from what the style
        // yields without it. For example, a local value of 10 is dropped when the inherited or
        // default value is also 10. Null local values are always dropped.
        for (Property p : localProps.keysIterable())
        {
          // Remove property.
          Object localValue = localProps.get(p);
          // Removing the entry first makes getProperty below report the value the style would have
          // without its local entry.
          localProps.remove(p);
          if (localValue == null)
          {
            continue;
          }
          // Compare with default value and re-add if not equals.
          Object defaultValue = style.getProperty(p);
          if (defaultValue == null || !defaultValue.equals(localValue))
          {
            localProps.put(p, localValue);
          }
        }
        // Set style to null if it is empty.
        if (localProps.isEmpty() && mStyle.getParentName() == null && !mStyle.hasChildElementStyles())
        {
          // The style is dropped only when nothing local remains, no parent name is set and there
          // are no child element styles. A later getStyle call then creates a fresh empty style.
          mStyle = null;
        }
      }
    }
    finally
    {
      // Remove the exception handler from context stack.
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
  }

  /**
   * Returns the field as it is, without creating an empty style, so callers can tell that there is
   * no style.
   */
  public S _getStyleValue()
  {
    return mStyle;
  }

  /**
   * Returns the style type of this element.
   * @return the style type.
   */
  public abstract Class<S> getStyleType();

  /**
   * Creates and returns a new empty style for this element.
   * @return A new empty style.
   */
  protected abstract S createEmptyStyle();
  
  /**
   * Searches and returns the next parent <code>ContentElement</code>.
   * @return The closest parent content element.
   */
  public PC getParentContentElement()
  {
    Element parent = getParent();
    while (parent != null)
    {
      if (parent instanceof ContentElement)
      {
        return (PC) parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Computes and returns the number of parts between this element and the
   * next parent content element.
   * @return The number of parts between this element and the
   * next parent content element or 0 if there is no parent content element.
   */
  protected int getParentPartCount()
  {
    int count = 0;
    Element parent = getParent();
    while (parent != null)
    {
      if (parent instanceof ContentElement)
      {
        return count;
      }
      if (parent instanceof AbstractPart)
      {
        ++count;
      }
      parent = parent.getParent();
    }
    return count;
  }

  @Override
  protected void addChild(C child)
  {
    super.addChild(child);
  }

  @Override
  protected void addChild(C child, int index)
  {
    super.addChild(child, index);
  }
  
  public PC getParentStyleContentElement()
  {
    return getParentContentElement();
  }

  /**
   * Builder class for <code>ContentElement</code>.
   * @param <T> A subclass of <code>ContentElement</code> to be build by this builder.
   * @param <B> The actual builder class (used for covariate return types).
   * @param <P> The class of the parent element.
   */
  public static abstract class Builder<T extends ContentElement,
                                       B extends Builder,
                                       P extends Element>
      extends AbstractElement.Builder<T,B,P>
  {
    protected Builder(P parent)
    {
      super(parent);
    }

    /**
     * Sets all property values of an existing style as defaults.
     * @param element The element whose style properties are used as default properties.
     * @return This Builder.
     */
    @Override
    public B setElement(T element)
    {
      Style style = ((AbstractStyle) element.getStyle()).cloneFor((ContentElement) getBuiltInstance());
      copyDynamicStyleReferences(element);
      return (B) ((ContentElement.Builder) super.setElement(element)).setStyle(style);
    }

    /**
     * Sets the style of the element to be built.
     * @param style The new style of the element to be built.
     * @return This builder.
     */
    public B setStyle(Style<T> style)
    {
      T builtInstance = getBuiltInstance();
      builtInstance.mStyle = style;
      return (B) this;
    }

    /**
     * Adds a single dynamic style reference..
     * @param dynamicStyleRef The dynamic style reference to add.
     * @return This builder.
     */
    public B addDynamicStyleReference(DynamicStyleRef dynamicStyleRef)
    {
      T builtInstance = getBuiltInstance();
      if(builtInstance.mDynamicStyleReferences==null)
      {
        builtInstance.mDynamicStyleReferences = new ArrayList<DynamicStyleRef>();
      }
      builtInstance.mDynamicStyleReferences.add(dynamicStyleRef);

      return (B) this;
    }

    /**
     * Clears the specified property values of the style of this element builder but keeps the style itself.
     * @param properties The properties to clear.
     * @return The actual builder instance.
     */
    public B clearStyleProperties(Property[] properties)
    {
      T builtInstance = getBuiltInstance();

      for (Property property : properties)
      {
        builtInstance.mStyle.clearProperty(property);
      }

      return (B) this;
    }

    /**
     * Clears the specified property values of the style of this element builder but keeps the style itself.
     * @param property The property to clear.
     * @return The actual builder instance.
     */
    public B clearStyleProperty(Property property)
    {
      ((ContentElement) getBuiltInstance()).mStyle.clearProperty(property);

      return (B) this;
    }

    /**
     * Copy the style reference from the given <code>instance</code>.
     * @param instanceToCopy The <code>ContentElement</code> to copy from.
     */
    private void copyStyle(T instanceToCopy)
    {
      if (instanceToCopy.mStyle instanceof AbstractStyle)
      {
        final AbstractStyle newStyle = ((AbstractStyle) instanceToCopy.mStyle).cloneFor((ContentElement) getBuiltInstance());
        ((ContentElement) getBuiltInstance()).mStyle = newStyle;
      }
    }

    /**
     * Entries that are not DynamicStyleRef instances are skipped.
     */
    private void copyDynamicStyleReferences(T instanceToCopy)
    {
      if (instanceToCopy.mDynamicStyleReferences != null)
      {
        for (Object styleRef : instanceToCopy.mDynamicStyleReferences)
        {
          if (styleRef instanceof DynamicStyleRef)
          {
            addDynamicStyleReference(((DynamicStyleRef) styleRef).clone(getBuiltInstance()));
          }
        }
      }
    }

    public void clearDynamicStyleReferences()
    {
      ((ContentElement) getBuiltInstance()).mDynamicStyleReferences = null;
    }

    /**
     * @inheritDoc
     * Copies the style from the given <code>instance</code>.
     */
    @Override
    public B copyFrom(T instanceToCopy)
    {
      super.copyFrom(instanceToCopy);
      copyStyle(instanceToCopy);
      return (B) this;
    }
  }

  
  /**
   * Resolver used when this element has no style.
   */
  private static final StyleReferenceResolver NULL_STYLE_RESOLVER = new StyleReferenceResolver(null);

  /**
   * Helper class that resolves style references during Serialization of the
   * parent style contexts.
   */
  public static class StyleReferenceResolver extends AbstractStyleRefResolverImpl
  {
    private final Style<?> mStyle;

    /**
     * Creates a new instance with the given style.
     * @param style The style object.
     */
    public StyleReferenceResolver(Style<?> style)
    {
      mStyle = style;
    }

    /**
     * @inheritDoc
     * Resolves the reference against the style object.
     */
    @Override
    public <X extends ContentElement> Style<X> resolveStyleReference(String name, Class styleType)
    {
      return resolveStyleReference(mStyle, name, styleType);
    }

  }

  /**
   * The entries are ordered: the element's own style resolver comes first (when a style exists),
   * then one resolver per visible dynamic reference, added from the last reference to the first.
   * With no visible dynamic references, exactly one entry is returned, using the shared null-style
   * resolver when the element has no style.
   */
  public ContextSource.Entry[] getContexts()
  {
    List<DynamicStyleRef> dynamic = getAllVisibleDynamicStyleReferences();
    if (dynamic.isEmpty())
    {
      return new ContextSource.Entry[]
        { new ContextSource.Entry(StyleRefResolver.class,
            mStyle == null ? NULL_STYLE_RESOLVER : new StyleReferenceResolver(mStyle)) };
    }

    List<ContextSource.Entry> result = new ArrayList<ContextSource.Entry>();
    if (mStyle != null)
    {
      result.add(new ContextSource.Entry(StyleRefResolver.class, new StyleReferenceResolver(mStyle)));
    }
    // Walks backwards, so with references [a, b, c] the entries follow the style entry as c, b, a.
    // Changing this direction changes which resolver sits where in the context stack.
    for (int i = dynamic.size() - 1; i >= 0; i--)
    {
      DynamicStyleRef ref = dynamic.get(i);
      result.add(new ContextSource.Entry(StyleRefResolver.class, new DynamicStyleReferenceResolver(ref)));
    }
    return result.toArray(new ContextSource.Entry[result.size()]);
  }

  /**
   * Helper class that resolves dynamic style references during Serialization of the
   * parent style contexts.
   */
  private static final class DynamicStyleReferenceResolver extends AbstractStyleRefResolverImpl
  {
    private final DynamicStyleRef mRef;

    /**
     * Creates a new instance with the given reference.
     * @param ref The dynamic style reference.
     */
    private DynamicStyleReferenceResolver(DynamicStyleRef ref)
    {
      mRef = ref;
    }

    /**
     * @inheritDoc
     * Ignores the name given.
     */
    @Override
    protected boolean isIgnoreName()
    {
      return true;
    }

    /**
     * @inheritDoc
     * Resolves the reference against the style of the dynamic style reference.
     */
    @Override
    public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType)
    {
      return resolveStyleReference(mRef.getStyle(), name, styleType);
    }
  }

  public List<DynamicStyleRef> getDynamicStyleReferences()
  {
    return mDynamicStyleReferences;
  }

  /**
   * Returns a list of all dynamic style references that are visible in current path.
   * Utilizes the resolved dynamic style reference cache.
   * @return List of visible dynamic style references.
   */
  public List<DynamicStyleRef> getAllVisibleDynamicStyleReferences()
  {
    List<DynamicStyleRef> result = null;
    if (mDynamicStyleReferences != null)
    {
      PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
      if (instancePath != null && instancePath.getCurrent() != null)
      {
        Part part= ElementFinder.getParentPart(this);
        AbstractPartInstance partInstanceForPart = instancePath.findPartInstanceForPart(part);
        if (partInstanceForPart == null)
        {
          throw new IllegalStateException("Failed to resolve dynamic style reference: No instance found.");
        }

        // The cache key is narrowed to the enclosing part's instance, so every deeper path inside
        // the same part instance shares one evaluated result.
        instancePath = new PartInstancePath(partInstanceForPart);
        if (mResolvedDynamicStyleReferencesCache != null)
        {
          result = mResolvedDynamicStyleReferencesCache.get(instancePath);
        }
        if (result == null)
        {
          result = resolveDynamicStyleExpressions(instancePath);
        }
      }
    }
    return result == null ? Collections.<DynamicStyleRef>emptyList() : result;
  }

  /**
   * Tests the dynamic style scripts and fills the dynamic style cach with the result.
   * @param instancePath The current instance path.
   * @return A list with visible dynamic style references.
   */
  protected List<DynamicStyleRef> resolveDynamicStyleExpressions(PartInstancePath instancePath)
  {
    List<DynamicStyleRef> result = null;
    if (instancePath != null && instancePath.getCurrent() != null)
    {
      if (mDynamicStyleReferences != null)
      {
        ExpressionContext expressionContext = new ExpressionContext();
        instancePath.getCurrent().getDataContainer().fillExpressionContext(expressionContext, this);
        AbstractPartInstance firstInstance = instancePath.getFirst();
        if (firstInstance instanceof SystemScriptable.SystemPropertiesAccessListener)
        {
          SystemScriptable.addSystemScriptable(expressionContext, (SystemScriptable.SystemPropertiesAccessListener) firstInstance);
        }

        // Evaluate scripts and compile visible dynamic style references.
        result = new ArrayList<DynamicStyleRef>();
        for (DynamicStyleRef dynStyleRef : mDynamicStyleReferences)
        {
          boolean visibleIf = evalDynamicStyleRefExpression(dynStyleRef, expressionContext);
          if (visibleIf)
          {
            result.add(dynStyleRef);
          }
        }

        // Cache visible dynamic style references.
        if (mResolvedDynamicStyleReferencesCache == null)
        {
          mResolvedDynamicStyleReferencesCache = new HashMap<PartInstancePath, List<DynamicStyleRef>>();

          // Dynamic style references may change child element style properties.
          setNeedResetChildElementStyleProperties();
        }
        // A copy is stored because PartInstancePath is mutable (it supports pop). Changing a key
        // object after insertion would make its HashMap entry unreachable.
        mResolvedDynamicStyleReferencesCache.put(instancePath.copy(), result);
      }
    }
    return result;
  }


  /**
   * Returns a list of all visible dynamic style references for all instances.
   * @return A list of all visible dynamic style references.
   */
  public List<DynamicStyleRef> getAllVisibleDynamicStyleReferencesForAllInstances()
  {
    List<DynamicStyleRef> result = new ArrayList<DynamicStyleRef>();
    if (mResolvedDynamicStyleReferencesCache != null)
    {
      final Collection<List<DynamicStyleRef>> visibleDynamicStylesLists = mResolvedDynamicStyleReferencesCache.values();

      visibleDynamicStylesLists.stream().forEach(list -> result.addAll(list.stream().filter(dsr -> !result.contains(dsr)).collect(Collectors.toList())));
    }
    return result;
  }

  public static final String ADD_DYNAMIC_STYLE_REF_OPERATION = "AddDynamicStyleRefOperation";

  /**
   * One operation class covers both directions. Passing true as the inverted flag turns the add
   * operation into a removal.
   */
  public AbstractDynamicStyleRefOperation addDynamicStyleRef(TreePosition position, DynamicStyleRef ref)
  {
    return new AddDynamicStyleRefOperation(false, position, ref);
  }

  public AbstractDynamicStyleRefOperation removeDynamicStyleRef(TreePosition position, DynamicStyleRef ref)
  {
    return new AddDynamicStyleRefOperation(true, position, ref);
  }

  protected class AddDynamicStyleRefOperation extends AbstractDynamicStyleRefOperation
  {
    private DynamicStyleRef mDynamicStyleRef;
    
    protected AddDynamicStyleRefOperation(boolean inverted, TreePosition position,
                                          DynamicStyleRef dynamicStyleRef)
    {
      super(inverted, position);
      mDynamicStyleRef = dynamicStyleRef;
    }

    /**
     * Keeps the rule that the reference list is either null or non-empty, and drops resolved
     * visibility so it is re-evaluated.
     */
    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
      mDynamicStyleReferences.remove(mDynamicStyleRef);
      if (mDynamicStyleReferences.isEmpty())
      {
        mDynamicStyleReferences = null;
      }
      resetResolvedDynamicStyleRefCache();
      return getPosition();
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
      if (mDynamicStyleReferences == null)
      {
        mDynamicStyleReferences = new ArrayList<DynamicStyleRef>();
      }
      mDynamicStyleReferences.add(mDynamicStyleRef);
      resetResolvedDynamicStyleRefCache();
      return getPosition();
    }

    @Override
    public DynamicStyleRef getDynamicStyleRef()
    {
      return mDynamicStyleRef;
    }

    @Override
    public String name()
    {
      return ADD_DYNAMIC_STYLE_REF_OPERATION;
    }
  }
  
  /**
   * Tests the visibility of the given Dynamic Style Reference according to the script.
   * @param dynStyleRef The dynamic style reference.
   * @param expressionContext The current expression context.
   * @return visibility yes/no.
   */
  private boolean evalDynamicStyleRefExpression(DynamicStyleRef dynStyleRef,
                                                ExpressionContext expressionContext)
  {
    String visibleIf = dynStyleRef.getVisibleIf();
    if (Utils.isNotEmpty(visibleIf))
    {
      Expression<Boolean> expression = new Expression<Boolean>(visibleIf, Boolean.class);
      String scriptId = dynStyleRef.generateScriptId();
      expressionContext.setScriptID(scriptId);
      Boolean result = ExpressionUtil.execute(expression, expressionContext, Boolean.FALSE);
      return result == null ? true : result.booleanValue();
    }
    return true;
  }
  

  /**
   * ElementStyleContext is present only while the parent style is resolved. Dynamic references are
   * resolved after it has been popped.
   */
  public void resolveStyleReferences(boolean force)
  {
    if (mStyle != null)
    {
      ContextRegistry.getInstance().push(ElementStyleContext.class, new ElementStyleContext(this));
      try
      {
        mStyle.resolveParentStyle(force);
      }
      finally
      {
        ContextRegistry.getInstance().pop(ElementStyleContext.class);
      }
    }
    if (mDynamicStyleReferences != null)
    {
      for (DynamicStyleRef styleRef : mDynamicStyleReferences)
      {
        styleRef.resolveReference();
      }
    }
  }

  protected static class ChangeStylePropertyOperation<T,X extends PropertyGroup>
      extends AbstractOperation
  {
    private final TreePosition mCaretPosition;

    private final Property<T,X> mProperty;

    private final T mOriginalValue;

    private final T mNewValue;

    private final AbstractStyle.BuilderFactory mBuilderFactory;

    protected ChangeStylePropertyOperation(TreePosition position,
                                        TreePosition caretPosition,
                                        AbstractStyle.BuilderFactory builderFactory,
                                        Property<T,X> property,
                                        T originalValue,
                                        T newValue)
    {
      super(false, position);
      mCaretPosition = caretPosition;
      mBuilderFactory = builderFactory;
      mProperty = property;
      mOriginalValue = originalValue;
      mNewValue = newValue;
    }

    /**
     * getStyle creates an empty style if the element has none. Without a builder factory, a null
     * value clears the property instead of storing null.
     */
    protected void apply(Element dom, Property<T,X> property, T value)
    {
      final ContentElement element = (ContentElement) getPosition().resolve(dom);
      Style style = element.getStyle();
      if(mBuilderFactory != null && style instanceof AbstractStyle)
      {
        ((AbstractStyle) style).setProperty(mBuilderFactory, property, value);
      }
      else
      {
        if (value == null)
        {
          style.clearProperty(property);
        }
        else
        {
          style.setProperty(property, value);
        }
      }
    }

    @Override
    protected TreePosition doRedo(Element dom)
      throws OperationFailedException
    {
      apply(dom, mProperty, mNewValue);
      return mCaretPosition;
    }

    @Override
    protected TreePosition doUndo(Element dom)
      throws OperationFailedException
    {
      apply(dom, mProperty, mOriginalValue);
      return mCaretPosition;
    }

    @Override
    public TreePosition getChangedPosition()
    {
      return getPosition();
    }
  }

  /**
   * Returns an operation that changes the given style properties.
   * @param newValue The new property values.
   * @return The operation to perform or null.
   */
  public Operation getStyleChangeOperation(PropertyValues newValue) throws OperationFailedException
  {
    return getStyleChangeOperation(new TreePosition(this), newValue);
  }

  /**
   * Returns an operation that changes the given style properties.
   * @param caretPosition The caret position to be updated when this operation
   * is applied.
   * @param newValue The new property values.
   * @return The operation to perform or null.
   */
  public Operation getStyleChangeOperation(TreePosition caretPosition, PropertyValues newValue)
    throws OperationFailedException
  {
    if (newValue != null && !PropertyValues.NO_CHANGE.equals(newValue))
    {
      Iterator<Property> iterator = newValue.keys();
      ComplexOperation operation = new ComplexOperation(false);
      while (iterator.hasNext())
      {
        Property property = iterator.next();
        operation.addOperation(changeStyleProperty(caretPosition, null, property, newValue.get(property)));
      }
      return operation.unwind();
    }
    return null;
  }

  /**
   * Returns the value of a style property searching the style and its child element styles.
   * @param style The style where the property value is primarily searched.
   * @param property The property for which the value is searched.
   * @return The property value or null if not found.
   */
  protected <T, X extends PropertyGroup> T findPropertyValue(Style<?> style, Property<T,X> property)
  {
    // Search style.
    if (style.isPropertyGroupSupported(property.getGroup()))
    {
      return style.getProperty(property);
    }
    // Search all child elements styles by priority.
    for (Style<?> childStyle : style.childElementsStylesByPriority())
    {
      if (childStyle.isPropertyGroupSupported(property.getGroup()))
      {
        return childStyle.getProperty(property);
      }
    }
    return null;
  }


  /**
   * Returns an operation that changes a style property.
   * @param caretPosition The caret position to be updated when this operation
   * is applied.
   * @param builderFactory The style builder factory.
   * @param property The property to change.
   * @param newValue The new value of the property.
   * @return The operation to perform or null.
   */
  public <T, X extends PropertyGroup>
  Operation changeStyleProperty(TreePosition caretPosition, AbstractStyle.BuilderFactory builderFactory,
                                 Property<T,X> property, T newValue) throws OperationFailedException
  {
    if (!canBeEdited(UserRolesContext.getUserRolesFromContext()))
    {
      throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }

    T originalValue = findPropertyValue(getStyle(), property);
    if (Utils.nullEqual(newValue, originalValue))
    {
      return null;
    }
    else
    {
      TreePosition position = new TreePosition(this);
      Operation op = createChangeStylePropertyOperation(position, caretPosition, builderFactory, property,
                                                        originalValue, newValue);
      return op;
    }
  }

  /**
   * Creates the actual change style property operation.
   * @param position The position of the changed element.
   * @param caretPosition The position of the caret.
   * @param builderFactory The builder factory.
   * @param property The property that shall be changed.
   * @param originalValue The original value of the property.
   * @param newValue The new value of the property.
   * @return The created operation.
   */
  protected <T, X extends PropertyGroup> Operation createChangeStylePropertyOperation(TreePosition position,
                                                                                        TreePosition caretPosition,
                                                                                        AbstractStyle.BuilderFactory builderFactory,
                                                                                        Property<T, X> property,
                                                                                        T originalValue, T newValue)
  {
    return new ChangeStylePropertyOperation<>(position, caretPosition, builderFactory, property, originalValue,
                                              newValue);
  }

  /**
   * Returns an operation that changes the style of this element.
   * @param caretPosition The caret position to be updated when this operation
   * is applied.
   * @param style The new style.
   * @return the operation to be performed.
   */
  public Operation changeStyle(TreePosition caretPosition, S style)
  {
    TreePosition position = new TreePosition(this);
    return new ChangeStyleOperation(position, caretPosition, mStyle, style);
  }

  /**
   * Operation that changes the style of this element.
   */
  public static class ChangeStyleOperation<E extends ContentElement,S extends Style<E>> extends AbstractOperation
  {
    private final TreePosition mCaretPosition;

    private final S mOriginal, mModified;

    public ChangeStyleOperation(TreePosition position, TreePosition caretPosition, S original,
                                S modified)
    {
      super(false, position);
      mCaretPosition = caretPosition;
      mOriginal = original;
      mModified = modified;
    }

    /**
     * An AbstractStyle is cloned for the target so the operation's stored style object is never
     * attached to the element directly. Undo with a null original leaves the element without a
     * style.
     */
    private void apply(Element dom, S style)
    {
      E target = (E) getPosition().resolve(dom);
      target.mStyle = (style instanceof AbstractStyle) ? ((AbstractStyle) style).cloneFor(target) : style;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
      apply(dom, mOriginal);
      return mCaretPosition;
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
      apply(dom, mModified);
      return mCaretPosition;
    }
  }


  /**
   * Undeletion helper for content elements.
   */
  protected static abstract class ContentElementUndeleteImpl<T extends ContentElement, B extends ContentElement.Builder>
      extends AbstractElementUndeleteImpl<T,B>
  {
    protected ContentElementUndeleteImpl(T element, Element parent)
    {
      super(element, parent);
    }

    /**
     * @inheritDoc
     * Copies the style and the dynamic style references.
     */
    @Override
    protected void initializeBuilder(T element, B builder)
    {
      super.initializeBuilder(element, builder);
      if (element.mStyle instanceof AbstractStyle)
      {
        AbstractStyle style = ((AbstractStyle) element.mStyle).cloneFor((ContentElement) builder.getBuiltInstance());
        builder.setStyle(style);
      }
      List<DynamicStyleRef> dynamicStyleReferences = element.getDynamicStyleReferences();
      if (Utils.isNotEmpty(dynamicStyleReferences))
      {
        for (DynamicStyleRef dynamicStyleRef : dynamicStyleReferences)
        {
          builder.addDynamicStyleReference(dynamicStyleRef.clone(builder.getBuiltInstance()));
        }
      }
    }

    /**
     * An existing reference list is replaced by a new empty one before the base reinitialization.
     * A null list stays null.
     */
    @Override
    protected void reinitializeBuilder(T element, B builder)
    {
      T contentElement = (T) builder.getBuiltInstance();
      if (contentElement.mDynamicStyleReferences != null)
      {
        contentElement.mDynamicStyleReferences = new ArrayList<DynamicStyleRef>();
      }
      super.reinitializeBuilder(element, builder);
    }
  }


  /**
   * Visitor that searches the index of a content element.
   */
  protected class IndexVisitor extends DOMVisitorAdapter
  {
    private final PartInstancePath mSearchedInstancePath;
    private int mIndex;

    /**
     * Creates a new visitor for the given instance paths.
     */
    public IndexVisitor(PartInstancePath searchedInstancePath,
                        int parentPartCount, PartInstancePath elementInstancePath)
    {
      mSearchedInstancePath = searchedInstancePath;
      PartInstancePath copy = elementInstancePath.copy();
      while(parentPartCount > 0 && copy.getCurrent() != null)
      {
        copy.pop();
        --parentPartCount;
      }
      setCurrentInstancePath(copy);
    }

    /**
     * Reaching this element inside a matching instance path ends the walk, so the index is the
     * number of content elements visited before it. Children are skipped, so nested content
     * elements never add to the count.
     */
    @Override
    protected DOMVisitorResult contentElementStart(DOMVisitor visitor,
                                                   ContentElement element,
                                                   Map userData)
      throws DOMVisitorException
    {
      PartInstancePath visitedInstancePath = getCurrentInstancePath();
      if ((visitedInstancePath == null || mSearchedInstancePath.endsWith(visitedInstancePath))
            && element == ContentElement.this)
      {
        return DOMVisitorResult.ABORT;
      }
      addToIndex(element);
      return DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * @inheritDoc
     * Index calculation must skip table header element.
     */
    @Override
    public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData)
      throws DOMVisitorException
    {
      return DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * @inheritDoc
     * Index calculation must skip table footer element.
     */
    @Override
    public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData)
      throws DOMVisitorException
    {
      return DOMVisitorResult.SKIP_CHILDREN;
    }

    protected int getIndex()
    {
      return mIndex;
    }

    /**
     * Increments the index.
     */
    protected void addToIndex(ContentElement element)
    {
      ++mIndex;
    }

    /**
     * Returns the value to be cached as index of the searched element.
     */
    protected Object getIndexCacheValue()
    {
      return mIndex;
    }

    /**
     * @inheritDoc
     * Creates the part ref visitor support used for index calculation.
     */
    @Override
    protected PartRef.VisitorSupport createPartRefVisitorSupport()
    {
      final PartRef.VisitorSupport visitorSupport =
          new PartRef.VisitorSupport(true);
      return visitorSupport;
    }
  }

  /**
   * Must match what getIndexCacheValue stores. The default stores an Integer, and a subclass
   * caching a different object must override both.
   */
  protected int getIndexValue(Object indexCacheValue)
  {
    return ((Integer) indexCacheValue).intValue();
  }

  /**
   * Looks the cache up with the context path exactly as it is. getIndex narrows the path to the
   * enclosing part's instance before using it as a key.
   */
  protected Object getCachedIndex()
  {
    if (mIndexCache != null)
    {
      final PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
      if (instancePath != null)
      {
        return mIndexCache.get(instancePath);
      }
    }
    return null;
  }


  protected IndexVisitor createIndexVisitor(PartInstancePath instancePath,
                                            int parentPartCount,
                                            PartInstancePath elementInstancePath)
  {
    return new IndexVisitor(instancePath,
                            parentPartCount,
                            elementInstancePath);
  }
  
  /**
   * Calculates and returns the index of this element.
   * The index of an element is the counting index of all content elements that are within the same parent part.
   */
  @Override
  public int getIndex()
  {
    final PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
    if(instancePath != null)
    {
      final AbstractPart parentAbstractPart = ElementFinder.getParentAbstractPart(this);
      PartInstancePath elementInstancePath =
        new PartInstancePath(instancePath.findPartInstanceForPart(parentAbstractPart));
      if (mIndexCache != null)
      {
        final Object index = mIndexCache.get(elementInstancePath);
        if (index != null)
        {
          return getIndexValue(index);
        }
      }
      try
      {
        final IndexVisitor visitor = createIndexVisitor(elementInstancePath, getParentPartCount(), elementInstancePath);
        ((AbstractElement) getParentContentElement()).visitChildren(visitor, null);

        Object result = visitor.getIndexCacheValue(); 
        if (mIndexCache == null)
        {
          mIndexCache = new HashMap<PartInstancePath, Object>();
        }

        // Cache a copy of the instance path as key.
        mIndexCache.put(elementInstancePath.copy(), result);
        return getIndexValue(result);
      }
      catch (DOMVisitorException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return super.getIndex();
  }


  /**
   * @inheritDoc
   * Verifies the last child state of this content element according to the
   * part instance paths.
   */
  @Override
  public boolean isLastChild()
  {
    if (super.isLastChild())
    {
      if (getParent() instanceof AbstractPart)
      {
        PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
        if (instancePath != null)
        {
          AbstractPartInstance current = instancePath.getCurrent();
          if(current != null)
          {
            return current.isLastChild();
          }
        }
      }
      return true;
    }
    return false;
  }

  public void resetIndexCache()
  {
    mIndexCache = null;
  }
}
