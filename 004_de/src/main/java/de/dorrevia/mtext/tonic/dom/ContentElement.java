/*
 * Base for DOM elements that carry their own style plus a list of dynamic style references, each
 * of which is shown or hidden by a visibleIf expression. The nested Builder and undelete helper
 * clone styles and dynamic references for the instance being built, and the undoable operations
 * change the style, single properties or the reference list. Index lookups and visible-reference
 * lookups depend on the PartInstancePath in the ContextRegistry and cache their results per part
 * instance path until the matching reset method is called. getContexts publishes StyleRefResolver
 * entries so that style names can be resolved against the element's own style and its visible
 * dynamic references.
 */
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

/**
 * ContentElement provides basic support for styling and hierarchically organizing content elements.
 * 
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ContentElement<P extends Element, C extends Element, E extends ContentElement, S extends Style<E>, PC extends ContentElementIfc>
		extends AbstractElement<P, C, E> implements ContentElementIfc, ContextSource {

	// Created lazily by getStyle, and set back to null by cleanupStyle when it holds nothing; read
	// it through _getStyleValue when null must not trigger creation.
	protected S mStyle;
	// Index of this element per part instance path, filled by getIndex and dropped only by
	// resetIndexCache.
	private Map<PartInstancePath, Object> mIndexCache;
	// Null means no dynamic references; code that removes the last one sets the field back to null
	// instead of leaving an empty list.
	protected List<DynamicStyleRef> mDynamicStyleReferences;
	// Per part instance path, the subset of mDynamicStyleReferences whose visibleIf evaluated to
	// true; cleared as a whole whenever the reference list changes.
	private Map<PartInstancePath, List<DynamicStyleRef>> mResolvedDynamicStyleReferencesCache;

	public static final String ADD_DYNAMIC_STYLE_REF_OPERATION = "AddDynamicStyleRefOperation";

	/**
	 * Builder for content elements.
	 * 
	 */
	public static abstract class Builder<T extends ContentElement, B extends Builder, P extends Element>
			extends AbstractElement.Builder<T, B, P> {

		protected Builder(P parent) {
			super(parent);
		}

		public B setElement(T element) {
			// The style is cloned for the built instance and applied by the final setStyle call,
			// so the new element does not share a style object with the source element.
			Style style = element.getStyle().cloneFor((ContentElement) getBuiltInstance());
			copyDynamicStyleReferences(element);
			return (B) super.setElement(element).setStyle(style);
		}

		public B setStyle(Style<T> style) {
			T builtInstance = getBuiltInstance();
			builtInstance.mStyle = style;
			return (B) this;
		}
		
		/**
		 * The list is created on the first call; no duplicate check is made, so the same reference
		 * can be added twice.
		 */
		public B addDynamicStyleReference(DynamicStyleRef dynamicStyleRef) {
			T builtInstance = getBuiltInstance();
			if (builtInstance.mDynamicStyleReferences == null) {
				builtInstance.mDynamicStyleReferences = new ArrayList<DynamicStyleRef>();
			}
			builtInstance.mDynamicStyleReferences.add(dynamicStyleRef);
			return (B) this;
		}
		
		/**
		 * Works on the built instance's mStyle field directly, not through getStyle, so a style
		 * must already be set before calling.
		 */
		public B clearStyleProperties(Property[] properties) {
			T builtInstance = getBuiltInstance();
			for (Property property : properties) {
				builtInstance.mStyle.clearProperty(property);
			}
			return (B) this;
		}
		
		public B clearStyleProperty(Property property) {
			T builtInstance = getBuiltInstance();
			builtInstance.mStyle.clearProperty(property);
			return (B) this;
		}

		private void copyStyle(T instanceToCopy) {
			// Only AbstractStyle styles are cloned; for other style types the built instance keeps
			// whatever style it already had.
			if (instanceToCopy.mStyle instanceof AbstractStyle) {
				AbstractStyle newStyle = ((AbstractStyle) instanceToCopy.mStyle).cloneFor((ContentElement) getBuiltInstance());
				getBuiltInstance().mStyle = newStyle;
			}
		}
		
		private void copyDynamicStyleReferences(T instanceToCopy) {
			List<DynamicStyleRef> dynamicStyleRefs = instanceToCopy.mDynamicStyleReferences;
			if (dynamicStyleRefs != null) {
				for (DynamicStyleRef styleRef : dynamicStyleRefs) {
					if (styleRef instanceof DynamicStyleRef) {
						// Each reference is cloned for the built instance, so the copies belong to
						// the new element rather than to the source.
						addDynamicStyleReference(((DynamicStyleRef) styleRef).clone(getBuiltInstance()));
					}
				}
			}
		}
		
		public void clearDynamicStyleReferences() {
			// Sets the field to null, matching the convention that null rather than an empty list
			// means no references.
			getBuiltInstance().mDynamicStyleReferences = null;
		}
		
		public B copyFrom(T instanceToCopy) {
			super.copyFrom(instanceToCopy);
			// Unlike setElement, only the style is copied here; dynamic style references are not
			// taken from the source.
			copyStyle(instanceToCopy); 

			return (B) this;
		}
	}

	public static abstract class ContentElementUndeleteImpl<T extends ContentElement, B extends Builder> extends
			AbstractElementUndeleteImpl<T, B> {

		protected ContentElementUndeleteImpl(T element, Element parent) {
			super(element, parent);
		}

		@Override
		protected void initializeBuilder(T element, B builder) {
			super.initializeBuilder(element, builder);
			// Recreates the deleted element's style and each of its dynamic references as clones
			// owned by the builder's new instance.
			if (element.mStyle instanceof AbstractStyle) {
				AbstractStyle style = ((AbstractStyle) element.mStyle).cloneFor(builder.getBuiltInstance());
				builder.setStyle(style);
			}
			final List<DynamicStyleRef> dynamicStyleReferences = element.getDynamicStyleReferences();
			if (Utils.isNotEmpty(dynamicStyleReferences)) {
				for (DynamicStyleRef dynamicStyleRef : dynamicStyleReferences) {
					builder.addDynamicStyleReference(dynamicStyleRef.clone(builder.getBuiltInstance()));
				}
			}
		}

		protected void reinitializeBuilder(T element, B builder) {
			T contentElement = (T) builder.getBuiltInstance();
			// Replaces an existing list with an empty one before the superclass reinitializes, so
			// the previous references are not kept; a null list stays null.
			if (contentElement.mDynamicStyleReferences != null) {
				contentElement.mDynamicStyleReferences = new ArrayList<>(); 
			}
			super.reinitializeBuilder(element, builder);
		}
	}

	private ContentElement() {
		this(null);
	}

	protected ContentElement(P parent) {
		super(parent);
	}

	protected ContentElement(P parent, DefaultElementList<C> children) {
		super(parent, children);
	}

	protected final void reparent(P parent) {
		super.reparent(parent);
	}

	protected void doResetChildElementStyleProperties() {
		// Only AbstractStyle keeps cached child element style properties, so other style types
		// need no reset.
		if (mStyle instanceof AbstractStyle) {
			((AbstractStyle) mStyle).resetCachedChildElementStyleProperties();
		}
	}

	public void resetCaches() {
		// Clears only the resolved dynamic reference cache; the index cache is dropped separately
		// by resetIndexCache.
		resetResolvedDynamicStyleRefCache();
	}

	public void resetChildElementStylePropertiesLocal() {
		// Same reset as doResetChildElementStyleProperties, but passes false to the style's reset
		// method.
		if (mStyle instanceof AbstractStyle) {
			((AbstractStyle) mStyle).resetCachedChildElementStyleProperties(false);
		}
	}
	
	/**
	 * Resets all cached style properties, including child element style properties and children media query properties.
	 */
	public void resetCachedMediaQueryProperties() {
		if (mStyle instanceof AbstractStyle) {
			((AbstractStyle) mStyle).resetCachedChildElementStyleProperties();
		}
		super.resetCachedMediaQueryProperties();
	}

	public void resetResolvedDynamicStyleRefCache() {
		if (mResolvedDynamicStyleReferencesCache != null) {
			mResolvedDynamicStyleReferencesCache = null;
		}
	}

	public S getStyle() {
		// Never returns null: a missing style is replaced by a fresh empty one, which also changes
		// mStyle.
		if (mStyle == null) {
			mStyle = createEmptyStyle();
		}
		return mStyle;
	}

	@Override
	protected void cleanupStyle() {
		

		// A ContextExceptionCollector is registered as the exception handler for the whole
		// cleanup, and the finally block pops it again so the registry stack stays balanced.
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector());
		try {

			final S style = _getStyleValue();
			if (style != null) {
				// A parent name without a resolved parent style means inherited values are
				// unknown, so the parent is resolved first with every ContextSource from this
				// element up to the root active.
				if (style.getParentName() != null && style.getParent() == null) {
					final ArrayList<ContextSource> contexts = new ArrayList<ContextSource>();
					Element e = this;
					while (e != null) {
						if (e instanceof ContextSource) {
							contexts.add((ContextSource) e);
						}
						e = e.getParent();
					}
	
					try {
						ContextRegistry.getInstance().callWithContexts(new ContextRegistry.Callable<Object>() {
	
							@Override
							public Object call() throws SerializationException {
								style.resolveParentStyle(false);
								return 0;
							}
						}, contexts.toArray(new ContextSource[contexts.size()])); 
					} catch (SerializationException x) {
						// an unresolvable parent style is ignored here
					}
				}
				
				// Each local value is removed and then put back only when it differs from what the
				// style reports without it; for example a local size of 12 under an inherited 12
				// is dropped, while a local 14 is kept.
				PropertyValues localProps = style.getLocalPropertyValues();
				for (Property p : localProps.keysIterable()) {
					Object localValue = localProps.get(p);
					localProps.remove(p);
					if (localValue != null) {
						// The local entry was just removed, so this value is what the element
						// would get without it.
						Object defaultValue = style.getProperty(p);
						if (defaultValue != null && defaultValue.equals(localValue)) {
							//local value equal to inherited value => skip
							continue;
						}
						localProps.put(p, localValue);
					}
				}
				// With no local values, no parent name and no child element styles the style
				// carries no information, so it is discarded; a later getStyle creates an empty
				// one again.
				if (localProps.isEmpty() && mStyle.getParentName() == null && ! mStyle.hasChildElementStyles()) {
					mStyle = null;
				}
			}
		} finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
	}

	// Raw field access with no lazy creation, so the result may be null.
	public S _getStyleValue() {
		return mStyle;
	}

	public abstract Class<S> getStyleType();

	protected abstract S createEmptyStyle();

	// Walks up past non-content ancestors such as parts and returns the nearest ContentElement, or
	// null when none exists.
	public PC getParentContentElement() {
		Element parent = getParent();
		while (parent != null) {
			if (parent instanceof ContentElement) {
				return (PC) parent;
			}
			parent = parent.getParent();
		}

		return null;
	}

	// Counts the AbstractPart ancestors between this element and its nearest ContentElement
	// ancestor; for element, part, part, content element the result is 2.
	protected int getParentPartCount() {
		int count = 0;
		Element parent = getParent();
		while (parent != null) {
			if (parent instanceof ContentElement) {
				return count;
			}
			if (parent instanceof AbstractPart) {
				++count;
			}
			parent = parent.getParent();
		}

		return count;
	}

	@Override
	protected void addChild(C child) {
		super.addChild(child);
	}

	@Override
	protected void addChild(C child, int index) {
		super.addChild(child, index);
	}

	public PC getParentStyleContentElement() {
		// Returns the same element as getParentContentElement.
		return getParentContentElement();
	}

	private static final class DynamicStyleReferenceResolver extends AbstractStyleRefResolverImpl {

		private final DynamicStyleRef mRef;

		private DynamicStyleReferenceResolver(DynamicStyleRef ref) {
			mRef = ref;
		}

		@Override
		protected boolean isIgnoreName() {
			return true;
		}

		@Override
		public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType) {
			// Names are looked up against the style of the dynamic reference this resolver wraps.
			return resolveStyleReference(mRef.getStyle(), name, styleType);
	    }
	}

	// Counts the content elements that come before this element among the children of its parent
	// content element, stopping when this element itself is reached.
	protected class IndexVisitor extends DOMVisitorAdapter {
		private final PartInstancePath mSearchedInstancePath;
		private int mIndex;

		public IndexVisitor(PartInstancePath searchedInstancePath, int parentPartCount, PartInstancePath elementInstancePath) {
			mSearchedInstancePath = searchedInstancePath;

			// Works on a copy and pops up to parentPartCount instances, one for each part between
			// this element and the parent content element, so the visitor starts at that parent's
			// level; with a count of 2 and three instances on the path, one remains.
			PartInstancePath copy = elementInstancePath.copy();
			while (parentPartCount > 0 && copy.getCurrent() != null) {
				copy.pop();
				--parentPartCount;
			}
			setCurrentInstancePath(copy);
		}

		@Override
		protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData)
				throws DOMVisitorException {
			PartInstancePath visitedInstancePath = getCurrentInstancePath();
			// The element only matches when the visited path is null or is a suffix of the
			// searched path, so the same element reached through another part instance is counted
			// like any other sibling.
			if ((visitedInstancePath == null || mSearchedInstancePath.endsWith(visitedInstancePath))
					&& element == ContentElement.this) {
				return DOMVisitorResult.ABORT;
			}

			addToIndex(element);

			// Children are skipped so that only elements on the sibling level add to the count.
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		@Override
		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
			// The contents of table headers and footers are not visited.
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		protected int getIndex() {
			return mIndex;
		}

		protected void addToIndex(ContentElement element) {
			++mIndex;
		}

		/**
		 * The value stored in the index cache; getIndexValue must be able to convert whatever is
		 * returned here, which is an Integer in this class.
		 */
		protected Object getIndexCacheValue() {
			return mIndex;
		}
		
		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport() {
			PartRef.VisitorSupport visitorSupport = new PartRef.VisitorSupport(true);
			return visitorSupport;
		}
	};
	
	protected int getIndexValue(Object indexCacheValue) {
		return ((Integer) indexCacheValue).intValue();
	}

	protected Object getCachedIndex() {
		// Returns null when nothing is cached yet or no PartInstancePath is in the context.
		if (mIndexCache != null) {
			PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
			if (instancePath != null) {
				return mIndexCache.get(instancePath);
			}
		}
		
		return null;
	}

	protected IndexVisitor createIndexVisitor(PartInstancePath instancePath, int parentPartCount,
			PartInstancePath elementInstancePath) {
		return new IndexVisitor(instancePath, parentPartCount, elementInstancePath);
	}

	@Override
	public int getIndex() {
		// Without a PartInstancePath in the context the structural index from the superclass is
		// used; inside a part instance the index is computed per instance.
		PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
		if (instancePath != null) {
			AbstractPart parentAbstractPart = ElementFinder.getParentAbstractPart(this);
			// The cache key is built from the instance of this element's parent part, so elements
			// repeated in several instances get separate indexes.
			PartInstancePath elementInstancePath = new PartInstancePath(instancePath.findPartInstanceForPart(parentAbstractPart));

			if (mIndexCache != null) {
				Object index = mIndexCache.get(elementInstancePath);
				if (index != null) {
					return getIndexValue(index);
				}
			}
			
			try {
				// Visiting the parent content element's children counts the elements that come
				// before this one, so the third content child gets index 2.
				IndexVisitor visitor = createIndexVisitor(elementInstancePath, getParentPartCount(), elementInstancePath);
				((AbstractElement) getParentContentElement()).visitChildren(visitor, null);

				Object indexCacheValue = visitor.getIndexCacheValue();
				if (mIndexCache == null) {
					mIndexCache = new HashMap<>();
				}
				// A copy is stored as the key so that later changes to the path object cannot
				// alter a key that is already in the map.
				mIndexCache.put(elementInstancePath.copy(), indexCacheValue);

				return getIndexValue(indexCacheValue);
			} catch (DOMVisitorException x) {
				// Visitor failures are unchecked here because getIndex declares no checked
				// exceptions.
				throw new IllegalStateException(x);
			}
		}

		return super.getIndex();
	}

	@Override
	public boolean isLastChild() {
		// Only a structural last child can be the last child; the check against the part instance
		// below can only turn true into false.
		if (super.isLastChild()) {
			P parent = getParent();
			if (parent instanceof AbstractPart) {
				// Inside a part, the current part instance decides whether this is the last child
				PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
				if (instancePath != null) {
					AbstractPartInstance current = instancePath.getCurrent();
					if (current != null) {
						return current.isLastChild();
					}
				}
			}
			
			return true;
		}
		return false;
	}

	public Operation getStyleChangeOperation(PropertyValues newValue) throws OperationFailedException {
		return getStyleChangeOperation(new TreePosition(this), newValue);
	}

	public Operation getStyleChangeOperation(TreePosition caretPosition, PropertyValues newValue)
			throws OperationFailedException {
		// A null or NO_CHANGE value yields no operation at all.
		if (newValue == null || PropertyValues.NO_CHANGE.equals(newValue)) {
			return null;
		}

		Iterator<Property> iterator = newValue.keys();
		ComplexOperation operation = new ComplexOperation(false);
		while (iterator.hasNext()) {
			Property property = iterator.next();
			// changeStyleProperty returns null for properties whose value does not change; each
			// property becomes one entry of the combined operation.
			operation.addOperation(changeStyleProperty(caretPosition, null, property, newValue.get(property)));
		}

		return operation.unwind();
	}

	protected <T, X extends PropertyGroup> T findPropertyValue(Style<?> style, Property<T, X> property) {
		// If the element's own style does not support the property's group, the value comes from
		// the first child element style, in priority order, that does; null when none supports it.
		if (style.isPropertyGroupSupported(property.getGroup())) {
			return (T) style.getProperty(property);
		}

		Iterator iterator = style.childElementsStylesByPriority().iterator();
		while (iterator.hasNext()) {
			Style<?> childStyle = (Style<?>) iterator.next();
			if (childStyle.isPropertyGroupSupported(property.getGroup())) {
				return (T) childStyle.getProperty(property);
			}
		}

		return null;
	}

	public <T, X extends PropertyGroup> Operation changeStyleProperty(TreePosition caretPosition,
			AbstractStyle.BuilderFactory builderFactory, Property<T, X> property, T newValue) throws OperationFailedException {
		// The edit check uses the user roles found in the current context.
		if (!canBeEdited(UserRolesContext.getUserRolesFromContext())) {
			throw new OperationFailedException(DOMMessagesService.Instance.get()
					.elementModification_AccessDenied());
		}
		
		T originalValue = findPropertyValue(getStyle(), property);
		// Setting the value that is already effective produces no operation; for example changing
		// 10 to 10 returns null.
		if (Utils.nullEqual(newValue, originalValue)) {
			return null;
		}

		return createChangeStylePropertyOperation(new TreePosition(this), caretPosition, builderFactory, property,
				originalValue, newValue);
	}

	protected <T, X extends PropertyGroup> Operation createChangeStylePropertyOperation(TreePosition position, TreePosition caretPosition,
			AbstractStyle.BuilderFactory builderFactory, Property<T, X> property, T originalValue, T newValue) {
		return new ChangeStylePropertyOperation<T, X>(position, caretPosition, builderFactory, property, originalValue, newValue);
	}

	public Operation changeStyle(TreePosition caretPosition, S style) {
		TreePosition position = new TreePosition(this);
		// The current mStyle is captured as the undo state and may be null.
		return new ChangeStyleOperation<E, S>(position, caretPosition, mStyle, style);
	}

	public static class ChangeStyleOperation<E extends ContentElement, S extends Style<E>> extends AbstractOperation {

		private final TreePosition mCaretPosition;
		private final S mOriginal;
		private final S mModified;

		public ChangeStyleOperation(TreePosition position, TreePosition caretPosition, S original, S modified) {
			super(false, position);
			mCaretPosition = caretPosition;
			mOriginal = original;
			mModified = modified;
		}

		private void apply(Element dom, S style) {
			E target = (E) getPosition().resolve(dom);
			// Each apply clones an AbstractStyle for the resolved target, so the styles held by
			// the operation are never attached to the tree and can be applied again on later undo
			// or redo.
			target.mStyle = style instanceof AbstractStyle ? ((AbstractStyle) style).cloneFor(target) : style;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			apply(dom, mOriginal);
			return mCaretPosition;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			apply(dom, mModified);
			return mCaretPosition;
		}
	}

	@Override
	public ContextSource.Entry[] getContexts() {
		final List<DynamicStyleRef> dynamic = getAllVisibleDynamicStyleReferences();
		// Without visible dynamic references there is exactly one resolver entry, using
		// NULL_STYLE_RESOLVER when the element has no style.
		if (dynamic.isEmpty()) {
			return new ContextSource.Entry[]{new ContextSource.Entry(StyleRefResolver.class, mStyle == null ? NULL_STYLE_RESOLVER : new StyleReferenceResolver(mStyle))};
		} else {
			List<ContextSource.Entry> result = new ArrayList<>();
			if (mStyle != null) {
				result.add(new ContextSource.Entry(StyleRefResolver.class, new StyleReferenceResolver(mStyle)));
			}
			// Dynamic references are added in reverse order after the element's own style;
			// references a, b and c give the entries style, c, b, a.
			for (int i = dynamic.size() - 1; i >= 0 ; --i) {
				DynamicStyleRef ref = dynamic.get(i);
				result.add(new ContextSource.Entry(StyleRefResolver.class, new DynamicStyleReferenceResolver(ref)));
			}
			return result.toArray(new ContextSource.Entry[result.size()]);
		}
	}

	public List<DynamicStyleRef> getDynamicStyleReferences() {
		return mDynamicStyleReferences;
	}

	// Returns an immutable empty list when there are no references or no current part instance;
	// otherwise the cached or freshly evaluated visible subset for this element's part instance.
	public List<DynamicStyleRef> getAllVisibleDynamicStyleReferences() {
		List<DynamicStyleRef> result = null;
		if (mDynamicStyleReferences != null) {
			PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
			if (instancePath != null && instancePath.getCurrent() != null) {
				Part parentPart = ElementFinder.getParentPart(this);
				AbstractPartInstance partInstanceForPart = instancePath.findPartInstanceForPart(parentPart);
				if (partInstanceForPart != null) {
					instancePath = new PartInstancePath(partInstanceForPart);
				} else {
					// Having references while no instance exists for the element's parent part is
					// treated as an inconsistent state.
					throw new IllegalStateException("Failed to resolve dynamic style reference: No instance found.");
				}
				
				if (mResolvedDynamicStyleReferencesCache != null) {
					result = mResolvedDynamicStyleReferencesCache.get(instancePath);
				}
				if (result == null) {
					result = resolveDynamicStyleExpressions(instancePath);
				}
			}
		}

		return result == null ? Collections.EMPTY_LIST : result;
	}

	protected List<DynamicStyleRef> resolveDynamicStyleExpressions(PartInstancePath instancePath) {
		List<DynamicStyleRef> result = null;
		if (instancePath != null && instancePath.getCurrent() != null && mDynamicStyleReferences != null) {
			ExpressionContext expressionContext = new ExpressionContext();
			// Expressions see the data of the current part instance, and the system properties
			// when the first instance on the path provides them.
			instancePath.getCurrent().getDataContainer().fillExpressionContext(expressionContext, this);
			AbstractPartInstance firstInstance = instancePath.getFirst();
			if (firstInstance instanceof SystemScriptable.SystemPropertiesAccessListener) {
				SystemScriptable.addSystemScriptable(expressionContext, (SystemScriptable.SystemPropertiesAccessListener)firstInstance);
			}

			result = new ArrayList<>();
			Iterator<DynamicStyleRef> iterator = mDynamicStyleReferences.iterator();
			while (iterator.hasNext()) {
				DynamicStyleRef dynStyleRef = iterator.next();

				boolean visibleIf = evalDynamicStyleRefExpression(dynStyleRef, expressionContext);
				if (visibleIf) {
					result.add(dynStyleRef);
				}
			}
			
			// Creating the cache for the first time flags child element style properties for a
			// reset, since visible references now take part in style lookup.
			if (mResolvedDynamicStyleReferencesCache == null) {
				mResolvedDynamicStyleReferencesCache = new HashMap<>();
				setNeedResetChildElementStyleProperties();
			}
			
			// Returns null, and caches nothing, when there is no current instance or no reference
			// list.
			mResolvedDynamicStyleReferencesCache.put(instancePath.copy(), result);
		}
		return result;
	}

	// Merges the lists of all instances resolved so far, in encounter order, skipping references
	// already collected from earlier lists; instances never resolved do not contribute.
	public List<DynamicStyleRef> getAllVisibleDynamicStyleReferencesForAllInstances() {
		List<DynamicStyleRef> result = new ArrayList<DynamicStyleRef>();
		if (mResolvedDynamicStyleReferencesCache != null) {
			Collection<List<DynamicStyleRef>> visibleDynamicStylesLists = mResolvedDynamicStyleReferencesCache.values();
			visibleDynamicStylesLists
					.stream()
					.forEach(list -> {
						result.addAll(list.stream()
								.filter(dsr -> !result.contains(dsr))
								.collect(Collectors.toList()));
					});
		}
		
		return result;
	}
	
	public AbstractDynamicStyleRefOperation addDynamicStyleRef(TreePosition position, DynamicStyleRef ref) {
		return new AddDynamicStyleRefOperation(false, position, ref);
	}

	public AbstractDynamicStyleRefOperation removeDynamicStyleRef(TreePosition position, DynamicStyleRef ref) {
		// Removal is the add operation created with inverted set to true.
		return new AddDynamicStyleRefOperation(true, position, ref);
	}
	
	// An inner class, so undo and redo change the reference list of the enclosing element.
	protected class AddDynamicStyleRefOperation extends AbstractDynamicStyleRefOperation {

		private DynamicStyleRef mDynamicStyleRef;

		protected AddDynamicStyleRefOperation(boolean inverted, TreePosition position, DynamicStyleRef dynamicStyleRef) {
			super(inverted, position);
			mDynamicStyleRef = dynamicStyleRef;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			mDynamicStyleReferences.remove(mDynamicStyleRef);
			// Setting the field to null when the last reference is removed keeps the
			// null-means-none convention.
			if (mDynamicStyleReferences.isEmpty()) {
				mDynamicStyleReferences = null;
			}

			// Visibility results were computed from the old list, so the cache is dropped after
			// every change.
			resetResolvedDynamicStyleRefCache();
			
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			if (mDynamicStyleReferences == null) {
				mDynamicStyleReferences = new ArrayList<>();
			}
			mDynamicStyleReferences.add(mDynamicStyleRef);

			resetResolvedDynamicStyleRefCache();
			
			return getPosition();
		}

		@Override
		public DynamicStyleRef getDynamicStyleRef() {
			return mDynamicStyleRef;
		}

		@Override
		public String name() {
			return ADD_DYNAMIC_STYLE_REF_OPERATION;
		}
	}

	private boolean evalDynamicStyleRefExpression(DynamicStyleRef dynStyleRef, ExpressionContext expressionContext) {
		String visibleIf = dynStyleRef.getVisibleIf();
		// A reference without an expression is always visible.
		if (Utils.isNotEmpty(visibleIf)) {
			Expression<Boolean> expression = new Expression<>(visibleIf, Boolean.class);

			// The script id identifies the reference's expression within the context during
			// evaluation.
			String scriptId = dynStyleRef.generateScriptId();
			expressionContext.setScriptID(scriptId);
			Boolean result = ExpressionUtil.execute(expression, expressionContext, Boolean.FALSE);
			// Evaluation uses FALSE as the fallback value, while a null result counts as visible.
			return result == null ? true : result;
		} else {
			return true;
		}
	}

	public void resolveStyleReferences(boolean force) {
		if (mStyle != null) {
			// The ElementStyleContext for this element is active only while the parent style is
			// resolved, and the finally block pops it even if resolution fails.
			ContextRegistry.getInstance().push(ElementStyleContext.class, new ElementStyleContext(this));
			try {
				mStyle.resolveParentStyle(force);
			} finally {
				ContextRegistry.getInstance().pop(ElementStyleContext.class);
			}
		}
		
		if (mDynamicStyleReferences != null) {
			for (DynamicStyleRef styleRef : mDynamicStyleReferences) {
				// Every dynamic reference resolves its own reference, including references whose
				// visibleIf currently evaluates to false.
				styleRef.resolveReference();
			}
		}
	}

	// A shared resolver with no style, used by getContexts for elements that have none.
	private static final StyleReferenceResolver NULL_STYLE_RESOLVER = new StyleReferenceResolver(null);

    /**
	 * StyleReferenceResolver resolves any style declarations in relation with the own, local STYLE property attribute.
	 */
    public static class StyleReferenceResolver extends AbstractStyleRefResolverImpl {

		/**
		 * May be null, as in NULL_STYLE_RESOLVER.
		 */
		private final Style<?> mStyle;

		public StyleReferenceResolver(Style<?> style) {
			mStyle = style;
		}

		@Override
        public <X extends ContentElement> Style<X> resolveStyleReference(String name, Class styleType) {
			return resolveStyleReference(mStyle, name, styleType);
        }
	}

	/**
	 * ChangeStylePropertyOperation changes a single style property value.
	 * 
	 */
	protected static class ChangeStylePropertyOperation<T, X extends PropertyGroup> extends AbstractOperation {
		private final TreePosition mCaretPosition;
		private final Property<T, X> mProperty;
		private final T mOriginalValue;
		private final T mNewValue;
		private final AbstractStyle.BuilderFactory mBuilderFactory;

		protected ChangeStylePropertyOperation(TreePosition position, TreePosition caretPosition,
				AbstractStyle.BuilderFactory builderFactory, Property<T, X> property, T originalValue,
				T newValue) {
			super(false, position);
			mCaretPosition = caretPosition;
			mBuilderFactory = builderFactory;
			mProperty = property;
			mOriginalValue = originalValue;
			mNewValue = newValue;
		}

		protected void apply(Element dom, Property<T, X> property, T value) {
			ContentElement element = (ContentElement) getPosition().resolve(dom);
			// getStyle creates an empty style if the element has none, so the operation can always
			// apply.
			Style style = element.getStyle();

			// with a builder factory the property is set through it, otherwise directly on the style
			if (mBuilderFactory != null && style instanceof AbstractStyle) {
				((AbstractStyle) style).setProperty(mBuilderFactory, property, value);
			} else if (value == null) {
				// A null value clears the property, so undoing the change of a property that had
				// no value (null, then bold) removes it again.
				style.clearProperty(property);
			} else {
				style.setProperty(property, value);
			}
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			apply(dom, mProperty, mNewValue);
			return mCaretPosition;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// The original value was read by findPropertyValue and may have come from a child
			// element style.
			apply(dom, mProperty, mOriginalValue);
			return mCaretPosition;
		}

		@Override
		public TreePosition getChangedPosition() {
			// Reports the element's position rather than the caret position returned by undo and
			// redo.
			return getPosition();
		}
	}

	// Drops the cached indexes of all part instances at once.
	public void resetIndexCache() {
		mIndexCache = null;
	}
}
